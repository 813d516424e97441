package com.dortavex.guardian

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dortavex.guardian.utils.NotificationHelper
import com.dortavex.guardian.utils.NotificationWorker
import java.util.concurrent.TimeUnit

/**
 * Startup sets up crash capture first, then notification work, so a crash during the later setup
 * is already recorded.
 */
class DortaVexApp : Application(), Configuration.Provider {
    // WorkManager initialises on demand from this, so it works where its startup provider is not run.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Store the last uncaught crash in SharedPreferences, then pass it on to the default handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            try {
                getSharedPreferences("crash_log", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_crash", "${exception::class.java.simpleName}: ${exception.message}\n${exception.stackTraceToString().take(1500)}")
                    .apply()
            } catch (_: Exception) {}
            // Forwarding to the earlier handler keeps the platform's normal crash handling;
            // nothing is forwarded if no handler was set before.
            defaultHandler?.uncaughtException(thread, exception)
        }

        try {
        NotificationHelper.createChannel(this)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val workRequest = PeriodicWorkRequestBuilder<NotificationWorker>(
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInitialDelay(2, TimeUnit.MINUTES)
            .build()

        // KEEP leaves an already-queued job with this name alone, so each launch does not restart
        // its schedule or its 2-minute delay.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "dsg_notification_check",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
        } catch (_: Exception) {
            // Never let notification setup crash the app on startup
        }
    }
}
