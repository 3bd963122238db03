/*
 * Feeds MyFirebaseMessagingService data messages the way FCM would: the intent is resolved through
 * the manifest, then the service is created and started with the data as extras. Each check reads
 * the notification posted under id 99 and the intent that tapping it would send.
 */
package com.lordebex.h5game

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Hands a message to the service that the manifest names for FCM's intent, as FCM does. */
    private fun receive(vararg data: Pair<String, String>): Notification? {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        data.forEach { intent.putExtra(it.first, it.second) }
        assertEquals(MyFirebaseMessagingService::class.java.name, app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Id 99 is the id the service is expected to post under; null means nothing was posted.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(99)
    }

    @Test
    fun dataMessagePostsNotificationThatOpensTheAppOrTheLink() {
        // A url of "none" and a missing url must both open MainActivity; any other url opens a
        // view intent on that link.
        val notification = receive("title" to "New level", "content" to "Play it now", "url" to "none")!!
        assertEquals("New level", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Play it now", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(notification.contentIntent).savedIntent.component)
        // Every receive posts under the same id, so this reads the newest notification.
        val noUrl = receive("title" to "New level", "content" to "Play it now")!!
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(noUrl.contentIntent).savedIntent.component)

        val link = receive("title" to "Sale", "content" to "Half price", "url" to "https://example.com/sale")!!
        val view = shadowOf(link.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.com/sale"), view.data)
    }

    @Test
    fun messageWithoutDataPostsNothing() {
        // An empty bundle reaches the service as a message with no data.
        assertNull(receive())
    }
}
