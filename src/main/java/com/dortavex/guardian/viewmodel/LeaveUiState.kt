/*
 * Immutable leave screen state: a loading flag, the leaves and an optional error.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.Leave

data class LeaveUiState(
    val loading: Boolean = false,
    val leaves: List<Leave> = emptyList(),
    val error: String? = null
)
