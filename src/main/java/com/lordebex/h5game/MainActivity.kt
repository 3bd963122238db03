/*
 * Runs an HTML5 game inside a full-screen Crosswalk XWalkView, and takes the game, share and
 * more-games URLs and the ad unit IDs from Firebase Remote Config. Two asynchronous paths race
 * each other: Crosswalk initialization, started in onCreate and again on each resume, and the
 * remote config fetch. When the fetch completes, loadGame shows the game screen and loads the URL
 * only if initialization has already finished; otherwise onXWalkInitCompleted loads it. A failed
 * initialization triggers a runtime update followed by a retry, while a cancelled initialization
 * or a cancelled or failed update finishes the activity. The menu can restart the game, share a
 * link, share a screenshot (storage permission is checked first) or open a more-games link.
 */
package com.lordebex.h5game

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.xwalk.core.XWalkInitializer
import org.xwalk.core.XWalkUpdater
import org.xwalk.core.XWalkView
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * With this annotation, PermissionsDispatcher supplies shareScoreWithPermissionCheck and the
 * two-argument onRequestPermissionsResult used below, and routes their results to the annotated
 * methods.
 */
@RuntimePermissions
class MainActivity : AppCompatActivity(), XWalkInitializer.XWalkInitListener, XWalkUpdater.XWalkBackgroundUpdateListener {

    /**
     * Set by the first completed initialization and never reset. Together with the progress bar's
     * visibility, it decides whether loadGame or onXWalkInitCompleted loads the game URL.
     */
    private var isXWalkInitCompleted: Boolean = false
    /**
     * Created once in onCreate, then told to initialize again on every onResume and after a
     * runtime update completes.
     */
    private lateinit var mXWalkInitializer: XWalkInitializer
    /**
     * Assigned only when initialization fails.
     */
    private lateinit var mXWalkUpdater: XWalkUpdater

    /**
     * Set in onCreate, and every read goes through ?., so an unset instance would yield null
     * strings instead of throwing.
     */
    var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null

    private lateinit var adView: PublisherAdView
    /**
     * Assigned only in the fetch callback. onBackPressed reads it only when the progress bar is
     * GONE, which loadGame sets later in that same callback, so it is initialized by then.
     */
    private lateinit var mPublisherInterstitialAd: PublisherInterstitialAd

    /**
     * Remote config key for the URL that the more-games menu item opens.
     */
    val MORE_GAMES_KEY = "more_games"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)

        // This activity serves as both the context and the listener, so initialization results
        // arrive in the onXWalkInit callbacks below.
        mXWalkInitializer = XWalkInitializer(this, this)
        mXWalkInitializer.initAsync()

        // The banner is built in code and pinned to the bottom of the root layout. Its ad unit ID
        // is set in loadGame, before loadAd, because the ID comes from remote config.
        adView = PublisherAdView(this)
        adView.setAdSizes(AdSize.BANNER)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        adView.layoutParams = params
        val layout = findViewById<RelativeLayout>(R.id.root)
        layout.addView(adView)

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        mFirebaseRemoteConfig?.setConfigSettings(configSettings)
        // With XML defaults registered, getString returns those defaults until a fetch has been
        // activated.
        mFirebaseRemoteConfig?.setDefaults(R.xml.remote_config_defaults)

        // A cache expiration of 0 seconds requests fresh values on every launch. The listener is
        // bound to this activity, and the rest of the block runs even when the fetch fails, so the
        // game still loads with default or previously activated values.
        mFirebaseRemoteConfig?.fetch(0)?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // Only after activation does getString return the newly fetched values.
                mFirebaseRemoteConfig?.activateFetched()
            }
            // Created inside the callback so its ad unit ID reflects the fetched config.
            mPublisherInterstitialAd = PublisherInterstitialAd(this)
            mPublisherInterstitialAd.adUnitId = mFirebaseRemoteConfig?.getString("candy_full")
            mPublisherInterstitialAd.loadAd(PublisherAdRequest.Builder().build())

            loadGame()
        }

        // This button stays hidden until loadGame makes it visible.
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener {
            popupMenu {
                section {
                    item {
                        label = getString(R.string.restart_game)
                        icon = R.drawable.ic_restart
                        // Restart reloads the game URL in the same XWalkView.
                        callback = {
                            val url = mFirebaseRemoteConfig?.getString("candy_game")
                            findViewById<XWalkView>(R.id.webView).loadUrl(url)
                        }
                    }
                    item {
                        label = getString(R.string.share_game)
                        icon = R.drawable.ic_share
                        // Shares the localized share text followed by the configured share link as
                        // plain text.
                        callback = {
                            val i = Intent()
                            i.action = Intent.ACTION_SEND
                            val shareText = getString(R.string.share_text) + " \n"
                            i.putExtra(Intent.EXTRA_TEXT, shareText + mFirebaseRemoteConfig?.getString("candy_share"))
                            i.type = "text/plain"
                            startActivity(i)
                        }
                    }
                    item {
                        label = getString(R.string.share_score)
                        icon = R.drawable.ic_share
                        // Asks for storage permission first; shareScore runs only once it is
                        // granted.
                        callback = {
                            shareScoreWithPermissionCheck()
                        }
                    }
                    item {
                        label = getString(R.string.more_games)
                        icon = R.drawable.ic_more_games
                        callback = {
                            val i = Intent()
                            i.action = Intent.ACTION_VIEW
                            i.data = Uri.parse(mFirebaseRemoteConfig?.getString(MORE_GAMES_KEY))
                            startActivity(i)
                        }
                    }
                }
            }.show(this, findViewById(R.id.btnMenu))
        }
    }

    /**
     * Captures the game view as a JPEG, writes it to external storage and offers it through a
     * share chooser.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun shareScore() {
        // Posting to the view defers the capture to the UI thread's message queue, which lets the
        // menu-dismiss callback return first.
        findViewById<XWalkView>(R.id.webView).post {
            val bitmap = loadBitmapFromView()
            val bytes = ByteArrayOutputStream()
            // JPEG at quality 100, held in memory before it is written to a file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

            // The file name is fixed, so each share overwrites the previous screenshot.
            // createNewFile simply returns false when the file exists, and FileOutputStream
            // truncates it either way.
            val f = File(Environment.getExternalStorageDirectory().path + File.separator + "temp.jpg")
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.use { it.write(bytes.toByteArray()) }

            val i = Intent(Intent.ACTION_SEND)
            i.type = "image/jpeg"
            // This URI points at the same path that was just written.
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + Environment.getExternalStorageDirectory().path + File.separator + "temp.jpg"))
            startActivity(Intent.createChooser(i, getString(R.string.share_score)))
        }
    }

    /**
     * Snapshots the game view through its drawing cache. It temporarily forces caching on with a
     * transparent background, then puts back the view's original caching flag and background
     * color.
     */
    private fun loadBitmapFromView(): Bitmap {
        findViewById<XWalkView>(R.id.webView).clearFocus()
        findViewById<XWalkView>(R.id.webView).isPressed = false

        val willNotCache = findViewById<XWalkView>(R.id.webView).willNotCacheDrawing()
        findViewById<XWalkView>(R.id.webView).setWillNotCacheDrawing(false)

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        val color = findViewById<XWalkView>(R.id.webView).drawingCacheBackgroundColor
        findViewById<XWalkView>(R.id.webView).drawingCacheBackgroundColor = Color.TRANSPARENT

        // Any existing cache was drawn with the old background color, so it is destroyed to force
        // a rebuild with the transparent one.
        if (color != Color.TRANSPARENT) {
            findViewById<XWalkView>(R.id.webView).destroyDrawingCache()
        }
        findViewById<XWalkView>(R.id.webView).buildDrawingCache()
        val cacheBitmap = findViewById<XWalkView>(R.id.webView).drawingCache

        // The bitmap is taken before the cache is destroyed and the view's settings are restored
        // below.
        val bitmap = Bitmap.createBitmap(cacheBitmap!!)
        // Restore the view
        findViewById<XWalkView>(R.id.webView).destroyDrawingCache()
        findViewById<XWalkView>(R.id.webView).setWillNotCacheDrawing(willNotCache)
        findViewById<XWalkView>(R.id.webView).drawingCacheBackgroundColor = color

        return bitmap
    }

    /**
     * Runs once, from the fetch callback. It swaps the splash widgets for the game view and menu
     * button and loads the banner with the configured unit ID. Hiding the progress bar here also
     * signals onXWalkInitCompleted and onBackPressed that the game screen is showing.
     */
    private fun loadGame() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<ImageView>(R.id.ivLauncher).visibility = View.GONE
        findViewById<TextView>(R.id.tvName).visibility = View.GONE
        findViewById<TextView>(R.id.tvLoading).visibility = View.GONE
        findViewById<XWalkView>(R.id.webView).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.btnMenu).visibility = View.VISIBLE
        adView.adUnitId = mFirebaseRemoteConfig?.getString("candy_banner")
        val adRequest = PublisherAdRequest.Builder().build()
        adView.loadAd(adRequest)

        // The game URL loads here only if Crosswalk init has already completed when the config
        // arrives; otherwise onXWalkInitCompleted loads it.
        if (isXWalkInitCompleted) {
            val url = mFirebaseRemoteConfig?.getString("candy_game")
            findViewById<XWalkView>(R.id.webView).loadUrl(url)
        }
    }

    /**
     * Forwards activity results to the XWalkView so that pages it started, such as file choosers,
     * receive them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        findViewById<XWalkView>(R.id.webView).onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The PermissionsDispatcher helper maps the result to shareScore, showDenied or
        // showNeverAsk.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Initialization repeats on every resume, but the flag check in onXWalkInitCompleted keeps
        // the game URL from loading more than once.
        mXWalkInitializer.initAsync()
    }

    override fun onXWalkInitCancelled() {
        finish()
    }

    override fun onXWalkInitFailed() {
        // Asks for the Crosswalk runtime to be updated; onXWalkUpdateCompleted then retries
        // initialization.
        mXWalkUpdater = XWalkUpdater(this, this)
        mXWalkUpdater.updateXWalkRuntime()
    }

    override fun onXWalkInitStarted() {

    }

    /**
     * The flag is tested before it is set. Setting it first would skip the load on the completion
     * that should perform it. In either order of fetch and initialization, exactly one of loadGame
     * and this method loads the URL.
     */
    override fun onXWalkInitCompleted() {
        // The first init to complete after loadGame, which hides the progress bar, loads the game.
        if (!isXWalkInitCompleted && findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE) {
            findViewById<XWalkView>(R.id.webView).loadUrl(mFirebaseRemoteConfig?.getString("candy_game"))
        }
        isXWalkInitCompleted = true
    }

    override fun onXWalkUpdateCancelled() {
        finish()
    }

    override fun onXWalkUpdateFailed() {
        finish()
    }

    override fun onXWalkUpdateStarted() {

    }

    override fun onXWalkUpdateProgress(percentage: Int) {

    }

    override fun onXWalkUpdateCompleted() {
        // Retries initialization with the updated runtime.
        mXWalkInitializer.initAsync()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * While the splash is still showing, back exits at once. Once the game screen is up, a
     * non-cancellable confirmation dialog appears first.
     */
    override fun onBackPressed() {
        if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE) {
            FancyAlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning))
                    .setBackgroundColor(Color.parseColor("#3F51B5"))
                    .setMessage(getString(R.string.confirm_exit))
                    .setNegativeBtnText(getString(R.string.cancel))
                    .setPositiveBtnBackground(Color.parseColor("#FF4081"))
                    .setPositiveBtnText(getString(R.string.ok))
                    .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                    .setAnimation(Animation.POP)
                    .isCancellable(false)
                    .setIcon(R.drawable.ic_info, Icon.Visible)
                    .OnPositiveClicked {
                        // isLoaded is false while the ad is still loading or if it failed, and the
                        // activity finishes either way.
                        if (mPublisherInterstitialAd.isLoaded) {
                            mPublisherInterstitialAd.show()
                        }

                        finish()
                    }
                    .OnNegativeClicked {
                    }
                    .build()
        } else {
            finish()
        }
    }

    /**
     * Shown before the system permission prompt. Allow continues to the prompt, and Cancel
     * abandons the request, which PermissionsDispatcher reports through showDenied.
     */
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showRationale(request: PermissionRequest) {
        FancyAlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setBackgroundColor(Color.parseColor("#3F51B5"))
                .setMessage(getString(R.string.permission_rationale))
                .setNegativeBtnText(getString(R.string.cancel))
                .setPositiveBtnBackground(Color.parseColor("#FF4081"))
                .setPositiveBtnText(getString(R.string.allow))
                .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                .setAnimation(Animation.POP)
                .isCancellable(false)
                .setIcon(R.drawable.ic_info, Icon.Visible)
                .OnPositiveClicked {
                    request.proceed()
                }
                .OnNegativeClicked {
                    request.cancel()
                }
                .build()
    }

    /**
     * Called when the user refuses storage permission; the screenshot is not shared.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showDenied() {
        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Called when storage permission was refused with "don't ask again", so later share attempts
     * cannot prompt.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showNeverAsk() {
        Toast.makeText(this, R.string.permission_never_ask, Toast.LENGTH_SHORT).show()
    }
}
