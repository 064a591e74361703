/*
 * Builds a bidding handler and a waterfall for one ad format from the remote network list and its
 * per-network floors, then drives loading through them. request() starts both sides,
 * resolveWinner() compares their results once both have finished, and pollBestAgent() hands out
 * the ready agent with the higher CPM. One byte of state blocks repeated loaded or failed
 * callbacks to the manager's listeners, and in manual mode a stopped loader reports no request as
 * available. Automatic retries and delayed loaded callbacks share one retryJob, posted on
 * CASHandler through a weak reference. manager must be set before request() does anything, and
 * withFloors() replaces a loader and releases the old one.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.LogTagged
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.PropertyDelegate
import com.velvovik.internal.bidding.AdLog
import com.velvovik.internal.bidding.BiddingHandler
import com.velvovik.internal.bidding.CrossMediationUnit
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

/**
 * Open so that subclasses can override request, retryRequest, withFloors, onLoadFailed and
 * setLoaded; floors is read by index against remoteData.providers.
 */
internal open class MediationLoader(
    val type: AdType,
    remoteData: RemoteConfig,
    floors: FloatArray,
    val adSize: AdSize?
) : LogTagged {

    /**
     * Holds only auction units; cross-mediation units are filtered out before it is built.
     */
    val biddingManager: BiddingHandler

    val waterfallManager: WaterfallManager

    var manager: MediationManagerImpl? = null

    /**
     * Reset to zero by request() and resolveWinner(); applyRequestFloor() can only raise it in
     * between.
     */
    var requestFloor = 0.0
        private set
    /**
     * Multiplier for the automatic retry delay: it rises by one per scheduled retry, restarts
     * after passing 200 and is cleared by scheduleLoaded().
     */
    private var retryCount = 0

    // Loading state: 0 idle, 1 loaded, 2 failed, 3 stopped, 4 waiting for manager initialization
    private var state: Byte = 0
    /**
     * One slot shared by automatic retries and the delayed loaded callback, so scheduling either
     * one cancels whichever was pending.
     */
    private var retryJob: CASJob? = null
    var weakContext: Context? by PropertyDelegate(null)
    var eventsHandler: MediationInternalEvents.Handler? by PropertyDelegate(null)

    init {
        val formatName = if (adSize == null) type.name else "${type.name}$adSize"

        // Pairs each provider with the floor at the same index and drops floors of -0.1 or less;
        // floors past the end of the provider list are ignored. Example: providers [A, B, C] with
        // floors [1.5, -1, 0.8] give [(A, 1.5), (C, 0.8)].
        var initNetworks: ArrayList<Pair<AgentInfo, Float>> = arrayListOf()
        if (remoteData.hasNetworks) {
            val networks = remoteData.providers
            var i = 0
            for (floor in floors) {
                if (i < networks.size && floor > -0.1f) {
                    initNetworks.add(Pair(networks[i], floor))
                }
                i++
            }
        }
        // Sorts floors from highest to lowest, so the waterfall is built in descending price
        // order.
        if (initNetworks.size > 1) {
            initNetworks.sortWith { a, b -> b.second.compareTo(a.second) }
        }

        val biddingUnits = arrayListOf<BiddingUnit>()
        var waterfallNetworks = arrayListOf<NetworkUnit>()

        val formatFlag = type.toFlag()
        val networkFlag = formatFlag or 8
        val networkIterator = initNetworks.listIterator()
        while (networkIterator.hasNext()) {
            val network = networkIterator.next()
            val networkInfo = network.first
            val adapter = Services.mediation.findAdapter(networkInfo.net)
            // Skipping here only leaves out bidding setup; the entry keeps its positive floor and
            // can still join the waterfall below.
            if (adapter == null || adapter.state == 5
                || adapter.supportBidding() == 0
            ) continue
            try {
                var mediationNetwork: String? = null
                // A non-empty "mediation" setting other than "cas", in any letter case, names an
                // external mediation for this network.
                var meta = networkInfo.readSettings().optString("mediation")
                if (meta.isNotEmpty()) {
                    meta = meta.lowercase()
                    if (meta != "cas") mediationNetwork = meta
                }
                if (mediationNetwork != null) {
                    val cross = CrossMediationUnit(formatFlag, networkInfo, mediationNetwork)
                    // Migration happens only when the cross unit's display name differs from the
                    // network name; otherwise the network goes through normal bidding setup.
                    if (cross.displayName != networkInfo.net) {
                        try {
                            val param = cross.placement.uppercase(Locale.ROOT)
                            adapter.log("Migrate to '$param' mediation")
                            adapter.migrateToMediation(cross.displayName, formatFlag, networkInfo)
                        } catch (e: Throwable) {
                            adapter.warning("Migrate to mediation: $e")
                        }
                        try {
                            Services.mediation.findAdapter(cross.displayName)?.apply {
                                connectToOwnMediation(cross)
                            }
                        } catch (e: Throwable) {
                            adapter.warning("Connect to mediation: $e")
                        }
                        biddingUnits.add(cross)
                        // ListIterator.set swaps the current pair without breaking the loop, and
                        // the -1 floor makes the waterfall loop skip this network.
                        networkIterator.set(networkInfo to -1f) // Skip for requesting waterfall
                        continue
                    }
                }

                // Runs for every network that reaches normal bidding setup, even when initBidding
                // then returns null.
                Services.mediation.addSecuredVendor(networkInfo)

                var biddingUnit = adapter.initBidding(formatFlag, networkInfo, adSize)
                if (biddingUnit != null) {
                    biddingUnits.add(biddingUnit)
                    networkIterator.set(networkInfo to -1f)
                }
                // For format flag 1, a second bidding unit is tried with flag 8 added and no ad
                // size; success of either call marks the network as bidding.
                if (formatFlag == 1) {
                    biddingUnit = adapter.initBidding(networkFlag, networkInfo, null)
                    if (biddingUnit != null) {
                        biddingUnits.add(biddingUnit)
                        networkIterator.set(networkInfo to -1f)
                    }
                }
            } catch (e: Throwable) {
                // A failure in one network is logged here and does not stop setup of the networks
                // after it.
                Log.println(Log.ERROR, "CAS.AI", "$formatName [${networkInfo.net}] $e")
            }
        }
        var countLevels = 0
        var useEndlessPSVTarget = false
        for (network in initNetworks) {
            // Negative floors mark networks already taken by bidding or cross mediation.
            if (network.second < 0f) continue
            val networkInfo = network.first
            val adapter = Services.mediation.findAdapter(networkInfo.net) ?: continue
            if (adapter.state == 5) continue
            // Covers another entry with the same network name that already produced a bidding
            // unit, when the adapter does not allow waterfall alongside bidding.
            if (!adapter.isWaterfallAllowedWithBidding()
                && containsNetwork(biddingUnits, networkInfo.net)
            ) {
                continue
            }
            if (adapter.state == 1) {
                adapter.validateBeforeInit()
            }
            // countLevels ends as the highest lvl among networks that entered the waterfall.
            if (networkInfo.lvl > countLevels) {
                countLevels = networkInfo.lvl
            }
            if (!useEndlessPSVTarget && networkInfo.net == "PSVTarget") {
                useEndlessPSVTarget = true
            }
            waterfallNetworks.add(NetworkUnit(networkInfo, network.second.toDouble()))
        }

        // Add Endless PSV Target at the end of the waterfall
        if (useEndlessPSVTarget && remoteData.endlessPsv != 0) {
            // Appended with zero CPM, so it sits after every priced network; this needs a
            // PSVTarget entry in the waterfall and a non-zero endlessPsv.
            waterfallNetworks.add(
                NetworkUnit(AgentInfo("PSVTarget", "Endless"), 0.0)
            )
        }

        // Levels are used only for non-rewarded waterfalls of at least 6 networks
        if (type == AdType.Rewarded || waterfallNetworks.size < 6) {
            countLevels = 0
        }

        // Cross-mediation units were handled by migration, so they take no part in the auction.
        val auctionUnits = biddingUnits.filterNot {
            it is CrossMediationUnit
        }
        biddingManager = BiddingHandler(type, auctionUnits.toTypedArray(), this)
        waterfallManager = WaterfallManager(type, waterfallNetworks.toTypedArray(), countLevels, this)
        // Each unit gets a back-reference to its owning manager; onUnitError clears this reference
        // before destroying a unit.
        for (unit in biddingManager.units) {
            unit.manager = biddingManager
        }
        for (unit in waterfallManager.units) {
            unit.manager = waterfallManager
        }

        if ((auctionUnits.isNotEmpty() || waterfallNetworks.isNotEmpty()) && Services.isDebugMode) {
            val summary = "Init Bidding[${auctionUnits.size}] and Waterfall[${waterfallNetworks.size}] networks"
            Log.println(Log.DEBUG, "CAS.AI", "$formatName: $summary")
        }
    }

    override fun getTag() = type.name

    /**
     * Reports loaded when last-page content exists, or failure only from the idle state. It then
     * schedules a retry unless the loading mode is manual or there are no units. The delay is the
     * loading delay / 10 * retryCount, using integer division: with a delay of 10000 ms, retries
     * come after 1000, 2000 and then 3000 ms.
     */
    private fun scheduleRequest(statusCode: Int) {
        val manager = manager ?: return

        if (manager.lastPageAdContent != null) {
            scheduleLoaded()
        } else if (state == 0.toByte()) {
            onLoadFailed(statusCode, 2)
        }

        // Loading mode 5 is the manual loading mode
        val settings = CAS.settings
        if (settings.loadingMode == 5
            || waterfallManager.units.isEmpty() && biddingManager.units.isEmpty()
        ) return

        if (retryCount > 200) retryCount = 0
        retryCount++
        scheduleAutoRetry(AdErrors.getLoadingDelay(settings) / 10 * retryCount)
    }

    /**
     * Returns false when the value is below the interval, letting the request go on. Otherwise it
     * blocks the request: in automatic mode it retries after the excess, and in manual mode it
     * fails with 2001. Example: a value of 75000 against 60000 gives a retry after 15000 ms, or "0
     * minutes" in the log because of integer division.
     */
    private fun checkLoadingInterval(lastRequestTime: Int, interval: Int): Boolean {
        if (lastRequestTime < interval) return false
        val loadingMode = CAS.settings.loadingMode
        if (loadingMode != 5) {
            scheduleAutoRetry(lastRequestTime - interval)
        } else {
            if (Services.isDebugMode) {
                val minutes = (lastRequestTime - interval) / 60_000
                Log.println(Log.DEBUG, "CAS.AI", "${getTag()}: Request will be available in $minutes minutes")
            }
            onLoadFailed(2001, 2)
        }
        return true
    }

    private fun scheduleAutoRetry(after: Int) {
        if (Services.isDebugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getTag()}: Wait of automatic request after $after ms")
        }
        retryJob?.cancel()
        // The posted task holds only a weak reference, so a pending retry does not keep a dropped
        // loader alive.
        val weak = WeakReference(this)
        retryJob = CASHandler.post(after) { retryAutoRequest(weak) }
    }

    /**
     * The manager is copied before release() clears it. The new loader requests at once if this
     * one was waiting for manager initialization or the mode is automatic.
     */
    open fun withFloors(data: RemoteConfig, floors: FloatArray): MediationLoader {
        val nextLoader = MediationLoader(type, data, floors, adSize)
        nextLoader.manager = manager
        if (state == 4.toByte()
            || CAS.settings.loadingMode != 5
        ) {
            nextLoader.request()
        }
        release()
        return nextLoader
    }

    fun applyRequestFloor(floor: Double) {
        if (requestFloor >= floor) return

        requestFloor = floor
        if (Services.isDebugMode) {
            val price = Services.formatForPrice.format(floor)
            Log.println(Log.DEBUG, "CAS.AI", "${getTag()}: Apply request floor $price")
        }
    }

    /**
     * A stopped loader ignores everything, even logging. An already failed loader logs but does
     * not notify again. Banners record the new state but send no listener callback.
     */
    protected open fun onLoadFailed(statusCode: Int, state: Byte) {
        if (this.state == 3.toByte()) return

        if (Services.isDebugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getTag()}: Ads status: ${AdErrors.toMessage(statusCode)}")
        }
        if (this.state == 2.toByte()) return

        this.state = state
        if (type == AdType.Banner) return

        val error = AdErrors.toMessage(statusCode)
        var node = manager?.onAdLoadEvent?.root
        // next is read before each listener runs, and exceptions are caught per listener, so one
        // failing listener does not stop the rest.
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdFailedToLoad(type, error)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    fun onUnitEvent(unit: MediationUnit, event: Int) {
        eventsHandler?.onEvent(unit, event)
    }

    /**
     * A LastPage failure only clears the manager's last-page content. For any other network, every
     * unit with that name is destroyed and marked with status 7 and the error message.
     */
    fun onUnitError(unit: MediationUnit, error: Throwable) {
        val net = unit.networkInfo.net
        Log.e("CAS.AI", "${getTag()} The Ad from $net was banned with: ${error.javaClass.name}", error)
        if (net == "LastPage") {
            manager?.lastPageAdContent = null
            return
        }
        val message = error.message ?: error.toString()

        var i = 0
        val listSize = waterfallManager.units.size
        while (i < listSize) {
            val currentUnit = waterfallManager.units[i]
            if (currentUnit.networkInfo.net == net) {
                currentUnit.manager = null
                AdErrors.destroyUnit(currentUnit)
                // The destroyed waterfall unit is replaced by a plain NetworkUnit with the same
                // info and CPM, so the waterfall keeps its length and order.
                val toReplace: MediationUnit = NetworkUnit(currentUnit.networkInfo, currentUnit.cpm)
                toReplace.statusCode = 7
                toReplace.error = message
                waterfallManager.units[i] = toReplace
            }
            i++
        }

        for (biddingUnit in biddingManager.units) {
            if (biddingUnit.networkInfo.net == net) {
                biddingUnit.manager = null
                AdErrors.destroyUnit(biddingUnit)
                biddingUnit.statusCode = 7
                biddingUnit.error = message
            }
        }
    }

    /**
     * In manual mode a stopped loader reports nothing as available, even if ready content exists.
     */
    fun isRequestAvailable(manager: MediationManagerImpl): Boolean {
        if (state == 3.toByte()
            && CAS.settings.loadingMode == 5
        ) return false
        return manager.lastPageAdContent != null
                || waterfallManager.findReadyAgent() != null
                || biddingManager.getReadyAgent() != null
    }

    /**
     * Clears the retry counter and any pending job, even when stopped. A banner or interstitial
     * delay under 100 ms fires loaded at once; otherwise the callback is posted after that delay.
     */
    fun scheduleLoaded() {
        retryCount = 0
        retryJob?.cancel()
        retryJob = null
        if (state == 3.toByte()) return
        if (Services.isDebugMode) AdLog.log(getTag(), ": Ads status: Loaded", Log.DEBUG, "CAS.AI")

        val delay = when (type) {
            AdType.Banner -> Services.bannerLoadDelay
            AdType.Interstitial -> FullScreenContentWrapper.getInterstitialDelay()
            else -> 0
        }
        if (delay < 100) {
            setLoaded()
        } else {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getTag()}: Wait of loaded callback after $delay ms")
            }
            val weak = WeakReference(this)
            retryJob = CASHandler.post(delay) { dispatchLoaded(weak) }
        }
    }

    /**
     * Without a manager it does nothing. An uninitialized manager leaves state 4, so withFloors()
     * can issue the request later. Banners are blocked at 60000 ms and interstitials at 180000 ms
     * by checkLoadingInterval().
     */
    open fun request() {
        retryJob?.cancel()
        retryJob = null
        val manager = manager ?: return

        if (!manager.isInitialized) {
            state = 4
            return
        }
        if (!manager.isEnabled(type)) {
            AdLog.log(getTag(), ": Request was rejected due to a disabled manager", Log.WARN, "CAS.AI")
            onLoadFailed(1002, 2)
            return
        }

        if (type == AdType.Banner && checkLoadingInterval(Services.bannerLoadDelay, 60000)) return
        if (type == AdType.Interstitial
            && checkLoadingInterval(FullScreenContentWrapper.getInterstitialDelay(), 180000)
        ) return

        requestFloor = 0.0
        biddingManager.startRequest(this)
        waterfallManager.startRequest(this)
    }

    /**
     * State 4 is kept so that a request waiting for manager initialization is not lost.
     */
    fun resetState() {
        if (state == 4.toByte()) return
        state = 0
    }

    open fun retryRequest() {
        if (CAS.settings.loadingMode != 5) {
            request()
        }
    }

    /**
     * Returns early until bidding is idle and the waterfall has finished. Bidding wins only with a
     * strictly higher CPM, so a tie goes to the waterfall: bidding at 2.0 against a waterfall at
     * 2.0 sends a loss notice to bidding. With no winner, the highest waterfall agent error code
     * is reported, or 3 when none is positive.
     */
    fun resolveWinner() {
        if (!biddingManager.isIdle()) {
            if (Services.isDebugMode) AdLog.log(getTag(), ": Wait of Bidding response", Log.DEBUG, "CAS.AI")
            return
        }
        if (!waterfallManager.isFinished()) {
            if (Services.isDebugMode) AdLog.log(getTag(), ": Wait of Waterfall response", Log.DEBUG, "CAS.AI")
            return
        }

        requestFloor = 0.0
        val biddingWinner = biddingManager.getReadyUnit()
        val waterfallWinner = waterfallManager.findCachedAgent()
        if (biddingWinner != null && (waterfallWinner == null || waterfallWinner.cpm < biddingWinner.cpm)) {
            if (waterfallWinner != null && Services.isDebugMode) {
                val price = Services.formatForPrice.format(waterfallWinner.cpm)
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${waterfallManager.getTag()} [${waterfallWinner.networkInfo.identifier}] Loss with $price"
                )
            }
            biddingManager.sendWinNotice(biddingWinner, waterfallWinner)
            return
        }

        if (waterfallWinner != null) {
            biddingManager.sendLossNotice(waterfallWinner, biddingWinner)
            waterfallManager.logWinner(waterfallWinner, biddingWinner)
            return
        }

        var lastCode = 0
        for (unit in waterfallManager.units) {
            if (unit is MediationAgent && lastCode < unit.errorCode) {
                lastCode = unit.errorCode
            }
        }
        if (lastCode > 0) {
            scheduleRequest(lastCode)
        } else {
            scheduleRequest(3)
        }
    }

    /**
     * Listeners are notified only on the change into state 1; banners change state without
     * callbacks.
     */
    protected open fun setLoaded() {
        if (state == 1.toByte()) return
        state = 1
        if (type == AdType.Banner) return
        var node = manager?.onAdLoadEvent?.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdLoaded(type)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    fun requestNext() {
        // In manual mode, asking for the next ad stops the loader (state 3) with CODE_NOT_READY
        // until it is reset.
        if (CAS.settings.loadingMode == 5) {
            onLoadFailed(AdError.CODE_NOT_READY, 3)
        }
    }

    /**
     * Stops all pending work and disposes both managers; withFloors() calls it after creating the
     * new loader.
     */
    protected fun release() {
        retryJob?.cancel()
        retryJob = null
        manager = null
        biddingManager.dispose()
        waterfallManager.destroy()
    }

    fun pollBestAgent(): MediationAgent? {
        val waterfallReady = waterfallManager.findReadyAgent()
        val biddingReady = biddingManager.getReadyAgent()
        // Uses the same strict comparison as resolveWinner(), and the chosen agent is handed off
        // through its own manager's releaseAgent.
        if (biddingReady != null && (waterfallReady == null || waterfallReady.cpm < biddingReady.cpm)) {
            biddingManager.releaseAgent(biddingReady)
            return biddingReady
        }
        if (waterfallReady != null) {
            waterfallManager.releaseAgent(waterfallReady)
            return waterfallReady
        }
        return null
    }

    private fun containsNetwork(list: ArrayList<BiddingUnit>, name: String?): Boolean {
        for (unit in list) {
            if (unit.network == name) return true
        }
        return false
    }

    companion object {
        /**
         * Both helpers do nothing if the loader has already been collected.
         */
        private fun dispatchLoaded(weak: WeakReference<MediationLoader>) {
            val loader = weak.get() ?: return
            loader.setLoaded()
        }

        private fun retryAutoRequest(weak: WeakReference<MediationLoader>) {
            val loader = weak.get() ?: return
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${loader.getTag()}: Automatic request retry ${loader.retryCount}")
            }
            // retryRequest() does nothing in manual loading mode.
            loader.retryRequest()
        }
    }
}
