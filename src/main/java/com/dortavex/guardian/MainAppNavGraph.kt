/*
 * Registers the main app's destinations on a navigation graph, and each route composes its content
 * against the one shared MainViewModel. Most routes also get the activeChildId state so their
 * content can react when the active child changes. Leave, Notes, Notice, TrackBus, Profile and
 * ChangePassword build a content object and call it with the destination's composable scope and
 * back stack entry. Results and MarkSheet work as a pair: Results opens a sheet through
 * MarkSheetOpener, and MarkSheet shows whatever markSheet holds.
 */
package com.dortavex.guardian

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.ui.screens.MarkSheetScreen
import com.dortavex.guardian.ui.screens.ResultsScreen
import com.dortavex.guardian.viewmodel.AuthUiState
import com.dortavex.guardian.viewmodel.MainViewModel

/**
 * Holds no state of its own; every destination reads the caller's mainViewModel, activeChildId and
 * authState, so all screens see the same data across navigation.
 */
internal fun NavGraphBuilder.mainAppNavGraph(
    mainViewModel: MainViewModel,
    navigateTo: (String) -> Unit,
    activeChildId: State<Int?>,
    navController: NavHostController,
    authState: State<AuthUiState>,
    leaveCheckout: () -> Unit,
    context: Context
) {
    // Dashboard is handed the back stack entry directly as a named argument, while the
    // route-content objects below receive it through their invocation.
    composable(Screen.Dashboard.route) {
        DashboardDestination(
            backStackEntry = it,
            mainViewModel = mainViewModel,
            navigateTo = navigateTo
        )
    }
    composable(Screen.Attendance.route) {
        AttendanceContent(
            viewModel = mainViewModel,
            activeChildId = activeChildId
        )
    }
    composable(Screen.Fees.route) {
        FeesContent(
            viewModel = mainViewModel,
            activeChildId = activeChildId,
            navController = navController,
            authState = authState
        )
    }
    // Checkout gets leaveCheckout from the caller rather than the active child, so the caller
    // decides how leaving checkout is handled.
    composable(Screen.FeeCheckout.route) {
        FeeCheckoutContent(
            viewModel = mainViewModel,
            leaveCheckout = leaveCheckout,
            navController = navController
        )
    }
    composable(Screen.Leave.route) {
        LeaveRouteContent(
            mainViewModel = mainViewModel,
            activeChildId = activeChildId
        )(this, it)
    }
    composable(Screen.Notes.route) {
        DiaryRouteContent(
            mainViewModel = mainViewModel,
            activeChildId = activeChildId
        )(this, it)
    }
    composable(Screen.Notice.route) {
        NoticeRouteContent(
            mainViewModel = mainViewModel,
            activeChildId = activeChildId
        )(this, it)
    }
    composable(Screen.Results.route) {
        // collectAsStateWithLifecycle pauses collection while the destination's lifecycle is below
        // STARTED and resumes with the latest value.
        val state by mainViewModel.resultsState.collectAsStateWithLifecycle()
        // Keying on activeChildId.value restarts the load whenever the active child changes, for
        // example from child 3 to child 5, and it also runs once on first composition.
        LaunchedEffect(activeChildId.value, ResultsLoadEffect(mainViewModel, activeChildId))
        // MarkSheetOpener navigates only once openMarkSheet has set the sheet, so MarkSheet never
        // composes with a still-null sheet, which would pop straight back.
        ResultsScreen(
            state = state,
            onRefresh = ResultsReloadAction(mainViewModel),
            onYearChange = ResultsYearChange(mainViewModel),
            onOpenFeePay = FeesShortcut(mainViewModel, navigateTo),
            onOpenSheet = MarkSheetOpener(mainViewModel, navController)
        )
    }
    composable(Screen.MarkSheet.route) {
        val data by mainViewModel.markSheet.collectAsStateWithLifecycle()
        // A null sheet means no mark sheet is open, so this destination pops itself once instead
        // of showing an empty screen. onBack clears the sheet and pops already, and this screen
        // still composes while it leaves, so only a MarkSheet still on top is popped here.
        data?.let { sheet ->
            MarkSheetScreen(data = sheet, onBack = { mainViewModel.closeMarkSheet(); navController.popBackStack() })
        } ?: LaunchedEffect(Unit) {
            if (navController.currentDestination?.route == Screen.MarkSheet.route) navController.popBackStack()
        }
    }
    composable(Screen.TrackBus.route) {
        TransportRouteContent(
            mainViewModel = mainViewModel,
            activeChildId = activeChildId
        )(this, it)
    }
    composable(Screen.Profile.route) {
        ProfileRouteContent(
            mainViewModel = mainViewModel,
            context = context,
            activeChildId = activeChildId
        )(this, it)
    }
    composable(Screen.ChangePassword.route) {
        // Only the view model is passed here, since this screen does not depend on which child is
        // active.
        ChangePasswordRouteContent(mainViewModel)(this, it)
    }
}
