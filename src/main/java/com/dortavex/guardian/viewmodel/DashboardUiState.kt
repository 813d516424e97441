package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.Student

/**
 * Counts and fee totals default to zero, so an unloaded dashboard shows zeros, not blanks.
 */
data class DashboardUiState(
    val isLoading: Boolean = false,
    val student: Student? = null,
    val absentCount: Int = 0,
    val totalFees: Double = 0.0,
    val dueFees: Double = 0.0,
    val leavesCount: Int = 0,
    val lateCount: Int = 0,
    val noticeCount: Int = 0,
    val presentDays: Int = 0,
    val absentDays: Int = 0,
    val error: String? = null
)
