/*
 * Timeout for one unit at a time. bindUnit starts a timer (15000 ms by default) and replaces any
 * earlier one, so only the last bound unit can time out. A response counts as actual only for the
 * bound unit. cancel or the timeout clears the unit, and run reports onRequestTimeout only if that
 * unit is still bound.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

/**
 * Waits for one unit's answer: past [timeoutMillis] the unit times out.
 */
open class LoadTimer(private val timeoutMillis: Int = 15000) : Runnable {
    @Volatile
    private var unit: MediationUnit? = null
    private var job: CASJob? = null

    /** Starts loading the agent's ad and waits for it. */
    fun start(agent: MediationAgent) {
        // Binding comes before requestAd, so a failure raised inside the request still finds the
        // timer bound.
        bindUnit(agent)
        agent.statusCode = 2
        agent.error = ""
        agent.manager?.onUnitChanged(agent)
        try {
            agent.requestAd()
        } catch (e: Throwable) {
            // A thrown request becomes a load failure with code 0.
            agent.onAdFailedToLoad(e.toString(), 0)
        }
    }

    /** Waits for the unit's answer. */
    fun bindUnit(unit: MediationUnit) {
        job?.cancel()
        this.unit = unit
        job = CASHandler.post(timeoutMillis, this)
    }

    fun isActive() = unit != null

    fun isWaitingFor(unit: MediationUnit) = this.unit === unit

    fun isActualResponse(unit: MediationUnit) = isWaitingFor(unit)

    fun cancel() {
        job?.cancel()
        job = null
        unit = null
    }

    override fun run() {
        // Nothing happens if the timer was cancelled before the job ran.
        val unit = unit ?: return
        job = null
        this.unit = null
        unit.onRequestTimeout()
    }
}
