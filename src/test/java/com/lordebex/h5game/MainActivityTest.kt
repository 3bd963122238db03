package com.lordebex.h5game

import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.doubleclick.PublisherAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.xwalk.core.XWalkView

/** Opens the menu and taps the item with the given label, as a user does. */
internal fun MainActivity.tapMenu(label: Int) {
    findViewById<View>(R.id.btnMenu).performClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu().menu
    val item = (0 until menu.size()).map(menu::getItem).first { it.title == getString(label) }
    menu.performIdentifierAction(item.itemId, 0)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchHidesSplashAndLoadsGameFromDefaults() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        for (id in intArrayOf(R.id.progressBar, R.id.ivLauncher, R.id.tvName, R.id.tvLoading)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
        val game = activity.findViewById<XWalkView>(R.id.webView)
        assertEquals(View.VISIBLE, game.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnMenu).visibility)
        assertEquals("https://example.com/h5game/", shadowOf(game).lastLoadedUrl)
        val root = activity.findViewById<RelativeLayout>(R.id.root)
        val banner = root.getChildAt(root.childCount - 1) as PublisherAdView
        assertEquals("/6499/example/banner", banner.adUnitId)
        assertTrue((banner.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0)
    }
}
