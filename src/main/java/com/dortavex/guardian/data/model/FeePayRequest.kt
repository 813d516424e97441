/*
 * Carries the non-null list of MonthRef entries sent in a fee payment request.
 */
package com.dortavex.guardian.data.model

data class FeePayRequest(
    val months: List<MonthRef>
)
