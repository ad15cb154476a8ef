/*
 * Stores the user ID in SharedPreferences and maps activity type strings to parameter names.
 * getParameterName builds its lookup table on every call and matches the receiver exactly, case
 * included. Several subtypes share one name, so "biking.road" and "biking.spinning" both give
 * "Cycling". A key absent from the table, such as "Running" with a capital letter, gives "other"
 * through withDefault, because getValue then falls back to the default function instead of
 * throwing.
 */
package com.mirevia.mifitness.system

import android.content.SharedPreferences

/**
 * userId is a member extension, so it can be read or set only where an Extensions instance is in
 * scope, for example inside with(Extensions()) { prefs.userId }.
 */
@Suppress("SpellCheckingInspection")
class Extensions {
    // return ID of user from shared preferences
    // default integer return value is 0
    var SharedPreferences.userId
        get() = getInt("USER_ID", 0)
        set(value) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following read of userId already sees the new value.
            this.edit().putInt("USER_ID", value).apply()
        }
}

/*
* This function maps the activity type to the fitness data type and returns the parameter name accordingly
* */
fun String.getParameterName(): String = mapOf(
    "archery" to "archery",
    "badminton" to "badminton",
    "baseball" to "baseball",
    "basketball" to "basketball",
    "biking" to "Cycling",
    "biking.hand" to "handCycling",
    "biking.mountain" to "Cycling",
    "biking.road" to "Cycling",
    "biking.spinning" to "Cycling",
    "biking.stationary" to "Cycling",
    "biking.utility" to "Cycling",
    "boxing" to "boxing",
    "cricket" to "cricket",
    "crossfit" to "crossTraining",
    "curling" to "curling",
    "elliptical" to "elliptical",
    "fencing" to "fencing",
    "football.american" to "americanFootball",
    "football.australian" to "australianFootball",
    "football.soccer" to "soccer",
    "golf" to "golf",
    "gymnastics" to "gymnastics",
    "handball" to "handball",
    "interval_training.high_intensity" to "HIIT",
    "hiking" to "hiking",
    "hockey" to "hockey",
    "horseback_riding" to "equestrianSports",
    "ice_skating" to "skatingSports",
    "jump_rope" to "jumpRope",
    "kickboxing" to "kickboxing",
    "martial_arts" to "martialArts",
    "meditation" to "mindAndBody",
    "pilates" to "pilates",
    "racquetball" to "racquetball",
    "rock_climbing" to "climbing",
    "rowing" to "rowing",
    "rowing.machine" to "rowing",
    "rugby" to "rugby",
    "running" to "running",
    "running.jogging" to "running",
    "running.sand" to "running",
    "running.treadmill" to "running",
    "sailing" to "sailing",
    "skateboarding" to "skatingSports",
    "skating" to "skatingSports",
    "skating.cross" to "skatingSports",
    "skating.indoor" to "skatingSports",
    "skating.inline" to "skatingSports",
    "skiing.downhill" to "downhillSkiing",
    "snowboarding" to "snowboarding",
    "softball" to "softball",
    "squash" to "squash",
    "stair_climbing" to "stairClimbing",
    "surfing" to "surfingSports",
    "swimming" to "swimming",
    "swimming.open_water" to "swimming",
    "swimming.pool" to "swimming",
    "table_tennis" to "tableTennis",
    "tennis" to "tennis",
    "volleyball" to "volleyball",
    "volleyball.beach" to "volleyball",
    "volleyball.indoor" to "volleyball",
    "walking" to "walking",
    "walking.fitness" to "walking",
    "walking.nordic" to "walking",
    "walking.stroller" to "walking",
    "walking.treadmill" to "walking",
    "water_polo" to "waterPolo",
    "wheelchair" to "wheelchairRunPace",
    "yoga" to "yoga"
).withDefault { "other" }.getValue(this)
