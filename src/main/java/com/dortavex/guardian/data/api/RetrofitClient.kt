/*
 * Lazily builds one shared ApiService wired to AuthInterceptor, a logging interceptor and
 * 30-second timeouts, and keeps it until reset clears it.
 */
package com.dortavex.guardian.data.api

import com.dortavex.guardian.BuildConfig
import com.dortavex.guardian.data.local.TokenManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    private var apiService: ApiService? = null

    /**
     * The tokenManager argument is used only by the call that builds the service; later calls
     * return the cached instance and ignore it until reset.
     */
    fun getApiService(tokenManager: TokenManager): ApiService {
        if (apiService == null) {
            val loggingInterceptor = HttpLoggingInterceptor()
            // Level NONE logs nothing; the redaction keeps the bearer token hidden if the level is
            // raised.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            loggingInterceptor.redactHeader("Authorization")

            val client = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(tokenManager))
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            apiService = retrofit.create(ApiService::class.java)
        }
        return apiService!!
    }

    fun reset() {
        apiService = null
    }
}
