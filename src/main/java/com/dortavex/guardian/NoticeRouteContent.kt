/*
 * Renders the notice route by collecting notice state with lifecycle awareness and handing it to
 * NoticeScreen, whose callback reloads notices.
 */
package com.dortavex.guardian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.screens.NoticeScreen
import com.dortavex.guardian.viewmodel.MainViewModel

class NoticeRouteContent(
    private val mainViewModel: MainViewModel,
    private val activeChildId: State<Int?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val noticeState = mainViewModel.noticeState.collectAsStateWithLifecycle()
        // Keyed on the active child id, so choosing another child restarts the effect and fetches
        // that child's notices. A null id leaves the current state untouched.
        LaunchedEffect(activeChildId.value) {
            if (activeChildId.value != null) {
                mainViewModel.loadNotices()
            }
        }
        NoticeScreen(noticeState.value) { mainViewModel.loadNotices() }
    }
}
