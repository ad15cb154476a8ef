/*
 * Immutable data class pairing two non-null strings, Idp and Tenant.
 */
package com.mirevia.mifitness.login.models

data class AcrConfigs(
    val Idp: String,
    val Tenant: String
)
