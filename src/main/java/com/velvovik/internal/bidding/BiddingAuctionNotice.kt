/*
 * An auction notice that relays a bidding result to its handler. sendNotice asks a unit to send
 * this notice, and any exception is logged and treated as a null response. response acts only when
 * isWon is set and a winning unit was given, passing that unit to handler.loadWinner.
 * sendLossNotices sends this notice to every other unit with a cached ad and logs their networks
 * in debug mode.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit

import org.json.JSONObject

internal class BiddingAuctionNotice(
    private val handler: BiddingHandler,
    private val biddingUnit: BiddingUnit?,
    roundId: Int,
    price: Double,
    network: String
) : AuctionNotice(roundId, price, network) {

    override fun onReceiveHttpResponse(response: BidResponse) {
        // When toJson returns null, an object holding the error message and code is passed on
        // instead.
        response(response.toJson() ?: JSONObject().put("error", response.errorMessage.toString())
            .put("code", response.code))
    }

    override fun response(json: JSONObject?) {
        if (isWon) {
            biddingUnit?.let {
                if (Services.isDebugMode) Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${handler.logTag} [${it.networkInfo.identifier}] Response Win notice"
                )
                handler.loadWinner(it)
            }
        }
    }

    fun sendNotice(unit: BiddingUnit) {
        try {
            unit.sendNotice(this)
        } catch (e: Throwable) {
            Log.println(
                Log.WARN, "CAS.AI",
                "${handler.logTag} [${unit.networkInfo.identifier}] Send notice failed: $e"
            )
            // response ignores its argument, so a notice marked as won still loads the winner even
            // after sending fails.
            response(null)
        }
    }

    fun sendLossNotices(units: Array<out BiddingUnit>) {
        val log = StringBuilder("Send Loss notice, clearing price ")
            .append(Services.formatForPrice.format(price)).append(':')
        units.forEach {
            // Skips the winning unit and any unit without a cached ad. Only the units that are
            // notified are added to the log line.
            if (it != biddingUnit && it.isAdCached()) {
                log.append(' ').append(it.network)
                sendNotice(it)
            }
        }
        if (Services.isDebugMode) Log.println(
            Log.VERBOSE, "CAS.AI",
            handler.logTag + ": " + log
        )
    }

}
