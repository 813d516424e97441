/*
 * Checks what the app does without a screen in front, and its prompts. This covers the
 * notification channel, the single scheduled background check and the crash log set up by app
 * start. It also covers push messages posted per type and child, the background worker's diffing
 * against stored state, the one-time notification permission request, and the update dialogs
 * through to the download and install intent. Notifications are read back from Robolectric's
 * NotificationManager shadow as "title|text" strings, keyed by the tag and id they were posted
 * under.
 */
package com.dortavex.guardian

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.push.GuardianMessagingService
import com.dortavex.guardian.push.PushTokenRegistrar
import com.dortavex.guardian.stub.SchoolBackendStub as Stub
import com.dortavex.guardian.utils.NotificationWorker
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NotificationsTest : AppTest() {
    private val nm get() = app().getSystemService(NotificationManager::class.java)!!
    /**
     * Joins a notification's title and text as "title|text"; a missing notification gives null.
     */
    private fun text(n: Notification?) = n?.extras?.run { "${getCharSequence(Notification.EXTRA_TITLE)}|${getCharSequence(Notification.EXTRA_TEXT)}" }
    private fun posted(tag: String?, id: Int) = text(shadowOf(nm).getNotification(tag, id))
    private fun until(check: () -> Boolean) = compose.waitFor(condition = check)

    @Test
    fun appStartMakesChannelQueuesCheckOnceAndLogsCrashFirst() {
        // A synchronous test WorkManager, so scheduling by onCreate takes effect at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val works = { WorkManager.getInstance(app()).getWorkInfosForUniqueWork("dsg_notification_check").get().map { it.id } }
        val earlier = Thread.getDefaultUncaughtExceptionHandler()
        var logged: String? = null
        // Records what the crash log holds when the app's handler passes the crash on to this
        // earlier handler.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> logged = app().getSharedPreferences("crash_log", 0).getString("last_crash", null) }
        try {
            (app() as DortaVexApp).onCreate()
            val first = works()
            (app() as DortaVexApp).onCreate()
            assertEquals(1, first.size)
            assertEquals(first, works())
            // Throws through the handler the app installed, which writes the log and then calls
            // the handler above.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            // Restores the runner's handler even if an assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(earlier)
        }
        assertTrue(logged!!.startsWith("IllegalStateException: boom"))
        assertNotNull(nm.getNotificationChannel("school_updates"))
    }

    @Test
    fun pushMessagePostsPerTypeOpensItsScreenAndNewTokenRegisters() {
        signIn("S1002"); signIn("S1001")
        val service = Robolectric.setupService(GuardianMessagingService::class.java)
        // Builds the message from a plain bundle of data keys.
        fun send(vararg kv: Pair<String, String>) = service.onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } }))
        send("type" to "diary", "student_id" to "102", "title" to "Homework", "body" to "Physics")
        // Keys starting with gcm.n. carry a notification message's title and body.
        send("gcm.n.e" to "1", "gcm.n.title" to "Result", "gcm.n.body" to "Published", "type" to "exam_result", "student_id" to "101")
        send("type" to "attendance", "student_id" to "101", "day" to "d1", "status" to "absent", "body" to "Absent today")
        // A message with no type or child is posted with no tag and the default title.
        send("body" to "Hello")
        // This title-only message with no body or child posts nothing, so five messages give four
        // notifications.
        send("title" to "No body", "type" to "diary")
        assertEquals(listOf("Homework|Physics", "Result|Published", "Digital School|Absent today", "Digital School|Hello"),
            listOf(posted("child_102", 1004), posted("child_101", 1006), posted("att-101-d1-absent", 1002), posted(null, 1001)))
        assertEquals(4, shadowOf(nm).allNotifications.size)
        // The Intent the tapped notification would start.
        val tap = shadowOf(shadowOf(nm).getNotification("child_102", 1004).contentIntent).savedIntent
        launch(tap)
        compose.waitForText("My Diary")
        compose.waitForText("Laws of reflection with diagrams")
        // A new token is registered for every signed-in child.
        service.onNewToken("fcm-1")
        until { Stub.pushTokens(101) == setOf("fcm-1") && Stub.pushTokens(102) == setOf("fcm-1") }
    }

    @Test
    fun backgroundCheckNotifiesNewNoticeDiaryAndAttendance() {
        signIn("S1002"); signIn("S1001")
        val today = LocalDate.now().toString()
        fun prefs(id: Int) = app().getSharedPreferences("dsg_notification_state_$id", 0).edit()
        fun run() = runBlocking { TestListenableWorkerBuilder<NotificationWorker>(app()).build().doWork() }
        // state of an earlier run: notice 12 unseen, one task today, no attendance record yet; Tanvir last saw yesterday's tasks
        prefs(101).putStringSet("notice_ids", setOf("11.0", "14.0")).putString("diary_last_check", "${today}_1")
            .putString("attendance_today_$today", "none").commit()
        // The second child last saw tasks yesterday, so today's tasks are new to it.
        prefs(102).putString("diary_last_check", "${LocalDate.now().minusDays(1)}_2").commit()
        // Registers a push token for the second child only.
        runBlocking { PushTokenRegistrar.register(app(), TokenManager(app()), TokenManager(app()).accountStore.first().accounts.first { it.studentDbId == 102 }, "t") }
        run()
        // The worker posts for each change against the stored state: the unseen notice, the second
        // task of the day, attendance that now has a record, and the other child's tasks.
        assertEquals(listOf("New Notice · Ayesha Rahman|Parent-teacher meeting", "New Diary Task · Ayesha Rahman|Today's tasks: Mathematics, English",
            "Attendance Update · Ayesha Rahman|Present - In: 07:48", "Today's Study Tasks · Tanvir Rahman|1 task: Physics"),
            listOf(posted("child_101", 1001), posted("child_101", 1004), posted("child_101", 1002), posted("child_102", 1004)))
        assertEquals(4, shadowOf(nm).allNotifications.size)
        // The child with a registered push token gets no attendance request with its token.
        assertTrue(Stub.requests.none { it.path.endsWith("attendance") && it.authorization == "Bearer ${Stub.tokensOf(102)[0]}" })
        nm.cancelAll()
        runBlocking { TokenManager(app()).removeAccount(102) }
        // After the first run the stored ids include the new notice; resetting them to only 11
        // makes two notices new, which the worker groups into one.
        prefs(101).putStringSet("notice_ids", setOf("11.0")).commit()
        run()
        assertEquals(listOf("2 New Notices|Parent-teacher meeting"), shadowOf(nm).allNotifications.map(::text))
    }

    @Test
    fun notificationPermissionIsAskedOnceOnFirstStart() {
        launchSignedIn("S1001").onActivity {
            // The first start asks only for permission to post notifications.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
        }.close()
        // A second start with the same session asks nothing.
        launch().also { compose.waitForText("Ayesha Rahman") }.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test
    fun updateDialogsDownloadAndInstall() {
        val sc = launchSignedIn("S1001")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.clickText("Check for updates")
        compose.waitForText("Up to date")
        compose.clickText("OK")
        // Sets the stub's version, then moves the activity out of and back into resumed, so the
        // resume check runs again.
        fun resume(code: Int, force: Boolean) { Stub.setVersion(code, force); sc.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED) }
        resume(60, false)
        compose.waitForText("Update available")
        compose.waitForText("Online fee payment\nLive bus tracking")
        compose.clickText("Later")
        until { compose.onAllNodes(hasText("Update available")).fetchSemanticsNodes().isEmpty() }
        // A forced update offers no Later, and back does not dismiss its dialog.
        resume(61, true)
        compose.waitForText("Update available")
        compose.onNodeWithText("Later").assertDoesNotExist()
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("Update available").assertExists()
        compose.clickText("Update")
        compose.waitForText("Updating")
        val dm = shadowOf(app().getSystemService(DownloadManager::class.java))
        // The download comes from the stub under the app's APK path.
        assertEquals(Stub.start() + "apps/guardian.apk", shadowOf(dm.getRequest(0)).uri.toString())
        // Completion for download id 0, the first request the shadow holds.
        app().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        // Once the broadcast is handled, the app starts the installer for the APK through its
        // FileProvider.
        val install = shadowOf(app()).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "com.dortavex.guardian.fileprovider"),
            listOf(install.action, install.type, install.data?.authority))
    }
}
