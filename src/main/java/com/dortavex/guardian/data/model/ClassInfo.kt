/*
 * Like BatchClass without section: a nullable id and name, and className read from class_name.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class ClassInfo(
    val id: Int?,
    val name: String?,
    @SerializedName("class_name")
    val className: String?
)
