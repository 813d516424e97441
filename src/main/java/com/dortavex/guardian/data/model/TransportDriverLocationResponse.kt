/*
 * Gson-mapped reply carrying the pickup, stop, ETA and driver positions; every field has a default
 * value.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class TransportDriverLocationResponse(
    val success: Boolean = false,
    @SerializedName("transport_phone") val transportPhone: String? = null,
    @SerializedName("my_pickup") val myPickup: MyPickup? = null,
    @SerializedName("my_stop") val myStop: MyStop? = null,
    @SerializedName("eta_minutes") val etaMinutes: Double? = null,
    val drivers: List<TransportDriver>? = emptyList()
) {
    /**
     * Turns a null drivers value, such as an explicit JSON null, into an empty list.
     */
    val driverList: List<TransportDriver> get() = drivers ?: emptyList()
}
