/*
 * Stop position and name; hasLocation is true only when both coordinates exist.
 */
package com.dortavex.guardian.data.model

data class MyStop(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val name: String? = null
) {
    val hasLocation: Boolean get() = latitude != null && longitude != null
}
