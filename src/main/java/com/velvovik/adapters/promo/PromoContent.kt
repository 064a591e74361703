/*
 * Loads a promo banner's icon and optional promo image through the shared cache manager and hands
 * the decoded bitmaps to the agent once. load binds this object as a listener of the app it gets
 * back. Cache callbacks then arrive in onCacheStateChanged, which either reports a failure or,
 * when every needed creative is ready, decodes them and posts populateView to the main thread.
 * dispose unbinds and releases the app. Log and warning messages from the download layer are
 * passed on to the agent.
 */
package com.velvovik.adapters.promo

import android.graphics.BitmapFactory
import app.cache.download.CacheMetaStore
import app.cache.download.DownloadLog
import app.cache.download.HttpClients
import app.cache.download.TargetApp
import cache.CacheStateListener
import com.cleversolutions.ads.AdType
import com.velvovik.sdk.base.CASHandler

/** A promo banner's creatives: the app's icon and promo image, loaded into the cache. */
class PromoContent(private val agent: PromoBannerAgent) : CacheStateListener, DownloadLog {
    /**
     * Volatile, so a write made in load or dispose is visible to reads of app on other threads.
     */
    @Volatile
    private var app: TargetApp? = null
    /**
     * Stops a second populate when several cache callbacks arrive after both creatives are ready;
     * each load resets it.
     */
    private var filled = false

    fun app() = app

    fun load(kit: TargetAdKit) {
        app?.unbind(this)
        filled = false
        // The mask 1 or 2 is 3: creative 1 is the icon and creative 2 is the promo image, the same
        // numbers passed to app.load, isReady and content.
        val result = HttpClients.cacheManager().load(kit, AdType.Banner, 1 or 2, this)
        // With no app, the agent gets the cache manager's own code and message, and app keeps its
        // previous value.
        val app = result.app ?: return agent.reportFailure(result.code, result.message)
        this.app = app
        try {
            app.load(1, this)
            // The promo image is requested only when the kit names one; otherwise the icon alone
            // completes the banner.
            if (!app.promo.isNullOrEmpty()) app.load(2, this)
        } catch (e: Throwable) {
            app.unbind(this)
            agent.reportFailure(0, e.toString())
        }
    }

    override fun onCacheStateChanged(cache: CacheMetaStore, message: String?) {
        val app = app ?: return
        if (!cache.isActive) {
            app.unbind(this)
            // Code 4 is used when the cache state is 0, otherwise 2. AdErrors gives these the
            // messages Timeout and No internet connection.
            agent.reportFailure(if (cache.state() == 0) 4 else 2, cache.label() + " " + message)
            return
        }
        // Filled once, when the icon and the promo image (if any) are both in the cache
        if (filled || !app.isReady(1) || (!app.promo.isNullOrEmpty() && !app.isReady(2))) return
        filled = true
        val icon = BitmapFactory.decodeFile(app.content(1)?.file?.path)
        // This is null when no promo image was cached, and BannerView.bind then keeps its solid
        // background.
        val background = app.content(2)?.let { BitmapFactory.decodeFile(it.file.path) }
        CASHandler.main { agent.populateView(app.name, icon, background) }
    }

    fun dispose() {
        val app = app ?: return
        this.app = null
        app.unbind(this)
        HttpClients.cacheManager().release(app)
    }

    override fun onLog(message: String) = agent.log(message, true)

    override fun onWarning(message: String) = agent.warning(message)
}
