/*
 * Callback taking an integer offset and forwarding it unchanged to the view model's
 * changeResultsYear.
 */
package com.dortavex.guardian

import com.dortavex.guardian.viewmodel.MainViewModel

class ResultsYearChange(
    private val mainViewModel: MainViewModel,
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        mainViewModel.changeResultsYear(delta)
    }
}
