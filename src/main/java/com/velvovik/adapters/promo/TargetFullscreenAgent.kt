/*
 * Fits a PSVTarget promo into the mediation agent contract for the interstitial and rewarded
 * formats. The kit parsed from the mediation settings is loaded by a PromoInterstitialAgent, which
 * reports back through onFailure and handleClick. Showing passes on the global mute setting.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.Context
import app.cache.download.DownloadException
import app.cache.download.HttpClients
import app.cache.download.TargetApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo

/** A PSVTarget interstitial or rewarded ad, shown by a [PromoInterstitialAgent]. */
class TargetFullscreenAgent(info: MediationInfo, adType: AdType) : MediationAgent(info.label) {
    private val kit = TargetAdKit.of(info)
    private val promo = PromoInterstitialAgent(this, info.label, adType)

    override fun requestAd() = promo.loadAd(kit)

    /**
     * The ad counts as cached only when the base agent says so and the promo agent still holds an
     * app.
     */
    override fun isAdCached() = super.isAdCached() && promo.getAdApp() != null

    override fun showAd(activity: Activity) {
        try {
            promo.show(CAS.settings.mutedAdSounds, activity)
        } catch (e: DownloadException) {
            // A creative that is not available at show time is reported as a failure to show
            // instead of being thrown to the caller.
            onAdFailedToShow(e)
        }
    }

    fun onFailure(code: Int, message: String?) =
        HttpClients.reportLoadError(this, code, message, kit.alias != "any")

    fun handleClick(app: TargetApp, context: Context) {
        onAdClicked()
        HttpClients.logCrossPromoEvent(this, placementId, adType.name, "Click", app.alias + app.suffix)
        HttpClients.openAd(context, app, placementId, adType)
    }
}
