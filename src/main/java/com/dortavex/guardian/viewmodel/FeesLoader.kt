package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.repository.Result
import kotlinx.coroutines.flow.update

internal class FeesLoader(
    private val viewModel: MainViewModel,
    private val child: Int?
) {
    suspend fun load() {
        val result = viewModel.repository.getFeesResponse()
        // A stale result returns before touching state, so loading is left to the current
        // child's load.
        if (!viewModel.isCurrent(child)) return
        if (result is Result.Success) {
            // Null or empty payments give lastPaid 0.0; only the first entry is read.
            val resp = result.data
            // Most recent payment: paid amount, else the billed amount
            val lastPaid = resp.payments?.firstOrNull()?.paid ?: resp.payments?.firstOrNull()?.amount ?: 0.0
            val totalDue = resp.totalDue ?: 0.0
            viewModel._dashboardState.update {
                it.copy(loading = false, lastPaid = lastPaid, totalDue = totalDue)
            }
        } else {
            // A failure still ends loading but keeps the earlier fee figures.
            viewModel._dashboardState.update { it.copy(loading = false) }
        }
    }
}
