/*
 * Fetches notices from the repository and stores their count in dashboard state.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.repository.Result
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.refreshNoticeCount(expectedChild: Int?) {
    val result = repository.getNotices()
    // Five notices give noticeCount = 5; otherwise the previous noticeCount stays unchanged.
    if (result is Result.Success && isCurrent(expectedChild)) {
        _dashboardState.update { it.copy(noticeCount = result.data.size) }
    }
}
