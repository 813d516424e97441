/*
 * Persists a list of child accounts, each pairing an auth token with a student, as one Gson JSON
 * string in a preferences DataStore, and tracks the active entry by index. Every mutating method
 * works inside a DataStore edit block. There, readStore parses the current preferences into an
 * AccountStore, the method builds a new one, and writeStore serialises it back and drops the
 * legacy single-account keys. Readers see the same data through accountStore and the token,
 * student and id flows mapped from it. Legacy keys become a one-account store on read, and that
 * store is saved in the new format on the next write.
 */
package com.dortavex.guardian.data.local

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dortavex.guardian.data.model.AccountStore
import com.dortavex.guardian.data.model.ChildAccount
import com.dortavex.guardian.data.model.Student
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Manages multi-account storage & sessions using DataStore and JSON serialization.
 * Tracks a list of `ChildAccount` instances in preferences DataStore.
 */
class TokenManager(private val context: Context) {

    private val gson = Gson()

    val appContext: Context
        get() = context.applicationContext

    /**
     * Re-parses the JSON on every preferences emission, so a corrupt value surfaces as an empty
     * store rather than an exception.
     */
    val accountStore: Flow<AccountStore> = context.dataStore.data.map { prefs ->
        readStore(prefs)
    }

    /**
     * Active flows derived from AccountStore.
     */
    val token: Flow<String?> = accountStore.map { it.activeAccount?.authToken }
    val student: Flow<Student?> = accountStore.map { it.activeAccount?.student }
    val studentId: Flow<Int?> = accountStore.map { it.activeAccount?.studentDbId }
    
    /**
     * True whenever any account is stored, whichever index is active.
     */
    val isLoggedIn: Flow<Boolean> = accountStore.map { 
        it.accounts.isNotEmpty()
    }

    /** Save/update a child account logged in. */
    suspend fun addOrUpdateAccount(token: String, student: Student) {
        context.dataStore.edit { prefs ->
            val current = readStore(prefs)
            // A student without an id is keyed as -1, so two such students replace each other
            // instead of coexisting.
            val newAcc = ChildAccount(
                studentDbId = student.id ?: -1,
                studentId = student.studentId ?: "",
                authToken = token,
                student = student
            )

            val idx = current.accounts.indexOfFirst { it.studentDbId == newAcc.studentDbId }
            // An account with the same key is replaced at its position, keeping list order;
            // otherwise the new one is appended. Example: updating A in [A, B] gives [A', B], and
            // adding C gives [A, B, C].
            val updatedAccounts = if (idx >= 0) {
                current.accounts.toMutableList().apply { set(idx, newAcc) }
            } else {
                current.accounts + newAcc
            }
            
            // This always finds the added or replaced entry, so the account just saved becomes
            // active.
            val activeIdx = updatedAccounts.indexOfFirst { it.studentDbId == newAcc.studentDbId }
            writeStore(prefs, AccountStore(accounts = updatedAccounts, activeIndex = activeIdx))
        }
    }

    /** Switch active child. */
    suspend fun setActiveAccount(studentDbId: Int) {
        context.dataStore.edit { prefs ->
            val current = readStore(prefs)
            val idx = current.accounts.indexOfFirst { it.studentDbId == studentDbId }
            // An unknown id leaves preferences unwritten.
            if (idx >= 0) {
                writeStore(prefs, current.copy(activeIndex = idx))
            }
        }
    }

    /** Unlinks a specific student account. */
    suspend fun removeAccount(studentDbId: Int) {
        context.dataStore.edit { prefs ->
            val current = readStore(prefs)
            val updatedAccounts = current.accounts.filter { it.studentDbId != studentDbId }
            val wasActive = current.activeAccount?.studentDbId == studentDbId
            
            // Removing the active account makes index 0 active, and an emptied list is stored with
            // index 0 too. Otherwise the previous active account is looked up again, because
            // filtering shifts indices: removing A from [A, B, C] with C active at 2 leaves [B, C]
            // with C active at 1.
            val newActive = if (wasActive && updatedAccounts.isNotEmpty()) {
                0 
            } else if (wasActive) {
                0
            } else {
                val prevIdx = updatedAccounts.indexOfFirst { it.studentDbId == current.activeAccount?.studentDbId }
                if (prevIdx >= 0) prevIdx else 0
            }

            // This writes even when no account matched, which also persists an account migrated
            // from the legacy keys.
            writeStore(prefs, AccountStore(accounts = updatedAccounts, activeIndex = newActive))
        }
    }

    /** Unlinks specific account by auth token. Returns the removed account if found. */
    suspend fun removeAccountByToken(authToken: String): ChildAccount? {
        // edit returns the updated preferences, not the lambda's value, so the removed account is
        // passed out through this captured variable.
        var result: ChildAccount? = null
        context.dataStore.edit { prefs ->
            val current = readStore(prefs)
            val target = current.accounts.firstOrNull { it.authToken == authToken }
            if (target != null) {
                result = target
                // Drops every account carrying this token, not only the first match.
                val updatedAccounts = current.accounts.filter { it.authToken != authToken }
                // Keep active index safely within valid range
                val activeStudentId = current.activeAccount?.studentDbId
                // If the active account was removed, indexOfFirst gives -1, which is clamped to 0.
                val newActive = updatedAccounts.indexOfFirst { it.studentDbId == activeStudentId }.coerceAtLeast(0)
                writeStore(prefs, AccountStore(accounts = updatedAccounts, activeIndex = newActive))
            }
        }
        // Null means no account held the token and nothing was written.
        return result
    }

    /** Update details for the active account (or specific account id) */
    suspend fun updateActiveStudent(studentDbId: Int, student: Student) {
        context.dataStore.edit { prefs ->
            val current = readStore(prefs)
            val idx = current.accounts.indexOfFirst { it.studentDbId == studentDbId }
            if (idx >= 0) {
                val updatedList = current.accounts.toMutableList()
                val acc = updatedList[idx]
                // Only the student field changes; the token, stored ids and active index stay as
                // they were.
                updatedList[idx] = acc.copy(student = student)
                writeStore(prefs, current.copy(accounts = updatedList))
            }
        }
    }

    /** Clears all records. */
    suspend fun clearAll() {
        // Removes every key, legacy ones included, so later reads yield an empty store.
        context.dataStore.edit { it.clear() }
    }

    // Deprecated single-account API kept for compatibility
    @Deprecated("Use addOrUpdateAccount instead", ReplaceWith("addOrUpdateAccount(token, student)"))
    suspend fun saveToken(token: String) {
        context.dataStore.edit { prefs ->
            val current = readStore(prefs)
            val idx = current.activeIndex
            // Overwrites the token of the active entry; with no accounts stored, nothing is
            // written.
            if (idx < current.accounts.size) {
                val updated = current.accounts.toMutableList()
                val acc = updated[idx]
                updated[idx] = acc.copy(authToken = token)
                writeStore(prefs, current.copy(accounts = updated))
            }
        }
    }

    @Deprecated("Use updateActiveStudent instead", ReplaceWith("updateActiveStudent(student.id, student)"))
    suspend fun saveStudent(student: Student) {
        // A student without an id is ignored rather than written.
        val sid = student.id ?: return
        updateActiveStudent(sid, student)
    }

    @Deprecated("Use addOrUpdateAccount instead")
    suspend fun saveStudentId(id: Int) {
        // Intentionally does nothing
    }

    // --- Internals ---

    private fun readStore(prefs: Preferences): AccountStore {
        val jsonStr = prefs[ACCOUNT_STORE_KEY]
        // The new-format key wins; when it is present, the legacy keys are not consulted even if
        // its JSON fails to parse.
        if (jsonStr != null) {
            return try {
                gson.fromJson(jsonStr, AccountStore::class.java) ?: AccountStore()
            } catch (_: Exception) {
                AccountStore()
            }
        }

        // Migrate legacy single-account keys
        val oldToken = prefs[LEGACY_TOKEN_KEY]
        val oldJson = prefs[LEGACY_STUDENT_KEY]
        // Migration needs both a non-blank legacy token and non-blank student JSON, and the result
        // lives only in memory until some write persists it.
        if (!oldToken.isNullOrBlank() && !oldJson.isNullOrBlank()) {
            return try {
                val oldStudent = gson.fromJson(oldJson, Student::class.java)
                val acc = ChildAccount(
                    studentDbId = oldStudent.id ?: -1,
                    studentId = oldStudent.studentId ?: "",
                    authToken = oldToken,
                    student = oldStudent
                )
                AccountStore(accounts = listOf(acc), activeIndex = 0)
            } catch (_: Exception) {
                AccountStore()
            }
        }

        return AccountStore()
    }

    private fun writeStore(prefs: MutablePreferences, store: AccountStore) {
        prefs[ACCOUNT_STORE_KEY] = gson.toJson(store)
        // Removing the legacy keys on every write completes migration, leaving the new-format key
        // as the only account record.
        prefs.remove(LEGACY_TOKEN_KEY)
        prefs.remove(LEGACY_STUDENT_KEY)
    }

    companion object {
        /**
         * The new-format key holds the serialised AccountStore; the two keys below are read only
         * for migration and deleted by writeStore.
         */
        private val ACCOUNT_STORE_KEY  = stringPreferencesKey("account_store_v2")
        private val LEGACY_TOKEN_KEY   = stringPreferencesKey("auth_token")
        private val LEGACY_STUDENT_KEY = stringPreferencesKey("student_json")
    }
}
