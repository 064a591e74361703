/*
 * Shared helpers for the Pangle agents: bindAd stores a loaded ad on its agent, and handleError
 * turns a Pangle error code into exactly one onAdFailedToLoad call.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.MediationAgent

object PangleUtils {

    fun getCreativeId(ad: PangleAd?): String? {
        return ad?.mediaExtraInfo?.get("tag_id") as? String
    }

    fun handleError(agent: MediationAgent, code: Int, message: String?) {
        when (code) {
            -2 -> agent.onAdFailedToLoad(2)
            601, 602 -> agent.onAdFailedToLoad(2)
            -11 -> agent.onAdFailedToLoad(message, 1001, 0)
            10000 -> agent.onAdFailedToLoad("Not initialized", 0)
            -16, 20001 -> agent.onAdFailedToLoad(message, 3)
            else -> {
                // Unlisted codes land here. For example, 40005 with message m gives (m, 6), while
                // 123 gives "m Code: 123" with 0, and a null message is printed as null.
                if (isRetryableError(code)) {
                    agent.onAdFailedToLoad(message, 6)
                } else {
                    agent.onAdFailedToLoad("$message Code: $code", 0)
                }
            }
        }
    }

    fun isRetryableError(code: Int): Boolean {
        return code in 40000..40034 || code in -10..-3 || code in 101..109
    }

    fun bindAd(agent: MediationAgent, ad: PangleAd?): Boolean {
        if (ad == null) {
            agent.onAdFailedToLoad("Loaded but instance is lost", 0)
            return false
        }
        agent.creativeIdentifier = getCreativeId(ad)
        (agent as PangleAdHolder).pangleAd = ad
        return true
    }
}
