/*
 * Renders the diary route by collecting the view model's diary state with lifecycle awareness and
 * showing it in NotesScreen. It reloads the diary whenever the active child id becomes non-null,
 * and it gives the screen callbacks to reload and to shift the date.
 */
package com.dortavex.guardian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.dortavex.guardian.ui.screens.NotesScreen
import com.dortavex.guardian.viewmodel.MainViewModel

class DiaryRouteContent(
    private val mainViewModel: MainViewModel,
    private val activeChildId: State<Int?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val diaryState = mainViewModel.diaryState.collectAsStateWithLifecycle()
        // The effect is keyed on the child id, so switching child restarts it and loads again. A
        // null id skips loading.
        LaunchedEffect(activeChildId.value) {
            if (activeChildId.value != null) mainViewModel.loadDiary()
        }
        NotesScreen(
            diaryState.value,
            { mainViewModel.loadDiary() },
            { delta -> mainViewModel.changeDiaryDate(delta) },
        )
    }
}
