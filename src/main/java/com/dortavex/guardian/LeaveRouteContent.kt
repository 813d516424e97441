/*
 * Renders the leave route by collecting leave state and passing it to LeaveScreen, together with
 * an action object built from the view model.
 */
package com.dortavex.guardian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.screens.LeaveScreen
import com.dortavex.guardian.viewmodel.MainViewModel

class LeaveRouteContent(
    private val mainViewModel: MainViewModel,
    private val activeChildId: State<Int?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val leaveState = mainViewModel.leaveState.collectAsStateWithLifecycle()
        // The effect block is a LeaveLaunchedEffect instance keyed on the active child id, so it
        // restarts whenever the selected child changes.
        LaunchedEffect(activeChildId.value, LeaveLaunchedEffect(mainViewModel, activeChildId))
        LeaveScreen(leaveState.value, LeaveScreenAction(mainViewModel))
    }
}
