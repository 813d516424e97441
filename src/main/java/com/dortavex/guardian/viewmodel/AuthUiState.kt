/*
 * Immutable state for sign-in and linked-child handling: progress and auth flags, the current
 * student, all linked child accounts with the active one's id, and separate error and success
 * fields for adding a child.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.ChildAccount
import com.dortavex.guardian.data.model.Student

/**
 * The defaults set isCheckingAuth to true and isAuthenticated to false, so a fresh state means
 * auth is still being checked, not signed out; nullable fields stay null until set.
 */
data class AuthUiState(
    val isLoading: Boolean = false,
    val isAuthenticated: Boolean = false,
    val isCheckingAuth: Boolean = true,
    val student: Student? = null,
    val error: String? = null,
    val loginSuccess: Boolean = false,
    val allAccounts: List<ChildAccount> = emptyList(),  // All linked child accounts
    val activeStudentDbId: Int? = null,           // Currently selected child ID
    val isAddingChild: Boolean = false,
    val addChildError: String? = null,
    val addChildSuccess: Boolean = false,
    val sessionMessage: String? = null,
)
