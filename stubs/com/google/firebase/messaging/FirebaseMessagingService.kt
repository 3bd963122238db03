// Stand-in for Firebase Cloud Messaging's service base and message, in the forms the app extends:
// no FCM connection here. The host starts the service with a com.google.firebase.MESSAGING_EVENT
// intent whose extras are the message's data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onMessageReceived(RemoteMessage(intent?.extras ?: Bundle()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}
}

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().associateWith { bundle.getString(it).orEmpty() }
}
