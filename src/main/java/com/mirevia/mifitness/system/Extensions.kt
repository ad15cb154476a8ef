package com.mirevia.mifitness.system

import android.content.SharedPreferences

@Suppress("SpellCheckingInspection")
class Extensions {
    // return ID of user from shared preferences
    // default integer return value is 0
    var SharedPreferences.userId
        get() = getInt("USER_ID", 0)
        set(value) {
            // apply() writes to disk later; reads see the value immediately.
            this.edit().putInt("USER_ID", value).apply()
        }
}
