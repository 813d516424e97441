/*
 * Fetches the student profile and stores it as the dashboard's linked student.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.repository.Result
import kotlinx.coroutines.flow.update

internal class StudentProfileLoader(
    private val viewModel: MainViewModel,
    private val child: Int?
) {
    suspend fun load() {
        val result = viewModel.repository.getStudentProfile()
        // On failure, or when isCurrent(child) is false, the previously linked student is kept.
        if (result is Result.Success && viewModel.isCurrent(child)) {
            viewModel._dashboardState.update { it.copy(linkedStudent = result.data) }
        }
    }
}
