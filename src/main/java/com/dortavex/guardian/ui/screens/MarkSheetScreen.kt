/*
 * Opens a mark sheet in a WebView below a one-line back bar. markSheetUrl keeps any path starting
 * with "http" and otherwise joins it to BuildConfig.BASE_URL with exactly one slash, trimming
 * trailing slashes from the base and leading slashes from the path. When the target carries a
 * token, the initial load sends it as a bearer header.
 */
package com.dortavex.guardian.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dortavex.guardian.BuildConfig
import com.dortavex.guardian.ui.theme.OnSurface

/** An absolute path is kept; a relative one is resolved against the API base URL. */
fun markSheetUrl(path: String): String =
    if (path.startsWith("http")) path else BuildConfig.BASE_URL.trimEnd('/') + "/" + path.trimStart('/')

@Composable
fun MarkSheetScreen(data: MarkSheetTarget, onBack: () -> Unit) {
    // System back and the arrow both call the same onBack.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            // Long titles stay on one line and end in an ellipsis.
            Text(data.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                color = OnSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Keeps redirects inside the viewer instead of opening a browser
                    webViewClient = WebViewClient()
                    // Pinch zoom stays on while the on-screen zoom buttons are hidden.
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false
                    // The sheet is authorised by the same bearer token as the API
                    val headers = data.token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
                    // Loaded once in factory; a different target passed later does not reload the
                    // view.
                    loadUrl(markSheetUrl(data.path), headers)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.destroy() }
        )
    }
}
