/*
 * Publishes each received child id to the view model and reloads all data unless the id is null.
 */
package com.dortavex.guardian.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveChildCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        viewModel._activeChildId.value = value
        if (value != null) {
            viewModel.reloadAllData()
        }
    }
}
