/*
 * Draws the inside of the add-child button: a small white spinner while a child is being added,
 * otherwise an icon, a gap and a label.
 */
package com.dortavex.guardian.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.viewmodel.AuthUiState

@Composable
fun RowScope.AddChildButtonContent(uiState: AuthUiState) {
    // Only one branch shows at a time, so the icon and label are gone for as long as isAddingChild
    // is true.
    if (uiState.isAddingChild) {
        // At 24 dp the spinner is a little larger than the 20 dp icon it replaces.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        // The RowScope receiver places these children side by side, and this 8 dp gap separates
        // icon from label.
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Add Child",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
