/*
 * Turns on the view model's fees filter, then navigates to the fees route, so the screen opens
 * already filtered.
 */
package com.dortavex.guardian

import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.viewmodel.MainViewModel

class FeesShortcut(
    private val mainViewModel: MainViewModel,
    private val navigateTo: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.setFeesFilter(true)
        navigateTo(Screen.Fees.route)
    }
}
