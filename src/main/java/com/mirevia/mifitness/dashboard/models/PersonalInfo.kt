/*
 * Immutable employee profile; dates and image stay raw strings, while levels nest in OrgLevels.
 */
package com.mirevia.mifitness.dashboard.models

data class PersonalInfo(
    val age: Int,
    val dateOfAppointment: String,
    val dateOfBirth: String,
    val designation: String,
    val employeeId: String,
    val employeeName: String,
    val imageUrl: String,
    val number: String,
    val orgLevels: OrgLevels,
    val serviceYears: Int
)
