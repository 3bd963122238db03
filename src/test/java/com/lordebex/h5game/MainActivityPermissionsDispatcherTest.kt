/*
 * Checks how the score-share menu item depends on the two external storage permissions: it shares
 * at once when both are granted, asks for them when they are not, and ends in the rationale dialog
 * or a toast on denial. Each test works on one launched MainActivity. It sets Robolectric's
 * package manager shadow to the state it wants (granted, or rationale due or not), then drives the
 * activity through the menu, the dialog or onRequestPermissionsResult. The helpers read back what
 * the activity started, requested or toasted.
 */
package com.lordebex.h5game

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Environment
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityPermissionsDispatcherTest {
    /**
     * Order matters, because assertRequested compares the whole array, so the activity must ask
     * for write before read.
     */
    private val permissions = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already run
     * through setup by launch.
     */
    private val activity = launch()

    private fun rationaleDue(due: Boolean) =
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, due)

    private fun assertToast(text: Int) = assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast())

    private fun assertSharedScore() {
        // Runs the queued main-thread tasks so that a share started from one of them shows up
        // before it is read.
        ShadowLooper.idleMainLooper()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(activity.getString(R.string.share_score), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
        // The score image must be a non-empty temp.jpg at the storage root, and the stream URI
        // must point at that same file.
        val file = File(Environment.getExternalStorageDirectory(), "temp.jpg")
        assertTrue(file.length() > 0)
        assertEquals(file.canonicalPath, File(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).canonicalPath)
    }

    private fun assertRequested() {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(0, request.requestCode)
        assertArrayEquals(permissions, request.requestedPermissions)
    }

    @Test
    fun grantedSharesAtOnce() {
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.tapMenu(R.string.share_score)
        assertSharedScore()
    }

    @Test
    fun notGrantedRequestsThenFollowsTheResult() {
        activity.tapMenu(R.string.share_score)
        assertRequested()
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertSharedScore()
        // With the write permission denied, a rationale that is due means a plain denial; a
        // rationale that is not due means the user chose never to be asked again, so a different
        // toast shows.
        rationaleDue(true)
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertToast(R.string.permission_denied)
        rationaleDue(false)
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertToast(R.string.permission_never_ask)
    }

    @Test
    fun rationaleAllowRequestsAndCancelDenies() {
        rationaleDue(true)
        activity.tapMenu(R.string.share_score)
        assertEquals(activity.getString(R.string.permission_rationale), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertRequested()
        activity.tapMenu(R.string.share_score)
        answerDialog(AlertDialog.BUTTON_NEGATIVE)
        assertToast(R.string.permission_denied)
    }
}
