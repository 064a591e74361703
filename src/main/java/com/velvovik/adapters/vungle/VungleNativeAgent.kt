/*
 * Wraps a Vungle NativeAd as a mediation banner. requestAd creates and loads the ad with the
 * optional markup and keeps it in nativeAd. onAdLoaded records the creative id and, on the main
 * handler, builds a VungleNativeView, keeping it only when it produced a view. isAdCached also
 * requires that view. disposeAd clears all three references and passes the native view to
 * destroyMainThread, where it is destroyed.
 */
package com.velvovik.adapters.vungle

import android.view.View

import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleError

internal class VungleNativeAgent(
    id: String,
    private val adMarkup: String?
) : MediationBannerAgent(id), NativeAdListener {

    override var view: View? = null

    private var nativeAd: NativeAd? = null
    private var nativeView: VungleNativeView? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(nativeView)
        nativeView = null
        nativeAd = null
        view = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && nativeView != null
    }

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdEnd(baseAd: BaseAd) {}

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        VungleAdEventHelper.reportLoadFailure(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // A failure to play is reported through the same path as a load failure.
        onAdFailedToLoad(baseAd, adError)
    }

    override fun onAdImpression(baseAd: BaseAd) = onAdRevenuePaid()

    override fun onAdLeftApplication(baseAd: BaseAd) {}

    override fun onAdLoaded(baseAd: BaseAd) {
        // This reference check drops a callback from an ad that a newer request has already
        // replaced in nativeAd.
        if (nativeAd != baseAd) return

        creativeIdentifier = baseAd.creativeId

        CASHandler.main(10) {
            // The field is read again inside the posted block because disposeAd may clear it
            // before the block runs; in that case nothing is built.
            val nativeAd = nativeAd

            if (nativeAd != null) {
                val nativeView = VungleNativeView(nativeAd)
                // view is assigned even when it is null, but nativeView is kept only for a
                // non-null view, so isAdCached stays false when rendering fails.
                view = nativeView.loadAdToView(this, size)
                if (view != null) {
                    this.nativeView = nativeView
                }
            }

        }
    }

    override fun onAdStart(baseAd: BaseAd) {}

    override fun onDestroyMainThread(obj: Any) {
        super.onDestroyMainThread(obj)
        (obj as? VungleNativeView)?.destroy()
    }

    override fun requestAd() {
        val nativeAd = NativeAd(findActivity(), placementId)
        nativeAd.setAdListener(this)
        nativeAd.setAdOptionsPosition(1)
        this.nativeAd = nativeAd
        nativeAd.load(adMarkup)
    }
}
