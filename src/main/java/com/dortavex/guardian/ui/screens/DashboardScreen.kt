package com.dortavex.guardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortavex.guardian.ui.components.StudentAvatar
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Success
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.ui.theme.Warning
import com.dortavex.guardian.viewmodel.DashboardUiState

private class DashboardTileItem(val label: String, val value: String?, val icon: ImageVector, val color: Color, val onClick: () -> Unit)

@Composable
fun DashboardScreen(state: DashboardUiState, onNavigateToAttendance: () -> Unit, onNavigateToResults: () -> Unit, onNavigateToFees: () -> Unit, onNavigateToDue: () -> Unit, onNavigateToLeave: () -> Unit, onNavigateToNotes: () -> Unit, onNavigateToNotice: () -> Unit, onNavigateToTrackBus: () -> Unit, onNavigateToProfile: () -> Unit, onRefresh: () -> Unit) {
    // Taka with thousands separators; paisa only when there are any
    val money = { a: Double -> taka(a).removeSuffix(".00") }
    val tiles = listOf(
        DashboardTileItem("Present", "${state.presentDays}", Icons.Default.CheckCircle, Success, onNavigateToAttendance),
        DashboardTileItem("Absent", "${state.absentDays}", Icons.Default.HighlightOff, Error, onNavigateToAttendance),
        DashboardTileItem("Paid", money(state.totalPaid), Icons.Default.Payments, Success, onNavigateToFees),
        DashboardTileItem("Due", money(state.totalDue), Icons.Default.Warning, Warning, onNavigateToDue),
        DashboardTileItem("Notices", "${state.noticeCount}", Icons.Default.Campaign, Primary, onNavigateToNotice),
        DashboardTileItem("Leaves", "${state.leaveCount}", Icons.Default.EventBusy, Warning, onNavigateToLeave),
        DashboardTileItem("Homework", "${state.homeworkCount}", Icons.AutoMirrored.Filled.EventNote, Primary, onNavigateToNotes),
        DashboardTileItem("Results", null, Icons.Default.Assessment, Primary, onNavigateToResults),
        DashboardTileItem("Track Bus", null, Icons.Default.DirectionsBus, Primary, onNavigateToTrackBus),
        DashboardTileItem("Profile", null, Icons.Default.Person, Primary, onNavigateToProfile)
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Student card with the refresh action
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                val s = state.linkedStudent
                StudentAvatar(s?.fullPhotoUrl, s?.displayName ?: "Student", 56)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(s?.displayName ?: "Student", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = OnSurface)
                    s?.displayClass?.let { Text("Class: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
                    s?.displayRoll?.let { Text("Roll: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
                    s?.studentId?.let { Text("ID: $it", style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
                }
                IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh", tint = Primary) }
            }
        }
        state.error?.let { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) }
        // Two tiles per row
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { DashboardTile(it, Modifier.weight(1f)) }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DashboardTile(tile: DashboardTileItem, modifier: Modifier) {
    Card(onClick = tile.onClick, modifier = modifier, shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Icon(tile.icon, null, Modifier.size(28.dp), tint = tile.color)
            tile.value?.let { Text(it, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = OnSurface) }
            Text(tile.label, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
        }
    }
}
