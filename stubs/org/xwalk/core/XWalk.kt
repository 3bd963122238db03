// Stand-in for Crosswalk, a web runtime that can't be had here: the game view is the platform
// WebView, which is always there, so init and the runtime update always complete.
package org.xwalk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.webkit.WebView

class XWalkView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    /** The platform WebView leaves its frame to its renderer, which a host without one never sets. */
    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        val changed = super.setFrame(left, top, right, bottom)
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
        return changed
    }

    /** Crosswalk hands results to its file chooser here; this view opens none. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}

class XWalkInitializer(private val listener: XWalkInitListener, activity: Activity) {
    interface XWalkInitListener {
        fun onXWalkInitStarted()
        fun onXWalkInitCancelled()
        fun onXWalkInitFailed()
        fun onXWalkInitCompleted()
    }

    fun initAsync(): Boolean {
        // Completion is reported inside this call here, whereas Crosswalk reports it later, after
        // initAsync has returned.
        listener.onXWalkInitStarted()
        listener.onXWalkInitCompleted()
        return true
    }
}

class XWalkUpdater(private val listener: XWalkBackgroundUpdateListener, activity: Activity) {
    interface XWalkBackgroundUpdateListener {
        fun onXWalkUpdateStarted()
        fun onXWalkUpdateProgress(percentage: Int)
        fun onXWalkUpdateCancelled()
        fun onXWalkUpdateFailed()
        fun onXWalkUpdateCompleted()
    }

    fun updateXWalkRuntime(): Boolean {
        // No download happens here: progress jumps straight to 100 and completion follows within
        // the call.
        listener.onXWalkUpdateStarted()
        listener.onXWalkUpdateProgress(100)
        listener.onXWalkUpdateCompleted()
        return true
    }
}
