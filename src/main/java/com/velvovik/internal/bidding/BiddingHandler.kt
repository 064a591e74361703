/*
 * Runs a bidding auction for one ad type across an array of bidding units on behalf of a
 * MediationLoader, then loads and tracks the winner's ad content. startRequest builds a
 * BiddingTask and posts it. The task places bids unit by unit and reports back through
 * onBidReceived, onUnitCompleted and onTaskFinished, after which the loader resolves the winner.
 * sendWinNotice either loads the winner or sends a win notice with a clearing price. loadWinner
 * makes this handler the agent's load listener, so onLoaded or onFailedToLoad close the cycle. The
 * current task and the load timer are the shared state, and the handler counts as idle only while
 * both are clear.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import com.velvovik.internal.mediation.AgentLoadListener
import com.velvovik.internal.mediation.LoadTimer
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.mediation.UnitListener
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

internal class BiddingHandler(
    override val adType: AdType,
    val units: Array<BiddingUnit>,
    val controller: MediationLoader
) : UnitListener, AgentLoadListener, Comparator<BiddingUnit> {

    /**
     * Runs while the winner's content loads: started in loadWinner and cancelled on load, failure,
     * error or dispose; while active, isIdle is false so no new task is built.
     */
    private var loadTimer = LoadTimer()
    /**
     * The auction in progress; it is replaced only when idle and cleared by onTaskFinished or
     * dispose.
     */
    private var task: BiddingTask? = null

    override val adSize: AdSize?
        get() = controller.adSize

    override val context: Context?
        get() = controller.weakContext

    override val logTag: String
        get() = controller.tag + " Bidding"

    /**
     * Only the current task may end the auction: a matching task is dropped and the loader
     * resolves the winner, while any other task is only logged.
     */
    fun onTaskFinished(task: BiddingTask) {
        if (task == this.task) {
            this.task = null
            controller.resolveWinner()
        } else if (Services.isDebugMode) {
            AdLog.log(logTag, ": Request Task mismatch", Log.VERBOSE, "CAS.AI")
        }
    }

    /**
     * When idle and with units, a new task is built with the loader's context, or the service
     * context if that is null; when busy, the floor is raised to the best cached unit's cpm.
     * Either way the current task, if any, is posted again, so a busy call re-runs the existing
     * task rather than starting another.
     */
    fun startRequest(controller: MediationLoader) {
        if (isIdle()) {
            if (units.isEmpty()) {
                if (Services.isDebugMode) {
                    AdLog.log(logTag, ": Skip empty request", Log.VERBOSE, "CAS.AI")
                }
                return
            } else if (Services.isDebugMode) {
                AdLog.log(logTag, ": Begin request", Log.VERBOSE, "CAS.AI")
            }
            task = BiddingTask(this, controller.weakContext ?: Services.contextService.context)
        } else {
            getReadyUnit()?.let {
                controller.applyRequestFloor(it.cpm)
            }
        }
        task?.let(CASHandler::post)
    }

    fun onBidReceived(unit: BiddingUnit) {
        // A received bid is reported as a change of the unit before the task is told.
        onUnitChanged(unit)
        task?.onBidResponse(unit)
    }

    override fun onUnitChanged(unit: MediationUnit) {
        controller.onUnitEvent(unit, 1)
    }

    /**
     * Lets the running task raise the floor and continue; with no task, the floor is raised here
     * and the loader resolves the winner at once.
     */
    fun onUnitCompleted(unit: BiddingUnit) {
        controller.onUnitEvent(unit, 1)
        task?.onBidPriceUpdated(unit) ?: run {
            controller.applyRequestFloor(unit.cpm)
            controller.resolveWinner()
        }
    }

    /**
     * Descending by lastPrice, so the task tries the highest first: prices 0.5, 2.0 and 1.2 are
     * tried as 2.0, 1.2, 0.5.
     */
    override fun compare(first: BiddingUnit, second: BiddingUnit): Int {
        return second.lastPrice.compareTo(first.lastPrice)
    }

    /**
     * Detaches the agent from its unit and disposes the unit's ad, so the unit no longer holds the
     * agent that is about to be shown.
     */
    override fun releaseAgent(agent: MediationAgent) {
        if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${agent.networkInfo.identifier}] Prepare to present")
        units.find { it.agent == agent }?.let {
            it.agent = null
            it.disposeAd()
        }
    }

    fun sendWinNotice(winner: MediationUnit, secondUnit: MediationUnit?) {
        val cpm = winner.cpm
        if (Services.isDebugMode) Log.println(Log.DEBUG, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Won with ${Services.formatForPrice.format(cpm)}")
        // Smart cast: a winner that is not a BiddingUnit throws ClassCastException here.
        winner as BiddingUnit
        // When getAndSetImpressionPending returns true, the winner is loaded instead and this call
        // sends no win notice.
        if (winner.getAndSetImpressionPending()) {
            loadWinner(winner)
            return
        }

        // Clearing price: just above the runner-up bid, or 80% of the winning price when there is none
        var clearingCpm = 0.0
        var networkId = ""

        // With a winner at 2.0 and runner-up at 1.0 the start is 1.0 + (2.0 - 1.0) * 0.1 = 1.1.
        if (secondUnit != null) {
            clearingCpm = secondUnit.cpm
            networkId = secondUnit.network
            clearingCpm += (cpm - clearingCpm) * 0.1
        }
        // Any other unit priced strictly between the current clearing price and the winner's
        // replaces it and becomes the reported network, so a unit at 1.5 lifts 1.1 to 1.5.
        for (unit in units) {
            if (unit != winner && clearingCpm < unit.cpm && unit.cpm < cpm) {
                clearingCpm = unit.cpm
                networkId = unit.network
            }
        }
        // With no runner-up and no lower unit the price stays 0, so a win at 2.0 clears at 1.6.
        if (clearingCpm < 0.0001) {
            clearingCpm = cpm * 0.8
        }
        if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Send Win notice, clearing price: ${Services.formatForPrice.format(clearingCpm)}")
        BiddingAuctionNotice(this, winner, 0, clearingCpm, networkId).sendNotice(winner)
    }

    fun sendLossNotice(winner: MediationUnit, secondUnit: MediationUnit?) {
        if (secondUnit != null && Services.isDebugMode) Log.println(Log.DEBUG, "CAS.AI", "$logTag [${secondUnit.networkInfo.identifier}] Loss with ${Services.formatForPrice.format(secondUnit.cpm)}")
        // Loss notices go to all units with code 103, the winner's price and network, and no
        // winner unit.
        BiddingAuctionNotice(this, null, 103, winner.cpm, winner.network).sendLossNotices(units)
    }

    /**
     * Picks the cached agent with the highest cpm; a tie goes to the later unit, since only a
     * strictly higher current best is kept. With no connection, agents not allowed to show offline
     * are skipped and logged.
     */
    fun getReadyAgent(): MediationAgent? {
        var best: MediationAgent? = null
        val showOffline = Services.networkState.isConnected()
        for (unit in units) {
            if (unit.isAdCached() && (best == null || !(best.cpm > unit.cpm))) {
                val agent = unit.agent
                // A unit may report a cached ad while its agent is missing or not cached; such
                // units are passed over.
                if (agent == null || !agent.isAdCached()) continue
                if (!showOffline && !agent.showWithoutNetwork) {
                    if (Services.isDebugMode) Log.println(Log.DEBUG, "CAS.AI", "$logTag [${unit.networkInfo.identifier}] Ready but show are not allowed without network connection")
                } else best = agent
            }
        }
        return best
    }

    /**
     * Same cpm choice as getReadyAgent, ties to the later unit, but without checking the agent or
     * the network.
     */
    fun getReadyUnit(): MediationUnit? {
        var best: BiddingUnit? = null
        for (unit in units) {
            if (unit.isAdCached() && (best == null || !(best.cpm > unit.cpm))) {
                best = unit
            }
        }
        return best
    }

    fun isIdle(): Boolean {
        return task == null  && !loadTimer.isActive()
    }

    /**
     * Detaching the task makes any pending run exit at its null manager check.
     */
    fun dispose() {
        loadTimer.cancel()
        task?.clearManager()
        task = null
        for (unit in units) {
            unit.disposeAd()
        }
    }

    /**
     * An agent in status 2 is left loading with only its listener set, a cached agent is reported
     * loaded at once, and otherwise the unit starts it with this listener and the timer runs. Any
     * throwable cancels the timer, reports the unit error and asks the loader to request again.
     */
    fun loadWinner(winner: BiddingUnit) {
        try {
            val agent = winner.agent ?: winner.initAgent()
            agent.loadListener = this
            if (agent.statusCode == 2) {
                if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Wait of Ad content loaded")
            } else {
                if (agent.isAdCached()) {
                    if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Ready to present Ad content")
                    onLoaded(agent)
                    return
                }
                winner.initAgent(agent, this)
                if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Begin load Ad content")
                loadTimer.start(agent)
            }
        } catch (e: Throwable) {
            loadTimer.cancel()
            controller.onUnitError(winner, e)
            controller.request()
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        if (Services.isDebugMode) Log.println(Log.DEBUG, "CAS.AI", "$logTag [${agent.networkInfo.identifier}] Winner content failed to load: ${agent.error}")
        loadTimer.cancel()
        // Detached first; the timeout branch below hands the listener back to the unit.
        agent.loadListener = null
        val winner = units.find {
            it.agent == agent
        }
        if (winner != null) {
            // Status 4 is handled as a timeout and hands the agent's listener back to the unit;
            // other failures apply PENALTY_ERROR.
            if (agent.statusCode == 4) {
                agent.loadListener = winner
                winner.onRequestTimeout()
            } else {
                winner.onRequestFailed(agent.error, agent.errorCode, MediationAgent.PENALTY_ERROR)
            }
        }
        // Whatever the failure, the loader is asked to request again.
        controller.request()
    }

    override fun onLoaded(agent: MediationAgent) {
        if (Services.isDebugMode) Log.println(Log.DEBUG, "CAS.AI", "$logTag [${agent.networkInfo.identifier}] Winner content loaded")
        loadTimer.cancel()
        agent.loadListener = null
        units.find { it.agent == agent }?.let {
            // Notices go to all units with code 102 and the loaded winner's price and network.
            BiddingAuctionNotice(this, it, 102, it.cpm, it.network).sendLossNotices(units)
        }
        controller.scheduleLoaded()
    }
}
