/*
 * Declares the app's HTTP endpoints as a Retrofit interface; RetrofitClient builds the
 * implementation, so every call passes through AuthInterceptor, which adds JSON headers and the
 * stored bearer token. Each method is a suspend function returning Response<T>, so a non-2xx
 * status comes back as a response for the caller to inspect rather than as an exception. Paths
 * have no leading slash and are resolved against the configured base URL. They use three prefixes:
 * api/v1/student for the signed-in student, api/students for list endpoints that return bare JSON
 * arrays, and apps for the update manifest.
 */
package com.dortavex.guardian.data.api

import com.dortavex.guardian.data.model.AbsentStudent
import com.dortavex.guardian.data.model.ApiResponse
import com.dortavex.guardian.data.model.AppVersionInfo
import com.dortavex.guardian.data.model.AttendanceResponse
import com.dortavex.guardian.data.model.ChangePasswordRequest
import com.dortavex.guardian.data.model.ClassInfo
import com.dortavex.guardian.data.model.DiaryResponse
import com.dortavex.guardian.data.model.FeePayInitResponse
import com.dortavex.guardian.data.model.FeePayRequest
import com.dortavex.guardian.data.model.FeePayStatusResponse
import com.dortavex.guardian.data.model.FeePayment
import com.dortavex.guardian.data.model.FeesResponse
import com.dortavex.guardian.data.model.Leave
import com.dortavex.guardian.data.model.LoginRequest
import com.dortavex.guardian.data.model.LoginResponse
import com.dortavex.guardian.data.model.NoticesResponse
import com.dortavex.guardian.data.model.PushTokenRequest
import com.dortavex.guardian.data.model.ResultsResponse
import com.dortavex.guardian.data.model.Student
import com.dortavex.guardian.data.model.StudentProfileResponse
import com.dortavex.guardian.data.model.TransportDriverLocationResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Sent before any token exists, and AuthInterceptor lists this path so that a 401 here never
     * reports a session expiry.
     */
    @POST("api/v1/auth/student-login")
    suspend fun studentLogin(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/v1/student/profile")
    suspend fun getStudentProfile(): Response<StudentProfileResponse>

    @GET("api/v1/student/attendance")
    suspend fun getAttendance(
        @Query("month") month: Int,
        @Query("year") year: Int
    ): Response<AttendanceResponse>

    /**
     * When date is null, Retrofit leaves the query parameter out entirely.
     */
    @GET("api/v1/student/diary")
    suspend fun getDiary(@Query("date") date: String?): Response<DiaryResponse>

    @GET("api/v1/student/notices")
    suspend fun getNotices(): Response<NoticesResponse>

    @GET("api/v1/student/fees")
    suspend fun getFees(@Query("year") year: Int): Response<FeesResponse>

    @POST("api/v1/student/fees/pay")
    suspend fun initFeePayment(@Body request: FeePayRequest): Response<FeePayInitResponse>

    /**
     * tranId is placed in the path and percent-encoded by Retrofit, since encoded is not set on
     * the annotation.
     */
    @GET("api/v1/student/fees/pay/{tranId}")
    suspend fun getFeePaymentStatus(@Path("tranId") tranId: String): Response<FeePayStatusResponse>

    @GET("api/v1/student/results")
    suspend fun getResults(@Query("year") year: Int): Response<ResultsResponse>

    /**
     * A 401 from this path, for example after a wrong current password, is also kept from
     * reporting a session expiry.
     */
    @POST("api/v1/student/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<ApiResponse>

    @Multipart
    @POST("api/v1/student/update-profile-photo")
    suspend fun uploadPhoto(@Part photo: MultipartBody.Part): Response<ApiResponse>

    @GET("api/v1/student/transport/driver_location")
    suspend fun getTransportDriverLocation(): Response<TransportDriverLocationResponse>

    // ── Push tokens ──────────────────────────────────────────────────────────

    @POST("api/v1/student/push_token")
    suspend fun registerPushToken(
        @Header("Authorization") authorization: String,
        @Body request: PushTokenRequest
    ): Response<ApiResponse>

    @HTTP(method = "DELETE", path = "api/v1/student/push_token", hasBody = true)
    suspend fun deletePushToken(
        @Header("Authorization") authorization: String,
        @Body request: PushTokenRequest
    ): Response<ApiResponse>

    // ── App Update ────────────────────────────────────────────────────────────

    @GET("apps/version.json")
    suspend fun checkUpdate(): Response<AppVersionInfo>

    // ── Students ──────────────────────────────────────────────────────────────

    @GET("api/students")
    suspend fun getStudents(): Response<List<Student>>

    @GET("api/students/{id}")
    suspend fun getStudent(@Path("id") studentId: Int): Response<Student>

    @GET("api/students/absent_student")
    suspend fun getAbsentStudents(): Response<List<AbsentStudent>>

    @GET("api/students/class_name_list")
    suspend fun getClassList(): Response<List<ClassInfo>>

    @GET("api/students/fees_list")
    suspend fun getFeesList(): Response<List<FeePayment>>

    @GET("api/students/leave_list")
    suspend fun getLeaveList(): Response<List<Leave>>
}
