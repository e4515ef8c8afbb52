// Stand-in for Firebase Remote Config (a server): fetchAndActivate reads key=value lines from the
// properties file named by the system property masterplan.remoteconfig (no such file: the fetch
// fails and the last activated values stay); keys never set read 0 and "".
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties

class FirebaseRemoteConfig internal constructor() {
    @Volatile
    private var values = Properties()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> = try {
        val file = File(System.getProperty("masterplan.remoteconfig") ?: error("masterplan.remoteconfig is not set"))
        values = Properties().apply { file.reader().use { load(it) } }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getLong(key: String): Long = values.getProperty(key)?.trim()?.toLongOrNull() ?: 0L

    fun getString(key: String): String = values.getProperty(key) ?: ""
}

class FirebaseRemoteConfigSettings internal constructor() {
    var minimumFetchIntervalInSeconds: Long = 43200
}
