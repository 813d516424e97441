/*
 * Holds a Gson-parsed absent student whose fields may arrive under alternate names; each display
 * getter returns the first non-null alternative.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class AbsentStudent(
    val id: Int?,
    val name: String?,
    @SerializedName("full_name") val fullName: String?,
    @SerializedName("roll_number") val rollNumber: String?,
    @SerializedName("admission_no") val admissionNo: String?,
    @SerializedName("class_name") val className: String?,
    @SerializedName("batch_class") val batchClass: BatchClass?,
    val date: String?,
    @SerializedName("absent_date") val absentDate: String?,
    @SerializedName("photo_url") val photoUrl: String?,
    val photo: String?,
) {
    /**
     * Never null: falls back to the literal Student.
     */
    val displayName: String get() = name ?: fullName ?: "Student"
    val displayDate: String? get() = date ?: absentDate
    val displayRoll: String? get() = rollNumber ?: admissionNo
    /**
     * Tries the flat class name, then the nested batch class fields.
     */
    val displayClass: String? get() = className ?: batchClass?.className ?: batchClass?.name
}
