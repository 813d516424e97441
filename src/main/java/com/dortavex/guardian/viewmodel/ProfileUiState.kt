/*
 * Immutable profile screen state: loading flag, optional student and error text.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.Student

data class ProfileUiState(
    val loading: Boolean = false,
    val student: Student? = null,
    val error: String? = null
)
