/*
 * Holds a department's nullable id and name, with no serialization annotations.
 */
package com.dortavex.guardian.data.model

data class Department(
    val id: Int?,
    val name: String?
)
