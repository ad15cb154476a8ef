/*
 * Holds one user account record as immutable values, with Kotlin's generated equals, hashCode,
 * copy and toString.
 */
package com.mirevia.mifitness.login.models

/**
 * Password, SeccureAnswer and SecureQuestion are typed Any, so readers must check or cast their
 * runtime type before use.
 */
data class SysUser(
    val ActivationCode: String,
    val Admin: Boolean,
    val Blocked: Boolean,
    val DateCreated: String,
    val DbSchemaCode: String,
    val Deleted: Boolean,
    val DesignationName: String,
    val EmployeeCode: Int,
    val FirstLogon: Boolean,
    val FirstName: String,
    val ImagePath: String,
    val IsTrialAccount: Boolean,
    val Password: Any,
    val SeccureAnswer: Any,
    val SecureQuestion: Any,
    val UserCode: Int,
    val UserName: String,
    val UserType: Int
)
