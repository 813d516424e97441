package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.MyPickup
import com.dortavex.guardian.data.model.MyStop
import com.dortavex.guardian.data.model.TransportDriver

/**
 * firstLoad defaults to true while loading defaults to false, so a fresh state still counts as a
 * first load.
 */
data class TransportUiState(
    val loading: Boolean = false,
    val transportPhone: String? = null,
    val myPickup: MyPickup? = null,
    val myStop: MyStop? = null,
    val etaMinutes: Double? = null,
    val drivers: List<TransportDriver> = emptyList(),
    val error: String? = null,
    val firstLoad: Boolean = true,
)
