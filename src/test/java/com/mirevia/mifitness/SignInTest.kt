/*
 * Tests sign-in end to end under Robolectric, against the stub server. The email's tenant is
 * looked up, AppAuth's authorization page opens in the installed browser and Phone.signIn posts
 * the password. The code is then exchanged and the session saved in Prefs before the dashboard
 * opens. Other tests cover unregistered emails, a failed configuration, cancelled or empty
 * results, a refused code, and launching with a saved, expired, unreachable or revoked session.
 * saveSession and signedIn write Prefs directly, as a completed sign-in would, so the dashboard
 * and background tests reuse them; askToSignIn drives the screen up to the sign-in page.
 */
package com.mirevia.mifitness

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.mirevia.mifitness.dashboard.DashboardActivity
import com.mirevia.mifitness.stubserver.StubServer
import com.mirevia.mifitness.system.MiAuth
import com.mirevia.mifitness.system.Prefs
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationServiceConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val JANE = "jane@acme.example"
const val JANE_PASSWORD = "JanePass1!"
const val NOT_REGISTERED = "Your email is not registered to Mia. Please contact your organization to register."

/** The progress dialog: a window of its own over the activity's. */
fun loaderShown() = Phone.windows().any { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION }

/**
 * Peeks without taking the intent, so polling it inside waitUntil keeps seeing the same started
 * activity.
 */
fun dashboardOpened(login: Activity) =
    shadowOf(login).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name

/** From the login screen online: types the email, presses LOGIN and waits for the sign-in page. */
fun askToSignIn(email: String): LoginActivity {
    val login = launchLogin()
    // The network comes online first, or LOGIN would only show the offline message.
    Phone.network(true)
    Phone.type(email)
    Phone.click(LOGIN)
    // The loader shows as soon as LOGIN is pressed, before any network reply.
    assertTrue(loaderShown())
    // AppAuth's activity is started with the serialized request as the authRequest extra.
    Phone.waitUntil("the sign-in page") { shadowOf(login).peekNextStartedActivity()?.hasExtra("authRequest") == true }
    return login
}

/** An address where nothing answers: the identity server's host on a closed port. */
const val UNREACHABLE_TOKEN_ENDPOINT = "https://login.provider.example:1/connect/token"

/** A session as a sign-in saves it, with tokens the server issued [minutesAgo] minutes ago (they last an hour). */
fun saveSession(minutesAgo: Long = 0, refreshToken: String? = null, tokenEndpoint: String? = null) {
    // Prefs must be initialised before any of its values are written.
    Prefs.initial(Phone.context)
    // issuedAt is in seconds: with minutesAgo = 90 it is now − 5,400 s, so the hour-long tokens
    // expired 30 minutes ago.
    val tokens = StubServer.issueTokens(JANE, issuedAt = System.currentTimeMillis() / 1000 - minutesAgo * 60)
    val issuer = StubServer.PRODUCTION_ISSUER
    // Holds the authorization, token and end-session endpoints; null leaves out dynamic
    // registration.
    val config = AuthorizationServiceConfiguration(
        Uri.parse("$issuer/connect/authorize"), Uri.parse(tokens.tokenEndpoint), null, Uri.parse("$issuer/connect/endsession")
    )
    // This AuthState holds only the configuration, while the tokens live in MiAuth.
    Prefs.authStatePersist = AuthState(config).jsonSerializeString()
    // refreshToken and tokenEndpoint, when given, replace the issued ones, for the revoked and
    // unreachable cases.
    Prefs.miAuthPersist = Gson().toJson(
        MiAuth(true, refreshToken ?: tokens.refreshToken, tokens.accessToken, tokens.idToken, tokenEndpoint ?: tokens.tokenEndpoint)
    )
}

/** The session, token and configuration a completed sign-in leaves in Prefs. */
fun signedIn() {
    saveSession()
    // Prefs.token mirrors the saved access token, as a real sign-in leaves it in
    // signingInSavesTheSessionAndOpensTheDashboard.
    Prefs.token = Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java).accessToken
    // These are the addresses the tenant lookup gives for Jane's email.
    Prefs.serviceProvider = "https://api.provider.example/acme"
    Prefs.mobileProvider = "https://mobile.provider.example/acme"
    Prefs.contentProvider = "https://content.provider.example"
    Prefs.dbSchema = "QUNNRS1zY2hlbWE"
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun setUp() {
        StubServer.start()
        Phone.pauseFrames()
        // AppAuth opens its request only when a browser is installed.
        Phone.installBrowser()
    }

    @Test
    fun loginLooksUpTheTenantAndOpensTheSignInPage() {
        val login = askToSignIn(JANE)
        assertEquals("https://api.provider.example/acme", Prefs.serviceProvider)
        assertEquals("https://content.provider.example", Prefs.contentProvider)
        val page = Phone.appAuthRequest(login).intent.getParcelableExtra<Intent>("authIntent")!!.data!!
        assertEquals("/connect/authorize", page.path)
        assertEquals(JANE, page.getQueryParameter("login_hint"))
        // acr_values name the tenant's identity provider and the tenant for the sign-in page.
        assertEquals("idp:acme-ad tenant:ACME", page.getQueryParameter("acr_values"))
        // The mobile configuration arrives after the page opens, so the test waits for it.
        Phone.waitUntil("the mobile configuration") { Prefs.mobileProvider == "https://mobile.provider.example/acme" }
    }

    @Test
    fun theQaAddressIsLookedUpAtTheQaServers() {
        askToSignIn("qa.admin@staging.example")
        assertEquals("https://api.provider.example/staging", Prefs.serviceProvider)
    }

    private fun notRegistered(email: String) {
        launchLogin()
        Phone.network(true)
        Phone.type(email)
        Phone.click(LOGIN)
        Phone.waitUntil("the not-registered toast") { Phone.texts().contains(NOT_REGISTERED) }
        // The loader must be gone once the toast shows.
        assertFalse(loaderShown())
    }

    @Test
    fun anEmailWithNoTenantIsNotRegistered() = notRegistered("nobody@acme.example")

    @Test
    fun anEmailWhoseTenantHasNoConfigurationIsNotRegistered() = notRegistered("kim@globex.example")

    @Test
    fun signingInSavesTheSessionAndOpensTheDashboard() {
        val login = askToSignIn(JANE)
        Phone.signIn(login, JANE_PASSWORD)
        Phone.waitUntil("the dashboard") { dashboardOpened(login) }
        assertTrue(AuthState.jsonDeserialize(Prefs.authStatePersist!!).isAuthorized)
        val miAuth = Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java)
        assertEquals(miAuth.accessToken, Prefs.token)
        // The token's subject is the email used to sign in.
        assertEquals(JANE, JWT(Prefs.token!!).subject)
        assertEquals("QUNNRS1zY2hlbWE", Prefs.dbSchema)
        assertFalse(loaderShown())
        // The screen draws again (the network comes and goes) and opens no second dashboard.
        Phone.network(false)
        Phone.network(true)
        // generateSequence drains every started activity until the shadow returns null, and
        // exactly one of them must be the dashboard.
        val started = generateSequence { shadowOf(login).nextStartedActivity }.toList()
        assertEquals(1, started.count { it.component?.className == DashboardActivity::class.java.name })
    }

    @Test
    fun aFailedLoginConfigurationShowsTheError() {
        val login = askToSignIn(JANE)
        // Changed only after the page opened, so the tenant lookup has already succeeded and the
        // later configuration step is the one that fails.
        Prefs.serviceProvider = "https://api.provider.example/closed"
        Phone.signIn(login, JANE_PASSWORD)
        Phone.waitUntil("the error") { Phone.texts().contains(NOT_REGISTERED) }
        assertFalse(loaderShown())
        assertFalse(dashboardOpened(login))
    }

    @Test
    fun aCancelledSignInHidesTheLoader() {
        val login = askToSignIn(JANE)
        shadowOf(login).receiveResult(Phone.appAuthRequest(login).intent, Activity.RESULT_CANCELED, null)
        Phone.idle()
        assertFalse(loaderShown())
    }

    @Test
    fun aSignInResultWithoutACodeFails() {
        val login = askToSignIn(JANE)
        // An OK result whose intent carries no authorization response.
        shadowOf(login).receiveResult(Phone.appAuthRequest(login).intent, Activity.RESULT_OK, Intent())
        Phone.idle()
        assertTrue(Phone.texts().contains("Authorization Failed"))
        assertFalse(loaderShown())
    }

    @Test
    fun aRefusedCodeExchangeFails() {
        val login = askToSignIn(JANE)
        Phone.signIn(login, JANE_PASSWORD, forgedCode = "forged")
        Phone.waitUntil("the refusal") { Phone.texts().contains("Exchanging Token Failed.") }
        assertFalse(loaderShown())
        // A refused exchange saves no session.
        assertEquals("not_set", Prefs.authStatePersist)
    }

    @Test
    fun aSavedSessionSkipsTheLogin() {
        saveSession(minutesAgo = 0)
        val token = Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java).accessToken
        val login = launchLogin()
        // Checked at once, without waiting: a valid saved session starts the dashboard during
        // launch.
        assertTrue(dashboardOpened(login))
        assertEquals(token, Prefs.token)
    }

    @Test
    fun anExpiredSessionIsRefreshedFirst() {
        saveSession(minutesAgo = 90)
        val old = Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java)
        val login = launchLogin()
        Phone.waitUntil("the dashboard") { dashboardOpened(login) }
        val now = Gson().fromJson(Prefs.miAuthPersist, MiAuth::class.java)
        assertNotEquals(old.accessToken, now.accessToken)
        assertNotEquals(old.refreshToken, now.refreshToken)
        assertEquals(now.accessToken, Prefs.token)
        // The refreshed access token's expiry lies in the future.
        assertTrue(JWT(now.accessToken).expiresAt!!.time > System.currentTimeMillis())
    }

    @Test
    fun aRefreshThatCannotReachTheServerLeavesTheLoginScreen() {
        Phone.watchCrashes()
        saveSession(minutesAgo = 90, tokenEndpoint = UNREACHABLE_TOKEN_ENDPOINT)
        val login = launchLogin()
        Phone.waitUntil("the failure") { !loaderShown() }
        assertFalse(dashboardOpened(login))
        assertTrue(Phone.texts().contains(LOGIN))
        // No exception reached the default handler on any thread.
        assertEquals(emptyList<Throwable>(), Phone.crashes)
    }

    @Test
    fun aRefusedRefreshLeavesTheLoginScreen() {
        // A refresh token that the server refuses.
        saveSession(minutesAgo = 90, refreshToken = "revoked")
        val login = launchLogin()
        Phone.waitUntil("the refusal") { !loaderShown() }
        assertFalse(dashboardOpened(login))
        assertTrue(Phone.texts().contains(LOGIN))
    }
}
