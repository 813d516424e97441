package com.dortavex.guardian.data.repository

import android.content.Context
import android.net.Uri
import com.dortavex.guardian.data.api.ApiService
import com.dortavex.guardian.data.api.RetrofitClient
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.model.AbsentStudent
import com.dortavex.guardian.data.model.ApiResponse
import com.dortavex.guardian.data.model.AttendanceResponse
import com.dortavex.guardian.data.model.ChangePasswordRequest
import com.dortavex.guardian.data.model.DiaryTask
import com.dortavex.guardian.data.model.FeePayInitResponse
import com.dortavex.guardian.data.model.FeePayRequest
import com.dortavex.guardian.data.model.FeePayStatusResponse
import com.dortavex.guardian.data.model.FeesResponse
import com.dortavex.guardian.data.model.Leave
import com.dortavex.guardian.data.model.LoginRequest
import com.dortavex.guardian.data.model.LoginResponse
import com.dortavex.guardian.data.model.MonthRef
import com.dortavex.guardian.data.model.Notice
import com.dortavex.guardian.data.model.ResultsData
import com.dortavex.guardian.data.model.Student
import com.dortavex.guardian.data.model.TransportDriverLocationResponse
import com.dortavex.guardian.push.PushTokenRegistrar
import com.google.gson.Gson
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The app's one way to the school backend: every call gives Result.Success with the data, or
 * Result.Error with the server's message, else the HTTP code, else the exception's message.
 */
class SchoolRepository(private val tokenManager: TokenManager) {

    private val api: ApiService get() = RetrofitClient.getApiService(tokenManager)
    private val context: Context get() = tokenManager.appContext

    private suspend fun <T, R> call(request: suspend ApiService.() -> Response<T>, data: (T) -> R?): Result<R> =
        try {
            val response = api.request()
            val body = response.body()
            val value = body?.let(data)
            when {
                response.isSuccessful && value != null -> Result.Success(value)
                response.isSuccessful -> Result.Error(messageOf(body) ?: "Unexpected response from the server")
                else -> Result.Error(errorMessage(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.Error(e.message ?: "Network error")
        }

    /** The `message` of a JSON body, when it has one. */
    private fun messageOf(body: Any?): String? = when (body) {
        is ApiResponse -> body.message
        is LoginResponse -> body.message
        is FeePayInitResponse -> body.message
        else -> null
    }

    private fun errorMessage(response: Response<*>): String {
        val message = try {
            response.errorBody()?.string()?.let { Gson().fromJson(it, ApiResponse::class.java)?.message }
        } catch (_: Exception) {
            null
        }
        return message ?: "HTTP ${response.code()}"
    }

    // ── Accounts ────────────────────────────────────────────────

    suspend fun login(studentId: String, password: String): Result<LoginResponse> {
        val result = call({ studentLogin(LoginRequest(studentId, password)) }) { body ->
            body.takeIf { it.success && !it.authToken.isNullOrBlank() && it.student != null }
        }
        if (result is Result.Success) {
            tokenManager.addOrUpdateAccount(result.data.authToken!!, result.data.student!!)
            tokenManager.accountStore.first().activeAccount?.let {
                PushTokenRegistrar.registerAsync(context, tokenManager, it)
            }
        }
        return result
    }

    /** Same sign-in as login; the added child becomes the active one. */
    suspend fun addChild(studentId: String, password: String): Result<LoginResponse> = login(studentId, password)

    suspend fun switchChild(studentDbId: Int) = tokenManager.setActiveAccount(studentDbId)

    suspend fun removeChild(studentDbId: Int) {
        tokenManager.accountStore.first().accounts.firstOrNull { it.studentDbId == studentDbId }?.let {
            PushTokenRegistrar.unregisterAsync(context, tokenManager, it)
        }
        tokenManager.removeAccount(studentDbId)
    }

    suspend fun logout() {
        tokenManager.accountStore.first().accounts.forEach {
            PushTokenRegistrar.unregisterAsync(context, tokenManager, it)
        }
        tokenManager.clearAll()
    }

    /** Drops the account that holds this token; false when none did. */
    suspend fun expireSession(authToken: String): Boolean = tokenManager.removeAccountByToken(authToken) != null

    // ── Student data ────────────────────────────────────────────

    /** The child's fresh profile; it also replaces the stored account's student (drawer, chips, pre-fill). */
    suspend fun getStudentProfile(): Result<Student> = call({ getStudentProfile() }) { it.studentData }
        .also { r -> if (r is Result.Success) r.data.id?.let { tokenManager.updateActiveStudent(it, r.data) } }

    suspend fun getAttendance(month: Int, year: Int): Result<AttendanceResponse> =
        call({ getAttendance(month, year) }) { it }

    /** The fees of the current year. */
    suspend fun getFeesResponse(): Result<FeesResponse> =
        call({ getFees(Calendar.getInstance().get(Calendar.YEAR)) }) { it }

    suspend fun getNotices(): Result<List<Notice>> = call({ getNotices() }) { it.notices ?: emptyList() }

    suspend fun getLeaves(): Result<List<Leave>> = call({ getLeaveList() }) { it }

    suspend fun getDiary(date: String): Result<List<DiaryTask>> = call({ getDiary(date) }) { it.data ?: emptyList() }

    suspend fun initFeePayment(months: List<MonthRef>): Result<FeePayInitResponse> =
        call({ initFeePayment(FeePayRequest(months)) }) { body -> body.takeIf { it.success != false && it.gatewayUrl != null } }

    suspend fun feePaymentStatus(tranId: String): Result<FeePayStatusResponse> =
        call({ getFeePaymentStatus(tranId) }) { it }

    suspend fun getResults(year: Int): Result<ResultsData> =
        call({ getResults(year) }) { ResultsData(it.items, it.terms) }

    /** The server's confirmation message. */
    suspend fun changePassword(currentPassword: String, newPassword: String): Result<String> =
        call({ changePassword(ChangePasswordRequest(currentPassword, newPassword)) }) { body ->
            body.takeIf { it.success }?.let { it.message ?: "Password changed" }
        }

    /** Uploads the picked image as the multipart part "photo"; gives the server's message. */
    suspend fun uploadPhoto(uri: Uri, context: Context): Result<String> {
        val resolver = context.contentResolver
        val bytes = try {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: return Result.Error("Could not read the selected image")
        val type = resolver.getType(uri) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            "photo", "photo." + type.substringAfter('/'), bytes.toRequestBody(type.toMediaTypeOrNull())
        )
        return call({ uploadPhoto(part) }) { body -> body.takeIf { it.success }?.let { it.message ?: "Photo updated" } }
    }

    suspend fun getTransportDriverLocation(): Result<TransportDriverLocationResponse> =
        call({ getTransportDriverLocation() }) { it }

    suspend fun getAbsentStudents(): Result<List<AbsentStudent>> = call({ getAbsentStudents() }) { it }
}
