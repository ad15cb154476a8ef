/*
 * Bundles two strings with SysUser, Tenant and UserConfiguration values; instances compare by
 * value.
 */
package com.mirevia.mifitness.login.models

data class LoginConfiguration(
    val encryptDbSchemaCode: String,
    val permissionStr: String,
    val sysUser: SysUser,
    val tenant: Tenant,
    val userConfiguration: UserConfiguration
)
