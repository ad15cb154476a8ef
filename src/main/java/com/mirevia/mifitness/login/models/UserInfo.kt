/*
 * Holds a user's names, role list, subject, employee code and tenant code.
 */
package com.mirevia.mifitness.login.models

data class UserInfo(
    val employee_code: String,
    val name: String,
    val preferred_username: String,
    val role: List<String>,
    val sub: String,
    val tenant_code: String
)
