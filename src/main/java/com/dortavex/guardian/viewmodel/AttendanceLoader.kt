/*
 * Loads the current month's attendance and stores the late, present and absent counts in the
 * dashboard state. A failure or a non-current child changes nothing.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.repository.Result
import kotlinx.coroutines.flow.update
import java.util.Calendar

internal class AttendanceLoader(
    private val viewModel: MainViewModel,
    private val child: Int?
) {
    suspend fun load() {
        val cal = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so March (2) is sent as 3.
        val month = cal.get(Calendar.MONTH) + 1
        val year = cal.get(Calendar.YEAR)
        val result = viewModel.repository.getAttendance(month, year)
        if (result is Result.Success) {
            if (!viewModel.isCurrent(child)) return
            val data = result.data
            // A status counts as late if it is late or l in any letter case. A null status never
            // matches, and a null list gives 0.
            val lateCount = data.attendance?.count { record ->
                (record.status ?: "").lowercase() == "late" || (record.status ?: "").lowercase() == "l"
            } ?: 0
            viewModel._dashboardState.update {
                it.copy(
                    lateCount = lateCount,
                    presentDays = data.presentDays ?: 0,
                    absentDays = data.absentDays ?: 0
                )
            }
        }
    }
}
