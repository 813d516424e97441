/*
 * Shows a person's leave applications from a LeaveUiState as a loading, error, empty or list
 * screen. LeaveScreen picks one of these from the state flags and passes each Leave to LeaveItem.
 * LeaveItem turns the status text into a color and an icon, then builds a card with a header, a
 * date range, the reason, the approver and any remarks. Neither function keeps state of its own.
 * Reloading goes through the caller's onRefresh, which is passed only to the error screen here.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DoNotDisturb
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dortavex.guardian.data.model.Leave
import com.dortavex.guardian.ui.components.EmptyScreen
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StatusChip
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Success
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.SurfaceVariant
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.ui.theme.Warning
import com.dortavex.guardian.viewmodel.LeaveUiState

@Composable
fun LeaveScreen(
    uiState: LeaveUiState,
    onRefresh: () -> Unit
) {
    // Branch order matters. Loading beats every other case, so a reload hides a list already on
    // screen. An error shows its own screen only when there are no leaves, so a failed reload with
    // old leaves still lists them and hides the error.
    when {
        uiState.loading -> LoadingScreen()
        uiState.error != null && uiState.leaves.isEmpty() -> ErrorScreen(uiState.error, onRefresh)
        uiState.leaves.isEmpty() -> EmptyScreen("No leave applications found", Icons.Default.EventBusy)
        else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is passed to items, so Compose tracks each card by its position in the list,
            // not by leave identity.
            items(uiState.leaves) { leave -> LeaveItem(leave) }
        }
    }
}

@Composable
private fun LeaveItem(leave: Leave) {
    // The status is lowercased before matching, so "Rejected" and "REJECTED" both become
    // "rejected" and get the Error color. A null or unknown status falls to else. Cancelled and
    // unknown statuses share the TextSecondary color but get different icons in the next block.
    val statusColor = when (leave.status?.lowercase()) {
        "approved" -> Success
        "denied", "rejected" -> Error
        "pending" -> Warning
        "cancelled" -> TextSecondary
        else -> TextSecondary
    }
    // This uses the same matching as the color block above. For example, a null status gives
    // HelpOutline, while "cancelled" gives DoNotDisturb.
    val statusIcon = when (leave.status?.lowercase()) {
        "approved" -> Icons.Default.CheckCircle
        "denied", "rejected" -> Icons.Default.Cancel
        "pending" -> Icons.Default.HourglassBottom
        "cancelled" -> Icons.Default.DoNotDisturb
        else -> Icons.Default.HelpOutline
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Surface)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Header with status icon, type and status chip
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(statusIcon, null, Modifier.size(28.dp), tint = statusColor)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(leave.displayType, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                        // appliedDate is preferred. Otherwise take(10) keeps the first ten
                        // characters of createdAt, or the whole string if it is shorter. If both
                        // are null, the Applied line is left out.
                        val applied = leave.appliedDate ?: leave.createdAt?.take(10)
                        if (applied != null) Text("Applied: $applied", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                    }
                }
                // The chip's text comes from statusDisplay, but its color comes from the raw
                // status above, so the two can differ if those fields disagree.
                StatusChip(leave.statusDisplay, statusColor)
            }
            Spacer(Modifier.height(12.dp))
            Divider(color = SurfaceVariant)
            Spacer(Modifier.height(12.dp))

            // Date range
            leave.displayStartDate?.let { startDate ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.DateRange, null, Modifier.size(18.dp), tint = Primary)
                    Spacer(Modifier.width(8.dp))
                    // The end date is added only when it exists and differs from the start as a
                    // string. A one-day leave whose start and end are both "X" shows just "X", but
                    // the same day written in two formats would show both.
                    val dateText = buildString {
                        append(startDate)
                        leave.displayEndDate?.let { if (it != startDate) append(" to $it") }
                    }
                    Text(dateText, style = MaterialTheme.typography.bodyMedium, color = OnSurface)
                }
            }

            // Reason
            leave.displayReason?.let { reason ->
                if (reason.isNotEmpty()) {
                    // The spacer sits inside the check, so a null or empty reason leaves no gap in
                    // the card.
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(Icons.Default.Notes, null, Modifier.size(18.dp), tint = TextSecondary)
                        Spacer(Modifier.width(8.dp))
                        Text(reason, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
                    }
                }
            }

            // Approved by / Remarks
            leave.approvedBy?.let { if (it.isNotEmpty()) {
                // Approver text is always drawn in the Success color, whatever the status is. It
                // is hidden when null or empty.
                Spacer(Modifier.height(4.dp))
                Text("Approved by: $it", style = MaterialTheme.typography.bodySmall, color = Success)
            }}
            // Remarks follow the same null-or-empty rule as the approver, with a 4dp gap above
            // them.
            leave.remarks?.let { if (it.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text("Remarks: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            }}
        }
    }
}
