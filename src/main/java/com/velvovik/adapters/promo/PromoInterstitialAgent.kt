/*
 * Loads and shows a cross-promo interstitial or rewarded ad for a fullscreen agent. loadAd asks
 * the cache manager for an app and its creative flags, then starts one creative download; the
 * cache manager reports back through onCacheStateChanged, which either loads more creatives,
 * reports the ad as loaded, or fails. show launches InterstitialAdActivity and makes this agent
 * its static ownerAgent. The activity then calls back createView, onAdOpened, onClick and closeAd.
 * adApp, creativeFlags and cacheType are shared by every step. A load failure on a kit with alias
 * "any" retries with TargetAdKit.next(), and any other failure is reported to the fullscreen
 * agent.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import app.cache.download.TargetApp
import cache.AdAppChecks
import app.cache.download.CacheMetaStore
import cache.CacheStateListener
import app.cache.download.DownloadException
import app.cache.download.DownloadLog
import app.cache.download.HttpClients
import com.velvovik.adapters.promo.views.InterstitialAdActivity
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType

class PromoInterstitialAgent(
    private val fullscreenAgent: TargetFullscreenAgent,
    private val modelName: String,
    private val adType: AdType
) : DownloadLog, CacheStateListener {

    /**
     * Holds the activity once createView runs; cleared on close and before a new activity is
     * started.
     */
    private var view: InterstitialAdActivity? = null
    private var adApp: TargetApp? = null
    private var muted = false
    private var anyAlias = false
    // Bit flags of required creatives: 1 always, 2 promo, 4 video, 8 playable
    private var creativeFlags = 0
    /**
     * The creative type currently being shown; it selects the content and skip delay in
     * createView.
     */
    private var cacheType = 0
    /**
     * The cache key of the first app in a load chain, used to stop the "any" retry chain once it
     * returns to that app.
     */
    private var lastCacheKey: String? = null
    private var clicked = false
    /**
     * Raised by show and consumed by onAdOpened, so the shown event, counter decrement and
     * onAdShown happen once per show.
     */
    private var showPending = false

    fun getAdApp(): TargetApp? {
        return adApp
    }

    override fun onLog(message: String) {
        fullscreenAgent.log(message, true)
    }

    override fun onWarning(message: String) {
        fullscreenAgent.warning(message)
    }

    /**
     * Fails the load on a lost connection or a zero state; otherwise routes the change by cache
     * type to the view, to a further download or to the readiness check.
     */
    override fun onCacheStateChanged(cache: CacheMetaStore, message: String?) {
        val app = adApp
        if (app == null) {
            fullscreenAgent.warning("Cache state change received but cache app is NULL.")
            return
        }
        // A lost connection on any type but 1 ends the load; other failures, and all of type 1,
        // fall through to the checks below and to the view.
        if (cache.state() == 2 && cache.type() != 1) {
            app.unbind(this)
            fullscreenAgent.onFailure(
                2,
                cache.label() + " " + message
            )
            return
        } else if (cache.state() == 0) {
            app.unbind(this)
            fullscreenAgent.onFailure(4, message)
            return
        }
        when (cache.type()) {
            1 -> {
                view?.updateState(cache, this)
            }
            2 -> {
                // creativeFlags 3 means only bits 1 and 2, so promo is the only creative required
                // and an inactive promo cache fails the load.
                if (creativeFlags == 3) {
                    if (cache.isActive) {
                        checkRequiredCreatives()
                    } else {
                        handleLoadFailure("Promo $message")
                    }
                } else {
                    checkRequiredCreatives()
                }
            }
            4 -> {
                // After a video change, a flagged promo is downloaded next on a worker, and
                // readiness is only judged when that promo cache reports.
                if (HttpClients.hasFlag(creativeFlags, 2)) {
                    loadPromoCache()
                } else if (cache.isActive) {
                    checkRequiredCreatives()
                } else {
                    handleLoadFailure("Video $message")
                }
            }
            8 -> {
                if (cache.isActive) {
                    checkRequiredCreatives()
                } else {
                    handleLoadFailure("Playable $message")
                }
            }
        }
    }

    fun closeAd(activity: InterstitialAdActivity?) {
        val app = adApp
        if (app != null) {
            // The first close of a clickable app that was never clicked runs the click instead and
            // returns, which leaves the ad open.
            if (activity != null && !clicked && AdAppChecks.canClick(app)) {
                onClick(activity)
                return
            }
            CASHandler.post { HttpClients.cacheManager().release(app) }
        }
        // The static owner is cleared only if this agent still holds it, so a newer agent's
        // ownership is not wiped.
        if (InterstitialAdActivity.ownerAgent === this) {
            InterstitialAdActivity.ownerAgent = null
        }
        view = null
        adApp?.unbind(this)
        adApp = null
        if (activity != null) {
            try {
                activity.destroy()
            } catch (e: Throwable) {
                Log.e("CASTargetAds", "Catched Destroy activity failed", e)
            }
        }
        fullscreenAgent.onAdCompleted()
        fullscreenAgent.onAdClosed()
    }

    fun onClick(context: Context) {
        clicked = true
        val app = adApp
        if (app != null) {
            fullscreenAgent.handleClick(app, context)
        } else {
            fullscreenAgent.warning("Click received but cache app is NULL.")
        }
    }

    @Throws(DownloadException::class)
    fun show(mute: Boolean, activity: Activity) {
        muted = mute
        val app = adApp
            ?: throw DownloadException("${adType.name} show failed because App cache is NULL")
        // Set before any start attempt, so onAdOpened can tell that a fresh show opened the
        // activity.
        showPending = true
        val video = app.video
        if (video.isNullOrEmpty() || !startActivityForCache(
                4,
                activity
            )
        ) {
            if (startActivityForCache(4, activity)) {
                return
            }
            // Promo is the last option; if no cache type could start the activity, the show fails
            // with a DownloadException.
            if (!startActivityForCache(2, activity)) {
                throw DownloadException("${adType.name} show failed any ready cache not found!")
            }
        }
    }

    /**
     * Returns true only when the type is flagged, the app reports it ready, it is not playable,
     * and startActivity does not throw.
     */
    fun startActivityForCache(cacheType: Int, activity: Activity): Boolean {
        val app = adApp
        if (app != null && HttpClients.hasFlag(creativeFlags, cacheType) && app.isReady(cacheType)) {
            // Playable creatives are not shown in the interstitial activity
            if (cacheType == 8) {
                return false
            }
            // The previous cache type and owner are saved so that a failed start restores both.
            val lastCacheType = this.cacheType
            this.cacheType = cacheType
            val activeAgent = InterstitialAdActivity.ownerAgent
            InterstitialAdActivity.ownerAgent = this
            return try {
                val intent = Intent(activity, InterstitialAdActivity::class.java)
                try {
                    view?.destroy()
                } catch (e: Throwable) {
                    Log.e("CASTargetAds", "Catched Destroy previous View", e)
                }
                view = null
                var orientation: Int = activity.requestedOrientation
                val adScreen: Int = app.screen
                if (adScreen != 0) {
                    // Screen flags: 2 landscape, 1 portrait
                    val openLand = HttpClients.hasFlag(adScreen, 2)
                    val openPort = HttpClients.hasFlag(adScreen, 1)
                    // With screen 2 the activity is forced to landscape and with screen 1 to
                    // portrait; with 3, where both bits are set, the activity's current
                    // orientation is kept.
                    if (openLand != openPort) {
                        orientation =
                            if (openLand) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
                intent.putExtra("extraOrientation", orientation)
                activity.startActivity(intent)
                true
            } catch (e: Throwable) {
                Log.e("CASTargetAds", "Catched Start activity", e)
                this.cacheType = lastCacheType
                InterstitialAdActivity.ownerAgent = activeAgent
                false
            }
        }
        return false
    }

    fun createView(activity: InterstitialAdActivity) {
        view = activity
        val app = adApp
        if (app != null) {
            try {
                // Rewarded ads use 15 for playable and 60 for other creatives; interstitials use
                // 5.
                val skipDelay =
                    if (adType === AdType.Rewarded) {
                        if (cacheType == 8) 15 else 60
                    } else 5
                activity.setup(
                    this,
                    app.content(cacheType),
                    skipDelay,
                    muted
                )
            } catch (e: Throwable) {
                Log.e("CASTargetAds", "Catched Create View Failed", e)
                // With a null activity, closeAd skips the click redirect and the destroy call but
                // still ends the ad through onAdCompleted and onAdClosed.
                closeAd(null)
            }
        } else {
            fullscreenAgent.warning("View create received but cache app is NULL.")
            closeAd(null)
        }
    }

    fun onAdOpened() {
        val wasShown = showPending
        showPending = false
        val app = adApp
        if (app != null) {
            if (wasShown) {
                HttpClients.logCrossPromoEvent(
                    fullscreenAgent,
                    modelName,
                    adType.name,
                    "Shown",
                    app.alias + app.suffix
                )
                if (!anyAlias) app.counters[adType.ordinal]--
                HttpClients.cacheManager().cleanup()
            }
            // Type 1 is reloaded after opening when the app's checks allow it.
            if (AdAppChecks.canReload(app)) {
                app.load(1, this)
            }
        } else {
            fullscreenAgent.warning("Open received but cache app is NULL.")
        }
        if (wasShown) fullscreenAgent.onAdShown()
    }

    fun restart() {
        HttpClients.logCrossPromoEvent(fullscreenAgent, modelName, adType.name, "Restart", null)
    }

    private fun isCacheReady(cacheType: Int): Boolean {
        return HttpClients.hasFlag(creativeFlags, cacheType) && adApp?.isReady(cacheType) == true
    }

    /**
     * Returns false and reports failure 3 for a rewarded ad with neither video nor playable. For
     * example, a kit with only promo gives 1|2 = 3, which is rejected for rewarded; no video and
     * no promo gives 1|4|2 = 7; noDownload gives 15.
     */
    private fun updateCreatives(content: TargetAdKit, noDownload: Boolean): Boolean {
        if (noDownload) {
            creativeFlags = 1 or 2 or 4 or 8
        } else {
            creativeFlags = 1
            var empty = true
            if (!content.video.isNullOrEmpty()) {
                creativeFlags = creativeFlags or 4
                empty = false
            }
            if (!content.promo.isNullOrEmpty()) {
                creativeFlags = creativeFlags or 2
                empty = false
            }
            if (empty) {
                creativeFlags =
                    creativeFlags or (4 or 2)
            }
        }
        if (adType === AdType.Rewarded && !HttpClients.hasFlag(
                creativeFlags,
                4
            ) && !HttpClients.hasFlag(creativeFlags, 8)
        ) {
            fullscreenAgent.onFailure(3, "Inappropriate creative for video ads")
            return false
        }
        return true
    }

    private fun checkRequiredCreatives() {
        // Any single ready creative is enough, checked in the order playable, video, promo.
        if (isCacheReady(8)
            || isCacheReady(4)
            || isCacheReady(2)
        ) {
            fullscreenAgent.onAdLoaded()
        } else {
            handleLoadFailure(
                "Not loaded required creatives: " + creativeFlags.toString(2)
            )
        }
    }

    private fun loadCacheDeferred(cacheType: Int) {
        // Runs the download on a worker thread instead of inside the cache callback.
        CASHandler.runOnWorker<Any> { loadCacheOf(cacheType) }
    }

    private fun loadCacheOf(cacheType: Int) {
        val app = adApp
        if (app != null) {
            try {
                app.load(cacheType, this)
            } catch (e: Throwable) {
                Log.e("CASTargetAds", "Catched ", e)
                app.unbind(this)
                fullscreenAgent.onFailure(
                    0,
                    "Cache $cacheType load failed ${e.localizedMessage}"
                )
            }
        } else {
            fullscreenAgent.onFailure(
                0,
                "Cache $cacheType load failed AdApp is null"
            )
        }
    }

    private fun loadPromoCache() {
        loadCacheDeferred(2)
    }

    fun loadAd(content: TargetAdKit) {
        // A fresh loadAd starts a new chain, so the first app returned becomes the chain's key.
        lastCacheKey = null
        loadKit(content)
    }

    private fun loadKit(content: TargetAdKit) {
        // Only interstitial and rewarded types are served here; anything else fails with code 0.
        if (adType !== AdType.Interstitial && adType !== AdType.Rewarded) {
            fullscreenAgent.onFailure(
                0,
                "Banner restriction impracticable for Interstitial"
            )
            return
        }
        anyAlias = content.alias == "any"
        // The previous app is unbound before a new one is requested so its callbacks stop reaching
        // this agent.
        adApp?.unbind(this)
        // The first pass uses the kit's own creatives, or all four bits for alias "any", to ask
        // the cache manager for a matching app.
        if (!updateCreatives(content, anyAlias)) return
        val result = HttpClients.cacheManager().load(
            content,
            adType,
            creativeFlags,
            this
        )
        val app = result.app
        adApp = app
        if (app != null) {
            val cacheKey = app.alias + app.suffix
            // For example, with apps A then B from next(), A sets the key and B loads; if a later
            // retry returns A again, the chain stops with the manager's code and message.
            if (cacheKey != lastCacheKey) {
                if (lastCacheKey == null) lastCacheKey = cacheKey
            } else {
                fullscreenAgent.onFailure(result.code, result.message)
                return
            }
            // The flags are recomputed from the chosen app's own creatives, since that app may
            // differ from the requested kit.
            if (!updateCreatives(app, false)) return
            try {
                // Video is downloaded first if the app has one, then promo; otherwise the flagged
                // type decides which to request.
                val loadType: Int = if (!app.video.isNullOrEmpty()) {
                    4
                } else if (!app.promo.isNullOrEmpty()) {
                    2
                } else if (HttpClients.hasFlag(
                        creativeFlags,
                        4
                    )
                ) {
                    4
                } else if (HttpClients.hasFlag(
                        creativeFlags,
                        2
                    )
                ) {
                    2
                } else {
                    return
                }
                app.load(loadType, this)
            } catch (e: Throwable) {
                app.unbind(this)
                Log.e("CASTargetAds", "Catched ", e)
                fullscreenAgent.onFailure(0, e.localizedMessage)
            }
        } else {
            fullscreenAgent.onFailure(result.code, result.message)
        }
    }

    private fun handleLoadFailure(message: String) {
        // With alias "any" the failure is not reported; the next kit is loaded on the handler
        // until the chain repeats an app.
        if (anyAlias) {
            onLog("load cache failed and call next request: $message")
            CASHandler.post { loadKit(TargetAdKit.next()) }
        } else {
            adApp?.unbind(this)
            fullscreenAgent.onFailure(3, message)
        }
    }
}
