/*
 * Adds JSON headers and the stored bearer token to each outgoing request, and reports a session
 * expiry when a request that carried that stored token gets a 401.
 */
package com.dortavex.guardian.data.api

import com.dortavex.guardian.data.local.TokenManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenManager: TokenManager,
    private val reportExpiredSession: Boolean = true
) : Interceptor {

    companion object {
        // A 401 from these endpoints never reports an expired session.
        private val NO_EXPIRY_PATHS = listOf(
            "/api/v1/auth/student-login",
            "/api/v1/student/change-password"
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // Respect an explicitly-supplied Authorization header (e.g. push-token registration)
        val hasOverride = original.header("Authorization") != null
        // runBlocking waits on the OkHttp worker thread for the current stored token; it is
        // skipped when the caller already set Authorization, which leaves token null.
        val token = if (hasOverride) null else runBlocking {
            tokenManager.token.first()
        }

        val requestBuilder = original.newBuilder()
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")

        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()
        val response = chain.proceed(request)

        // A 401 on a request sent with the stored token reports the session as expired.
        if (response.code == 401 && reportExpiredSession) {
            // Because an override leaves token null, a 401 on a request the caller authorised
            // itself is never reported.
            if (!token.isNullOrEmpty()) {
                val path = request.url.encodedPath
                // endsWith lets the check hold whatever prefix the base URL adds, e.g.
                // /school/api/v1/student/change-password still matches.
                if (NO_EXPIRY_PATHS.none { path.endsWith(it) }) {
                    AuthEvents.reportSessionExpired(token)
                }
            }
        }

        return response
    }
}
