package com.lordebex.h5game

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Environment
import android.os.Looper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityPermissionsDispatcherTest {
    private val permissions = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun assertSharedScore() {
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_score), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
        val file = File(Environment.getExternalStorageDirectory(), "temp.jpg")
        assertTrue(file.length() > 0)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(file.canonicalPath, File(stream.path!!).canonicalPath)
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

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_camera_neverask), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rationaleAllowRequestsAndCancelDenies() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        activity.tapMenu(R.string.share_score)
        val rationale = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.permission_rationale), shadowOf(rationale).message)
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertRequested()

        activity.tapMenu(R.string.share_score)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
    }
}
