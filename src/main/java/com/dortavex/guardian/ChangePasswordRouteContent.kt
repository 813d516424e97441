/*
 * Renders the change-password screen for a navigation route, passing the entered current and new
 * passwords straight to the view model.
 */
package com.dortavex.guardian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.screens.ChangePasswordScreen
import com.dortavex.guardian.viewmodel.MainViewModel

class ChangePasswordRouteContent(
    private val mainViewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Nothing is checked here; both strings reach changePassword as the screen supplies them.
        ChangePasswordScreen(
            onChangePassword = { current, newPassword ->
                mainViewModel.changePassword(current, newPassword)
            },
        )
    }
}
