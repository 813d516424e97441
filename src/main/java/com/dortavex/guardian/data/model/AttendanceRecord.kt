/*
 * Models one day's attendance and derives display text from raw date and status codes.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class AttendanceRecord(
    val date: String?,
    @SerializedName("in_time") val inTime: String?,
    @SerializedName("out_time") val outTime: String?,
    val status: String?,
) {
    // Turns yyyy-MM-dd into dd/MM/yyyy; other formats are shown unchanged
    val displayDate: String get() {
        val d = date ?: return "Unknown"
        // find searches anywhere in the string, so any trailing time part is dropped.
        val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(d) ?: return d
        return "${m.groupValues[3]}/${m.groupValues[2]}/${m.groupValues[1]}"
    }

    /**
     * Case-insensitive on full words or one-letter codes; unknown statuses pass through unchanged.
     */
    val statusText: String get() = when (status?.lowercase()) {
        "present", "p" -> "Present"
        "absent", "a" -> "Absent"
        "late", "l" -> "Late"
        "half_day", "h" -> "Half Day"
        "holiday" -> "Holiday"
        else -> status ?: "Unknown"
    }

    /**
     * True only for present or late, so half day and holiday give false.
     */
    val isPresentOrLate: Boolean get() {
        val s = status?.lowercase() ?: return false
        return s in listOf("present", "p", "late", "l")
    }
}
