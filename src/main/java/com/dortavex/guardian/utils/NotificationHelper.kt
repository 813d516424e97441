/*
 * Posts the app's notifications on one high-importance channel and makes a tap on each one open
 * MainActivity with that message's extras. createChannel is meant to run before showNotification,
 * because on Android 8.0 and later a notification sent to a channel that was never created is not
 * shown. The (tag, id) pair ties a notification, its replacement and its tap intent together.
 */
package com.dortavex.guardian.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dortavex.guardian.MainActivity
import com.dortavex.guardian.R

object NotificationHelper {
    const val CHANNEL_ID = "school_updates"

    fun createChannel(context: Context) {
        // Channels exist only from API 26. Older versions rely on the builder's priority instead,
        // which is why PRIORITY_HIGH is also set when posting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "School updates", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Notices, diary, attendance, fees and results"
        }
        // Creating a channel whose ID already exists does not reset the user's settings for it, so
        // calling this on every start is allowed.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Posts a notification under (tag, notificationId), so a later one with the same pair replaces
     * it. Tapping it opens MainActivity with intentData as extras (type, student_id).
     */
    fun showNotification(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        intentData: Map<String, String>? = null,
        tag: String? = null
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new
            // one. NEW_TASK allows starting an activity from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A null map adds no extras, and every extra is a string.
            intentData?.forEach { (key, value) -> putExtra(key, value) }
        }
        // One request code per (tag, id), so each notification keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            context, 31 * (tag?.hashCode() ?: 0) + notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // BigTextStyle lets a long body expand instead of being cut to one line. autoCancel
        // removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        try {
            context.getSystemService(NotificationManager::class.java)?.notify(tag, notificationId, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS was denied; nothing is shown.
            Log.w("NotificationHelper", "notification not posted: ${e.message}")
        }
    }
}
