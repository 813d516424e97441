/*
 * Holds one diary entry whose text, type and period can each arrive under more than one key; the
 * display getters pick the first non-null one.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class DiaryTask(
    @SerializedName("subject_name") val subjectName: String?,
    @SerializedName("teacher_name") val teacherName: String?,
    val task: String?,
    val description: String?,
    val content: String?,
    val homework: String?,
    val type: String?,
    @SerializedName("task_type") val taskType: String?,
    @SerializedName("due_date") val dueDate: String?,
    val period: String?,
    @SerializedName("class_period") val classPeriod: String?
) {
    /**
     * Only a null subjectName falls back; an empty string is kept.
     */
    val displaySubject: String get() = subjectName ?: "General Task"
    /**
     * For example, a null task and a description of "Read" give "Read"; if all four are null, the
     * result is an empty string.
     */
    val displayTask: String get() = task ?: description ?: content ?: homework ?: ""
    val displayType: String get() = type ?: taskType ?: ""
    val displayPeriod: String get() = period ?: classPeriod ?: ""
}
