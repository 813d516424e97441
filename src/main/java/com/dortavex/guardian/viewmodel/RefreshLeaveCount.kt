/*
 * Fetches leaves from the repository and stores their count in dashboard state.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.repository.Result
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.refreshLeaveCount(expectedChild: Int?) {
    val result = repository.getLeaves()
    // A failed fetch, or isCurrent rejecting expectedChild, keeps the previous leaveCount.
    if (result is Result.Success && isCurrent(expectedChild)) {
        _dashboardState.update { it.copy(leaveCount = result.data.size) }
    }
}
