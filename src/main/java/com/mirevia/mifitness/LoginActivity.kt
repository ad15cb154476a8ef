/*
 * Drives sign-in. On creation it restores a saved AuthState from Prefs, then either reuses the
 * stored access token or refreshes it at the token endpoint before telling the view model to load
 * the dashboard. When the view model signals a send, it fetches discovery documents, builds an
 * authorization request and launches its intent. onActivityResult then exchanges the returned code
 * for tokens and persists both the AppAuth state and a MiAuth JSON copy. Network availability
 * reaches the view model through a callback registered in onResume and removed in onStop.
 */
package com.mirevia.mifitness

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.auth0.android.jwt.JWT
import com.google.accompanist.insets.ProvideWindowInsets
import com.google.gson.Gson
import com.mirevia.mifitness.login.LoginViewModel
import com.mirevia.mifitness.login.models.TokenResponse
import com.mirevia.mifitness.login.views.LoginView
import com.mirevia.mifitness.network.IdentityAuthService
import com.mirevia.mifitness.network.MIService
import com.mirevia.mifitness.system.ConnectionType
import com.mirevia.mifitness.system.MiAuth
import com.mirevia.mifitness.system.NetworkManager
import com.mirevia.mifitness.system.Prefs
import com.mirevia.mifitness.ui.models.MIError
import com.mirevia.mifitness.ui.theme.MIFitnessTheme

import java.io.IOException
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class LoginActivity : ComponentActivity() {

    private val PERMISSIONS_REQUEST_CODE = 10
    /**
     * hasPermissions checks every entry, and if any one is missing the whole array is requested
     * under PERMISSIONS_REQUEST_CODE.
     */
    private val PERMISSIONS_REQUIRED = arrayOf(
        Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.BODY_SENSORS,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Holds the authorization state between launching the request and handling its result; it is
     * either deserialized from Prefs or rebuilt from the discovery result.
     */
    var authState = AuthState()
    val identityAuthService = IdentityAuthService()
    /**
     * Request code for the authorization intent, matched again in onActivityResult.
     */
    val RC_AUTH = 100
    private val loginViewModel: LoginViewModel by viewModels()
    private val networkMonitor = NetworkManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because every branch below reads Prefs.
        Prefs.initial(this)
        // Each callback is posted to the UI thread before the view model is updated; only Wifi and
        // Cellular are logged, and any other type just reports availability.
        networkMonitor.result = { isAvailable, type ->
            runOnUiThread {
                when (isAvailable) {
                    true -> {
                        loginViewModel.onNetworkChange(true)
                        when (type) {
                            ConnectionType.Wifi -> Log.i("NETWORK_MONITOR_STATUS", "Wifi Connection")
                            ConnectionType.Cellular -> Log.i(
                                "NETWORK_MONITOR_STATUS",
                                "Cellular Connection"
                            )
                            else -> {}
                        }
                    }
                    else -> {
                        loginViewModel.onNetworkChange(false)
                        Log.i("NETWORK_MONITOR_STATUS", "No Connection")
                    }
                }
            }
        }
        // The request is not awaited, so the login flow below continues whatever the user answers.
        if (!hasPermissions(this)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        }
        // "not_set" marks an absent value; anything else is treated as a serialized AuthState and
        // the restore path shows the spinner.
        if (Prefs.authStatePersist != "not_set") {
            loginViewModel.onShowLoadChange(true)
            authState = AuthState.jsonDeserialize(Prefs.authStatePersist!!)
            // The MiAuth copy is built from the AuthState only when missing; each !! throws if the
            // restored state lacks a token or its service configuration.
            if (Prefs.miAuthPersist == "not_set") {
                val g = Gson()

                val authorized = authState.isAuthorized
                val refreshToken = authState.refreshToken!!
                val accessToken = authState.accessToken!!
                val idToken = authState.idToken!!
                val tokenEndpoint = authState.authorizationServiceConfiguration!!.tokenEndpoint.toString()
                Prefs.miAuthPersist = g.toJson(MiAuth(authorized, refreshToken, accessToken, idToken, tokenEndpoint))
            }
            val g = Gson()
            // From here the MiAuth JSON, not authState, drives the expiry check and the refresh.
            val miAuth = g.fromJson(Prefs.miAuthPersist!!, MiAuth::class.java)
            val jwt = JWT(miAuth.accessToken)
            // Milliseconds since expiry; any positive value means the token has expired and is
            // refreshed.
            val msSinceExpiry = Date().time - jwt.expiresAt!!.time
            // Example: expiry at 1,000,000 ms and now at 1,000,500 gives 500, so the token is
            // refreshed; now at 999,000 gives -1,000, so it is reused. A token without an exp
            // claim makes expiresAt!! throw above.
            if (msSinceExpiry > 0) {
                // execute() below blocks, so the refresh runs on the IO dispatcher, and the view
                // model is updated from that thread.
                CoroutineScope(Dispatchers.IO).launch {
                    // Form body for an OAuth refresh_token grant, sent as x-www-form-urlencoded to
                    // the stored token endpoint.
                    val formBody: RequestBody = FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("refresh_token", miAuth.refreshToken)
                        .add("client_id", "YOUR_CLIENT_ID")
                        .build()

                    val client = OkHttpClient()
                    val request = Request.Builder()
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .url(miAuth.tokenEndpoint)
                        .post(formBody).build()

                    // A connection failure hides the spinner and ends the coroutine, leaving Prefs
                    // untouched and the login screen showing.
                    val answer = try { client.newCall(request).execute() } catch (e: IOException) {
                        println("Error Refesshed Token " + e)
                        loginViewModel.onShowLoadChange(false)
                        return@launch
                    }
                    // use closes the response when the block ends, on both the failure and success
                    // branches.
                    answer.use { response ->
                        if (!response.isSuccessful) {
                            println("Error Refesshed Token " + response + "}")
                            loginViewModel.onShowLoadChange(false)
                        } else {
                            println("Success Refesshed Token ")
                            // The !! on the body, refresh_token and access_token throw if the
                            // server omits them; id_token is passed through as returned.
                            val result = g.fromJson(response.body!!.string(), TokenResponse::class.java)
                            // The new MiAuth keeps the previous token endpoint; authStatePersist
                            // is not rewritten here, so it still holds the older tokens.
                            Prefs.miAuthPersist =
                                g.toJson(MiAuth(true, result.refresh_token!!, result.access_token!!, result.id_token, miAuth.tokenEndpoint))
                            Prefs.token = result.access_token
                            loginViewModel.onLoadDashboardChange(true)
                            loginViewModel.onShowLoadChange(false)
                        }
                    }
                }
            } else {
                // Not yet expired, so the stored access token is used without a network call.
                Prefs.token = miAuth.accessToken
                loginViewModel.onLoadDashboardChange(true)
                loginViewModel.onShowLoadChange(false)
            }

        } else {
            // No saved state, so the spinner is hidden and the login form shows.
            loginViewModel.onShowLoadChange(false)
        }

        // Content draws behind the system bars; ProvideWindowInsets below supplies the insets to
        // the Compose tree.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            MIFitnessTheme {
                ProvideWindowInsets {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colors.background
                    ) {
                        LoginView(loginViewModel)
                    }
                }
            }
        }
        // Runs on every change of sendAuthResult, but only a true value starts the authorization
        // flow.
        loginViewModel.sendAuthResult.observe(this) {
            // "dev" is chosen only when the lowercased email matches one fixed address; otherwise
            // the mode is empty and is passed to getDiscoveryDocuments.
            val mode =
                if (loginViewModel.email.value.toLowerCase() == "admin@devlogin.example") "dev" else ""
            if (it) {
                loginViewModel.onShowLoadChange(true)
                identityAuthService.getDiscoveryDocuments(mode) { result ->
                    if (result is MIService.Result.Success) {
                        // Replaces any restored state with one built from the fresh discovery
                        // configuration; onActivityResult updates this instance.
                        this.authState =
                            AuthState(result.data)
                        identityAuthService.getAuthRequest(
                            result.data,
                            loginViewModel.email.value,
                            loginViewModel.appendAcrValues()!!
                        )
                            .also { request ->
                                identityAuthService.getAuthorizationService(this)
                                    .getAuthorizationRequestIntent(request).also { intent ->
                                        startActivityForResult(intent, RC_AUTH)
                                    }
                            }

                    } else {
                        println("Error in document retrieval")
                        loginViewModel.onShowLoadChange(false)
                        loginViewModel.onErrorChange(
                            MIError(
                                true,
                                message = "Authorization Failed",
                                messageColor = Color.Red
                            )
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        networkMonitor.register()
    }

    override fun onStop() {
        super.onStop()
        networkMonitor.unregister()
    }

    /**
     * RESULT_CANCELED is checked before the request code, so a cancel from any request hides the
     * spinner and stops here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_CANCELED) {
            println("cancelled")
            loginViewModel.onShowLoadChange(false)
            return
        }
        if (requestCode == RC_AUTH) {
            // data!! throws if the result arrives without an intent.
            val response = AuthorizationResponse.fromIntent(data!!)
            val exception = AuthorizationException.fromIntent(data)
            // Neither a response nor an exception means the result is unreadable, so it is
            // reported as an authorization failure.
            if (response == null && exception == null) {
                loginViewModel.onShowLoadChange(false)
                loginViewModel.onErrorChange(
                    MIError(
                        true,
                        message = "Authorization Failed",
                        messageColor = Color.Red
                    )
                )
            } else {
                authState.update(response, exception)

                // Only a response carrying a code leads to the exchange; a result with just an
                // exception falls through to the failure branch.
                if (response?.authorizationCode != null) {
                    authState.update(response, exception)
                    identityAuthService.exchangeAuthorizationCode(
                        response,
                        authState,
                        identityAuthService.getAuthorizationService(this)
                    ) {
                        if (it is MIService.Result.Success) {
                            // Saving the serialized state makes the next onCreate take the restore
                            // path; the token stored here is the data passed to the callback.
                            Prefs.authStatePersist = authState.jsonSerializeString()
                            Prefs.token = it.data
                            val g = Gson()
                            // The MiAuth copy is rebuilt from the updated state so the expiry
                            // check on the next launch sees the new tokens.
                            Prefs.miAuthPersist = g.toJson(
                                MiAuth(
                                    authState.isAuthorized,
                                    authState.refreshToken!!,
                                    authState.accessToken!!,
                                    authState.idToken!!,
                                    authState.authorizationServiceConfiguration!!.tokenEndpoint.toString()
                                )
                            )
                            // The userinfo endpoint comes from the discovery document of the last
                            // authorization request; a missing response or document throws.
                            loginViewModel.getUserinfo(
                                authState.lastAuthorizationResponse!!.request.configuration.discoveryDoc!!.userinfoEndpoint.toString()
                            )
                        } else {
                            loginViewModel.onShowLoadChange(false)
                            loginViewModel.onErrorChange(
                                MIError(
                                    true,
                                    message = "Exchanging Token Failed.",
                                    messageColor = Color.Red
                                )
                            )
                        }
                    }
                } else {
                    loginViewModel.onShowLoadChange(false)
                    loginViewModel.onErrorChange(
                        MIError(
                            true,
                            message = "Authorization Failed",
                            messageColor = Color.Red
                        )
                    )
                }
            }
        }
    }


    /**
     * True only when every listed permission is granted; any single denial makes it false.
     */
    private fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
