/*
 * Keeps the app's settings as strings in one private SharedPreferences file, all held in a
 * companion object so they can be reached from anywhere without an instance. initial must run with
 * a Context before any property is used, because every getter and setter goes through the prefs
 * field it assigns. Each property maps to one key: its getter returns "not_set" when the key is
 * absent, and its setter stores the value with apply.
 */
package com.mirevia.mifitness.system

import android.content.Context
import android.content.SharedPreferences

class Prefs{

    companion object{

        private const val DB_SCHEMA = "db_scheme"
        private const val EMPLOYEE_NAME = "emp_name"
        private const val EMPLOYEE_IMAGE = "emp_image"
        private const val PREFS_FILENAME = "com.mirevia.mifitness.prefs"
        private const val TOKEN = "access_token_mihcm"
        private const val DEVICE_TOKEN = "device_token"
        private const val AUTHSTATE = "auth_state_mihcm"

        private const val MOBILE_URL = "mobile_provider_url"
        private const val SERVICE_URL = "service_provider_url"
        private const val CONTENT_URL = "content_provider_url"


        /**
         * Assigned only by initial; touching any property before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var prefs: SharedPreferences


        /**
         * Calling it again just reassigns the field; the same file name and mode return the same
         * stored data.
         */
        fun initial(context: Context) {
            prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        }


        /**
         * Setting null removes the key, so the next read returns "not_set" rather than null;
         * callers should check for that string.
         */
        var dbSchema: String?
            get()= prefs.getString(DB_SCHEMA, "not_set")
            set(value){
                // apply updates the in-memory copy at once and writes to disk in the background,
                // so a read straight after sees the new value.
                prefs.edit().putString(DB_SCHEMA, value).apply()
            }


        var deviceToken: String?
            get()= prefs.getString(DEVICE_TOKEN, "not_set")
            set(value){
                prefs.edit().putString(DEVICE_TOKEN, value).apply()
            }



        var name: String?
            get()= prefs.getString(EMPLOYEE_NAME, "not_set")
            set(value){
                prefs.edit().putString(EMPLOYEE_NAME, value).apply()
            }


        var profile: String?
            get()= prefs.getString(EMPLOYEE_IMAGE, "not_set")
            set(value){
                prefs.edit().putString(EMPLOYEE_IMAGE, value).apply()
            }


        var mobileProvider: String?
            get()= prefs.getString(MOBILE_URL, "not_set")
            set(value){
                prefs.edit().putString(MOBILE_URL, value).apply()
            }

        var serviceProvider: String?
            get()= prefs.getString(SERVICE_URL, "not_set")
            set(value){
                prefs.edit().putString(SERVICE_URL, value).apply()
            }

        var contentProvider: String?
            get()= prefs.getString(CONTENT_URL, "not_set")
            set(value){
                prefs.edit().putString(CONTENT_URL, value).apply()
            }


        var authStatePersist : String?
            get()= prefs.getString(AUTHSTATE, "not_set")
            set(value){
                prefs.edit().putString(AUTHSTATE, value).apply()
            }

        /**
         * The key is written inline here; every other property uses a constant from above.
         */
        var miAuthPersist : String?
            get()= prefs.getString("MiAuth", "not_set")
            set(value){
                prefs.edit().putString("MiAuth", value).apply()
            }

        var token : String?
            get()= prefs.getString(TOKEN, "not_set")
            set(value){
                prefs.edit().putString(TOKEN, value).apply()
            }
    }
}
