/*
 * Shows a promo interstitial in its own activity. The agent is handed over through the static
 * ownerAgent before the activity starts. onCreate applies the requested orientation and passes the
 * activity to that agent's createView. setup builds the screen from a cached creative: the video
 * or image fills the screen, an icon corner is filled later by updateState, and a close button
 * follows a one-second countdown. The ad is closed through the agent from the button, from the
 * back key once closing is allowed, or from onDestroy when the activity finishes some other way.
 */
package com.velvovik.adapters.promo.views

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import app.cache.download.CacheMetaStore
import app.cache.download.DownloadException
import com.velvovik.adapters.promo.PromoInterstitialAgent

/**
 * The promo interstitial screen: the video or promo image (a tap opens the app), the app's icon
 * when it is cached, and a button that closes the screen once the skip delay has run out.
 */
class InterstitialAdActivity : Activity() {
    private var agent: PromoInterstitialAgent? = null
    /**
     * Bound to the main looper, so each countdown tick updates the button on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var iconView: ImageView
    private lateinit var closeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the current orientation when the intent carries no extraOrientation.
        requestedOrientation = intent.getIntExtra("extraOrientation", requestedOrientation)
        // With no owner agent there is nothing to show, so the activity finishes at once.
        val owner = ownerAgent ?: return finish()
        // A saved state means the activity was recreated, so the agent restarts before the view is
        // built again.
        if (savedInstanceState != null) owner.restart()
        owner.createView(this)
    }

    fun setup(agent: PromoInterstitialAgent, content: CacheMetaStore?, skipDelay: Int, muted: Boolean) {
        // This throws before any field is set, so after a failed setup agent is still null and
        // onDestroy reports no close.
        if (content == null || !content.isActive) throw DownloadException("No creative in the cache")
        this.agent = agent
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        // A tap anywhere on the root, including an image creative, goes to the agent's onClick.
        root.setOnClickListener { agent.onClick(this) }
        // Content of type 4 is played as a video; every other type is decoded as an image.
        val creative: View = if (content.type() == 4) {
            VideoView(this).apply {
                setOnPreparedListener { if (muted) it.setVolume(0f, 0f) }
                // When the video ends, closing is allowed at once, however much of the skip delay
                // is left.
                setOnCompletionListener { countdown(0) }
                setVideoPath(content.file.path)
                start()
            }
        } else {
            ImageView(this).apply { setImageBitmap(BitmapFactory.decodeFile(content.file.path)) }
        }
        root.addView(creative, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        // 64 dp in pixels, truncated: at density 2.625 this is 168 px.
        val side = (64 * resources.displayMetrics.density).toInt()
        iconView = ImageView(this)
        root.addView(iconView, FrameLayout.LayoutParams(side, side, Gravity.BOTTOM or Gravity.START))
        closeButton = Button(this)
        closeButton.setOnClickListener { agent.closeAd(this) }
        root.addView(closeButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // Must run after closeButton is assigned, because countdown writes to it.
        countdown(skipDelay)
        setContentView(root)
    }

    private fun countdown(seconds: Int) {
        // Pending ticks are cleared so that a restarted countdown, as on video completion, never
        // runs alongside the old one. For example, a delay of 5 shows "Skip in 5" and reaches
        // "Close" after five ticks of one second.
        handler.removeCallbacksAndMessages(null)
        closeButton.isEnabled = seconds <= 0
        closeButton.text = if (seconds <= 0) "Close" else "Skip in $seconds"
        if (seconds > 0) handler.postDelayed({ countdown(seconds - 1) }, 1000)
    }

    /** Shows the app's icon once its cache is ready. */
    fun updateState(cache: CacheMetaStore, agent: PromoInterstitialAgent) {
        // Ignores caches that are not active, and updates from any agent other than the one this
        // screen shows.
        if (cache.isActive && this.agent === agent) {
            val icon = BitmapFactory.decodeFile(cache.file.path)
            // The icon is decoded on the calling thread, and only setting the bitmap is moved to
            // the UI thread.
            runOnUiThread { iconView.setImageBitmap(icon) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first one, so the agent may be told more than once.
        agent?.onAdOpened()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back does nothing until the countdown enables the close button; the isInitialized check
        // covers a back press before setup.
        if (::closeButton.isInitialized && closeButton.isEnabled) agent?.closeAd(this)
    }

    override fun destroy() {
        // agent is cleared first, so the onDestroy that follows this finish reports no close.
        agent = null
        handler.removeCallbacksAndMessages(null)
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Finished from outside: the ad is closed all the same
        val agent = agent
        this.agent = null
        // isFinishing tells a real finish apart from a teardown for recreation, where onCreate
        // restarts the agent instead.
        if (agent != null && isFinishing) agent.closeAd(null)
        super.onDestroy()
    }

    companion object {
        /** The agent whose ad the next screen shows. */
        @Volatile
        var ownerAgent: PromoInterstitialAgent? = null
    }
}
