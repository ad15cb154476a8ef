// Stand-in for Google Fit (play-services-fitness), which needs a device and a Google service that
// can't be had here. Written from the app's calls; only the members the app uses. A real
// sign-in extension, so it can go to GoogleSignIn.getAccountForExtension / hasPermissions /
// requestPermissions and GoogleSignInOptions.Builder().addExtension.
package com.google.android.gms.fitness

import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(private val entries: List<Pair<DataType, Int>>) : GoogleSignInOptionsExtension {
    override fun getExtensionType(): Int = GoogleSignInOptionsExtension.FITNESS

    override fun toBundle(): Bundle = Bundle().apply {
        putStringArrayList("data_types", ArrayList(entries.map { "${it.first.name}:${it.second}" }))
    }

    /** One fitness scope per family and access, e.g. .../auth/fitness.activity.read for steps. */
    override fun getImpliedScopes(): List<Scope> = entries.map { (type, access) ->
        "https://www.googleapis.com/auth/fitness.${type.scope}.${if (access == ACCESS_WRITE) "write" else "read"}"
    }.distinct().map { Scope(it) }

    override fun equals(other: Any?) = other is FitnessOptions && other.entries.toSet() == entries.toSet()
    override fun hashCode() = entries.toSet().hashCode()

    class Builder internal constructor() {
        private val entries = LinkedHashSet<Pair<DataType, Int>>()
        fun addDataType(dataType: DataType, access: Int) = apply {
            require(access == ACCESS_READ || access == ACCESS_WRITE) { "access must be ACCESS_READ or ACCESS_WRITE" }
            entries += dataType to access
        }
        fun build() = FitnessOptions(entries.toList())
    }

    companion object {
        const val ACCESS_READ = 0
        const val ACCESS_WRITE = 1
        @JvmStatic fun builder() = Builder()
    }
}
