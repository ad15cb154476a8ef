/*
 * Mutable workout entry holding its type and time as plain strings.
 */
package com.mirevia.mifitness.dashboard.models

data class WorkOut(
    var workoutType : String,
    var workoutTime :String
)
