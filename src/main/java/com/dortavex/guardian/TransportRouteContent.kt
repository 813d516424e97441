/*
 * Shows the bus-tracking screen for a navigation route and keeps its transport data fresh by
 * polling the view model while visible; the screen can also request a manual load.
 */
package com.dortavex.guardian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.screens.TrackBusScreen
import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.delay

class TransportRouteContent(
    private val mainViewModel: MainViewModel,
    private val activeChildId: State<Int?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val transportState = mainViewModel.transportState.collectAsStateWithLifecycle()
        val lifecycleOwner = LocalLifecycleOwner.current
        // Poll transport data only while the screen is at least STARTED
        LaunchedEffect(lifecycleOwner, activeChildId.value) {
            // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and
            // restarts it on return; the whole effect restarts when the owner or child id changes.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    mainViewModel.loadTransport()
                    // Waits five seconds between loads; the delay also lets cancellation end the
                    // loop.
                    delay(5_000)
                }
            }
        }
        TrackBusScreen(
            state = transportState.value,
            onRefresh = mainViewModel::loadTransport,
        )
    }
}
