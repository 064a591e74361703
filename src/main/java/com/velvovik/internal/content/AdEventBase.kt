/*
 * Records in a small bit set which reports an ad unit has already made, so shown and paid events
 * reach the callback at most once. reportShown either posts a shown event alone or also records
 * the impression from the agent's CPM and marks payment done. The second path applies only when
 * the agent does not wait for its own payment. reportPaidImpression and reportRevenue record a
 * paid impression only while payment is unmarked, and resetImpression clears that mark.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback

internal abstract class AdEventBase(
    val controller: MediationLoader,
    var callback: AdCallback?
) {
    private var flags = 0

    val isShown: Boolean
        get() = flags and FLAG_SHOWN == FLAG_SHOWN

    val isDestroyed: Boolean
        get() = flags and FLAG_DESTROYED == FLAG_DESTROYED

    protected fun trackEvent(action: String, agent: MediationAgent) {
        // Nothing is tracked when consent is disabled, when the agent has no network name, or when
        // the controller has no manager.
        if (Services.isConsentDisabled() ||
            agent.network.isEmpty()) return
        val manager = controller.manager ?: return
        Services.callbacks().trackEvent(agent, action, manager.configKey)
    }

    open fun onLoadSuccess(agent: MediationAgent) {
    }

    open fun reportFailure(agent: MediationAgent, error: Throwable) {
        // Lock further reports due to a failure.
        flags = flags or FLAG_SHOWN or FLAG_PAID_DONE
    }

    fun markDestroyed() {
        flags = flags or FLAG_DESTROYED
    }

    fun reportShown(agent: MediationAgent) {
        if (flags and FLAG_SHOWN == FLAG_SHOWN) return
        flags = flags or FLAG_SHOWN

        val impression = AdImpressionInfo(agent)
        val identifier = impression.creativeIdentifier?.also {
            agent.log("Shown creative: $it")
        }
        if (identifier == null) {
            agent.log("Shown")
        }
        val invoker = AdCallbackInvoker(callback)

        // If the agent waits for its own paid callback, or payment was already reported, only
        // EVENT_SHOWN is posted; otherwise the impression is recorded now from the agent's CPM and
        // paid is marked done.
        if (agent.isWaitForPayments || flags and FLAG_PAID_DONE == FLAG_PAID_DONE) {
            invoker.postEvent(AdCallbackInvoker.EVENT_SHOWN, impression)
        } else {
            flags = flags or FLAG_PAID_DONE
            val revenue = impression.revenue
            val price = Services.formatForPrice.format(revenue)
            agent.log("Impression: $price")
            Services.trackImpression(impression, impression.adType.name)
            invoker.postEvent(AdCallbackInvoker.EVENT_SHOWN_AND_PAID, impression)
        }
    }

    fun reportPaidImpression(
        agent: MediationAgent,
        revenue: Double,
        priceAccuracy: Int
    ) {
        // Returns early once payment was reported or a failure locked reports; the flag is set
        // before tracking, so repeated calls record only once.
        if (flags and FLAG_PAID_DONE == FLAG_PAID_DONE) return
        flags = flags or FLAG_PAID_DONE
        val impression = AdImpressionInfo(agent, revenue, priceAccuracy)
        val revenue = impression.revenue
        val price = Services.formatForPrice.format(revenue)
        agent.log("Impression: $price")
        Services.trackImpression(impression, impression.adType.name)

        (callback as? AdPaidCallback)?.let {
            AdCallbackInvoker(it).postEvent(AdCallbackInvoker.EVENT_PAID, impression)
        }
    }

    private companion object {
        const val FLAG_SHOWN = 1
        const val FLAG_PAID_DONE = 2
        const val FLAG_DESTROYED = 4
    }

    fun reportRevenue(agent: MediationAgent) {
        if (flags and FLAG_PAID_DONE == FLAG_PAID_DONE) return
        // CPM is a price per thousand impressions, so a CPM of 2.5 gives 0.0025 for this single
        // impression.
        val revenue = agent.cpm / 1000.0
        val priceAccuracy = agent.priceAccuracy

        reportPaidImpression(agent, revenue, priceAccuracy)
    }

    /**
     * Clicks are not guarded by flags, so every call logs, tracks and posts a click event.
     */
    fun reportClick(agent: MediationAgent) {
        agent.log("Click")
        trackEvent("Click", agent)
        AdCallbackInvoker(callback).postEvent(
            AdCallbackInvoker.EVENT_CLICK, Unit
        )
    }

    fun resetImpression() {
        // Only the paid mark is cleared and the shown mark stays. reportShown therefore still
        // returns early, while a later reportPaidImpression or reportRevenue records again.
        flags = flags and FLAG_PAID_DONE.inv()
    }
}
