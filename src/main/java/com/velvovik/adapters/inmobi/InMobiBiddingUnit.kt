/*
 * Runs an InMobi bid by creating a banner or interstitial agent that preloads an ad. The agent's
 * fetch result then becomes a bid response or a bidding failure. bid installs the agent and starts
 * the preload on the main thread. The agent's listener calls onAgentAdLoaded or onAgentAdFailed,
 * which post the result to handleBidResult through CASHandler.post. On success, the price comes
 * from the ad's bid and the demand source from its bid info, and the expiry delay is set.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

internal class InMobiBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val placement: Long
) : BiddingUnit(type, data, placement.toString()) {

    /**
     * Returns the agent installed by bid, so it throws if bid has not run yet.
     */
    override fun initAgent(): MediationAgent = agent!!

    private fun postBidResult(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        CASHandler.post { handleBidResult(info, status) }
    }

    private fun handleBidResult(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        if (info != null) {
            val bidInfo = info.bidInfo
            // Falls back to "InMobi" when the bid info has no adSourceName key.
            demandSource = bidInfo!!.optString("adSourceName", "InMobi")
            bid = BidResponse(info.bid)
            setExpiredDelay()
            onRequestSuccess()
        } else {
            onBidRequestFailed(BiddingError(status.toErrorCode(), status.message.orEmpty(), null))
        }
    }

    internal fun onAgentAdLoaded(agent: MediationAgent, info: AdMetaInfo) {
        // Callbacks from any agent other than the current one are dropped, so a replaced agent
        // cannot settle a newer bid.
        if (this.agent != agent) return
        // A non-null info selects the success path in handleBidResult, so the status here is only
        // a placeholder.
        postBidResult(info, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR))
    }

    internal fun onAgentAdFailed(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (this.agent != agent) return
        postBidResult(null, status)
    }

    override fun bid(request: BidRequest) {
        // Type 1 is the banner format
        val agent = if (type == 1)
            InMobiBannerAgent(placement, this)
        else InMobiInterstitialAgent(placement, this)
        initAgentOnBidRequest(agent)
        val context = request.context
        CASHandler.main {
            // A preload that throws is reported as a failure, posted through the same handler as
            // normal bid results.
            try {
                (this.agent as BiddingAgent).preloadAd(context, this)
            } catch (e: Throwable) {
                CASHandler.post { onBidRequestFailed(e.toString()) }
            }
        }
    }

    /**
     * Both agents implement this, so bid can start a preload without knowing the ad format.
     */
    internal interface BiddingAgent {
        fun preloadAd(context: Context, bidding: InMobiBiddingUnit)
    }
}
