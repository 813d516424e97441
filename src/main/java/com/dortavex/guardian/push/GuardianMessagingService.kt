/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed device token goes to PushTokenRegistrar
 * together with a TokenManager built on the application context, and each incoming message becomes
 * a local notification through NotificationHelper.
 */
package com.dortavex.guardian.push

import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.utils.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class GuardianMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val tm = TokenManager(applicationContext)
        PushTokenRegistrar.registerAllAsync(applicationContext, tm, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: "Digital School"
        // Notification fields take priority over data keys, and a message with no body in either
        // place is dropped without showing anything.
        val body = message.notification?.body ?: data["body"] ?: return
        val childId = data["student_id"]
        val msgType = data["type"]
        // Notification id per message type; anything else shares the default id
        val notificationId = when (msgType) {
            "diary" -> 1004
            "attendance" -> 1002
            "exam_result" -> 1006
            else -> 1001
        }
        // Attendance tags join child, day and status, e.g. att-7-Mon-absent, so distinct
        // attendance events get distinct tags; other types use child_<id>, or null without
        // student_id.
        val tag = when (msgType) {
            "attendance" -> "att-${childId.orEmpty()}-${data["day"].orEmpty()}-${data["status"].orEmpty()}"
            else -> childId?.let { "child_$it" }
        }
        NotificationHelper.showNotification(
            applicationContext,
            notificationId,
            title,
            body,
            intentData = data,
            tag = tag
        )
    }
}
