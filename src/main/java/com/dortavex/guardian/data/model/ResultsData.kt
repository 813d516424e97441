/*
 * Holds results and term results as non-null lists, matching ResultsResponse.items and terms.
 */
package com.dortavex.guardian.data.model

data class ResultsData(
    val results: List<ResultItem>,
    val termResults: List<TermResultItem>
)
