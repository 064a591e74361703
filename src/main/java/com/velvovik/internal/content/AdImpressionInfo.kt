/*
 * Captures a shown ad's impression data from another AdStatusHandler, taking revenue per
 * impression as cpm / 1000 unless given. Network, revenue and cpm are settled at construction;
 * depth, lifetime revenue and adapter version are read from Services on each access.
 */
package com.velvovik.internal.content

import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType

internal class AdImpressionInfo(
    override val adType: AdType,
    network: String,
    override val identifier: String,
    override val creativeIdentifier: String?,
    override val priceAccuracy: Int,
    revenue: Double
) : AdStatusHandler {

    constructor(ad: AdStatusHandler) : this(ad, ad.cpm / 1000.0, ad.priceAccuracy)

    constructor(ad: AdStatusHandler, revenue: Double, priceAccuracy: Int) : this(
        ad.adType, ad.network, ad.identifier, ad.creativeIdentifier, priceAccuracy, revenue
    )

    override fun isAdCached() = true

    /**
     * AdMob identifiers beginning with '/' are reported under the name "CASExchange".
     */
    override val network: String = if (network == "AdMob" && identifier.startsWith('/')) {
        "CASExchange"
    } else network

    override val status: String
        get() = ""

    override val error: String
        get() = ""

    /**
     * Accuracy 2 yields zero; otherwise revenue is scaled by the callbacks rate and rounded to six
     * decimals, e.g. 0.0012345678 at rate 1 gives 0.001235.
     */
    val revenue: Double = if (priceAccuracy == 2) 0.0 else {
        val rate = Services.callbacks().rate()
        Math.rint(revenue * rate * 1E6) / 1E6
    }

    override val cpm: Double
        get() = revenue * 1000

    override val impressionDepth: Int
        get() = Services.impressionDepth()

    override val lifetimeRevenue: Double
        get() = Services.lifetimeRevenue().toDouble() / 1000000

    override val versionInfo: String
        get() {
            // Empty when no adapter matches the network or the lookup throws.
            return try {
                Services.mediation.findAdapter(network)?.getVersionAndVerify() ?: ""
            } catch (ignored: Throwable) {
                ""
            }
        }

    override fun toggleIgnoreMode() {
    }
}
