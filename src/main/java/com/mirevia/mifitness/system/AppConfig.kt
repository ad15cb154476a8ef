/*
 * Holds the sign-in client constants, redirect schemes and prompt in a companion object, builds
 * the per-tenant account lookup URL, and names three fitness metrics in an inner class.
 */
package com.mirevia.mifitness.system

@Suppress("SpellCheckingInspection")
class AppConfig {
    companion object {
        const val clientSecret = "YOUR_CLIENT_SECRET"
        const val clientId = "YOUR_CLIENT_ID"
        const val responseType = "code"
        const val scope = "openid profile offline_access webapi tenant_code employee_code"

        const val redirectUrl = "MIFitness://"
        const val redirectUrllogout = "MIFitness-logout://"

        const val prompt = "login"

        /**
         * The code and version are inserted into the query as given, without encoding; version
         * defaults to 3.0.
         */
        fun globalUrl(code: String, version: String = "3.0") : String {
            return "https://global-api.example/account/get?tenantCode=$code&api-version=$version"
        }
    }

    inner class Fitness {
        val steps = "StepCount"
        val calorie = "CaloriesBurned"
        val distance = "Distance"
    }
}
