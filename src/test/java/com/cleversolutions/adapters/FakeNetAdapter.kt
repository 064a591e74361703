package com.cleversolutions.adapters

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit

/**
 * The network adapter a test hands in on the classpath ("FakeNet"). A unit's settings say what
 * its ads do: "fill" "no" fails the load, "rewarded" "no" fails only rewarded ads.
 */
class FakeNetAdapter : MediationAdapter("FakeNet") {
    /**
     * Initialization reports success at once with an empty message, so every FakeNet unit can load
     * as soon as the manager is up.
     */
    override fun initMain() = onInitialized(true, "")

    override fun initInterstitial(info: MediationInfo): MediationAgent = FakeAgent(info, false)

    override fun initRewarded(info: MediationInfo): MediationAgent = FakeAgent(info, true)

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent = FakeBanner(info)

    override fun supportBidding() = 2

    override fun isWaterfallAllowedWithBidding() = true

    /** An entry with a "bid" setting bids that price (0: no bid); others are waterfall entries. */
    override fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // A missing or non-numeric "bid" gives null and leaves the entry to the waterfall. "0.0"
        // still parses and makes a unit that never bids.
        val price = info.readSettings().optString("bid").toDoubleOrNull() ?: return null
        return FakeBidUnit(format, info, price)
    }

    class FakeBidUnit(format: Int, info: MediationInfo, private val price: Double) :
        BiddingUnit(format, info, info.getLabel()) {
        override fun bid(request: BidRequest) {
            // A price of zero or below fails the bid request instead of bidding 0.
            if (price > 0) {
                bid = BidResponse(price)
                setExpiredDelay()
                onRequestSuccess()
            } else {
                onBidRequestFailed("No bid")
            }
        }

        override fun initAgent(): MediationAgent = FakeAgent(networkInfo, false)

        override fun sendNotice(notice: AuctionNotice) {
            // Each notice is recorded as "<label> won|lost <price>" with two decimals, e.g. "a won
            // 1.60". The auction tests compare these strings exactly.
            notices.add("$placementId ${if (notice.isWon) "won" else "lost"} ${"%.2f".format(notice.price)}")
            super.sendNotice(notice)
        }
    }

    /** A banner whose view is a text with the unit's label and a number per load. */
    class FakeBanner(info: MediationInfo) : MediationBannerAgent(info.getLabel()) {
        private var view: TextView? = null

        override fun getView(): View? = view

        override fun requestAd() = requestMainThread()

        override fun onRequestMainThread() {
            view = TextView(context).apply {
                // The counter is shared by every banner and reset by the test, so the first load
                // reads "b #1" and a refresh reads "b #2".
                text = "$placementId #${++bannerLoads}"
                layoutParams = createLayoutParams()
            }
            onAdLoaded()
        }
    }

    class FakeAgent(info: MediationInfo, rewarded: Boolean) : MediationAgent(info.getLabel()) {
        /**
         * Settings are read once per agent. "fill":"no" fails every format, while "rewarded":"no"
         * fails only agents made for rewarded ads.
         */
        private val fill = info.readSettings().optString("fill") != "no" &&
                !(rewarded && info.readSettings().optString("rewarded") == "no")

        override fun requestAd() {
            requests.add(placementId)
            // The 3 passed here is the status code the waterfall tests expect for "No fill".
            if (fill) onAdLoaded() else onAdFailedToLoad("No fill", 3)
        }

        override fun showAd(activity: Activity) {
            // An agent without a cached ad reports not-ready and is never added to [shown].
            if (!isAdCached()) return onAdNotReadyToShow()
            shown.add(this)
            onAdShown()
        }
    }

    /**
     * These are static and outlive a single test, so each test clears or resets what it reads.
     */
    companion object {
        /** Agents on screen, for the test to click and close. */
        val shown = ArrayList<FakeAgent>()
        /** Labels of the units asked for an ad, in order. */
        val requests = ArrayList<String>()
        var bannerLoads = 0
        /** Auction notices the bidding units got. */
        val notices = ArrayList<String>()
    }
}

/** A network whose SDK refuses to initialize ("BrokenNet"). */
class BrokenNetAdapter : MediationAdapter("BrokenNet") {
    override fun initMain() = onInitialized(false, "Init refused")
}
