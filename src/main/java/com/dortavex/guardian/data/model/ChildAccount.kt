/*
 * Pairs a Student with its numeric and string ids and its authToken; no field is nullable.
 */
package com.dortavex.guardian.data.model

data class ChildAccount(
    val studentDbId: Int,
    val studentId: String,
    val authToken: String,
    val student: Student
)
