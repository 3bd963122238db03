// Stand-in for Firebase Remote Config, whose server can't be reached here. The XML defaults are read
// for real. A fetch succeeds only when the system property firebase.remoteconfig.server names a local
// properties file, which stands in for the server's values; else it fails as on an offline device.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: Application) {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String>? = null
    private var active = emptyMap<String, String>()

    /**
     * The settings are dropped here, so developer mode changes nothing, unlike the real one, which
     * uses them for fetch throttling.
     */
    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {}

    fun setDefaults(resourceId: Int) {
        val parser = app.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> defaults[key!!] = parser.text
                }
            }
        }
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        // cacheExpirationSeconds is ignored, and every call rereads the file, whereas the real one
        // serves cached values younger than that age.
        val server = System.getProperty(SERVER_PROPERTY)
                ?: return Tasks.forException(IOException("The Firebase server can't be reached"))
        val values = Properties()
        File(server).reader().use { values.load(it) }
        fetched = values.stringPropertyNames().associateWith { values.getProperty(it) }
        return Tasks.forResult(null)
    }

    fun activateFetched(): Boolean {
        active = fetched ?: return false
        fetched = null
        return true
    }

    fun getString(key: String) = active[key] ?: defaults[key] ?: ""

    companion object {
        const val SERVER_PROPERTY = "firebase.remoteconfig.server"
        private var instance: FirebaseRemoteConfig? = null

        /** One instance for each application, as the real one keeps one for each app process. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = ActivityThread.currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseRemoteConfig(app).also { instance = it }
        }
    }
}

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setDeveloperModeEnabled(enabled: Boolean) = this
        fun build() = FirebaseRemoteConfigSettings()
    }
}
