/*
 * Runs a cross-promo banner. requestAd loads PromoContent, and populateView then stores the app
 * name and images, builds or reuses a BannerView and reports the ad as loaded. create binds the
 * stored data to the view and posts the first-show bookkeeping to the handler. Clicks open the
 * promoted app, and disposeAd drops both the view and the content.
 */
package com.velvovik.adapters.promo

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import app.cache.download.HttpClients
import com.velvovik.adapters.promo.views.BannerView
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType

class PromoBannerAgent(
    info: MediationInfo,
    refreshable: Boolean
) : MediationBannerAgent(info.label, refreshable), View.OnClickListener {

    private val kit = TargetAdKit.of(info)
    private var appName = ""
    private var icon: Bitmap? = null
    private var backgroundImage: Bitmap? = null
    private var view: BannerView? = null
    private var promoContent: PromoContent? = null
    /**
     * Set on every populateView and cleared on the first click after it, so the "Click" event is
     * logged at most once per populated banner while onAdClicked fires on every click.
     */
    private var impressionPending = false

    init {
        if (kit.alias == "any") setFooterECPM()
        HttpClients.cacheManager().prepare(kit, AdType.Banner)
    }

    fun reportFailure(code: Int, message: String?) {
        // The ad is disposed before the error is reported only when the kit alias is not "any" and
        // the code is 6; the same flag is passed on as the repeat argument.
        val repeat = kit.alias != "any" && code == 6
        if (repeat) {
            disposeAd()
        }
        HttpClients.reportLoadError(this, code, message, repeat)
    }

    override fun getView(): BannerView? {
        return view
    }

    fun setBannerView(view: BannerView?) {
        this.view = view
    }

    fun populateView(appName: String, icon: Bitmap?, backgroundImage: Bitmap?) {
        this.appName = appName
        this.icon = icon
        this.backgroundImage = backgroundImage
        try {
            impressionPending = true
            val context: Context = contextService.context
            var view = getView()
            // An existing view is reused, so only the layout params and identifier are refreshed
            // on a repeat populate.
            if (view == null) {
                view = BannerView(context)
                setBannerView(view)
            }
            getView()?.layoutParams = createAdaptiveLayout()
            val app = promoContent?.app()
            // The identifier is the app alias joined to its suffix, for example "game" + "_v2"
            // gives "game_v2"; it is null when there is no content or app.
            creativeIdentifier = if (app != null) app.alias + app.suffix else null
            onAdLoaded()
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched ", e)
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    override fun create() {
        super.create()
        getView()?.bind(appName, icon, backgroundImage, getSize(), this)
        // Posted rather than called, so the shown event, counter update and cache release run on
        // the handler after create has bound the view.
        CASHandler.post { handleFirstShow() }
    }

    private fun handleFirstShow() {
        val content = promoContent
        if (content == null) {
            warning("First Show received but content is NULL.")
            return
        }
        val app = content.app()
        if (app == null) {
            warning("First Show received but Ad App is NULL.")
            return
        }
        HttpClients.logCrossPromoEvent(this, placementId, "Banner", "Shown", app.alias + app.suffix)
        if (kit.alias != "any") {
            // Counters are indexed by the ad type ordinal; a kit with alias "any" leaves them
            // unchanged.
            app.counters[AdType.Banner.ordinal]--
        }
        app.unbind(content)
        HttpClients.cacheManager().release(app)
        HttpClients.cacheManager().cleanup()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The view is cleared before its reference is dropped; a throw from dispose is only
        // logged, so promoContent is still reset to null.
        getView()?.clear()
        setBannerView(null)
        try {
            promoContent?.dispose()
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched ", e)
        }
        promoContent = null
    }

    override val identifier: String
        get() = networkInfo.identifier

    override fun onClick(v: View?) {
        val app = promoContent?.app()
        if (app == null) {
            warning("Click action received but content is NULL.")
            return
        }
        onAdClicked()
        if (impressionPending) {
            impressionPending = false
            HttpClients.logCrossPromoEvent(this, placementId, "Banner", "Click", app.alias + app.suffix)
        }
        HttpClients.openAd(context, app, placementId, AdType.Banner)
    }

    override fun requestAd() {
        if (promoContent == null) {
            // The content object is created once and reused, and each requestAd calls load on it
            // again with the same kit.
            promoContent = PromoContent(this)
        }
        promoContent!!.load(kit)
    }

    override fun resume() {
        super.resume()
        getView()?.resume()
    }
}
