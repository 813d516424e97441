/*
 * Notices screen state: a loading flag, the loaded notices and an optional error message.
 */
package com.dortavex.guardian.ui.screens

import com.dortavex.guardian.data.model.Notice

data class NoticeUiState(
    val loading: Boolean = false,
    val notices: List<Notice> = emptyList(),
    val error: String? = null
)
