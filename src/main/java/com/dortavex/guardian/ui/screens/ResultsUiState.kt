/*
 * Results screen state: a year, two result lists, a loading flag and an error.
 */
package com.dortavex.guardian.ui.screens

import com.dortavex.guardian.data.model.ResultItem
import com.dortavex.guardian.data.model.TermResultItem

data class ResultsUiState(
    val loading: Boolean = false,
    val year: Int = 0,
    val results: List<ResultItem> = emptyList(),
    val termResults: List<TermResultItem> = emptyList(),
    val error: String? = null
) {
    /**
     * True only if both lists are empty, ignoring loading and error.
     */
    val isEmpty get() = results.isEmpty() && termResults.isEmpty()
}
