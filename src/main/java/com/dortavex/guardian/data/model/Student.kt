/*
 * Holds a student record parsed by Gson, where the server may send the same fact under several
 * alternative JSON keys. Each key has its own nullable field. The display getters collapse each
 * group of fields into one value by taking the first non-null field in a fixed order, so callers
 * can read one value instead of checking every variant key.
 */
package com.dortavex.guardian.data.model

import com.dortavex.guardian.BuildConfig
import com.google.gson.annotations.SerializedName

/**
 * No field has a default, so any key that is absent from the JSON leaves its field null.
 */
data class Student(
    val id: Int?,
    @SerializedName("student_id") val studentId: String?,

    // NAME
    val name: String?,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("full_name") val fullName: String?,

    // CONTACT
    val email: String?,
    val phone: String?,
    val mobile: String?,

    // ROLL / ADMISSION
    @SerializedName("roll_number") val rollNumber: String?,
    @SerializedName("admission_no") val admissionNo: String?,
    @SerializedName("admission_number") val admissionNumber: String?,
    @SerializedName("registration_number") val registrationNumber: String?,
    @SerializedName("reg_no") val regNo: String?,

    // PERSONAL
    @SerializedName("date_of_birth") val dateOfBirth: String?,
    val dob: String?,
    val gender: String?,
    @SerializedName("blood_group") val bloodGroup: String?,
    val religion: String?,
    val nationality: String?,

    // ADDRESS
    val address: String?,
    @SerializedName("present_address") val presentAddress: String?,
    @SerializedName("permanent_address") val permanentAddress: String?,
    val city: String?,
    val state: String?,
    @SerializedName("zip_code") val zipCode: String?,
    @SerializedName("postal_code") val postalCode: String?,

    // PHOTO
    @SerializedName("photo_url") val photoUrl: String?,
    val photo: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val image: String?,

    // PARENTS
    @SerializedName("father_name") val fatherName: String?,
    @SerializedName("mother_name") val motherName: String?,
    @SerializedName("guardian_name") val guardianName: String?,
    @SerializedName("guardian_phone") val guardianPhone: String?,
    @SerializedName("guardian_mobile") val guardianMobile: String?,
    @SerializedName("guardian_email") val guardianEmail: String?,
    @SerializedName("guardian_relation") val guardianRelation: String?,

    // CLASS / BATCH
    @SerializedName("batch_class") val batchClass: BatchClass?,
    @SerializedName("class_name") val className: String?,
    @SerializedName("batch_name") val batchName: String?,
    val section: String?,

    // DEPARTMENT
    val department: Department?,
    @SerializedName("department_name") val departmentName: String?,

    // SESSION
    @SerializedName("session_batch") val sessionBatch: SessionBatch?,
    @SerializedName("session") val session: String?,
    @SerializedName("academic_year") val academicYear: String?,

    // CLASS TEACHER
    @SerializedName("class_teacher_name") val classTeacherName: String?,
    @SerializedName("class_teacher_phone") val classTeacherPhone: String?,

    // TIMESTAMPS
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?
) {
    // ── UNIFIED GETTERS ───────────────────────────────────────────────────

    val displayName get() = name
        ?: fullName
        ?: listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { "Student" }

    // Falls back from roll number to either admission key. The registration keys are not consulted
    // here. For example, a null rollNumber with admissionNo "A12" gives "A12".
    val displayRoll get() = rollNumber ?: admissionNo ?: admissionNumber

    // The nested batch object wins over the flat keys. If batchClass is present but both its
    // className and name are null, lookup still falls through to the flat className and then
    // batchName.
    val displayClass get() = batchClass?.className
        ?: batchClass?.name
        ?: className
        ?: batchName

    // The raw string is returned as sent, with no date parsing or reformatting.
    val displayDob get()           = dateOfBirth ?: dob

    val displayPhone get()         = phone ?: mobile

    // permanentAddress is never used as a fallback.
    val displayAddress get()       = address ?: presentAddress

    val displayZip get()           = zipCode ?: postalCode

    // Uses the same pair that displayRoll falls back to, but without rollNumber ahead of them.
    val displayAdmission get()     = admissionNo ?: admissionNumber

    val displayRegistration get()  = registrationNumber ?: regNo

    // The nested department name is preferred over the flat department_name key.
    val displayDepartment get()    = department?.name ?: departmentName

    // For example, with no session_batch object, a session of "2023-24" is returned before
    // academicYear is considered.
    val displaySession get()       = sessionBatch?.name
        ?: session
        ?: academicYear

    val displayGuardianPhone get() = guardianPhone ?: guardianMobile

    /** Relative photo paths are prefixed with the server base URL (BuildConfig.BASE_URL). */
    val fullPhotoUrl: String? get() =
        (photoUrl ?: photo ?: imageUrl ?: image)?.let {
            // Only the prefix is tested, so both http and https URLs pass through unchanged.
            // Trailing slashes are stripped from the base before concatenation, so a base ending
            // in "/" plus "/uploads/a.jpg" yields one slash between them.
            if (it.startsWith("http")) it else BuildConfig.BASE_URL.trimEnd('/') + it
        }
}
