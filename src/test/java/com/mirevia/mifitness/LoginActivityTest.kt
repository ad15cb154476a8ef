/*
 * Tests LoginActivity's screen under Robolectric. It covers the permissions the screen requests at
 * launch, the offline message that follows connectivity callbacks, and LOGIN's checks, network
 * first and email second, with the error toast clearing itself. Frames are paused before each
 * launch so that animations don't hold the looper.
 */
package com.mirevia.mifitness

import android.Manifest
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * These texts are matched exactly against the screen's semantics.
 */
const val OFFLINE = "We cannot find an active internet connection to communicate with Mia."
const val EMPTY_EMAIL = "Email cannot be empty. Please provide a valid email address."
const val LOGIN = "LOGIN WITH ACME"

/**
 * Launched as the home screen would launch it; setup runs create through resume, then idle lets
 * Compose draw.
 */
fun launchLogin(): LoginActivity =
    Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        .setup().get().also { Phone.idle() }

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = Phone.pauseFrames()

    @Test
    fun loginScreenAsksForPermissionsAndFollowsConnectivity() {
        val activity = launchLogin()
        assertTrue(Phone.texts().contains(LOGIN))
        assertTrue(Phone.nodes().any { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.SetText) })
        // All three permissions are asked for in one request, in this order.
        assertEquals(
            listOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        Phone.network(false)
        assertTrue(Phone.texts().contains(OFFLINE))
        Phone.network(true)
        assertFalse(Phone.texts().contains(OFFLINE))
    }

    @Test
    fun grantedPermissionsAreNotAskedForAgain() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // A null request means none was made.
        assertNull(shadowOf(launchLogin()).lastRequestedPermission)
    }

    @Test
    fun loginChecksTheNetworkThenTheEmailAndTheToastClearsItself() {
        launchLogin()
        // Before any callback reports a network, LOGIN answers with the offline message.
        Phone.click(LOGIN)
        assertTrue(Phone.texts().contains(OFFLINE))
        Phone.network(true)
        Phone.click(LOGIN)
        assertTrue(Phone.texts().contains(EMPTY_EMAIL))
        // Real time passes, then the looper runs; by 2.2 s the toast must be gone.
        Thread.sleep(2200)
        Phone.idle()
        assertFalse(Phone.texts().contains(EMPTY_EMAIL))
    }
}
