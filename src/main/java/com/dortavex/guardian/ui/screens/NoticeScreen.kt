/*
 * Notice list with a refresh button fixed at the top. NoticeUiState picks among loading, error,
 * empty and the list. NoticeItem draws each notice from its display getters, and any blank value
 * hides its line.
 */
package com.dortavex.guardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.data.model.Notice
import com.dortavex.guardian.ui.components.EmptyScreen
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StatusChip
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.ui.theme.Warning

@Composable
fun NoticeScreen(state: NoticeUiState, onRefresh: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
            // Stays visible in every branch, including errors, so a refresh is always at hand.
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh", tint = Primary) }
        }
        when {
            // Loading wins even when notices exist, so a refresh replaces the list with the
            // spinner until it ends.
            state.loading -> LoadingScreen()
            // Takes over the screen only when there is nothing to show; with notices kept, the
            // error falls through to the list branch.
            state.error != null && state.notices.isEmpty() -> ErrorScreen(state.error, onRefresh)
            // Reached with no error and no notices, which is an empty result rather than a
            // failure.
            state.notices.isEmpty() -> EmptyScreen("No notices", Icons.Default.Campaign)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A failed reload keeps the list; the message shows above it
                state.error?.let { item { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) } }
                // The notices are drawn in the order the state holds them; the screen does no
                // sorting.
                items(state.notices) { NoticeItem(it) }
            }
        }
    }
}

/**
 * Title falls back to "Notice" when null; the date, content and poster lines each appear only when
 * their getter returns non-blank text.
 */
@Composable
private fun NoticeItem(notice: Notice) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets a long title wrap and keeps room for the chip on the right.
                Text(notice.title ?: "Notice", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                val type = notice.getDisplayType()
                // Student notices get an amber chip and all others the primary colour; a blank
                // type shows no chip.
                if (type.isNotBlank()) StatusChip(type, if (notice.isStudentNotice()) Warning else Primary)
            }
            val date = notice.getDisplayDate()
            if (date.isNotBlank()) Text(date, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            val content = notice.getDisplayContent()
            // The spacer is added only with content, so an empty notice leaves no gap.
            if (content.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(content, style = MaterialTheme.typography.bodyMedium, color = OnSurface)
            }
            val postedBy = notice.getDisplayPostedBy()
            // The line and its spacer are skipped together when the poster is blank.
            if (postedBy.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text("Posted by: $postedBy", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            }
        }
    }
}
