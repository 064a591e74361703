/*
 * Runs a self-contained promo network whose agents are built locally. initMain configures
 * HttpClients in a fixed order: debug, demo mode, context service and tablet flag, then
 * initialize. It then reports success at once, without waiting for any callback. The verified SDK
 * version is the same fixed string as the adapter version.
 */
package com.cleversolutions.adapters

import android.content.res.Configuration
import android.util.DisplayMetrics
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import app.cache.download.HttpClients
import com.velvovik.adapters.promo.PromoBannerAgent
import com.velvovik.adapters.promo.TargetFullscreenAgent
import com.velvovik.adapters.promo.views.InterstitialAdActivity
import kotlin.reflect.KClass

class PSVTargetAdapter : MediationAdapter("PSVTarget") {

    /**
     * The interstitial activity class serves as the marker class for this network.
     */
    override fun getNetworkClass(): KClass<*> = InterstitialAdActivity::class

    override fun getRequiredVersion() = ""

    override fun getAdapterVersion() = "3.1.2"

    override fun getVersionAndVerify() = "3.1.2"

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The requested size is not used, so every banner size gets the same kind of agent.
        return PromoBannerAgent(info, true)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return TargetFullscreenAgent(info, AdType.Interstitial)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return TargetFullscreenAgent(info, AdType.Rewarded)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        HttpClients.setDebug(debug)
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        // Demo mode and the context service are set before HttpClients.initialize runs.
        HttpClients.setDemoMode(isDemoAdMode)
        HttpClients.setContextService(contextService)
        val resources = contextService.context.resources
        // For example, an extra-large layout at DENSITY_XXHIGH gives false, and so does a large
        // layout at DENSITY_HIGH.
        val displayMetrics = resources.displayMetrics
        // Extra-large screens at common densities count as tablets
        HttpClients.setTablet(
            (resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE &&
                    (displayMetrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT ||
                            displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
                            displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV ||
                            displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
        )
        HttpClients.initialize()
        // Success is reported right after initialize returns, whatever that call did.
        onInitialized(true, "")
    }

}
