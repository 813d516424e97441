package com.dortavex.guardian.data.api

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AuthEvents {
    private val _sessionExpired = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val sessionExpired: SharedFlow<String> = _sessionExpired.asSharedFlow()

    /** Called by AuthInterceptor when a 401 is received on an active-session request. */
    fun reportSessionExpired(authToken: String) {
        // tryEmit never suspends; when no collector is active, or the 8-slot buffer is full, the
        // event is lost.
        _sessionExpired.tryEmit(authToken)
    }
}
