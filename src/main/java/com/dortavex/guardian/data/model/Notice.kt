/*
 * Holds one notice as decoded by Gson, where several fields can carry the same value. The display
 * getters mostly return the first non-null field in a fixed order, or an empty string.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class Notice(
    val id: Any?,
    val title: String?,
    val notice: String?,
    val content: String?,
    val description: String?,
    val type: String?,
    @SerializedName("notice_type") val noticeType: String?,
    @SerializedName("class_name") val className: String?,
    @SerializedName("posted_by") val postedBy: String?,
    @SerializedName("published_date") val publishedDate: String?,
    val date: String?,
    val time: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("created_by") val createdBy: String?
) {
    fun getDisplayContent(): String {
        // A non-null but blank notice still wins over content.
        return notice ?: content ?: description ?: ""
    }

    fun getDisplayDate(): String {
        return date ?: publishedDate ?: createdAt ?: ""
    }

    fun getDisplayPostedBy(): String {
        return postedBy ?: createdBy ?: ""
    }

    fun isStudentNotice(): Boolean {
        // The check ignores case, so "Student_Notice" also matches; a null type gives false.
        return type?.lowercase() == "student_notice"
    }

    fun getDisplayType(): String {
        // Student notices always get the fixed label, even when noticeType is set.
        return when {
            isStudentNotice() -> "Student Notice"
            noticeType != null -> noticeType
            type != null -> type
            else -> ""
        }
    }
}
