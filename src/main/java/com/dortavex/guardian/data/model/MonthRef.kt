/*
 * Pairs a month string with an integer year; neither may be null.
 */
package com.dortavex.guardian.data.model

data class MonthRef(
    val month: String,
    val year: Int
)
