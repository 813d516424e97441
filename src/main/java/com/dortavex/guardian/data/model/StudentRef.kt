/*
 * Pairs a nullable student id with a nullable name.
 */
package com.dortavex.guardian.data.model

data class StudentRef(
    val id: Int?,
    val name: String?
)
