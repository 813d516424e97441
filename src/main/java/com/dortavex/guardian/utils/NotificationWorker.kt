/*
 * Polls a school API in the background for each stored child account and posts a local
 * notification when notices, today's diary tasks, due fees or today's attendance differ from what
 * the previous run saw. Each account gets its own SharedPreferences file named after its
 * studentDbId. Every check reads the fresh data, compares it with the state stored there, notifies
 * on a difference and then writes the new state. Checks run in a fixed order per account and each
 * catches its own non-cancellation errors, so one failing call does not stop the rest. Attendance
 * is checked only for students without a registered push token.
 */
package com.dortavex.guardian.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dortavex.guardian.BuildConfig
import com.dortavex.guardian.data.api.ApiService
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.model.ChildAccount
import com.dortavex.guardian.push.PushTokenRegistrar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    // A child account paired with the "title this notification?" rule: the child's name is shown
    // in the title only when more than one child account is stored.
    private class Child(val account: ChildAccount, val showName: Boolean) {
        /**
         * Example: with two stored accounts and displayName "X", base "New Notice" becomes "New
         * Notice · X". A blank name or a single stored account returns base unchanged.
         */
        fun title(base: String): String {
            val n = account.student.displayName
            return if (showName && n.isNotBlank()) "$base \u00B7 $n" else base
        }

        // Per-student tag passed with each notification.
        val tag: String get() = "child_${account.studentDbId}"
    }

    /**
     * Reads only the first emission of the account store flow, so accounts added while the worker
     * runs are seen on the next run.
     */
    override suspend fun doWork(): Result {
        try {
            val accountStore = TokenManager(context).accountStore.first()
            val children = accountStore.accounts
            for (account in children) {
                if (account.authToken.isNullOrBlank()) continue
                // showName counts every stored account, including those skipped above for a
                // missing token.
                val child = Child(account, children.size > 1)
                // A separate preferences file per student keeps one child's last-seen state from
                // masking another's changes.
                val prefs = context.getSharedPreferences("dsg_notification_state_${account.studentDbId}", Context.MODE_PRIVATE)
                val api = createApi(account.authToken)
                checkNotices(api, prefs, child)
                checkDiary(api, prefs, child)
                checkDueFees(api, prefs, child)
                // Attendance is polled only when no push token is registered for this student.
                if (!PushTokenRegistrar.isRegistered(context, account.studentDbId)) {
                    checkAttendance(api, prefs, child)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so WorkManager can stop the worker; every other exception
            // ends the cycle quietly.
            throw e
        } catch (e: Exception) {
            // Swallow per-cycle errors; the work still reports success.
        }
        // Success is returned even when the loop failed, so WorkManager never retries a failed
        // cycle.
        return Result.success()
    }

    private companion object {
        /**
         * Stored for today's attendance key when a check found no record, so a record that appears
         * later counts as a change.
         */
        const val NO_RECORD_YET = "none"
    }

    /**
     * A new client is built for each account. The interceptor adds that account's bearer token to
     * every request, and both connect and read time out after 15 seconds.
     */
    private fun createApi(authToken: String): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response =
                    chain.proceed(
                        chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer $authToken")
                            .build()
                    )
            })
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }

    // ── Notices ───────────────────────────────────────────────
    private suspend fun checkNotices(api: ApiService, prefs: SharedPreferences, child: Child) {
        try {
            val resp = api.getNotices()
            if (!resp.isSuccessful) return
            val notices = resp.body()?.notices ?: return
            // An empty list returns before the save below, so the stored ID set is kept rather
            // than cleared.
            if (notices.isEmpty()) return

            val lastKnownIds = prefs.getStringSet("notice_ids", emptySet()) ?: emptySet()
            // Notices with a null ID are dropped and cannot trigger a notification.
            val currentIds = notices.map { it.id?.toString() ?: "" }.filter { it.isNotEmpty() }.toSet()

            // Only notify if there are new notice IDs we haven't seen before
            if (lastKnownIds.isNotEmpty()) {
                // Example: stored {1,2} and current {2,3,4} give new IDs {3,4} and the title "2
                // New Notices".
                val newIds = currentIds - lastKnownIds
                if (newIds.isNotEmpty()) {
                    val newNotices = notices.filter { it.id?.toString() in newIds }
                    val firstNotice = newNotices.firstOrNull()
                    val title = if (newIds.size == 1) "New Notice" else "${newIds.size} New Notices"
                    // Falls back from the first new notice's title to its text, then to a generic
                    // line.
                    val body = firstNotice?.title ?: firstNotice?.notice ?: "You have new school notices"
                    NotificationHelper.showNotification(
                        context = context,
                        notificationId = 1001,
                        title = child.title(title),
                        body = body,
                        tag = child.tag
                    )
                }
            }
            // Persist current IDs
            prefs.edit().putStringSet("notice_ids", currentIds).apply()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    // ── Diary ─────────────────────────────────────────────────
    private suspend fun checkDiary(api: ApiService, prefs: SharedPreferences, child: Child) {
        try {
            // Uses the device's default time zone. Locale.US keeps the digits ASCII for the query.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val resp = api.getDiary(today)
            if (!resp.isSuccessful) return
            val tasks = resp.body()?.data ?: return
            if (tasks.isEmpty()) return

            val lastDiaryCheck = prefs.getString("diary_last_check", "")
            // Has the form "<date>_<count>", so it changes when either the day or the number of
            // tasks changes.
            val currentCheck = "${today}_${tasks.size}"

            // Tracks date + task count; notifies when today's task count changes
            if (lastDiaryCheck != currentCheck && lastDiaryCheck?.startsWith(today) == true) {
                if (tasks.size > 0) {
                    val subjectNames = tasks.map { it.subjectName ?: "Task" }.distinct().joinToString(", ")
                    NotificationHelper.showNotification(
                        context = context,
                        notificationId = 1004,
                        title = child.title("New Diary Task"),
                        body = "Today's tasks: $subjectNames",
                        tag = child.tag
                    )
                }
            } else if (!lastDiaryCheck.isNullOrEmpty() && !lastDiaryCheck.startsWith(today)) {
                // New day — notify about new tasks
                if (tasks.size > 0) {
                    val subjectNames = tasks.map { it.subjectName ?: "Task" }.distinct().joinToString(", ")
                    NotificationHelper.showNotification(
                        context = context,
                        notificationId = 1004,
                        title = child.title("Today's Study Tasks"),
                        body = "${tasks.size} task${if (tasks.size > 1) "s" else ""}: $subjectNames",
                        tag = child.tag
                    )
                }
            }

            // Saved whether or not a notification was posted.
            prefs.edit().putString("diary_last_check", currentCheck).apply()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    // ── Fees Due Reminder ─────────────────────────────────────
    // Notify on the 2nd of each month if fees are due
    private suspend fun checkDueFees(api: ApiService, prefs: SharedPreferences, child: Child) {
        try {
            val cal = Calendar.getInstance()
            val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
            // The key is the 1-based month and the year joined by "_", because Calendar.MONTH
            // counts from 0.
            val monthKey = "${cal.get(Calendar.MONTH) + 1}_${cal.get(Calendar.YEAR)}"

            // Only nag on the 2nd day of the month
            if (dayOfMonth != 2) return

            // Only once per month
            val lastNotifiedMonth = prefs.getString("fee_due_notified_month", "")
            // Only one reminder is sent per month. A failed fetch below returns before the key is
            // stored, so later runs on the same day try again.
            if (monthKey == lastNotifiedMonth) return

            val year = cal.get(Calendar.YEAR)
            val resp = api.getFees(year)
            if (!resp.isSuccessful) return
            // A missing total counts as nothing due. The month is still marked as handled, so no
            // reminder follows that month.
            val dueAmount = resp.body()?.totalDue ?: 0.0

            if (dueAmount > 0) {
                NotificationHelper.showNotification(
                    context = context,
                    notificationId = 1005,
                    title = child.title("Fees Due Reminder"),
                    body = "You have ৳${dueAmount.toInt()} in pending fees. Please pay to avoid late charges.",
                    tag = child.tag
                )
            }

            prefs.edit().putString("fee_due_notified_month", monthKey).apply()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    // ── Attendance ────────────────────────────────────────────
    private suspend fun checkAttendance(api: ApiService, prefs: SharedPreferences, child: Child) {
        try {
            val cal = Calendar.getInstance()
            val month = cal.get(Calendar.MONTH) + 1
            val year = cal.get(Calendar.YEAR)
            // Zero-padded so it matches the first ten characters of a record's date string.
            val today = String.format(Locale.US, "%04d-%02d-%02d", year, month, cal.get(Calendar.DAY_OF_MONTH))
            val key = "attendance_today_$today"

            val resp = api.getAttendance(month, year)
            if (!resp.isSuccessful) return

            // Only the leading date part of each record is compared, so any time suffix is
            // ignored.
            val todayRecord = resp.body()?.attendance?.firstOrNull { it.date?.take(10) == today }

            val lastKnown = prefs.getString(key, null)

            // Remove tracking keys from previous days so SharedPreferences doesn't bloat
            val editor = prefs.edit()
            // Drops stored keys from other days. Only today's key is ever read, and these removals
            // are applied by one of the apply calls below.
            prefs.all.keys.forEach { oldKey ->
                if (oldKey.startsWith("attendance_today_") && oldKey != key) editor.remove(oldKey)
            }

            // With no record yet, NO_RECORD_YET is stored only if nothing was stored today, so an
            // earlier real state is not overwritten.
            if (todayRecord == null) {
                // No record yet for today — record that we checked.
                if (lastKnown == null) editor.putString(key, NO_RECORD_YET)
                editor.apply()
                return
            }

            // Any change in status, in-time or out-time yields a different key. A null time
            // becomes an empty segment.
            val todayKey = "${todayRecord.status}_${todayRecord.inTime ?: ""}_${todayRecord.outTime ?: ""}"

            // The first state seen for today is only remembered, not notified.
            if (lastKnown != null && todayKey != lastKnown) {
                // Builds "In: a | Out: b", or only whichever part is present.
                val timeInfo = buildString {
                    todayRecord.inTime?.let { append("In: $it") }
                    todayRecord.outTime?.let {
                        if (isNotEmpty()) append(" | ")
                        append("Out: $it")
                    }
                }
                val body = if (timeInfo.isNotEmpty()) {
                    "${todayRecord.statusText} - $timeInfo"
                } else {
                    todayRecord.statusText
                }

                NotificationHelper.showNotification(
                    context = context,
                    notificationId = 1002,
                    title = child.title("Attendance Update"),
                    body = body,
                    tag = child.tag
                )
            }

            // Saves the new state together with the old-key removals queued earlier.
            editor.putString(key, todayKey).apply()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }
}
