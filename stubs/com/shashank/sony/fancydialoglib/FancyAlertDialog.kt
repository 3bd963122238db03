// Stand-in for the FancyAlertDialog library, which no registry serves: build() shows a platform
// AlertDialog with the title, message, icon and two buttons that run their listeners.
package com.shashank.sony.fancydialoglib

import android.app.Activity
import android.app.AlertDialog

enum class Animation { POP }

enum class Icon { Visible }

fun interface FancyAlertDialogListener {
    fun OnClick()
}

class FancyAlertDialog {
    class Builder(activity: Activity) {
        private val dialog = AlertDialog.Builder(activity)
        private var positiveText = ""
        private var negativeText = ""
        private var positiveListener = FancyAlertDialogListener {}
        private var negativeListener = FancyAlertDialogListener {}

        fun setTitle(title: String) = apply { dialog.setTitle(title) }
        fun setMessage(message: String) = apply { dialog.setMessage(message) }
        fun setPositiveBtnText(text: String) = apply { positiveText = text }
        fun setNegativeBtnText(text: String) = apply { negativeText = text }
        /**
         * The visibility argument is ignored here and the icon is always set, whereas the real
         * dialog hides it for Icon.Gone.
         */
        fun setIcon(icon: Int, visibility: Icon) = apply { dialog.setIcon(icon) }
        fun isCancellable(cancellable: Boolean) = apply { dialog.setCancelable(cancellable) }
        fun OnPositiveClicked(listener: FancyAlertDialogListener) = apply { positiveListener = listener }
        fun OnNegativeClicked(listener: FancyAlertDialogListener) = apply { negativeListener = listener }

        /** Colours and animation are the library's look; the platform dialog keeps its own. */
        fun setBackgroundColor(color: Int) = this
        fun setPositiveBtnBackground(color: Int) = this
        fun setNegativeBtnBackground(color: Int) = this
        fun setAnimation(animation: Animation) = this

        fun build(): AlertDialog = dialog
                .setPositiveButton(positiveText) { _, _ -> positiveListener.OnClick() }
                .setNegativeButton(negativeText) { _, _ -> negativeListener.OnClick() }
                .show()
    }
}
