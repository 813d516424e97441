/*
 * Gson-mapped record of one transport driver's reported position, with a derived display label and
 * a check for whether coordinates are present.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class TransportDriver(
    @SerializedName("employee_id") val employeeId: Int? = null,
    val name: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("recorded_at") val recordedAt: String? = null,
    @SerializedName("picked_my_child") val pickedMyChild: Boolean = false
) {
    /**
     * Null, empty or whitespace-only names fall back to "Bus".
     */
    val displayName: String get() = name?.takeIf { !it.isBlank() } ?: "Bus"
    val hasLocation: Boolean get() = latitude != null && longitude != null
}
