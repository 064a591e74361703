package com.velvovik.mediation

import android.os.SystemClock
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.velvovik.internal.mediation.UnitOwner
import com.velvovik.internal.services.Services

/**
 * One entry of a waterfall or an auction: a network with its price and state.
 *
 * [statusCode]: 0 idle or loaded, 1 not created yet, 2 loading, 3 failed, 4 timed out,
 * 5 adapter not found, 6 format not supported, 7 banned after an error, 8 expired.
 */
abstract class MediationUnit(info: MediationInfo?) : AdStatusHandler {
    /**
     * Null only for a unit made without a network; reading networkInfo then throws instead of
     * returning null.
     */
    private var info: MediationInfo? = info

    var networkInfo: MediationInfo
        get() = info ?: throw IllegalStateException("Unit without network")
        set(value) {
            info = value
        }

    override var cpm: Double = 0.0

    override var priceAccuracy: Int = 0

    override var adType: AdType = AdType.Banner

    var statusCode: Int = 0

    override var error: String = ""

    override var creativeIdentifier: String? = null

    /** The waterfall or bidding handler that runs this unit. */
    open var manager: UnitOwner? = null

    /** Uptime until which a failed unit may not be requested again. */
    private var penaltyUntil = 0L

    /**
     * network and identifier read networkInfo, so they throw for a unit without a network.
     */
    override val network: String
        get() = networkInfo.getNet()

    override val identifier: String
        get() = networkInfo.getIdentifier()

    override val status: String
        get() = when (statusCode) {
            // Code 0 covers both idle and loaded; the cached ad tells them apart.
            0 -> if (isAdCached()) "Loaded" else "Idle"
            1 -> "Not created"
            2 -> "Loading"
            3 -> "Failed"
            4 -> "Timeout"
            5 -> "Adapter not found"
            6 -> "Not supported"
            7 -> "Banned"
            8 -> "Expired"
            else -> "Unknown"
        }

    override val impressionDepth: Int
        get() = Services.impressionDepth()

    override val lifetimeRevenue: Double
        get() = Services.lifetimeRevenue().toDouble() / 1000000

    override val versionInfo: String
        get() = Services.mediation.findAdapter(network)?.getVersionAndVerify() ?: ""

    /** False while the penalty of the last failure runs. */
    val isRequestAllowed: Boolean
        get() = SystemClock.elapsedRealtime() >= penaltyUntil

    override fun isAdCached(): Boolean = false

    override fun toggleIgnoreMode() {}

    /** Frees the loaded ad, if any. */
    open fun disposeAd() {}

    /** Records a failure, bars requests for [penaltyMillis] ms, and tells the manager. */
    open fun onRequestFailed(message: String, code: Int, penaltyMillis: Int) {
        // The order matters: the error, the status and the penalty are all set before the manager
        // hears of the change.
        error = message
        statusCode = 3
        setPenalty(penaltyMillis)
        manager?.onUnitChanged(this)
    }

    open fun onRequestTimeout() {
        error = "Timeout"
        statusCode = 4
        setPenalty(PENALTY_TIMEOUT)
        manager?.onUnitChanged(this)
    }

    protected fun setPenalty(millis: Int) {
        // Zero or less clears any penalty, so the unit may be requested again at once.
        penaltyUntil = if (millis > 0) SystemClock.elapsedRealtime() + millis else 0L
    }

    /**
     * Falls back to the class name, so printing a unit without a network never throws.
     */
    override fun toString(): String = info?.getIdentifier() ?: javaClass.simpleName

    companion object {
        /**
         * 30000 ms: a timed-out unit waits 30 seconds before it can be requested again.
         */
        const val PENALTY_TIMEOUT = 30000
    }
}
