/*
 * Checks that the manifest routes the Firebase token-refresh intent to MyFirebaseInstanceIDService
 * and that starting the service with that intent runs without error.
 */
package com.lordebex.h5game

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyFirebaseInstanceIDServiceTest {
    @Test
    fun tokenRefreshReachesTheService() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.packageName)
        assertEquals(MyFirebaseInstanceIDService::class.java.name, app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
        // Starting the service runs onTokenRefresh through its base class; the test passes if
        // nothing throws.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java, intent).create().startCommand(0, 1)
    }
}
