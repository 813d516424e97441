/*
 * Shows the profile screen for a navigation route, collecting the view model's profile state with
 * lifecycle awareness. The screen's refresh and photo-upload actions go to the view model, and the
 * upload also receives the context held by this class.
 */
package com.dortavex.guardian

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.screens.ProfileScreen
import com.dortavex.guardian.viewmodel.MainViewModel

class ProfileRouteContent(
    private val mainViewModel: MainViewModel,
    private val context: Context,
    private val activeChildId: State<Int?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val profileState = mainViewModel.profileState.collectAsStateWithLifecycle()
        // Keyed on the child id, so it loads on entry and again on every change of child, skipping
        // the load while the id is null.
        LaunchedEffect(activeChildId.value) {
            if (activeChildId.value != null) {
                mainViewModel.loadProfile()
            }
        }
        ProfileScreen(
            state = profileState.value,
            onRefresh = mainViewModel::loadProfile,
            onUploadPhoto = { uri -> mainViewModel.uploadPhoto(uri, context) },
        )
    }
}
