/*
 * Connects the mediation layer to the InMobi SDK for banners, interstitials and rewarded ads, both
 * in the waterfall and through bidding. Settings are read first to get the account id, and
 * initMain then starts the SDK with that id and the privacy settings as a consent JSON object.
 * Every agent and bidding unit gets a numeric placement looked up from the settings by format: 1
 * banner, 2 interstitial, 4 rewarded.
 */
package com.cleversolutions.adapters

import com.cleversolutions.ads.AdSize
import com.inmobi.sdk.InMobiSdk
import com.velvovik.adapters.inmobi.InMobiBannerAgent
import com.velvovik.adapters.inmobi.InMobiBiddingUnit
import com.velvovik.adapters.inmobi.InMobiInterstitialAgent
import com.velvovik.adapters.inmobi.toExtras
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject
import kotlin.reflect.KClass

/**
 * The InMobi network: waterfall agents and bidding units. Its settings (of the configuration's
 * InMobi entry) name the account, "accountId", and a placement per format: "banner_placement",
 * "inter_placement", "reward_placement".
 */
class InMobiAdapter : MediationAdapter("InMobi") {
    /**
     * Set only while empty, so the first settings that have an "accountId" keep it for the life of
     * the adapter.
     */
    private var accountId = ""

    override fun getAdapterVersion() = "10.7.1"

    override fun getNetworkClass(): KClass<*> = InMobiSdk::class

    override fun prepareSettings(info: MediationInfo) {
        if (accountId.isEmpty()) accountId = info.readSettings().optString("accountId")
    }

    override fun initMain() {
        val consent = JSONObject(privacySettings.toExtras() as Map<*, *>)
        // A null error means success. Any error's message is passed on, or "" when there is none.
        InMobiSdk.init(contextService.context, accountId, consent) { error ->
            onInitialized(error == null, error?.message.orEmpty())
        }
    }

    /** Banners, interstitials and rewarded ads. */
    override fun supportBidding() = 1 or 2 or 4

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        InMobiBannerAgent(placement(info, 1, size), null)

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        InMobiInterstitialAgent(placement(info, 2, null), null)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        InMobiInterstitialAgent(placement(info, 4, null), null)

    /** Native ads in banners (format 9) are not bid for. */
    override fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (format != 1 && format != 2 && format != 4) return null
        // A bid without a size uses the standard banner size for the placement lookup.
        return InMobiBiddingUnit(format, info, placement(info, format, size ?: AdSize.BANNER))
    }

    private fun placement(info: MediationInfo, format: Int, size: AdSize?): Long {
        // Throws NotImplementedError when no settings key exists for the format and size.
        val key = info.key("placement", format, size, false, false)
            ?: throw NotImplementedError()
        // A value that is missing or not a whole number throws IllegalArgumentException, naming
        // the key.
        return info.readSettings().optString(key).toLongOrNull()
            ?: throw IllegalArgumentException("No InMobi placement in $key")
    }
}
