/*
 * Asks the view model to open a mark sheet for a path and title. Navigation to the mark sheet
 * route goes in as the lambda openMarkSheet receives, so the view model decides when it runs.
 */
package com.dortavex.guardian

import androidx.navigation.NavHostController
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.viewmodel.MainViewModel

class MarkSheetOpener(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
) : (String, String) -> Unit {
    override fun invoke(path: String, title: String) {
        mainViewModel.openMarkSheet(path, title) {
            navController.navigate(Screen.MarkSheet.route)
        }
    }
}
