/*
 * Draws the bottom navigation bar only when no checkout is in progress; with inCheckout true
 * nothing is composed, so the bar disappears.
 */
package com.dortavex.guardian

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.theme.Surface

@Composable
fun MainAppBottomBar(
    inCheckout: Boolean,
    navigateTo: (String) -> Unit,
    navBackStackEntry: State<NavBackStackEntry?>
) {
    if (!inCheckout) {
        NavigationBar(
            containerColor = Surface,
            tonalElevation = 8.dp
        ) {
            // Hands on the State object unread, so BottomNavItems decides when to read it.
            BottomNavItems(navigateTo, navBackStackEntry)
        }
    }
}
