/*
 * Holds the path, title and optional token that identify one mark sheet.
 */
package com.dortavex.guardian.ui.screens

data class MarkSheetTarget(
    val path: String,
    val title: String,
    val token: String?
)
