/*
 * Groups an AcrConfigs value with three provider strings in one immutable record.
 */
package com.mirevia.mifitness.login.models

data class Data(
    val AcrConfigs: AcrConfigs,
    val ContentProvider: String,
    val IdentityProvider: String,
    val ServiceProvider: String
)
