/*
 * Defines the app's shared colour constants and a light Material 3 theme built from them. Screens
 * use the constants directly as well as through MaterialTheme. The theme function maps them onto
 * the scheme, reusing SurfaceVariant as the background and TextSecondary as onSurfaceVariant.
 */
package com.dortavex.guardian.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF1565C0)
val Success = Color(0xFF2E7D32)
val Error = Color(0xFFC62828)
val Warning = Color(0xFFEF6C00)
val Surface = Color(0xFFFFFFFF)
val SurfaceVariant = Color(0xFFE7ECF3)
val OnSurface = Color(0xFF1B1F24)
val TextSecondary = Color(0xFF5F6B7A)

@Composable
fun DortaVexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Primary,
            onPrimary = Color.White,
            error = Error,
            surface = Surface,
            onSurface = OnSurface,
            surfaceVariant = SurfaceVariant,
            onSurfaceVariant = TextSecondary,
            background = SurfaceVariant,
        ),
        content = content
    )
}
