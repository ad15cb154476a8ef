/*
 * Runs the login screen's sign-in sequence and holds its UI state in Compose state fields and
 * LiveData. login checks the network flag and the email, turns the loader on, and starts a chain:
 * discovery, a client-credentials token, a tenant lookup by email, then global configuration. The
 * global step saves providers to Prefs, keeps the ACR settings for appendAcrValues and posts
 * sendAuthResult. A separate chain starts at getUserinfo, stores the schema code and raises
 * loadDashboard. Each failure in either chain, except the mobile-configuration fetch, hides the
 * loader and shows the same not-registered error.
 */
package com.mirevia.mifitness.login

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.mirevia.mifitness.login.models.AcrConfigs
import com.mirevia.mifitness.login.models.ClientFlow
import com.mirevia.mifitness.login.models.GlobalConfig
import com.mirevia.mifitness.login.models.LoginConfiguration
import com.mirevia.mifitness.login.models.UserInfo
import com.mirevia.mifitness.network.IdentityAuthService
import com.mirevia.mifitness.network.MIService
import com.mirevia.mifitness.system.AppConfig
import com.mirevia.mifitness.system.NetworkManager
import com.mirevia.mifitness.system.Prefs
import com.mirevia.mifitness.ui.models.MIError
import com.mirevia.mifitness.ui.theme.lightBlue
import com.mirevia.mifitness.ui.views.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.security.SecureRandom

class LoginViewModel : ViewModel() {
    /**
     * Holds the typed email. It chooses the dev or default identity environment and is sent as the
     * username in the tenant lookup.
     */
    val email = mutableStateOf("")
    /**
     * An MIError built with true shows its message and button colour; MIError(false) clears the
     * error.
     */
    val error = mutableStateOf(MIError())
    val showLoad = mutableStateOf(false)
    var loadDashboard = mutableStateOf(false)
    val haveNetwork = mutableStateOf(false)
    /**
     * Posted true only after the global configuration has been stored, so observers can rely on
     * acrConfigs being set.
     */
    var sendAuthResult = MutableLiveData<Boolean>()
    /**
     * Stays null until getGlobalConfigurations succeeds; appendAcrValues dereferences it with !!,
     * so it must be called after that point.
     */
    private var acrConfigs: AcrConfigs? = null
    private val identityAuthService = IdentityAuthService()
    private var context: Context? = null
    var fitDataRetrieved = MutableLiveData<Boolean>()

    var customToast = MutableLiveData<CustomToast>()

    /**
     * Going online also clears any error on screen, including ones that have nothing to do with
     * the network.
     */
    fun onNetworkChange(status: Boolean) {
        haveNetwork.value = status
        if (!status) {
            error.value = MIError(true, message = "We cannot find an active internet connection to communicate with Mia.", buttonColor = lightBlue)
        } else {
            error.value = MIError(false)
        }
    }

    fun onEmailChange(email: String) {
        this.email.value = email
    }

    fun onErrorChange(error: MIError) {
        this.error.value = error
    }

    fun onShowLoadChange(value: Boolean) {
        showLoad.value = value
    }

    fun onLoadDashboardChange(value: Boolean) {
        loadDashboard.value = value
    }

    fun login(context: Context) {
        // The network is checked before the email, so an offline user with an empty email sees the
        // connection message. Both guards return before the loader is touched.
        if (!haveNetwork.value) {
            error.value = MIError(
                true,
                message = "We cannot find an active internet connection to communicate with Mia.",
                buttonColor = lightBlue
            )
            return
        }

        // Only the exact empty string is rejected; a value of spaces passes on to the network
        // calls.
        if (email.value == "") {
            error.value = MIError(
                true,
                message = "Email cannot be empty. Please provide a valid email address.",
                buttonColor = lightBlue
            )
            return
        }

        this.context = context
        // The loader is turned on here, and every failure branch further down the chain turns it
        // off again.
        showLoad.value = true
        startClientFlow()
    }

    /**
     * Runs the chain: discovery, then client-credentials token, then tenant lookup, then global
     * configuration. Each failure, up to and including the global step, hides the loader and shows
     * the not-registered message.
     */
    private fun startClientFlow() {
        // An empty type selects the default discovery server; "dev" also sets isDev on the token
        // request.
        var type = ""
        var clientId = "YOUR_CLIENT_ID"
        // The test account is routed to the dev identity server
        if (this.email.value.lowercase() == "qa.admin@staging.example") {
            type = "dev"
            clientId = "YOUR_DEV_CLIENT_ID"
        }
        this.identityAuthService.getDiscoveryDocuments(type) {
            when (it) {
                is MIService.Result.Success -> {
                    // The discovery result arrives in a callback, and the token request then runs
                    // on the IO dispatcher.
                    viewModelScope.launch(Dispatchers.IO) {
                        val endpoint = it.data.tokenEndpoint.toString()
                        // Form body for the OAuth client-credentials grant, which gets an
                        // app-level token and needs no user password.
                        val params = mapOf(
                            "client_id" to clientId,
                            "scope" to "identityapi",
                            "grant_type" to "client_credentials"
                        )

                        when (val clientFlowRetrieved = MIService.post(
                            "form",
                            url = endpoint,
                            params = params,
                            isDev = type == "dev"
                        )) {
                            is MIService.Result.Success -> {
                                val cf = Gson().fromJson(
                                    clientFlowRetrieved.data,
                                    ClientFlow::class.java
                                )
                                // This app-level token authorises only the tenant lookup that
                                // follows.
                                getTenantCodeFromEmail(cf.access_token)
                            }
                            else -> {
                                showLoad.value = false
                                error.value = MIError(
                                    true,
                                    message = "Your email is not registered to Mia. Please contact your organization to register.",
                                    buttonColor = lightBlue
                                )
                            }
                        }
                    }
                }
                else -> {
                    println("Error in client flow")
                    showLoad.value = false
                    error.value = MIError(
                        true,
                        message = "Your email is not registered to Mia. Please contact your organization to register.",
                        buttonColor = lightBlue
                    )
                }
            }
        }
    }

    private fun getTenantCodeFromEmail(accessToken: String) {
        // The host is picked by the same email test as in startClientFlow, so the token and the
        // tenant lookup use the same environment.
        val endpoint = StringBuilder()
        if (this.email.value.lowercase() == "qa.admin@staging.example") {
            endpoint.append("https://identity-qa.example")
        } else {
            endpoint.append("https://identity.example")
        }
        endpoint.append("/api/user/GetTenant")
        viewModelScope.launch(Dispatchers.IO) {
            val params = mapOf(
                "username" to this@LoginViewModel.email.value
            )
            when (val companyCodeRetrieved = MIService.get(
                url = endpoint.toString(),
                params = params,
                token = accessToken
            )) {
                is MIService.Result.Success -> getGlobalConfigurations(companyCodeRetrieved.data)
                else -> {
                    println("error getting company code")
                    showLoad.value = false
                    error.value = MIError(
                        true,
                        message = "Your email is not registered to Mia. Please contact your organization to register.",
                        buttonColor = lightBlue
                    )
                }
            }
        }
    }

    private fun getGlobalConfigurations(code: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The global configuration URL comes from the tenant code alone and is fetched with an
            // empty token.
            val url = AppConfig.globalUrl(code)
            when (val globalRetrieved = MIService.get(url = url, token = "")) {
                is MIService.Result.Success -> {
                    val gc = Gson().fromJson(globalRetrieved.data, GlobalConfig::class.java)
                    // getLoginConfiguration later builds its endpoint from serviceProvider, so
                    // this value must be stored before that chain runs.
                    Prefs.serviceProvider = gc.Data.ServiceProvider
                    Prefs.contentProvider = gc.Data.ContentProvider
                    acrConfigs = gc.Data.AcrConfigs
                    // Posted before the mobile configuration fetch starts, so observers may run
                    // while Prefs.mobileProvider is still unset.
                    sendAuthResult.postValue(true)
                    getGlobalMobileConfigurations(code)
                }
                else -> {
                    showLoad.value = false
                    error.value = MIError(
                        true,
                        message = "Your email is not registered to Mia. Please contact your organization to register.",
                        buttonColor = lightBlue
                    )
                }
            }
        }
    }

    private fun getGlobalMobileConfigurations(code: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Same tenant code with "4.0" as a second argument; only its ServiceProvider is kept,
            // as the mobile provider.
            val url = AppConfig.globalUrl(code, "4.0")
            when (val globalRetrieved = MIService.get(url = url, token = "")) {
                is MIService.Result.Success -> {
                    val gc = Gson().fromJson(globalRetrieved.data, GlobalConfig::class.java)
                    Prefs.mobileProvider = gc.Data.ServiceProvider
                }
                else -> {}
            }
        }
    }

    /**
     * Second entry point, separate from login. The user info URL is fetched without a token, and
     * preferred_username is used to look up the login configuration.
     */
    fun getUserinfo(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            when (val userInfoResult = MIService.get(url = url)) {
                is MIService.Result.Success -> {
                    val userInfo = Gson().fromJson(userInfoResult.data, UserInfo::class.java)
                    getLoginConfiguration(userInfo.preferred_username)
                }
                else -> {
                    showLoad.value = false
                    error.value = MIError(
                        true,
                        message = "Your email is not registered to Mia. Please contact your organization to register.",
                        buttonColor = lightBlue
                    )
                }
            }
        }
    }

    private fun getLoginConfiguration(username: String) {
        // If the global step has not succeeded yet, the endpoint is built from whatever
        // Prefs.serviceProvider already holds.
        val endpoint = Prefs.serviceProvider + "/account/sysusers"
        viewModelScope.launch(Dispatchers.IO) {
            val params = mapOf(
                "osType" to "android",
                "userName" to username,
                "ipAddress" to NetworkManager.getIPAddress(true)
            )
            when (val loginConfigurationResult = MIService.get(url = endpoint, params = params)) {
                is MIService.Result.Success -> {
                    val loginConfiguration = Gson().fromJson(loginConfigurationResult.data, LoginConfiguration::class.java)
                    val schemaCode = loginConfiguration.encryptDbSchemaCode
                    println(schemaCode)
                    // The schema code is saved in Prefs before the dashboard flag is raised, so
                    // the dashboard starts with it available.
                    Prefs.dbSchema = loginConfiguration.encryptDbSchemaCode
                    // The loader is turned off before loadDashboard is set true, which is the only
                    // place in this class where that happens.
                    onShowLoadChange(false)
                    onLoadDashboardChange(true)
                }
                else -> {
                    showLoad.value = false
                    error.value = MIError(
                        true,
                        message = "Your email is not registered to Mia. Please contact your organization to register.",
                        buttonColor = lightBlue
                    )
                }
            }
        }
    }

    /**
     * Returns acr_values plus a fresh nonce, or null. Idp "a" with Tenant "b" gives "idp:a
     * tenant:b". An empty Idp with Tenant "b" gives "tenant:b". Idp "a" with no Tenant falls
     * through and returns null.
     */
    fun appendAcrValues(): Map<String, String>? {
        val acrValues = StringBuilder()
        if (this.acrConfigs!!.Idp != null && this.acrConfigs!!.Idp != "") {
            acrValues.append("idp:" + this.acrConfigs!!.Idp)
            if (this.acrConfigs!!.Tenant != null && this.acrConfigs!!.Tenant != "") {
                acrValues.append(" tenant:" + this.acrConfigs!!.Tenant)
                return mapOf(
                    "acr_values" to acrValues.toString(),
                    "nonce" to generateNonce()
                )
            }
        }


        // Also reached when Idp is set but Tenant is empty; the "idp:" text built above is then
        // dropped, because this check fails and null is returned.
        if (this.acrConfigs!!.Tenant != null && this.acrConfigs!!.Tenant != "") {
            acrValues.append("tenant:" + this.acrConfigs!!.Tenant)
            return mapOf(
                "acr_values" to acrValues.toString(),
                "nonce" to generateNonce()
            )
        }

        return null
    }

    private fun generateNonce(): String {
        // The 32 random bytes become 43 URL-safe Base64 characters with no padding or line breaks,
        // so the nonce can go into a query string as it is.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
