/*
 * Holds a fee payment status reply parsed by Gson, with snake_case JSON keys mapped to camelCase
 * properties through SerializedName.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class FeePayStatusResponse(
    val success: Boolean?,
    val status: String?,
    @SerializedName("tran_id") val tranId: String?,
    val amount: Double?,
    val charge: Double?,
    val total: Double?,
    val months: List<String>?,
    @SerializedName("payment_id") val paymentId: Int?,
    @SerializedName("bank_tran_id") val bankTranId: String?
)
