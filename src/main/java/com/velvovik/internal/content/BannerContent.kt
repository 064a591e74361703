/*
 * Binds one banner agent to the BannerView that displays it and drives that view's refresh
 * countdown. The constructor registers this object as the agent's content and load listener and as
 * its own event callback. onClicked and onAdRevenuePaid forward to the container's adListener, and
 * load results arrive in onLoaded and onFailedToLoad. attachContainer puts the agent's view into
 * the container, reports the first show and starts the job. Each run counts a tick and asks the
 * container for a new ad once the count reaches its refresh interval. hideAd and detachContainer
 * stop the job, and detachContainer also drops the container and releases the agent.
 */
package com.velvovik.internal.content

import android.os.Handler
import android.view.View
import com.velvovik.internal.PropertyDelegate
import com.velvovik.internal.bidding.AdLog
import com.velvovik.internal.impl.BannerView
import com.velvovik.internal.AdLogger
import com.velvovik.internal.mediation.AgentLoadListener
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.release
import com.velvovik.internal.requireNoParent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerContent(
    private val agent: MediationBannerAgent,
    controller: MediationLoader
) : AdEventBase(controller, null), AdPaidCallback, CASJob, AgentLoadListener {

    private val containerRef = PropertyDelegate<BannerView?>(null)
    var container: BannerView? by containerRef
    @Volatile
    private var refreshCount = 0

    /**
     * Guards against posting the job twice: attachContainer starts it only when getAndSet flips
     * false to true, and cancel acts only when it was true.
     */
    private val running = AtomicBoolean(false)
    private var handler: Handler? = null

    init {
        agent.contentListener = this
        agent.loadListener = this
        callback = this
    }

    private fun releaseAgent() {
        agent.loadListener = null
        agent.contentListener = null
        release(agent)
    }

    private fun reportLoadError(e: Throwable) {
        controller.onUnitError(agent, e)
        onFailedToLoad(agent)
    }

    override fun getThread(): Handler? {
        return handler
    }

    override fun setThread(handler: Handler?) {
        this.handler = handler
    }

    override fun isActive(): Boolean {
        return running.get()
    }

    override fun cancel() {
        // Removing pending callbacks for this runnable keeps an already scheduled run from
        // executing after cancellation.
        if (running.getAndSet(false)) {
            agent.log("Refresh loop canceled", true)
            handler?.apply {
                removeCallbacks(this@BannerContent)
                handler = null
            }
        }
    }

    override fun onClicked() {
        container?.apply {
            adListener?.onAdViewClicked(this as CASBannerView)
        }
    }

    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        container?.apply {
            adListener?.onAdViewPresented(this as CASBannerView, ad)
        }
    }

    override fun run() {
        val container = container
        if (container == null) {
            agent.log("Ad banner container lost")
            releaseAgent()
            running.set(false)
            return
        }
        // Neither this return nor the paused return below counts a tick, so periods with ads
        // disabled or refresh paused do not advance the refresh.
        if (Services.isAdsDisabled()) return
        container.getManager()?.also {
            if (!it.isEnabled(AdType.Banner)) {
                agent.log("Refresh ad job canceled: Banner manager is disabled")
                // A disabled banner manager tears down the view with error 1002 and marks the job
                // stopped.
                container.destroyAdViewAndCallError(1002, true)
                running.set(false)
                return
            }
        }
        if (agent.refreshPaused.get()) {
            return
        }
        refreshCount += 1
        // With refreshInterval 30, the 30th counted run calls tryLoadAd if nothing is loading.
        // Agents with size id 2 never refresh here, only in hideAd.
        if (agent.getSizeId() != 2 &&
            agent.getRefreshable() &&
            !container.isLoadingAd &&
            container.refreshInterval > 0 &&
            refreshCount >= container.refreshInterval
        ) {
            container.tryLoadAd()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        // Callbacks from any agent other than the one this content wraps are ignored.
        if (this.agent != agent) return
        agent.log("The ad refresh interval has been reset", true)
        try {
            container?.onAdContentReady(agent, controller)
        } catch (e: Throwable) {
            // An exception while handing the ad to the container is logged here and not passed
            // back to the agent.
            AdLogger.logError(e, "Banner refresh: ", "MediationSdk", e)
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        if (this.agent != agent) return
        agent.log("The ad has ended, the next ad is loading")
        agent.loadListener = null
        container?.destroyAdViewAndCallError(AdError.CODE_NOT_READY, true)
    }

    /** The banner view asked for a new ad: the refresh ticks count again from 0. */
    fun onLoadRequested() {
        refreshCount = 0
    }

    fun attachContainer(container: BannerView) {
        try {
            val adView = agent.getView()
                ?: throw NullPointerException("Ad View is Null")
            // Reattaching to the container that already holds the view only restarts the job, and
            // only if it was stopped.
            if (adView.parent == container) {
                if (!running.getAndSet(true)) {
                    agent.log("Refresh loop resumed", true)
                    CASHandler.post(1000, this)
                }
                return
            }
            requireNoParent(adView)
            try {
                container.removeAllViews()
            } catch (e: Throwable) {
                agent.warning("Remove all child: $e")
            }
            // A native view may hold an ad delivered before it was attached; that ad is applied
            // now and the pending reference is cleared.
            if (adView is CASNativeView) {
                adView.pendingAd?.get()?.apply {
                    adView.setNativeAd(this)
                    adView.pendingAd = null
                }
            }
            adView.setVisibility(View.VISIBLE)
            container.addView(adView)

            // Only the first attach creates the agent and reports the show, and later attaches
            // just resume, so the shown event fires once.
            if (isShown) {
                agent.resume()
                agent.log("Shown ads")
            } else {
                agent.create()
                agent.resume()
                reportShown(agent)
                trackEvent("TryShow", agent)
            }

            if (!running.getAndSet(true)) {
                agent.log("Refresh loop resumed", true)
                CASHandler.post(1000, this)
            }
        } catch (e: IllegalStateException) {
            agent.onAdFailedToLoad(e.message, AdError.CODE_NOT_READY, 1000)
        } catch (e: Throwable) {
            CASHandler.post { reportLoadError(e) }
        }
    }

    fun hideAd(container: BannerView) {
        // Cancelling first keeps run from counting ticks while the view is hidden.
        cancel()
        agent.getView()?.apply {
            // The GONE check keeps pause from being called again on a view that is already hidden.
            if (getVisibility() != View.GONE) {
                try {
                    agent.log("Hidden ads", true)
                    agent.pause()
                } catch (e: Throwable) {
                    agent.warning("Exception on pause: $e")
                }
                setVisibility(View.GONE)
            }
        }
        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: $e")
        }
        // Size id 2 agents refresh only here, on hide, under the same interval conditions that run
        // uses for other sizes.
        if (agent.getSizeId() == 2 &&
            agent.getRefreshable() &&
            !container.isLoadingAd &&
            container.refreshInterval > 0 &&
            refreshCount >= container.refreshInterval
        ) {
            if (Services.isDebugMode) {
                AdLog.log(
                    "BannerView" + container.getSize(),
                    ": Try load new ad on hidden",
                    2,
                    "MediationSdk"
                )
            }
            container.tryLoadAd()
        }
    }

    fun detachContainer(container: BannerView) {
        hideAd(container)
        this.container = null
        // The agent is released in a later posted task, after the container reference has been
        // cleared.
        CASHandler.post { releaseAgent() }
    }

    fun completeImpression() {
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }
}
