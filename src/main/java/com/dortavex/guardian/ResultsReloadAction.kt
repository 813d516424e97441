/*
 * No-argument callback that reloads results through the view model.
 */
package com.dortavex.guardian

import com.dortavex.guardian.viewmodel.MainViewModel

class ResultsReloadAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.loadResults()
    }
}
