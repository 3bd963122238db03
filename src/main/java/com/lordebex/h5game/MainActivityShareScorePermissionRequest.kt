/*
 * Lets the rationale shown to the user either resume the storage permission request or report it
 * as denied.
 */
package com.lordebex.h5game

import android.support.v4.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class MainActivityShareScorePermissionRequest(target: MainActivity) : PermissionRequest {
    /**
     * The weak reference keeps this object from holding the activity alive; once the activity is
     * collected, both methods do nothing.
     */
    private val weakTarget = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_SHARESCORE, REQUEST_SHARESCORE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDenied()
    }
}
