/*
 * Holds a nullable id, name and section, plus className read from the JSON key class_name.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class BatchClass(
    val id: Int?,
    val name: String?,
    @SerializedName("class_name")
    val className: String?,
    val section: String?
)
