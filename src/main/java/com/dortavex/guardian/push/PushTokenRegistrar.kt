package com.dortavex.guardian.push

import android.content.Context
import android.util.Log
import com.dortavex.guardian.data.api.RetrofitClient
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.model.ChildAccount
import com.dortavex.guardian.data.model.PushTokenRequest
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Registers the device's FCM token against an individual child account so the
 * backend can deliver that child's push notifications to this device.
 *
 * Everything here is best-effort and no-ops gracefully when Firebase itself is
 * not configured.
 */
object PushTokenRegistrar {

    private const val TAG = "PushToken"
    private const val PREFS = "push_registration"

    /**
     * SupervisorJob keeps one failed launch from cancelling this shared scope and blocking later
     * fire-and-forget calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** True when Firebase has been initialised. */
    fun available(context: Context): Boolean = try {
        FirebaseApp.getApps(context).isNotEmpty()
    } catch (e: Exception) {
        false
    }

    /** The device's current FCM token, or null when Firebase isn't configured. */
    suspend fun currentToken(context: Context): String? {
        if (!available(context)) return null
        return try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "token unavailable: ${e.message}")
            null
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * One key per child, e.g. studentDbId 42 gives "child_42".
     */
    private fun key(studentDbId: Int) = "child_$studentDbId"

    fun isRegistered(context: Context, studentDbId: Int): Boolean =
        prefs(context).getLong(key(studentDbId), 0L) > 0L

    private fun markRegistered(context: Context, studentDbId: Int, ok: Boolean) {
        prefs(context).edit()
            .apply { if (ok) putLong(key(studentDbId), System.currentTimeMillis()) else remove(key(studentDbId)) }
            .apply()
    }

    /** Mark a child as not-registered so a later registration retries. */
    fun clearRegistered(context: Context, studentDbId: Int) = markRegistered(context, studentDbId, false)

    /** Register this device's token for a single child. */
    suspend fun register(context: Context, tokenManager: TokenManager, account: ChildAccount, token: String? = null) {
        try {
            // A blank auth token returns without touching the stored registration state.
            if (account.authToken.isBlank()) return
            val fcm = token ?: currentToken(context) ?: return
            val api = RetrofitClient.getApiService(tokenManager)
            val resp = api.registerPushToken(
                "Bearer ${account.authToken}",
                PushTokenRequest(fcm)
            )
            Log.d(TAG, "register ${account.studentDbId} -> ${resp.code()}")
            markRegistered(context, account.studentDbId, resp.isSuccessful)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "register ${account.studentDbId} failed: ${e.message}")
            // Network or parsing errors count as failure and clear the mark, same as an
            // unsuccessful response.
            markRegistered(context, account.studentDbId, false)
        }
    }

    /** Register the token for every stored child. */
    suspend fun registerAll(context: Context, tokenManager: TokenManager, token: String? = null) {
        try {
            val accounts = tokenManager.accountStore.first().accounts
            if (accounts.isEmpty()) return
            // The token is resolved once and passed to every child, so Firebase is not queried per
            // account.
            val fcm = token ?: currentToken(context) ?: return
            for (account in accounts) {
                register(context, tokenManager, account, fcm)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "registerAll failed: ${e.message}")
        }
    }

    /** Fire-and-forget variants for non-suspending callers. */
    fun registerAllAsync(context: Context, tokenManager: TokenManager, token: String? = null) {
        // Only the application context is captured, since the scope can outlive the caller's
        // Activity.
        val app = context.applicationContext
        scope.launch { registerAll(app, tokenManager, token) }
    }

    fun registerAsync(context: Context, tokenManager: TokenManager, account: ChildAccount) {
        val app = context.applicationContext
        scope.launch { register(app, tokenManager, account) }
    }

    /**
     * Best-effort unregister when an account is removed. Always clears local state;
     * remote delete is skipped silently if the auth token, Firebase or the FCM token is unavailable.
     */
    fun unregisterAsync(context: Context, tokenManager: TokenManager, account: ChildAccount) {
        val app = context.applicationContext
        // Local state is cleared before the auth-token check, so it is cleared even when no remote
        // delete is attempted.
        clearRegistered(app, account.studentDbId)
        if (account.authToken.isBlank()) return
        scope.launch {
            try {
                val fcm = currentToken(app) ?: return@launch
                val api = RetrofitClient.getApiService(tokenManager)
                val resp = api.deletePushToken(
                    "Bearer ${account.authToken}",
                    PushTokenRequest(fcm)
                )
                Log.d(TAG, "unregister ${account.studentDbId} -> ${resp.code()}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "unregister ${account.studentDbId} failed: ${e.message}")
            }
        }
    }
}
