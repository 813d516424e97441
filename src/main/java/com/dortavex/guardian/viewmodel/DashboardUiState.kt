/*
 * Immutable dashboard summary holding the linked student, attendance, fee and activity counts, and
 * an optional error.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.Student

/**
 * A default instance has no student, loading false, all Int counts at 0 and all Double amounts at
 * 0.0.
 */
data class DashboardUiState(
    val loading: Boolean = false,
    val linkedStudent: Student? = null,
    val absentCount: Int = 0,
    val totalPaid: Double = 0.0,
    val totalDue: Double = 0.0,
    val lastPaid: Double = 0.0,
    val leaveCount: Int = 0,
    val homeworkCount: Int = 0,
    val lateCount: Int = 0,
    val noticeCount: Int = 0,
    val presentDays: Int = 0,
    val absentDays: Int = 0,
    val error: String? = null
)
