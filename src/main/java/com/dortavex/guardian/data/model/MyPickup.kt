/*
 * Gson maps the snake_case JSON keys picked_up, location_name and picked_at onto these fields.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class MyPickup(
    @SerializedName("picked_up") val pickedUp: Boolean = false,
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("picked_at") val pickedAt: String? = null
)
