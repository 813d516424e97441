package com.dortavex.guardian.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortavex.guardian.data.api.AuthEvents
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.data.repository.SchoolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the auth flow plus multi-child session management.
 *
 * Accounts are stored by [TokenManager]; this view model only exposes state
 * flows and tells the repository which child to use.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    val tokenManager = TokenManager(application)
    private val repository = SchoolRepository(tokenManager)

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        checkAuthStatus()
        observeSessionExpiry()
    }

    /**
     * Whenever an account's token is reported expired, ask the repository to
     * expire that account. If nothing was expired, the state is left alone.
     * If no account is left, report it via [AuthUiState.error]; otherwise stay
     * signed in with a notice in [AuthUiState.sessionMessage].
     */
    private fun observeSessionExpiry() {
        viewModelScope.launch {
            AuthEvents.sessionExpired.collect { expiredToken ->
                // Resolve which child is expiring before the repository removes it.
                val displayName = tokenManager.accountStore.first()
                    .accounts.firstOrNull { it.authToken == expiredToken }
                    ?.student?.displayName
                // Returns false when no account matched the token, for example a repeated event
                // for an account already removed. The early return then leaves the state
                // untouched.
                val expired = repository.expireSession(expiredToken)
                if (!expired) return@collect

                // The store is read again after expiry, so this sees the account list with the
                // expired one removed.
                val stillHasAccounts = tokenManager.accountStore.first().accounts.isNotEmpty()

                if (stillHasAccounts) {
                    // Gives "Sam's session expired…" when the name was found, and "A session
                    // expired…" when it wasn't.
                    val who = displayName?.let { "$it's" } ?: "A"
                    _uiState.update {
                        it.copy(sessionMessage =
                            "$who session expired. Please log in again to add them back.")
                    }
                } else {
                    _uiState.update {
                        it.copy(error = "Your session has expired. Please log in again.")
                    }
                }
            }
        }
    }

    /** Clears the session-expired notice after the UI shows it. */
    fun clearSessionMessage() {
        _uiState.update {
            it.copy(sessionMessage = null)
        }
    }

    // ---------------------------------------------------------------------
    // Status / restore
    // ---------------------------------------------------------------------

    private fun checkAuthStatus() {
        viewModelScope.launch {
            // This collector runs for the view model's lifetime, so every store change overwrites
            // the authentication flag, the accounts, the active student and student, including
            // values set directly by login. isCheckingAuth turns false on the first emission.
            tokenManager.accountStore.collect { store ->
                _uiState.update {
                    it.copy(
                        isAuthenticated = store.accounts.isNotEmpty(),
                        isCheckingAuth = false,
                        student = store.activeAccount?.student,
                        allAccounts = store.accounts,
                        activeStudentDbId = store.activeAccount?.studentDbId
                    )
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Login / add child / switch / remove
    // ---------------------------------------------------------------------

    /** Login from the Auth screen. */
    fun login(studentId: String, password: String) {
        // Blank input is rejected before any coroutine starts, so isLoading never turns on for it.
        if (studentId.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(error = "Please enter both Student ID and Password") }
            return
        }

        viewModelScope.launch {
            // Clears any earlier error so a retry doesn't keep showing the old message while
            // loading.
            _uiState.update { it.copy(isLoading = true, error = null) }
            when (val result = repository.login(studentId, password)) {
                is Result.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isAuthenticated = true,
                            student = result.data.student,
                            error = null,
                            loginSuccess = true
                        )
                    }
                }
                is Result.Error -> {
                    _uiState.update {
                        it.copy(isLoading = false, error = result.message)
                    }
                }
                is Result.Loading -> {}
            }
        }
    }

    /**
     * Add another child from the dashboard. On success
     * [AuthUiState.addChildSuccess] flips true so the dialog can close.
     */
    fun addChild(studentId: String, password: String) {
        if (studentId.isBlank() || password.isBlank()) {
            // Errors from the add-child dialog go to addChildError, leaving the login screen's
            // error field alone.
            _uiState.update { it.copy(addChildError = "Please enter both Student ID and Password") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isAddingChild = true, addChildError = null)
            }
            when (val result = repository.addChild(studentId, password)) {
                is Result.Success -> {
                    _uiState.update {
                        it.copy(isAddingChild = false, addChildError = null, addChildSuccess = true)
                    }
                }
                is Result.Error -> {
                    _uiState.update {
                        it.copy(isAddingChild = false, addChildError = result.message)
                    }
                }
                is Result.Loading -> {}
            }
        }
    }

    /** Switch the dashboard to a different child. */
    fun switchChild(studentDbId: Int) {
        // Nothing here updates _uiState. The dashboard only sees the switch through the
        // accountStore collector in checkAuthStatus.
        viewModelScope.launch { repository.switchChild(studentDbId) }
    }

    /** Remove a child account. */
    fun removeChild(studentDbId: Int) {
        viewModelScope.launch { repository.removeChild(studentDbId) }
    }

    /** Reset the add-child dialog state once dismissed. */
    fun clearAddChildState() {
        _uiState.update {
            it.copy(isAddingChild = false, addChildSuccess = false, addChildError = null)
        }
    }

    // ---------------------------------------------------------------------
    // Logout / misc
    // ---------------------------------------------------------------------

    /** Logs out through the repository and resets the UI state. */
    fun logout() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            repository.logout()
            // This replaces the whole state rather than copying it, dropping any error, notice or
            // add-child flags. It also ends the isLoading set above.
            _uiState.value = AuthUiState(isAuthenticated = false, isCheckingAuth = false)
        }
    }

    fun clearError() {
        _uiState.update {
            it.copy(error = null)
        }
    }

    /** Clears the login-success flag once the Auth screen has navigated. */
    fun onLoginNavigated() {
        // loginSuccess is a one-shot signal. Resetting it stops the Auth screen from acting on it
        // again.
        _uiState.update { it.copy(loginSuccess = false) }
    }
}
