// Stand-in for Firebase Instance ID's service base, in the form the app extends: no FCM connection
// here. The host starts the service with a com.google.firebase.INSTANCE_ID_EVENT intent when the
// token changes.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent

open class FirebaseInstanceIdService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Here every start refreshes the token, whatever its intent.
        onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onTokenRefresh() {}
}
