/*
 * Fetches the absent-student list and records its size as the dashboard's absent count.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.repository.Result
import kotlinx.coroutines.flow.update

internal class AbsentStudentsLoader(
    private val viewModel: MainViewModel,
    private val child: Int?
) {
    suspend fun load() {
        val result = viewModel.repository.getAbsentStudents()
        // A failure or a false isCurrent(child) leaves the count untouched; an empty list stores
        // 0.
        if (result is Result.Success && viewModel.isCurrent(child)) {
            viewModel._dashboardState.update { it.copy(absentCount = result.data.size) }
        }
    }
}
