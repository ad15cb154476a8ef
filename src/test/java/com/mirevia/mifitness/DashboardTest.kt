/*
 * Tests DashboardActivity under Robolectric, against the stub server and the fake fitness device.
 * It checks what the dashboard shows and reports of the day, how it sums one activity's segments,
 * how it loads the avatar or its fallback, how it registers the Firebase token and how it signs
 * out. setUp resets the server and Coil's image loader so that no earlier test's data or cached
 * image carries over. It then pauses frames, installs a browser for AppAuth's end-session page,
 * records the day and saves a signed-in session. openDashboard then answers the Google Fit
 * permission request.
 */
package com.mirevia.mifitness

import android.app.Activity
import android.content.Intent
import com.google.android.gms.fitness.FitnessDevice
import com.google.android.gms.fitness.data.DataType
import com.google.firebase.messaging.FirebaseMessaging
import com.mirevia.mifitness.dashboard.DashboardActivity
import com.mirevia.mifitness.stubserver.StubServer
import com.mirevia.mifitness.system.Prefs
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Opens the dashboard as the login screen does, and grants Google Fit access as its user would. */
fun openDashboard(): DashboardActivity {
    val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, Intent(Phone.context, DashboardActivity::class.java)).setup().get()
    // The dashboard asks for Google Fit access with an activity for result; answering RESULT_OK
    // lets it read the device.
    shadowOf(dashboard).receiveResult(shadowOf(dashboard).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    Phone.idle()
    return dashboard
}

/** The spinner over the avatar while its image loads. */
fun avatarLoading() = Phone.nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }

/**
 * Values come in the order the stub server received them, for Jane's reports of one metric.
 */
fun reported(name: String) = StubServer.reports.filter { it.user == JANE && it.name == name }.map { it.value }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardTest {
    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        coil.Coil.reset()
        Phone.pauseFrames()
        Phone.installBrowser()
        Phone.recordDay()
        signedIn()
    }

    @Test
    fun theDashboardShowsAndReportsTheDay() {
        openDashboard()
        // The number and its unit share one text node, hence the newline; 2,750 m shows as 2.75km.
        Phone.waitUntil("the profile and the day") { Phone.texts().containsAll(listOf("Hello, Jane,", "70kg", "1.75m", "4321\nsteps", "2.75km", "180kcal")) }
        Phone.waitUntil("the workouts") { Phone.texts().containsAll(listOf("walking", "30.18 min", "running", "10.0 min")) }
        Phone.waitUntil("the reports") { reported("running").isNotEmpty() && reported("Distance").isNotEmpty() }
        assertEquals(listOf(4321), reported("StepCount"))
        assertEquals(listOf(180), reported("CaloriesBurned"))
        assertEquals(listOf(2), reported("Distance"))
        assertEquals(listOf(30), reported("walking"))
        assertEquals(listOf(10), reported("running"))

        // Twenty-five live steps on top of 4,321 must show as 4,346 without reopening the
        // dashboard.
        FitnessDevice.record(DataType.TYPE_STEP_COUNT_DELTA, System.currentTimeMillis(), System.currentTimeMillis(), 25)
        Phone.waitUntil("the live reading") { Phone.texts().contains("4346\nsteps") }
    }

    @Test
    fun minutesOfOneActivityAreSummedAcrossItsSegments() {
        val now = System.currentTimeMillis()
        // A five-minute walking segment joins the day's 30-minute walk; the walking minutes are
        // reported once, summed to 35.
        FitnessDevice.recordActivity("walking.fitness", now - 60 * 60_000, now - 55 * 60_000)
        openDashboard()
        Phone.waitUntil("the activity reports") { reported("walking").size == 1 }
        assertEquals(listOf(35), reported("walking"))
    }

    @Test
    fun theAvatarLoadsFromTheContentProviderOrFallsBack() {
        openDashboard()
        Phone.waitUntil("the avatar") { Phone.texts().contains("Hello, Jane,") && !avatarLoading() }
        // The address joins the content provider, the image path and the dbSchema that signedIn
        // saved.
        assertEquals("https://content.provider.example/images/jane.png/QUNNRS1zY2hlbWE", Prefs.profile)
        assertEquals(1, Phone.descriptions().count { it == "avatar" })

        coil.Coil.reset()
        // Nothing answers at this address, so the avatar load fails and the fallback must appear.
        Prefs.contentProvider = "https://nowhere.example"
        openDashboard()
        Phone.waitUntil("the fallback avatar") { Phone.descriptions().count { it == "avatar" } == 3 }
    }

    @Test
    fun theDeviceTokenIsRegisteredWithTheService() {
        openDashboard()
        Phone.waitUntil("the registration") { StubServer.deviceTokens[JANE] != null }
        assertEquals(FirebaseMessaging.getInstance().getToken().result, StubServer.deviceTokens[JANE])
        assertEquals(Prefs.deviceToken, StubServer.deviceTokens[JANE])
    }

    @Test
    fun signingOutEndsTheSessionAndOpensTheLoginScreen() {
        val dashboard = openDashboard()
        Phone.click("logout")
        // Logout opens the end-session page, and endSession answers it with the server's redirect.
        Phone.endSession(dashboard)
        // After the redirect, each stored session value reads not_set.
        assertEquals("not_set", Prefs.miAuthPersist)
        assertEquals("not_set", Prefs.authStatePersist)
        assertEquals("not_set", Prefs.token)
        assertEquals(LoginActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertTrue(dashboard.isFinishing)
    }
}
