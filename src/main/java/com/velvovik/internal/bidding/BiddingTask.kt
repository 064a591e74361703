/*
 * Places bids for a BiddingHandler one unit at a time, walking its units from highest to lowest
 * last price. Each run stops at the first unit that is loading, gets a bid placed or needs its
 * network initialized. Initialization and bid callbacks post the task again, so the walk restarts
 * from the top. A run that reaches the end of the list calls onTaskFinished on the handler. The
 * handler is held only weakly, and the BidSession keeps a second bid from going out while one is
 * active.
 */
package com.velvovik.internal.bidding

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.PropertyDelegate
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

internal class BiddingTask(
    manager: BiddingHandler,
    context: Context
) : Runnable, MediationInitListener {

    /**
     * Read through PropertyDelegate over a WeakReference; when it yields null, as after
     * clearManager, run returns at once.
     */
    private var manager: BiddingHandler? by PropertyDelegate(WeakReference(manager))
    private val session = BidSession(context, manager.adSize)
    /**
     * A sorted copy made at construction, using the handler's comparator, so descending by
     * lastPrice.
     */
    private val units = manager.units.sortedArrayWith(manager)
    private val logBuilder = StringBuilder()

    /**
     * Posts this task again once an adapter finishes initializing, so the walk restarts from the
     * highest-priced unit.
     */
    override fun onMediationInitialized(adapter: MediationAdapter) {
        CASHandler.post(this)
    }

    private fun logUnitStatus(unit: BiddingUnit, status: String) {
        if (Services.isDebugMode) {
            logBuilder.appendLine("├── ${unit.networkInfo.identifier}: $status")
        }
    }

    override fun run() {
        val manager = manager ?: return

        if (Services.postponeRequest(this)) {
            if (Services.isDebugMode) AdLog.log(manager.logTag, ": Flow was postponed", Log.VERBOSE, "CAS.AI")
            return
        }
        // An active session means a bid is still out, so this run does nothing; the bid callbacks
        // post the task again.
        if (session.isActive()) {
            if (Services.isDebugMode) AdLog.log(manager.logTag, ": Flow is already running", Log.VERBOSE, "CAS.AI")
            return
        }

        if (Services.isDebugMode) logBuilder.clear().appendLine("Flow state")
        for (unit in units) {
            when {
                // A unit in status 2 halts the whole walk, so lower-priced units wait until it
                // settles.
                unit.statusCode == 2 -> {
                    if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag} [${unit.networkInfo.identifier}] Loading")
                    return
                }
                !unit.isRequestAllowed -> {
                    logUnitStatus(unit, unit.error.ifEmpty { "Penalty" })
                }
                // Cached units are not bid again; their price only raises the loader's floor for
                // the units after them.
                unit.isAdCached() -> {
                    logUnitStatus(unit, "Received")
                    this.manager?.controller?.applyRequestFloor(unit.cpm)
                }
                else -> {
                    try {
                        val adapter = Services.mediation.findAdapter(unit.network)
                        if (adapter == null) {
                            unit.error = "Adapter not found"
                            logUnitStatus(unit, unit.error)
                            continue
                        }
                        if (adapter.isInitialized()) {
                            if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag} [${unit.networkInfo.identifier}] Begin request")
                            unit.manager = manager
                            // One bid per run: after placing it the run returns, and the response
                            // callbacks post the task again.
                            session.placeBid(unit, manager.controller.requestFloor)
                            return
                        }
                        val error = adapter.errorMessage
                        // With no adapter error, the network still needs initializing: the unit is
                        // set to status 1 and this task is the init listener.
                        if (error == null) {
                            if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag} [${unit.networkInfo.identifier}] Wait of network initialization")
                            unit.error = "Initialize"
                            unit.statusCode = 1
                            adapter.initialize(this)
                            return
                        }
                        // An init error is stored on the unit and the walk moves on to the next
                        // unit.
                        logUnitStatus(unit, "Init error: $error")
                        unit.error = error
                    } catch (e: ActivityNotFoundException) {
                        // A missing Activity gets a short 5000 penalty, other errors PENALTY_ERROR.
                        unit.onRequestFailed("Required Activity context", 0, 5000)
                    } catch (e: Throwable) {
                        unit.onRequestFailed(e.toString(), 0, MediationAgent.PENALTY_ERROR)
                    } finally {
                        // Runs on every path through the try, including continue and return, so
                        // the handler reports each unit tried here.
                        manager.onUnitChanged(unit)
                    }
                }
            }
        }

        if (Services.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag}: $logBuilder")
            logBuilder.clear()
        }

        manager.onTaskFinished(this)
    }

    fun clearManager() {
        manager = null
    }

    /**
     * Posts the task again for every bid; the session is cancelled only for the response it waits
     * on, and stale responses are just logged.
     */
    fun onBidResponse(unit: BiddingUnit) {
        CASHandler.post(this)
        if (session.isActualResponse(unit)) {
            session.cancel()
        } else {
            manager?.apply {
                if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${unit.networkInfo.identifier}] Bid response is not actual")
            }
        }
    }

    /**
     * Like onBidResponse, but first raises the loader's floor to the unit's new cpm.
     */
    fun onBidPriceUpdated(unit: BiddingUnit) {
        manager?.controller?.applyRequestFloor(unit.cpm)
        CASHandler.post(this)
        if (session.isActualResponse(unit)) {
            session.cancel()
        } else {
            manager?.apply {
                if (Services.isDebugMode) Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${unit.networkInfo.identifier}] Bid response is not actual")
            }
        }
    }
}
