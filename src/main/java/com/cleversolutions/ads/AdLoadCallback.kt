package com.cleversolutions.ads

/**
 * Load results of a manager's full-screen formats.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)

    /**
     * The error is a message text, not an AdError, and it may be null.
     */
    fun onAdFailedToLoad(type: AdType, error: String?)
}
