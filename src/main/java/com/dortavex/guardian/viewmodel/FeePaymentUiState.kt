/*
 * Immutable fee payment state: start and confirm flags, checkout URLs, transaction id, a
 * FeePayResult and an optional error, all empty by default.
 */
package com.dortavex.guardian.viewmodel

data class FeePaymentUiState(
    val starting: Boolean = false,
    val pendingCheckoutUrl: String? = null,
    val checkoutUrl: String? = null,
    val tranId: String? = null,
    val confirming: Boolean = false,
    val result: FeePayResult? = null,
    val error: String? = null
)
