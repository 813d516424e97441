/*
 * Immutable diary screen state: a loading flag, tasks for one date string and an optional error.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.DiaryTask

data class DiaryUiState(
    val loading: Boolean = false,
    val tasks: List<DiaryTask> = emptyList(),
    val date: String = "",
    val error: String? = null
)
