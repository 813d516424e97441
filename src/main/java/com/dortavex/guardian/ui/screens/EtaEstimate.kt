package com.dortavex.guardian.ui.screens

/**
 * The estimate the Track Bus screen shows: minutes to the stop, whether the bus is near, and the
 * driver it was computed for.
 */
data class EtaEstimate(
    val minutes: Int,
    val near: Boolean,
    val driverName: String?
)
