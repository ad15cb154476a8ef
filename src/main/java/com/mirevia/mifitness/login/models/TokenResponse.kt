/*
 * Holds access, identity and refresh tokens with their scope, type and expiry as immutable values.
 */
package com.mirevia.mifitness.login.models

data class TokenResponse(
    val access_token: String,
    val expires_in: Int,
    val id_token: String,
    val refresh_token: String,
    val scope: String,
    val token_type: String
)
