package com.dortavex.guardian

import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first

// Suspends until the active child id equals the given target.
internal suspend fun MainViewModel.firstActiveChildId(target: Int?): Int? = activeChildId.first { it == target }
