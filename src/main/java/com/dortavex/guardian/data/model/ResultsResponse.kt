/*
 * Gson envelope for a results response whose getters turn missing lists into empty ones.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class ResultsResponse(
    val success: Boolean?,
    val results: List<ResultItem>?,    // preferred field
    val data: List<ResultItem>?,       // fallback when results is absent
    @SerializedName("term_results") val termResults: List<TermResultItem>?
) {
    /**
     * If both lists are null, the result is empty. An empty but present results list still wins
     * over data.
     */
    val items: List<ResultItem> get() = results ?: data ?: emptyList()
    val terms: List<TermResultItem> get() = termResults ?: emptyList()
}
