/*
 * Walks an ordered array of mediation units for one ad type. For each unit it initializes the
 * network adapter, creates an agent or starts a load, and it stops at the first unit that needs an
 * asynchronous answer. index is the walk position, and units.size means the pass is finished;
 * startRequest resets it to 0 and posts run to CASHandler. Adapter and agent callbacks re-enter
 * run or end the pass, and every pass ends in advance. advance lowers priority and starts another
 * pass, or asks the controller to resolve the winner once priority is 0. Units are replaced in
 * place by the agents created for them, and the agents map allows one in-flight request per
 * network name.
 */
package com.velvovik.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.AgentUtils
import com.velvovik.internal.bidding.AdLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

internal class WaterfallManager(
    private val adType: AdType,
    val units: Array<MediationUnit>,
    private var priority: Int,
    private val controller: MediationLoader
) : Runnable, MediationInitListener,
    AgentManager, AgentLoadListener {

    /**
     * Keyed by network name; holds the agent whose request is in progress for that network until
     * unregisterAgent removes it.
     */
    private val agents = HashMap<String, MediationAgent>()
    /**
     * Starts at the end, so a new manager counts as finished until startRequest resets it.
     */
    private var index = units.size
    /**
     * Tracks the agent being waited on; the load callbacks act on the timer only when it matches
     * the reporting agent.
     */
    private val tracker = LoadTimer()

    override fun getTag(): String {
        return "${controller.getTag()} Waterfall"
    }

    override fun getAdType(): AdType {
        return adType
    }

    override fun getAdSize(): AdSize? {
        return controller.adSize
    }

    override fun getContext(): Context? {
        return controller.weakContext
    }

    override fun run() {
        // A postponed request returns without moving index, so a later run resumes at the same
        // unit.
        if (Services.postponeRequest(this)) {
            if (Services.isDebugMode) {
                AdLog.log(getTag(), ": Request was postponed", Log.VERBOSE, "CAS.AI")
            }
            return
        }
        while (index < units.size) {
            val unit = units[index]
            // A unit is tried only when its level is at least the current priority. With priority
            // 2, a level 1 unit is skipped until advance lowers priority to 1.
            if (unit.networkInfo.getLvl() < priority) {
                index++
                continue
            }
            val floor = controller.requestFloor
            // The first unit under a positive floor ends the whole pass. With floor 1.5, a unit at
            // cpm 1.2 sets index to the end, and no later unit is tried.
            if (floor > 0.0 && unit.cpm < floor) {
                if (Services.isDebugMode) {
                    logDebug("Skipped with floor $floor", unit)
                }
                index = units.size
                break
            }

            val adapter = Services.mediation
                .findAdapter(unit.networkInfo.getNet())
            // Unit state is reported only on the first failure
            val isFirstAttempt = unit.error.isEmpty()
            // true means a callback will re-enter run later, so the loop returns without advancing
            // index.
            val waitForResponse = if (adapter == null) {
                unit.error = "Adapter not found"
                unit.statusCode = 5
                if (isFirstAttempt) {
                    onUnitChanged(unit)
                }
                false
            } else if (!adapter.isInitialized()) {
                val errorText = adapter.errorMessage
                if (errorText != null) {
                    unit.error = errorText
                    if (isFirstAttempt) {
                        onUnitChanged(unit)
                    }
                    false
                } else {
                    unit.error = "Initializing"
                    // Initialization calls back onMediationInitialized, which runs this same unit
                    // again.
                    adapter.initialize(this)
                    if (isFirstAttempt) {
                        onUnitChanged(unit)
                    }
                    true
                }
            } else {
                if (unit.statusCode == 1) {
                    // Adapter initialized but Unit not created
                    // Create new agent and try to request
                    createAgent(index, adapter)
                }
                // Reads the array again because createAgent may have replaced the entry. A failed
                // creation leaves a non-agent here, so the walk moves on.
                val agent = units[index] as? MediationAgent
                when {
                    agent == null -> false
                    // Status 2 is an agent already loading; the walk waits for its callback.
                    agent.statusCode == 2 -> true
                    agent.isRequestAllowed -> requestUnit(agent)
                    else -> false
                }
            }
            if (waitForResponse) return
            index++
        }
        // All units were passed without waiting, so the pass ends.
        advance()
    }

    /**
     * Returns true when the walk should wait: either a cached ad was reported through
     * onRequestSuccess or a new request was registered. The finally block reports the unit on
     * every path, including early returns and exceptions.
     */
    private fun requestUnit(agent: MediationAgent): Boolean {
        try {
            if (agent.contentListener != null) {
                // Agent was active, need free
                agent.error = "Agent still visible"
                return false
            }
            if (agent.isAdCached()) {
                agent.onRequestSuccess()
                return true
            }
            // Verify for similar Agent
            // that might already in request process
            val network = agent.networkInfo.getNet()
            val similarAgent = agents[network]
            // Only one agent per network may be in progress; a second one is refused and the walk
            // goes on.
            if (similarAgent != null && similarAgent != agent) {
                agent.error = "Another is already processed"
                return false
            }
            // Register and request Agent
            if (Services.isDebugMode) {
                log("Begin request", agent)
            }
            // Registers the agent before the tracker starts, so the load callbacks can find it in
            // the map.
            agents[network] = agent
            tracker.start(agent)
            return true
        } catch (e: ActivityNotFoundException) {
            // Exceptions mark the agent failed with a penalty value and return false, so the next
            // unit is tried.
            agent.onRequestFailed("Required Activity context", 0, 5000)
        } catch (e: Throwable) {
            agent.onRequestFailed(e.toString(), 0, MediationAgent.PENALTY_ERROR)
        } finally {
            onUnitChanged(agent)
        }
        return false
    }

    /**
     * Builds the agent for the unit's slot and stores it there. A null banner size makes the !!
     * throw, which the Throwable branch turns into status 6. Status 1 (waiting for an Activity) is
     * retried when run sees that status again.
     */
    private fun createAgent(index: Int, adapter: MediationAdapter?) {
        val unit = units[index]
        if (adapter == null) {
            logWarning("Try create agent with lost adapter", unit)
            return
        }
        try {
            val agent = when (adType.toFlag()) {
                1 -> adapter.initBanner(unit.networkInfo, controller.adSize!!)
                2 -> adapter.initInterstitial(unit.networkInfo)
                4 -> adapter.initRewarded(unit.networkInfo)
                else -> throw NotImplementedError()
            }
            agent.loadListener = this
            agent.initManager(this, unit.cpm, unit.networkInfo)
            units[index] = agent
            if (Services.isDebugMode) {
                log("Agent created", unit)
            }
        } catch (e: NotImplementedError) {
            if (Services.isDebugMode) {
                logDebug("Create for not supported format", unit)
            }
            unit.error = "Format not supported"
            unit.statusCode = 6
        } catch (e: ActivityNotFoundException) {
            if (Services.isDebugMode) {
                logDebug("Init Agent delayed: $e", unit)
            }
            unit.error = "Wait of Activity"
            unit.statusCode = 1
        } catch (e: Throwable) {
            unit.error = e.localizedMessage.orEmpty()
            logWarning("Create failed: ${unit.error}", unit)
            unit.statusCode = 6
        }
        // Drops the parsed settings after every attempt, successful or not.
        unit.networkInfo.freeMemory()
        onUnitChanged(units[index])
    }

    /**
     * Only banners are recreated. A new agent takes the presented agent's slot, so the shown
     * banner leaves the waterfall while its slot can load again.
     */
    override fun releaseAgent(agent: MediationAgent) {
        if (Services.isDebugMode) {
            log("Prepare to present", agent)
        }
        if (adType != AdType.Banner) {
            return
        }
        val index = units.indexOf(agent)
        if (index < 0) {
            logWarning("Try Free detached agent from waterfall", agent)
            return
        }
        createAgent(index, Services.mediation
            .findAdapter(agent.networkInfo.getNet()))
        onUnitChanged(units[index])
    }

    /**
     * Forwards every unit change with event code 2; status 8 also makes the controller issue a new
     * request.
     */
    override fun onUnitChanged(unit: MediationUnit) {
        controller.onUnitEvent(unit, 2)
        if (unit.statusCode == 8) {
            controller.request()
        }
    }

    fun isFinished(): Boolean {
        return index >= units.size
    }

    /**
     * A finished walk restarts from the first unit. A walk still in progress instead pushes the
     * cpm of an already cached agent as the floor on the given controller before run is posted.
     */
    fun startRequest(controller: MediationLoader) {
        if (isFinished()) {
            index = 0
            if (Services.isDebugMode) {
                log("Begin request with priority $priority")
            }
        } else {
            findReadyAgent()?.cpm?.let {
                controller.applyRequestFloor(it)
            }
        }
        CASHandler.post(this)
    }

    /**
     * Detaches every created agent from this manager before destroying it, then marks the walk
     * finished.
     */
    fun destroy() {
        tracker.cancel()
        for (unit in units) {
            if (unit is MediationAgent) {
                unit.manager = null
                unit.loadListener = null
                AgentUtils.destroy(unit)
            }
        }
        index = units.size
    }

    /**
     * Returns the first cached agent in array order. Without a connection, only agents that allow
     * showing without network qualify.
     */
    fun findReadyAgent(): MediationAgent? {
        val canShow = Services.networkState.isConnected()
        for (unit in units) {
            if (unit is MediationAgent && unit.isAdCached()) {
                if (canShow || unit.showWithoutNetwork) {
                    return unit
                }
                if (Services.isDebugMode) {
                    logDebug("Ready but show are not allowed without network connection", unit)
                }
            }
        }
        return null
    }

    private fun unregisterAgent(agent: MediationAgent) {
        if (!agents.isEmpty()) {
            val net = agent.networkInfo.getNet()
            // Removes the entry only when it is this agent, so another agent registered for the
            // same network is kept.
            if (agents[net] == agent) {
                agents.remove(net)
            }
        }
    }

    override fun onMediationInitialized(adapter: MediationAdapter) {
        // Resumes at the current index, where the unit now sees either the initialized adapter or
        // its error.
        run()
    }

    /**
     * A loaded agent raises the floor to its cpm. If the walk is still running, it jumps to the
     * end and advances; otherwise the controller only schedules the loaded event.
     */
    override fun onLoaded(agent: MediationAgent) {
        unregisterAgent(agent)
        if (tracker.isWaitingFor(agent)) {
            tracker.cancel()
        }
        controller.applyRequestFloor(agent.cpm)
        if (index < units.size) {
            index = units.size
            advance()
        } else {
            controller.scheduleLoaded()
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        unregisterAgent(agent)
        // Only the agent being waited on resumes the walk; run then looks again at the unit at the
        // current index.
        if (tracker.isWaitingFor(agent)) {
            tracker.cancel()
            run()
        }
    }

    /**
     * The debug line has one character per unit, so a cached unit, a failed one and a not-created
     * one print as "+-_".
     */
    private fun advance() {
        if (Services.isDebugMode && units.isNotEmpty()) {
            // One status char per unit
            val builder = StringBuilder()
            for (unit in units) {
                builder.append(
                    when (unit.statusCode) {
                        0 -> if (unit.isAdCached()) '+' else '*'
                        1, 6 -> '_'
                        2 -> '~'
                        3 -> '-'
                        4 -> 'T'
                        7, 8 -> '>'
                        else -> '?'
                    }
                )
            }
            log(builder.toString())
        }
        // With priority 1, the next pass also includes level 0 units. Since index is already at
        // the end, startRequest restarts from 0. Once priority reaches 0, the controller picks the
        // winner.
        if (priority > 0) {
            priority--
            if (findCachedAgent() != null) {
                controller.scheduleLoaded()
            }
            startRequest(controller)
        } else {
            controller.resolveWinner()
        }
    }

    /**
     * Unlike findReadyAgent, this ignores network connectivity.
     */
    fun findCachedAgent(): MediationUnit? {
        for (unit in units) {
            if (unit is MediationAgent && unit.isAdCached()) {
                return unit
            }
        }
        return null
    }

    //**********************     Logger     ******************

    fun logWinner(winner: MediationUnit, top: MediationUnit?) {
        // The price is logged only in debug mode, but the loaded event is always scheduled.
        if (Services.isDebugMode) {
            logDebug("Won with ${Services.formatForPrice.format(winner.cpm)}", winner)
        }
        controller.scheduleLoaded()
    }

    private fun log(message: String, unit: MediationUnit? = null) {
        writeLog(Log.VERBOSE, message, unit)
    }

    private fun logDebug(message: String, unit: MediationUnit) {
        writeLog(Log.DEBUG, message, unit)
    }

    private fun logWarning(message: String, unit: MediationUnit) {
        writeLog(Log.WARN, message, unit)
    }

    private fun writeLog(priority: Int, message: String, unit: MediationUnit?) {
        // A unit line reads as the tag, then the unit identifier in brackets, then the message,
        // for example "X Waterfall [net_a] Begin request".
        val text = if (unit == null) {
            "${getTag()}: $message"
        } else {
            "${getTag()} [${unit.networkInfo.getIdentifier()}] $message"
        }
        Log.println(priority, "CAS.AI", text)
    }

}
