package com.cleversolutions.ads

/**
 * Events of one full-screen ad impression; every event has an empty default.
 */
interface AdCallback {
    /**
     * ad gives the network, creative and cpm of the impression.
     */
    fun onShown(ad: AdStatusHandler) {}

    fun onShowFailed(message: String) {}

    fun onClicked() {}

    /** The user watched the ad to its end (the reward of a rewarded ad). */
    fun onComplete() {}

    fun onClosed() {}
}

/**
 * An [AdCallback] that is also told the revenue of each impression.
 */
interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
