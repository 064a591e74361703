package com.velvovik.mediation

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.mediation.AgentManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A network's banner: its view is put in the banner view while the ad is shown.
 */
abstract class MediationBannerAgent(
    placementId: String,
    private val refreshable: Boolean = true
) : MediationAgent(placementId) {

    /** While true the banner view's refresh ticks are not counted. */
    val refreshPaused = AtomicBoolean(false)

    init {
        // A banner type from the start; initManager later sets it from the manager.
        adType = AdType.Banner
    }

    /** The ad's view, once loaded. */
    abstract fun getView(): View?

    /** The banner view's size. */
    fun getSize(): AdSize = (manager as? AgentManager)?.getAdSize() ?: AdSize.BANNER

    /** 0 a banner, 1 a leaderboard, 2 a medium rectangle (reloaded when hidden). */
    fun getSizeId(): Int {
        val height = getSize().getHeight()
        // 250 and up gives 2, 90 to 249 gives 1, below 90 gives 0; e.g. height 50 gives 0.
        return if (height >= 250) 2 else if (height >= 90) 1 else 0
    }

    /** True when the banner view may replace this ad on its refresh interval. */
    fun getRefreshable(): Boolean = refreshable

    /** Called once when the view is first put on screen. */
    open fun create() {}

    open fun resume() {}

    open fun pause() {}

    /** The view left the screen for good. */
    open fun impressionComplete() {}

    /** Layout of the size in pixels, centered. */
    fun createLayoutParams(): FrameLayout.LayoutParams {
        val size = getSize()
        // Pixels are computed with the agent's context, so that context's screen density applies.
        return FrameLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context))
            .apply { gravity = android.view.Gravity.CENTER }
    }

    /** Fills the banner view's width, at the size's height. */
    fun createAdaptiveLayout(): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSize().heightPixels(context))
}
