/*
 * A bidding unit standing for another mediation platform: every bid request fails with its
 * placement id, it never reports a cached ad, and asking it for an agent throws.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.mediation.AgentInfo
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import kotlin.NotImplementedError

internal class CrossMediationUnit(
    unitId: Int,
    data: AgentInfo,
    mediation: String
) : BiddingUnit(unitId, data, mediation) {

    /**
     * Three short placement ids get display names; any other id is shown unchanged.
     */
    val displayName: String = when (placementId) {
        "is" -> "IronSource"
        "max" -> "AppLovin"
        "admob" -> "AdMob"
        else -> placementId
    }

    val placement: String
        get() = placementId

    override fun bid(request: BidRequest) {
        onBidRequestFailed("Cross mediation: $placementId")
    }

    override fun initAgent(): MediationAgent {
        throw NotImplementedError()
    }

    override fun isAdCached(): Boolean {
        return false
    }
}
