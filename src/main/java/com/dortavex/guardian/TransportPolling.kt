package com.dortavex.guardian

import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.delay

// Reloads transport data every 15 seconds until the coroutine is cancelled.
suspend fun pollTransport(mainViewModel: MainViewModel) {
    while (true) {
        mainViewModel.loadTransport()
        // The wait follows the load, so the first load runs immediately.
        delay(15000L)
    }
}
