package com.velvovik.mediation.bidding

import android.os.SystemClock
import com.cleversolutions.ads.AdType
import com.velvovik.internal.AgentUtils
import com.velvovik.internal.bidding.BiddingHandler
import com.velvovik.internal.mediation.AgentLoadListener
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit

/**
 * A network's place in the auction: asks for a bid ([bid]) and, when it wins, loads the ad of
 * its agent.
 *
 * @param type the format flag (1 banner, 2 interstitial, 4 rewarded, 9 native in a banner)
 */
abstract class BiddingUnit(
    val type: Int,
    data: MediationInfo,
    val placementId: String
) : MediationUnit(data), AgentLoadListener {

    /** The agent that loads the ad of the bid. */
    var agent: MediationAgent? = null

    /** The demand that made the bid. */
    var demandSource = ""

    /** The last bid; its price is the unit's [cpm]. */
    var bid: BidResponse? = null
        set(value) {
            // Setting the bid to null keeps cpm and lastPrice as they were.
            field = value
            if (value != null) {
                cpm = value.price
                lastPrice = value.price
            }
        }

    /** The price of the last bid, kept after the bid is gone (auction order). */
    var lastPrice = 0.0
        private set

    var auctionId: String? = null
        private set

    private var expiresAt = 0L
    private var impressionPending = false

    init {
        priceAccuracy = 1
        // Only the low three bits count. For example, 9 (native in a banner) gives 9 and 7 = 1, a
        // banner. Any value other than 1 or 2 reads as rewarded.
        adType = when (type and 7) {
            1 -> AdType.Banner
            2 -> AdType.Interstitial
            else -> AdType.Rewarded
        }
    }

    /** Asks the network for a bid; the answer comes to [onRequestSuccess] or [onBidRequestFailed]. */
    abstract fun bid(request: BidRequest)

    /** The agent that shows the won bid. */
    abstract fun initAgent(): MediationAgent

    fun setAuctionId(id: String) {
        auctionId = id
    }

    /** The bid stays valid for [delayMillis] ms. */
    fun setExpiredDelay(delayMillis: Int = DEFAULT_EXPIRATION) {
        // Counted on uptime, so changing the wall clock does not move the expiry. The default
        // 1800000 ms is 30 minutes.
        expiresAt = SystemClock.elapsedRealtime() + delayMillis
    }

    override fun isAdCached(): Boolean {
        // An expiry of 0 means no expiry was set, and the bid never goes stale.
        return bid != null && statusCode == 0 &&
                (expiresAt == 0L || SystemClock.elapsedRealtime() < expiresAt)
    }

    /** Takes the agent made for the bid request. */
    fun initAgentOnBidRequest(agent: MediationAgent) {
        // Unlike initAgent(agent, listener), the unit hears this agent's load results itself.
        agent.networkInfo = networkInfo
        agent.adType = adType
        agent.loadListener = this
        this.agent = agent
    }

    /** Readies the winner's agent to load the bid's ad at its price. */
    fun initAgent(agent: MediationAgent, listener: AgentLoadListener) {
        this.agent = agent
        agent.networkInfo = networkInfo
        agent.adType = adType
        agent.cpm = cpm
        agent.priceAccuracy = 1
        agent.loadListener = listener
    }

    /** True when the win was already told and the ad is still to be loaded. */
    fun getAndSetImpressionPending(): Boolean {
        // The first call after a bid or a dispose gives false; every later call gives true until
        // the next bid or dispose.
        val pending = impressionPending
        impressionPending = true
        return pending
    }

    /** The bid arrived ([bid] is set). */
    fun onRequestSuccess() {
        statusCode = 0
        error = ""
        impressionPending = false
        onBidFinished()
    }

    fun onBidRequestFailed(error: BiddingError) {
        // The bid is cleared first, so the unit no longer counts as cached while it fails.
        bid = null
        statusCode = 3
        this.error = error.message
        // 60000 ms: after no bid, the network is not asked again for a minute.
        setPenalty(PENALTY_NO_BID)
        onBidFinished()
    }

    fun onBidRequestFailed(message: String) = onBidRequestFailed(BiddingError(0, message, null))

    override fun onRequestTimeout() {
        // Cleared before the base call, because that call tells the manager and the manager should
        // see no bid.
        bid = null
        super.onRequestTimeout()
        onBidFinished()
    }

    private fun onBidFinished() {
        (manager as? BiddingHandler)?.onBidReceived(this) ?: manager?.onUnitChanged(this)
    }

    /** Sends the auction's result for this unit; without a network call it answers at once. */
    open fun sendNotice(notice: AuctionNotice) {
        // The answer is null because no network was asked.
        notice.response(null)
    }

    override fun disposeAd() {
        agent?.let {
            // The listener is detached before the agent is destroyed, so the unit stops hearing
            // from it.
            it.loadListener = null
            AgentUtils.destroy(it)
        }
        agent = null
        bid = null
        impressionPending = false
    }

    /** The agent loaded after its load timed out: the bid counts again. */
    override fun onLoaded(agent: MediationAgent) {
        // Results from an agent that was replaced are ignored.
        if (agent == this.agent) statusCode = 0
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        if (agent == this.agent) onRequestFailed(agent.error, agent.errorCode, PENALTY_NO_BID)
    }

    companion object {
        /**
         * 1800000 ms is 30 minutes; 60000 ms is 1 minute.
         */
        const val DEFAULT_EXPIRATION = 1800000
        const val PENALTY_NO_BID = 60000
    }
}
