/*
 * Turns a cache callback's error into this agent's load outcome. A null error counts as a
 * successful load. Each error code is mapped to a numeric load error code and a message, and one
 * failure report is made at the end.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.events.CacheError
import com.velvovik.mediation.MediationAgent

internal fun MediationAgent.reportCacheError(error: CacheError?) {
    if (error == null) {
        onAdLoaded()
        return
    }

    // Numeric values are the mediation's load error codes
    val message: String
    val code: Int
    when (error.code) {
        CacheError.Code.INTERNAL -> {
            code = 0
            // If the error carries no exception, or the exception has no message, the fixed text
            // is used instead.
            message = error.exception?.message ?: "Current country not supported"
        }
        CacheError.Code.NO_AD_FOUND -> {
            // This case reports only the numeric code, through the one-argument overload, and
            // returns early, so no message is built.
            onAdFailedToLoad(3)
            return
        }
        CacheError.Code.BANNER_DISABLED -> {
            code = 6
            message = "Disabled banner format"
        }
        CacheError.Code.INTERNET_UNAVAILABLE,
        CacheError.Code.NETWORK_FAILURE -> {
            code = 2
            message = error.code.name
        }
        else -> {
            code = 0
            message = error.code.name + " " + error.exception.toString()
        }
    }
    onAdFailedToLoad(message, code)
}
