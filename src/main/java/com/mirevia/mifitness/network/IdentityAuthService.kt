/*
 * Wraps the AppAuth library for an OpenID Connect sign-in that uses the authorization code flow. A
 * caller first gets the provider configuration from getDiscoveryDocuments. It turns that
 * configuration and the user's email into a request with getAuthRequest, and runs the request
 * through a service from getAuthorizationService. The response that comes back goes to
 * exchangeAuthorizationCode, which trades the code for tokens, keeps them in the caller's
 * AuthState and reports an access token. Outcomes reach the caller through MIService.Result
 * callbacks rather than return values.
 */
package com.mirevia.mifitness.network

import android.content.Context
import android.net.Uri
import com.mirevia.mifitness.system.ConBuilder
import java.io.IOException
import java.util.Locale
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse

class IdentityAuthService {

    fun getDiscoveryDocuments(
        type: String,
        callback: (MIService.Result<AuthorizationServiceConfiguration>) -> Unit
    ) {
        val baseUriString = "https://login.provider.example"
        val baseUri = Uri.parse(baseUriString)

        // Only the exact string "dev" selects the QA issuer; any other value, the empty string
        // included, falls back to the base issuer.
        val discoverUri : Uri = if (type == "dev") {
            Uri.parse("https://qalogin.provider.example")
        }else{
            baseUri
        }

        // The fetch is asynchronous, so the callback runs after this method has returned. Any
        // exception is replaced by one fixed IOException, so the AppAuth cause is not passed on.
        // The success branch relies on AppAuth supplying a configuration whenever it reports no
        // exception.
        AuthorizationServiceConfiguration.fetchFromIssuer (discoverUri) { serviceConfig, ex ->
            if (ex != null) {
                callback( MIService.Result.Error(IOException("Discovery doc retrieval error")) )
            } else callback( MIService.Result.Success(serviceConfig!!) )
        }
    }

    fun getAuthRequest(
        config: AuthorizationServiceConfiguration,
        email: String,
        params: Map<String, String>,
    ): AuthorizationRequest {

        // The admin account signs in with the development client
        val clientId = if (email.lowercase(Locale.getDefault()) == "admin@company.example") {
            "YOUR_DEV_CLIENT_ID"
        }else{
            "YOUR_CLIENT_ID"
        }

        // Uses the code response type with the app's custom-scheme redirect. Prompt "login" asks
        // the provider to show its sign-in page even when a session already exists. The email is
        // sent as the login hint, and params travel as extra request parameters.
        return AuthorizationRequest.Builder(
            config,
            clientId,
            ResponseTypeValues.CODE,
            Uri.parse("MIFitness://")
        ).setScopes("openid profile offline_access webapi tenant_code employee_code")
            .setPrompt("login")
            .setLoginHint(email)
            .setAdditionalParameters(params)
            .build()
    }

    fun getAuthorizationService(context: Context): AuthorizationService {
        // Each call makes a new AuthorizationService whose HTTP connections are opened through
        // ConBuilder, and the caller owns that instance.
        val appAuthConfig = AppAuthConfiguration.Builder()
            .setConnectionBuilder(ConBuilder)
            .build()
        return AuthorizationService(context, appAuthConfig)
    }

    fun getNewToken(authState: AuthState) {
    }

    /**
     * Exchanges the code for tokens, stores them in the given AuthState, and then reports an
     * access token. When the token response is null, the callback gets an Error.
     */
    fun exchangeAuthorizationCode(
        authorizationResponse: AuthorizationResponse,
        authState: AuthState,
        authService: AuthorizationService,
        callback: (MIService.Result<String>) -> Unit
    ) {
        authService.performTokenRequest(
            authorizationResponse.createTokenExchangeRequest(),
            object : AuthorizationService.TokenResponseCallback {
                override fun onTokenRequestCompleted(
                    response: TokenResponse?,
                    ex: AuthorizationException?
                ) {
                    println(response)
                    if (ex != null) {
                        println(ex.localizedMessage)
                    }

                    // A non-null response is stored even when ex is also set, while a null
                    // response reports Error whatever ex holds.
                    if (response != null) {
                        // Writing the tokens into the caller's AuthState lets later calls on that
                        // same state reuse or refresh them.
                        authState.update(response, ex)

                        // Runs the action with the tokens just stored; AppAuth refreshes them
                        // first only if the access token needs it.
                        authState.performActionWithFreshTokens(
                            authService,
                            object : AuthState.AuthStateAction {
                                override fun execute(
                                    accessToken: String?,
                                    idToken: String?,
                                    ex: AuthorizationException?
                                ) {
                                    // Any failure here is reported with a fixed message, and
                                    // success assumes AppAuth supplied an access token.
                                    if (ex != null) {
                                        callback(MIService.Result.Error(IOException("negotiation for fresh tokens failed")))
                                        return
                                    }
                                    callback(MIService.Result.Success(accessToken!!))
                                }
                            })
                    } else {
                        callback(MIService.Result.Error(IOException("token exchange failed")))
                    }
                }
            })
    }
}
