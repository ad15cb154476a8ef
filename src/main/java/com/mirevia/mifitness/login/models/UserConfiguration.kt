/*
 * Holds a user's configuration record: language, culture and time zone settings, with creation and
 * update audit fields.
 */
package com.mirevia.mifitness.login.models

data class UserConfiguration(
    val CreatedBy: Int,
    val CreatedDate: String,
    val EmployeeCode: Int,
    val LanguageCode: String,
    val SysCulture: String,
    val TimeZoneId: Int,
    val UpdatedBy: Int,
    val UpdatedDate: String,
    val UserConfigId: Int
)
