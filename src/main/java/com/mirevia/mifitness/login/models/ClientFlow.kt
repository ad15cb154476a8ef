/*
 * Immutable data class of four fields; only expires_in is numeric, the rest strings.
 */
package com.mirevia.mifitness.login.models

data class ClientFlow(
    val access_token: String,
    val expires_in: Int,
    val scope: String,
    val token_type: String
)
