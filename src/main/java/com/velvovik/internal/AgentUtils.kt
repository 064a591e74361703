package com.velvovik.internal

import com.velvovik.mediation.MediationAgent

object AgentUtils {
    /** Frees the agent's ad; a failure of the network's code is only logged. */
    fun destroy(agent: MediationAgent) {
        // Catches Throwable, so a crash in the network's own dispose never reaches the caller.
        try {
            agent.disposeAd()
        } catch (e: Throwable) {
            agent.warning("Dispose failed: $e")
        }
    }
}
