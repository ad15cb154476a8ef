package com.mirevia.mifitness

import android.app.Activity
import com.mirevia.mifitness.dashboard.DashboardActivity
import com.mirevia.mifitness.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The start: the phone (Robolectric) launches LoginActivity as its launcher would and the screen is
 * written to target/start-login.png. With -Dstart.email and -Dstart.password a person goes on:
 * types the email, presses LOGIN, signs in at the page the browser opens, grants Google Fit access
 * and sees the dashboard (target/start-dashboard.png) with the day the phone's sensors recorded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        Phone.pauseFrames()
        Phone.installBrowser()
        val login = launchLogin()
        Phone.network(true)
        println("start: " + Phone.screenshot(login, "start-login"))
        val email = System.getProperty("start.email") ?: return
        Phone.recordDay()
        Phone.type(email)
        Phone.click(LOGIN)
        Phone.waitUntil("the sign-in page") { shadowOf(login).peekNextStartedActivity()?.hasExtra("authRequest") == true }
        Phone.signIn(login, System.getProperty("start.password"))
        Phone.waitUntil("the dashboard") { shadowOf(login).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val fitAccess = shadowOf(dashboard).nextStartedActivityForResult
        shadowOf(dashboard).receiveResult(fitAccess.intent, Activity.RESULT_OK, null)
        Phone.waitUntil("the day's figures") { Phone.texts().contains("walking") && !Phone.texts().contains("Hello, not_set,") && !avatarLoading() }
        println("start: " + Phone.screenshot(dashboard, "start-dashboard"))
    }
}
