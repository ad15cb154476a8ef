package com.mirevia.mifitness.system

import android.net.Uri
import net.openid.appauth.connectivity.ConnectionBuilder
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the connections of every AppAuth HTTP call (token exchange, refresh, end session).
 */
object ConBuilder : ConnectionBuilder {
    override fun openConnection(uri: Uri): HttpURLConnection =
        URL(uri.toString()).openConnection() as HttpURLConnection
}
