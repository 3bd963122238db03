/*
 * Drives MainActivity through Robolectric: launch, the Crosswalk init callbacks, Remote Config
 * defaults and fetches, the popup menu, the back key and the confirm dialog. The top-level helpers
 * launch, tapMenu and answerDialog are shared with the permissions test and act as a user would.
 * The menu is found through the latest PopupMenu shadow and dialogs through the latest AlertDialog
 * shadow. Each test then reads the loaded URL from the XWalkView shadow or the started intents
 * from the activity shadow.
 */
package com.lordebex.h5game

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.xwalk.core.XWalkInitializer
import org.xwalk.core.XWalkView

/** Starts the app as the launcher does. */
internal fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Opens the menu and taps the item with the given label, as a user does. */
internal fun MainActivity.tapMenu(label: Int) {
    findViewById<View>(R.id.btnMenu).performClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu().menu
    // Finds the item by its shown label, so the test does not depend on item ids or order; first
    // throws when no item carries that label.
    val item = (0 until menu.size()).map(menu::getItem).first { it.title == getString(label) }
    menu.performIdentifierAction(item.itemId, 0)
}

/** Taps a button of the dialog on screen. */
internal fun answerDialog(button: Int) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    // The platform dialog posts the button click to the main looper, so the looper must run before
    // the listener has acted and the caller asserts.
    ShadowLooper.idleMainLooper()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The last URL the game view was told to load, or null if it has loaded none yet.
     */
    private fun MainActivity.loadedUrl() = shadowOf(findViewById<XWalkView>(R.id.webView)).lastLoadedUrl

    @Test
    fun launchHidesSplashAndLoadsGameFromDefaults() {
        val activity = launch()

        for (id in intArrayOf(R.id.progressBar, R.id.ivLauncher, R.id.tvName, R.id.tvLoading)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnMenu).visibility)
        // This URL comes from the Remote Config XML defaults, since no fetch succeeds unless the
        // server property is set.
        assertEquals("https://example.com/h5game/", activity.loadedUrl())
        val root = activity.findViewById<RelativeLayout>(R.id.root)
        // The banner is expected as the root's last child, pinned to the parent's bottom.
        val banner = root.getChildAt(root.childCount - 1) as PublisherAdView
        assertEquals("/6499/example/banner", banner.adUnitId)
        assertTrue((banner.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0)
    }

    /** Crosswalk still loading its runtime: init reports back only when the test calls it. */
    @Implements(XWalkInitializer::class)
    class PendingXWalkInit {
        @Implementation
        fun initAsync() = true
    }

    @Test
    @Config(shadows = [PendingXWalkInit::class], instrumentedPackages = ["org.xwalk.core"])
    fun gameLoadsWhenCrosswalkInitCompletesAfterTheConfig() {
        val activity = launch()
        assertNull(activity.loadedUrl())
        activity.onXWalkInitCompleted()
        assertEquals("https://example.com/h5game/", activity.loadedUrl())
        // A second completion must not reload the game: after about:blank is loaded by hand, the
        // view must keep it.
        activity.findViewById<XWalkView>(R.id.webView).loadUrl("about:blank")
        activity.onXWalkInitCompleted()
        assertEquals("about:blank", activity.loadedUrl())
    }

    @Test
    fun fetchedConfigIsActivatedBeforeTheGameLoads() {
        // Names a properties file whose values the Remote Config fetch returns; the activity must
        // activate them before it loads the game.
        val server = File.createTempFile("remote-config", ".properties")
        server.writeText("candy_game=https://example.com/fetched/\n")
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, server.path)
        try {
            assertEquals("https://example.com/fetched/", launch().loadedUrl())
        } finally {
            // Cleared in finally so that later tests see fetches fail again and fall back to the
            // defaults.
            System.clearProperty(FirebaseRemoteConfig.SERVER_PROPERTY)
        }
    }

    @Test
    fun menuRestartsAndSharesTheGameAndOpensMoreGames() {
        val activity = launch()
        val config = activity.mFirebaseRemoteConfig!!
        // Loads about:blank first, so the restart check proves that the game URL was loaded again.
        activity.findViewById<XWalkView>(R.id.webView).loadUrl("about:blank")
        activity.tapMenu(R.string.restart_game)
        assertEquals(config.getString("candy_game"), activity.loadedUrl())

        activity.tapMenu(R.string.share_game)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.share_text) + " \n" + config.getString("candy_share"),
                share.getStringExtra(Intent.EXTRA_TEXT))

        activity.tapMenu(R.string.more_games)
        val more = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, more.action)
        assertEquals(Uri.parse(config.getString("more_games")), more.data)
    }

    @Test
    fun backExitsAtOnceBeforeTheGameAndAsksAfter() {
        // The activity is only created, not started or resumed, so the game never loaded, and back
        // must finish it without a dialog.
        val loading = Robolectric.buildActivity(MainActivity::class.java).create().get()
        loading.onBackPressed()
        assertTrue(loading.isFinishing)

        val activity = launch()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.confirm_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answerDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun crosswalkFailureUpdatesAndCancellationsFinish() {
        val activity = launch()
        // An init failure alone does not finish the activity, unlike the three stops below, each
        // tried on a fresh launch.
        activity.onXWalkInitFailed()
        assertFalse(activity.isFinishing)

        for (stop in listOf(MainActivity::onXWalkInitCancelled, MainActivity::onXWalkUpdateCancelled, MainActivity::onXWalkUpdateFailed)) {
            val stopped = launch()
            stop(stopped)
            assertTrue(stopped.isFinishing)
        }
    }
}
