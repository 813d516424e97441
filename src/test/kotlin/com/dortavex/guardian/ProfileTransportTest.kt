package com.dortavex.guardian

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.data.repository.SchoolRepository
import com.dortavex.guardian.stub.SchoolBackendStub as Stub
import com.dortavex.guardian.viewmodel.MainViewModel
import java.io.File
import java.time.LocalDate
import kotlin.math.ceil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTransportTest : AppTest() {
    /**
     * ISO yyyy-MM-dd, so the expected timestamps below follow the day the test runs.
     */
    private val today = LocalDate.now().toString()
    private val photo = "Photo of Ayesha Rahman"
    private fun repo() = SchoolRepository(TokenManager(app()))
    private fun shows(vararg texts: String) = texts.forEach { compose.waitForText(it) }
    private fun showsPhoto() = compose.waitFor { compose.onAllNodes(hasContentDescription(photo)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(t: String) = compose.onAllNodes(hasText(t) and hasClickAction() and onScreen).onFirst().performClick()
    /**
     * Reads the backend's ETA directly and rounds it up the same way the banner must. For example,
     * 4.2 minutes gives ceil 5.0, so the test expects "Arriving in 5 min". A failed call makes the
     * cast throw, and a missing ETA makes !! throw.
     */
    private fun eta() = runBlocking { ceil((repo().getTransportDriverLocation() as Result.Success).data.etaMinutes!!).toInt() }

    @Test
    fun trackBusPollsShowsEtaDialsAndKeepsDataOnError() {
        val sc = launchSignedIn("S1001")
        tap("Track Bus")
        shows("Arriving in ${eta()} min", "Driver: Bus 1 - Abdul Karim", "Picked up", "At: Road 7 corner, Dhanmondi",
            "Time: $today 07:31:00", "Dhanmondi 27 gate", "Bus 2 - Rafiqul Islam", "Last seen: $today 07:39:55", "Picked your child")
        Stub.moveDriver(7, 23.7557, 90.3743)   // at the stop: the next poll shows it
        shows("Bus is near your stop")
        compose.clickText("Call transport")
        // Robolectric records started intents instead of running them, so the dial intent is taken
        // from the shadow application.
        val dial = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+8801711000200", dial.action to dial.dataString)
        // Only the next request whose path ends with this suffix gets a 500 "Server unavailable".
        // Later polls succeed again.
        Stub.failNext("/driver_location")
        compose.waitForText("Server unavailable")
        // After the failed poll, the data from the last good poll must still be on screen next to
        // the error.
        shows("Bus is near your stop", "Dhanmondi 27 gate")
        // A lambda, so each call recounts every request made so far whose path mentions transport.
        val polls = { Stub.requests.count { "transport" in it.path } }
        sc.moveToState(Lifecycle.State.CREATED)   // stopped: no more polls
        val n = polls()
        // Advances both the compose clock and, on the next line, real time. A poll scheduled on
        // either one would have reached the backend before the count is compared.
        compose.mainClock.advanceTimeBy(20_000)
        Thread.sleep(1000)
        assertEquals(n, polls())
        sc.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor { polls() > n }
    }

    @Test
    fun trackBusWithoutPickupTimesTheNearestBus() {
        // This student has no pickup, so the backend times whichever positioned bus is nearest the
        // stop.
        launchSignedIn("S1002")
        tap("Track Bus")
        shows("Bus is near your stop", "Driver: Bus 2 - Rafiqul Islam", "Not picked up yet", "Kalabagan bus stand")
    }

    @Test
    fun trackBusNamesTheTimedBusWhenThePickingBusHasNoPosition() {
        // Both edits happen before launch, so the first load already sees them. The picking bus 9
        // loses its position, so the ETA and driver name come from the nearest positioned bus,
        // while bus 9 still shows "Picked your child".
        Stub.editStudent(101) { it.getAsJsonObject("pickup").addProperty("driver", 9) }
        Stub.moveDriver(9, null, null)
        launchSignedIn("S1001")
        tap("Track Bus")
        shows("Arriving in ${eta()} min", "Driver: Bus 1 - Abdul Karim", "Picked your child")
    }

    @Test
    fun profileShowsServerDetailsAndRefreshReloads() {
        launchSignedIn("S1001")
        tap("Profile")
        shows("Student Profile", "Ayesha Rahman", "12", "Class 5", "A", "2015-04-18", "Female", "B+", "House 14, Road 7, Dhanmondi, Dhaka",
            "ADM-2021-045", "${LocalDate.now().year}", "Mizanur Rahman", "Shirin Akter", "Father", "+8801712345678", "Nasrin Akter", "S1001")
        // Uploads outside the screen, so the profile only shows the photo if Refresh really
        // reloads it from the server.
        runBlocking { repo().uploadPhoto(Uri.fromFile(File(app().cacheDir, "p").apply { writeText("x") }), app()) }
        compose.onNodeWithContentDescription("Refresh").performClick()
        showsPhoto()
    }

    /**
     * Stands in for the image picker. The app's launched intent is answered with RESULT_OK and a
     * file URI, which only works after the app has started an activity for result.
     */
    private fun pick(sc: ActivityScenario<MainActivity>, file: File) {
        tap("Change photo")
        sc.onActivity { val s = shadowOf(it); s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun photoUploadShowsMessageAndNewPhotoElseItsError() {
        val sc = launchSignedIn("S1001")
        tap("Profile")
        // Known bytes, so the upload can be compared byte for byte with what the backend stored.
        pick(sc, File(app().cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        shows("Profile photo updated")
        showsPhoto()
        assertArrayEquals(byteArrayOf(1, 2, 3), Stub.photoOf(101))
        // The backend names the first upload for student 101 "photo-101-1.jpg", so this holds only
        // when it is the first upload since the backend was reset.
        val url = BuildConfig.BASE_URL.trimEnd('/') + "/uploads/photo-101-1.jpg"
        // Asserts that the profile state and the dashboard's linked student both carry the new
        // URL.
        sc.onActivity { ViewModelProvider(it)[MainViewModel::class.java].run {
            assertEquals(url to url, profileState.value.student?.fullPhotoUrl to dashboardState.value.linkedStudent?.fullPhotoUrl) } }
        tap("Dashboard")
        showsPhoto()
        tap("Profile")
        // This file is never written, so reading it fails and the upload must not happen.
        pick(sc, File(app().cacheDir, "missing.jpg"))
        shows("Could not read the selected image")
        compose.onNodeWithContentDescription("Menu").performClick()   // the drawer's header and chip follow the server too
        // Counts only on-screen nodes. The photo from the earlier upload must still appear in
        // exactly three places after the failed pick.
        compose.waitFor { compose.onAllNodes(hasContentDescription(photo) and onScreen).fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun changePasswordSendsFilledFieldsAndShowsServerAnswers() {
        launchSignedIn("S1001")
        compose.onNodeWithContentDescription("Menu").performClick()
        // This taps the drawer entry. Inside send, the same text is the submit button on the
        // opened screen.
        tap("Change Password")
        fun send(current: String, new: String, text: String) {
            listOf("Current password" to current, "New password" to new, "Confirm new password" to new)
                .forEach { (l, v) -> compose.onNodeWithText(l).performTextReplacement(v) }
            tap("Change Password")
            shows(text)
        }
        send("", "", "Please fill in all fields")
        // Empty fields must be refused by the app itself, without any request to the server.
        assertTrue(Stub.requests.none { it.path.endsWith("change-password") })
        send("wrong1", "secret99", "Current password is incorrect")
        send("ayesha123", "secret99", "Password changed successfully")
        // Logging in with the new password through a fresh repository proves the server stored it.
        assertTrue(runBlocking { repo().login("S1001", "secret99") } is Result.Success)
    }
}
