/*
 * Suspend block shaped like a LaunchedEffect body that loads results only while an active child id
 * is set, reading the id when it runs.
 */
package com.dortavex.guardian

import androidx.compose.runtime.State
import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

class ResultsLoadEffect(
    private val mainViewModel: MainViewModel,
    private val activeChildId: State<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activeChildId.value != null) mainViewModel.loadResults()
    }
}
