/*
 * Profile reply whose student record may arrive under either of two fields.
 */
package com.dortavex.guardian.data.model

data class StudentProfileResponse(
    val success: Boolean?,
    val student: Student?,
    val data: Student?,
    val message: String?
) {
    /**
     * Prefers student and falls back to data.
     */
    val studentData: Student?
        get() = student ?: data
}
