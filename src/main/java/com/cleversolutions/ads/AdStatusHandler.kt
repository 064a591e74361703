package com.cleversolutions.ads

/**
 * What is known of an ad: its network, price and state.
 */
interface AdStatusHandler {
    val adType: AdType

    val network: String

    val identifier: String

    /**
     * Nullable, unlike identifier and network, so callers must check it.
     */
    val creativeIdentifier: String?

    /** 0: a floor price, 1: a bid price, 2: not disclosed. */
    val priceAccuracy: Int

    /** Price per thousand impressions in US dollars. */
    val cpm: Double

    val status: String

    val error: String

    val impressionDepth: Int

    val lifetimeRevenue: Double

    val versionInfo: String

    fun isAdCached(): Boolean

    fun toggleIgnoreMode()
}
