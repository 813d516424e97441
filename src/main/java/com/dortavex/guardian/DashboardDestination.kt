/*
 * Binds the dashboard screen to MainViewModel and navigation: it collects dashboardState, passes
 * it to DashboardScreen and turns each screen callback into a route change or a reload. The fees
 * and due callbacks both open the Fees route and differ only in the filter flag, which is set just
 * before navigating, false for all fees and true for due ones.
 */
package com.dortavex.guardian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.ui.screens.DashboardScreen
import com.dortavex.guardian.viewmodel.MainViewModel

@Composable
fun AnimatedContentScope.DashboardDestination(
    backStackEntry: NavBackStackEntry,
    mainViewModel: MainViewModel,
    navigateTo: (String) -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes the
    // screen through the delegated state.
    val state by mainViewModel.dashboardState.collectAsStateWithLifecycle()
    DashboardScreen(
        state = state,
        onNavigateToAttendance = { navigateTo(Screen.Attendance.route) },
        onNavigateToResults = { navigateTo(Screen.Results.route) },
        onNavigateToFees = {
            mainViewModel.setFeesFilter(false)
            navigateTo(Screen.Fees.route)
        },
        onNavigateToDue = {
            mainViewModel.setFeesFilter(true)
            navigateTo(Screen.Fees.route)
        },
        onNavigateToLeave = { navigateTo(Screen.Leave.route) },
        onNavigateToNotes = { navigateTo(Screen.Notes.route) },
        onNavigateToNotice = { navigateTo(Screen.Notice.route) },
        onNavigateToTrackBus = { navigateTo(Screen.TrackBus.route) },
        onNavigateToProfile = { navigateTo(Screen.Profile.route) },
        onRefresh = { mainViewModel.loadDashboard() }
    )
}
