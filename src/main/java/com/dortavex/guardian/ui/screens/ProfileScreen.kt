package com.dortavex.guardian.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.viewmodel.*

@Composable
fun ProfileScreen(state: ProfileUiState, onRefresh: () -> Unit, onUploadPhoto: suspend (Uri) -> Result<String>) {
    TODO()
}
