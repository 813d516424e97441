package com.dortavex.guardian.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.data.model.ChildAccount
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.SurfaceVariant
import com.dortavex.guardian.ui.theme.TextSecondary

/**
 * One stored child: tap selects it, the close mark asks before removing it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChildAvatarChip(child: ChildAccount, isSelected: Boolean, onClick: () -> Unit, onRemove: () -> Unit) {
    val showRemoveConfirm = remember { mutableStateOf(false) }
    val name = child.student.displayName
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = if (isSelected) Primary.copy(alpha = 0.12f) else SurfaceVariant,
        border = if (isSelected) BorderStroke(2.dp, Primary) else null,
        modifier = Modifier.padding(4.dp).width(96.dp).combinedClickable(
            onClick = onClick,
            onLongClick = { showRemoveConfirm.value = true }
        )
    ) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(
                onClick = { showRemoveConfirm.value = true },
                modifier = Modifier.size(20.dp).align(Alignment.End)
            ) {
                Icon(Icons.Default.Close, "Remove $name", tint = TextSecondary, modifier = Modifier.size(14.dp))
            }
            StudentAvatar(child.student.fullPhotoUrl, name, 40)
            Text(
                name,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
    if (showRemoveConfirm.value) {
        AlertDialog(
            onDismissRequest = ChildAvatarChipDismissConfirm(showRemoveConfirm),
            confirmButton = { TextButton(onClick = ChildAvatarChipConfirmRemove(onRemove, showRemoveConfirm)) { Text("Remove") } },
            dismissButton = { TextButton(onClick = ChildAvatarChipDismissConfirm(showRemoveConfirm)) { Text("Cancel") } },
            title = { Text("Remove $name?") },
            text = { Text("$name will be signed out on this device.") }
        )
    }
}

@Composable
fun AddChildChip(onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = SurfaceVariant,
        modifier = Modifier.padding(4.dp)
    ) {
        Icon(Icons.Default.PersonAdd, "Add child", tint = Primary, modifier = Modifier.padding(16.dp))
    }
}
