package com.dortavex.guardian.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.viewmodel.*

@Composable
fun DashboardScreen(state: DashboardUiState, onNavigateToAttendance: () -> Unit, onNavigateToResults: () -> Unit, onNavigateToFees: () -> Unit, onNavigateToDue: () -> Unit, onNavigateToLeave: () -> Unit, onNavigateToNotes: () -> Unit, onNavigateToNotice: () -> Unit, onNavigateToTrackBus: () -> Unit, onNavigateToProfile: () -> Unit, onRefresh: () -> Unit) {
    TODO()
}
