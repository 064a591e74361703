/*
 * Runs a Mintegral header bid and turns its answer into a BidResponse for the mediation auction.
 * bid() clears the shared token, arms the notice flag and starts a BidManager, using banner
 * parameters when a size is given, with this unit as listener. Both listener callbacks go through
 * postBidResult on CASHandler, which checks the price and token, then writes the token into the
 * shared MBridgeIds. The agent chosen by initAgent reads that token to load the ad. sendNotice
 * then reports one win, or a loss once expired, so bid must run before it.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBridgeIds
import org.json.JSONObject

internal class MintegralBidUnit(
    type: Int,
    data: MediationInfo,
    private val mbIds: MBridgeIds,
    private val bannerSize: BannerSize?
) : BiddingUnit(type, data, mbIds.unitId), BidListennning {

    /**
     * Application context taken from the last request; it stays null until bid runs and is used
     * for the win and loss notices.
     */
    private var context: Context? = null

    /**
     * The validated bid, kept for the notices; disposeAd clears it.
     */
    private var bidResponse: BidResponsed? = null
    /**
     * Set by each bid and cleared by the first win or expired loss, so a repeated win only gets a
     * warning.
     */
    private var noticePending = false

    override fun isAdCached(): Boolean {
        // Needs both the base cache state and a validated bid.
        return super.isAdCached() && bidResponse != null
    }

    override fun bid(request: BidRequest) {
        // Cleared first so a token from an earlier bid is never loaded while this one is pending
        // or after it fails.
        mbIds.bidToken = ""
        noticePending = true
        context = request.context.applicationContext
        // A floor is sent only when positive; a floor of 0 sends null.
        val floor = if (request.floor > 0) request.floorStr else null
        val manager = if (bannerSize != null) {
            BidManager(
                BannerBidRequestParams(
                    mbIds.placementId,
                    mbIds.unitId,
                    floor,
                    bannerSize.width,
                    bannerSize.height
                )
            )
        } else BidManager(mbIds.placementId, mbIds.unitId, floor)
        manager.setBidListener(this)
        manager.bid()
    }

    private fun postBidResult(bid: BidResponsed?, error: String?) {
        CASHandler.post {
            if (bid == null) {
                onBidRequestFailed(MintegralErrorMapper.toBiddingError(error))
                return@post
            }
            // A price string such as "1.25" parses to 1.25; an empty or non-numeric price gives
            // null, so the bid is reported lost and the request fails.
            val price = bid.price.toDoubleOrNull()
            if (price == null) {
                bid.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
                onBidRequestFailed("Price is empty or not Double: " + bid.price)
                return@post
            }
            val bidToken = bid.bidToken
            // A bid without a token is rejected the same way, since the token is the markup the
            // agent loads.
            if (bidToken == null) {
                bid.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
                onBidRequestFailed("AdMarkup is empty with price: $price")
                return@post
            }
            // Written to the shared ids before success is reported, so the agent sees it when it
            // loads.
            mbIds.bidToken = bidToken
            val response = BidResponse(
                id = bid.bidId,
                currency = bid.cur,
                price = price,
                adMarkup = bidToken
            )
            setBid(response)
            bidResponse = bid
            // Expiry is armed before success is reported.
            setExpiredDelay()
            onRequestSuccess()
        }
    }

    override fun onSuccessed(bid: BidResponsed?) {
        // The error text is used only if the SDK passes a null bid.
        postBidResult(bid, "Loaded empty bid")
    }

    override fun onFailed(error: String?) {
        postBidResult(null, error)
    }

    override fun sendNotice(notice: AuctionNotice) {
        if (notice.isWon) {
            // The first win sends the SDK win notice and answers null; a later win answers with a
            // warning, and a missing bid answers with an error.
            val data: JSONObject? = if (!noticePending) {
                JSONObject().put("warning", "Notice already send")
            } else {
                noticePending = false
                val bid = bidResponse
                if (bid != null) {
                    bid.sendWinNotice(context)
                    null
                } else JSONObject().put("error", "Bid is null")
            }
            notice.response(data)
        } else if (isExpired()) {
            noticePending = false

            // Reason 2 maps to the timeout loss code; every other reason maps to not-highest.
            val price = if (notice.reason == 2)
                BidLossCode.bidTimeOut()
            else BidLossCode.bidPriceNotHighest()

            bidResponse?.sendLossNotice(context, price)

            disposeAd()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        bidResponse = null
    }

    override fun initAgent(): MediationAgent {
        // Type 1 gives a sized banner agent when a size was given, otherwise a native banner
        // agent; unlisted types throw NotImplementedError.
        return when (type) {
            4 -> MintegralRewardedAgent(mbIds)
            1 -> bannerSize?.let { size ->
                MintegralBannerAgent(mbIds, size)
            } ?: MintegralNativeBannerAgent(mbIds)

            2 -> MintegralInterstitialAgent(mbIds)
            else -> throw NotImplementedError()
        }
    }
}
