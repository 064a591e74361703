/*
 * Drives one show attempt of a full-screen ad. It shows the best loaded agent if there is one,
 * otherwise a last-page ad, otherwise it redirects a rewarded show to interstitials or reports why
 * nothing could be shown. The companion holds the showing wrapper in currentInstance, and the
 * callbacks check it so that events of a replaced impression are ignored. release() clears it and
 * runs the queued pendingActions. When an impression ends, finishAgent frees the agent and starts
 * the controller's next load unless loadingMode is 5. After a show failure, a fresh wrapper tries
 * the next agent.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.bidding.AdLog
import com.velvovik.internal.integration.IntegrationAgent
import com.velvovik.internal.integration.LastPageContext
import com.velvovik.internal.lastpagead.LastPageAdAgent
import com.velvovik.internal.mediation.AgentInfo
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.io.NotActiveException
import java.util.concurrent.atomic.AtomicLong

internal class FullScreenContentWrapper(
    controller: MediationLoader,
    callback: AdCallback?
) : AdEventBase(controller, callback) {

    companion object {
        private const val DEFAULT_VALUE = 0

        /**
         * Set only when an interstitial closes, and shared by all wrappers.
         */
        private val lastCloseTime = AtomicLong()
        private var currentInstance: FullScreenContentWrapper? = null
        private var job: CASJob? = null

        /**
         * Result is in milliseconds. Example: interval 30 s, last close 10 s ago gives 20000 ms
         * left, and the result is the larger of that and the default. When no interval is set or
         * it has already passed, the default is returned.
         */
        fun getInterstitialDelay(): Int {
            var minDelay = Services.defaultInterstitialDelay()
            val intervalMs = CAS.settings.interstitialInterval * 1000L
            if (intervalMs > 0) {
                val calculatedDelay = lastCloseTime.get() + intervalMs - System.currentTimeMillis()
                if (calculatedDelay > 0) {
                    minDelay = calculatedDelay.toInt().coerceAtLeast(minDelay)
                }
            }
            return minDelay
        }

        @Throws(PackageManager.NameNotFoundException::class)
        fun restartLauncher(activity: Activity) {
            // Cancels any earlier check so that only one stays pending.
            job?.cancel()
            job = null
            val impression = currentInstance ?: return
            if (!Services.isAppPaused()) return

            val intent = activity.intent ?: return
            val categories = intent.categories ?: return
            // Acts only when an impression is current, the app is paused, and the activity was
            // started as the launcher with singleTask launch mode.
            if (Intent.CATEGORY_LAUNCHER !in categories) return

            val activityInfo = AdErrors.getActivityInfo(activity)
            if (activityInfo.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return

            // Fail the impression if it is still current 2 seconds after the launcher activity restarted
            job = CASHandler.post(2000) {
                // If another impression began, or this one ended, during the 2 seconds, nothing
                // happens.
                if (impression == currentInstance) {
                    job = null
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        "${impression.controller.tag}: Restart launcher activity so impression failed"
                    )
                    // Read before release(), because release() clears agent.
                    val agent = impression.agent
                    impression.release()
                    impression.reportFailure(0, null)
                    impression.finishAgent(agent)
                }
            }
        }

        fun getCurrentAgent(): MediationAgent? {
            return currentInstance?.agent
        }
    }

    private var agent: MediationAgent? = null
    private val pendingActions = CASEvent<Runnable>()
    private var lastShowTime = 0L
    private var showDelay = DEFAULT_VALUE

    fun setShowDelay(value: Int) {
        showDelay = value
    }

    fun show(activity: Activity?) {
        val manager = controller.manager ?: return

        // Activity order: the argument, then the controller's weak context, then the context
        // service's current activity.
        val activeContext = activity ?: controller.weakContext as? Activity
        ?: Services.contextService.activityOrNull

        if (activeContext == null) {
            AdLog.log(controller.tag, ": Activity to present ads are lost", Log.ERROR, "CAS.AI")
            reportFailure(0, "NoContext")
            return
        }
        // Only an activity passed in explicitly is remembered for later shows.
        if (activity != null)
            controller.weakContext = activity

        lastShowTime = System.currentTimeMillis()
        // Example: a previous show started 4 s ago makes this one fail with 2002. One started 15 s
        // ago is reported failed instead, and this show goes on.
        currentInstance?.let { prev ->
            if (lastShowTime <= prev.lastShowTime + 10000) {
                val source = prev.agent?.network
                reportFailure(2002, "Displayed:$source")
                return
            }
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "${controller.tag}: Visible ads skipped after timeout: ${lastShowTime - prev.lastShowTime}"
            )
            prev.reportFailure(0, null)
        }

        if (Services.isAppPaused()) {
            reportFailure(2003, "AppPaused")
            return
        }
        // A loaded agent comes first. showAgent makes this wrapper current.
        controller.pollBestAgent()?.let { thisAgent ->
            showAgent(thisAgent, activeContext)
            return
        }
        // Online last-page content is shown through IntegrationAgent, which reads the content from
        // the manager by way of LastPageContext.
        if (manager.lastPageAdContent != null && Services.networkState.isConnected()) {
            showAgent(
                IntegrationAgent(
                    LastPageContext(activeContext, manager),
                    controller.waterfallManager,
                    AgentInfo(
                        "LastPage",
                        if (!Services.networkState.isConnected()) "NoNet" else "WithNet",
                        level = 12
                    )
                ),
                activeContext
            )
            return
        }
        if (controller.type == AdType.Rewarded
            && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        ) {
            if (Services.isDebugMode) {
                AdLog.log(
                    controller.tag,
                    ": Ad not ready. But impression redirected to Interstitial Ad",
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            // The redirect uses the interstitial group, with the same callback, on the activity
            // already resolved.
            FullScreenContentWrapper(manager.interstitialGroup, callback)
                .apply {
                    // The redirected impression keeps the same show delay.
                    showDelay = this@FullScreenContentWrapper.showDelay
                }
                .show(activeContext)
            return
        }

        val waterfall = controller.waterfallManager
        val bidding = controller.biddingManager
        // Reached offline with last-page content, or with no content at all.
        manager.lastPageAdContent?.let { farewellAd ->
            showAgent(
                LastPageAdAgent(
                    farewellAd,
                    waterfall,
                    AgentInfo(
                        "LastPage",
                        if (!Services.networkState.isConnected()) "NoNet" else "WithNet",
                        level = 12
                    )
                ),
                activeContext
            )
        } ?: run {
            // Failure reason: no units gives 6 "NoConfig". A finished waterfall with idle bidding
            // gives not-ready "NoFill" when online or 2 "NoNet" when offline. Anything else gives
            // not-ready "Loading". finishAgent(null) only resets and re-requests.
            release()
            if (waterfall.units.isEmpty() && bidding.units.isEmpty()) {
                reportFailure(6, "NoConfig")
            } else if (waterfall.isFinished() && bidding.isIdle()) {
                if (Services.networkState.isConnected()) {
                    reportFailure(AdError.CODE_NOT_READY, "NoFill")
                } else {
                    reportFailure(2, "NoNet")
                }
            } else {
                reportFailure(AdError.CODE_NOT_READY, "Loading")
            }
            finishAgent(null)
        }
    }

    /**
     * Code 0 skips the debug log, and a null message skips the error report. The callback always
     * gets the show-failed event.
     */
    private fun reportFailure(errorCode: Int, message: String?) {
        val desc = AdErrors.toMessage(errorCode)
        if (errorCode != 0 && Services.isDebugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${controller.tag}: Show Failed: $desc")
        }
        AdCallbackInvoker(callback).postEvent(
            AdCallbackInvoker.EVENT_SHOW_FAILED, desc
        )
        if (message != null)
            Services.callbacks().reportError(controller.type.name, message)
    }

    override fun reportFailure(agent: MediationAgent, error: Throwable) {
        super.reportFailure(agent, error)
        // The base handler always runs, but the rest is skipped for a wrapper that is no longer
        // current.
        if (this != currentInstance) return
        agent.warning("Show failed: $error")
        agent.setErrorDelay(error.message.toString(), -1)
        release()
        trackEvent("Fail:$error", agent)
        // NotActiveException is not passed on to the controller's unit error handling.
        if (error !is NotActiveException) {
            controller.onUnitError(agent, error)
        }
        finishAgent(agent)
        // show(null) makes the retry resolve its activity from the controller's weak context or
        // the current activity.
        FullScreenContentWrapper(controller, callback).apply {
            showDelay = this@FullScreenContentWrapper.showDelay
        }.show(null)
    }

    /**
     * Handled as the ad closing. A complete event comes before closed for interstitials or when
     * isDestroyed is set.
     */
    override fun onLoadSuccess(agent: MediationAgent) {
        if (this != currentInstance) return
        Services.appReturnHandler?.notifyAdShown()
        if (controller.type == AdType.Interstitial) {
            lastCloseTime.set(System.currentTimeMillis())
        }
        release()
        reportRevenue(agent)

        if (isDestroyed || controller.type == AdType.Interstitial) {
            agent.log("Completed")
            AdCallbackInvoker(callback).postEvent(AdCallbackInvoker.EVENT_COMPLETE)
        }
        agent.log("Closed")
        trackEvent("Closed", agent)
        AdCallbackInvoker(callback).postEvent(AdCallbackInvoker.EVENT_CLOSED)
        finishAgent(agent)
    }

    private fun showAgent(agent: MediationAgent, context: Activity) {
        // Made current before the delayed show, so callbacks that arrive during showDelay are
        // accepted.
        currentInstance = this
        this.agent = agent
        trackEvent("TryShow", agent)
        agent.log("Try show", true)
        agent.errorCode = 0
        agent.contentListener = this
        // showDelay is in milliseconds. A throw from showAd goes to the agent's own show-failure
        // path.
        CASHandler.main(showDelay) {
            try {
                agent.showAd(context)
            } catch (error: Throwable) {
                agent.onAdFailedToShow(error)
            }
        }
    }

    private fun finishAgent(agent: MediationAgent?) {
        if (agent != null) {
            // The listener is detached first so that later events from this agent don't reach this
            // wrapper.
            agent.contentListener = null
            AdErrors.releaseAndPrepareNext(agent)
            agent.manager?.releaseAgent(agent)
        }
        // Loading mode 5 leaves the next load to the controller.
        if (CAS.settings.loadingMode != 5) {
            controller.resetState()
            controller.request()
        }
    }

    private fun release() {
        currentInstance = null
        agent = null
        job?.cancel()
        job = null
        // The list is detached and cleared before it runs, so every action runs once. Each
        // exception is logged, and the remaining actions still run.
        val pending = pendingActions
        var node = pending.root
        pending.clear()
        while (node != null) {
            val next = node.next
            try {
                node.value.run()
            } catch (ex: Throwable) {
                Log.e("CAS", "From event", ex)
            }
            node = next
        }
        controller.requestNext()
    }
}
