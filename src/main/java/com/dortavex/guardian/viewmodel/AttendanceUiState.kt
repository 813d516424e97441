/*
 * Immutable state for the attendance screen, holding a loading flag, the absent-student and record
 * lists, present and absent day counts for a month and year, and an optional error.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.AbsentStudent
import com.dortavex.guardian.data.model.AttendanceRecord

/**
 * Every field has a default, so AttendanceUiState() gives a state that is not loading, with empty
 * lists, zero counts and no error.
 */
data class AttendanceUiState(
    val loading: Boolean = false,
    val absentStudents: List<AbsentStudent> = emptyList(),
    val records: List<AttendanceRecord> = emptyList(),
    val presentDays: Int = 0,
    val absentDays: Int = 0,
    val month: Int = 0,
    val year: Int = 0,
    val error: String? = null
)
