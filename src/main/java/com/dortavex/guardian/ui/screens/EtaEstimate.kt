package com.dortavex.guardian.ui.screens

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class EtaEstimate(
    val minutes: Int,
    val near: Boolean,
    val driverName: String?
)
