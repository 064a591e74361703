package com.velvovik.mediation.bidding

import com.velvovik.internal.services.BidResponse
import org.json.JSONObject

/**
 * The result of an auction for one unit: won ([roundId] 0) or lost (the loss reason), with the
 * clearing [price] and the [network] that set it.
 */
abstract class AuctionNotice(val roundId: Int, val price: Double, val network: String) {
    /**
     * Any roundId other than 0 is a loss reason, so isWon is false for it.
     */
    val isWon: Boolean
        get() = roundId == 0

    /** The network's server answered the notice. */
    abstract fun onReceiveHttpResponse(response: BidResponse)

    /** The notice was handled; [json] is the network's answer, if any. */
    abstract fun response(json: JSONObject?)
}
