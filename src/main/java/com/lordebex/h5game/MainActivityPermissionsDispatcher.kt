/*
 * Asks for both external storage permissions before sharing the score. If they are already held,
 * shareScore runs at once; otherwise the activity either shows a rationale backed by a request
 * object or asks the system directly under request code 0. The result handler expects the code and
 * grant results the activity receives back, and either shares or picks a refusal message.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.lordebex.h5game

import android.Manifest
import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_SHARESCORE = 0

internal val PERMISSION_SHARESCORE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

fun MainActivity.shareScoreWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHARESCORE)) {
        shareScore()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHARESCORE)) {
            showRationale(MainActivityShareScorePermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_SHARESCORE, REQUEST_SHARESCORE)
        }
    }
}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SHARESCORE -> when {
                PermissionUtils.verifyPermissions(*grantResults) -> shareScore()
                // After a refusal, a false rationale check means the user chose not to be asked
                // again, so the never-ask message is shown instead of the plain denial.
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHARESCORE) -> showNeverAsk()
                else -> showDenied()
            }
    }
}
