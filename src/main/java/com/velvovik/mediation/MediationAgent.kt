package com.velvovik.mediation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.content.AdEventBase
import com.velvovik.internal.mediation.AgentLoadListener
import com.velvovik.internal.mediation.AgentManager
import com.velvovik.internal.services.PrivacySettings
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASAnalytics
import com.velvovik.sdk.base.CASHandler
import java.io.NotActiveException

/**
 * A network's ad of one format and placement: loads it ([requestAd]) and shows it ([showAd]);
 * the network's code reports back through the onAd... calls, from any thread.
 */
abstract class MediationAgent(val placementId: String) : MediationUnit(null) {

    /** Told of load results: the waterfall, the bidding handler or a shown banner. */
    @Volatile
    var loadListener: AgentLoadListener? = null

    /** The impression in progress while the ad is shown. */
    @Volatile
    internal var contentListener: AdEventBase? = null

    var errorCode = 0

    /** False when the ad needs the network to be shown. */
    var showWithoutNetwork = true

    /** True when the network reports the paid price itself ([onAdRevenuePaid]). */
    open val isWaitForPayments: Boolean
        get() = false

    private var loaded = false

    val contextService: ContextService
        get() = Services.contextService

    /** The manager's context (the banner's or the showing activity), else the application's. */
    val context: Context
        get() = (manager as? AgentManager)?.getContext() ?: contextService.context

    val privacySettings: PrivacySettings
        get() = Services.privacySettings

    /** Takes the agent into a waterfall at the given price. */
    fun initManager(manager: AgentManager, cpm: Double, info: MediationInfo) {
        this.manager = manager
        this.cpm = cpm
        this.networkInfo = info
        adType = manager.getAdType()
        // Reset so the agent starts fresh in the new waterfall.
        statusCode = 0
    }

    /**
     * Cached only while loaded and statusCode is 0; failures and timeouts clear loaded.
     */
    override fun isAdCached(): Boolean = loaded && statusCode == 0

    /** Starts loading the ad; the result comes to [onAdLoaded] or [onAdFailedToLoad]. */
    abstract fun requestAd()

    /** Calls [onRequestMainThread] on the main thread. */
    fun requestMainThread() {
        CASHandler.main {
            try {
                onRequestMainThread()
            } catch (e: Throwable) {
                // A throw on the main thread becomes a load failure with the full penalty.
                onAdFailedToLoad(e.toString(), 0, PENALTY_ERROR)
            }
        }
    }

    open fun onRequestMainThread() {}

    /** Shows the loaded ad on the activity. */
    open fun showAd(activity: Activity) {
        // Agents that cannot show keep this: the show fails as not ready.
        onAdNotReadyToShow()
    }

    /** The activity ads are shown on, or ActivityNotFoundException without one. */
    fun findActivity(): Activity {
        // A finishing activity counts as none.
        return contextService.activityOrNull
            ?: throw ActivityNotFoundException("No Activity on screen")
    }

    override fun disposeAd() {
        loaded = false
        creativeIdentifier = null
    }

    /** An ad that is already cached counts as loaded again. */
    fun onRequestSuccess() = onAdLoaded()

    fun onAdLoaded() {
        // State changes at once on the caller's thread; the manager and then the listener are told
        // later on CASHandler.
        loaded = true
        statusCode = 0
        error = ""
        errorCode = 0
        CASHandler.post {
            manager?.onUnitChanged(this)
            loadListener?.onLoaded(this)
        }
    }

    /** Records a load failure with a penalty of [delay] ms and tells the listener. */
    fun onAdFailedToLoad(message: String?, code: Int, delay: Int = PENALTY_ERROR) {
        // loaded is cleared at once; the penalty and the listener follow on CASHandler.
        loaded = false
        errorCode = code
        CASHandler.post {
            // A null message becomes "Error <code>", e.g. "Error 3".
            super.onRequestFailed(message ?: "Error $code", code, delay)
            loadListener?.onFailedToLoad(this)
        }
    }

    /** A load failure with the code's own message. */
    fun onAdFailedToLoad(code: Int) = onAdFailedToLoad(AdErrors.toMessage(code), code)

    /**
     * Unlike onAdFailedToLoad, this runs on the caller's thread.
     */
    override fun onRequestFailed(message: String, code: Int, penaltyMillis: Int) {
        loaded = false
        errorCode = code
        super.onRequestFailed(message, code, penaltyMillis)
        loadListener?.onFailedToLoad(this)
    }

    override fun onRequestTimeout() {
        loaded = false
        super.onRequestTimeout()
        loadListener?.onFailedToLoad(this)
    }

    /** Sets the error without telling anyone; a positive delay also bars requests that long. */
    fun setErrorDelay(message: String, delay: Int) {
        error = message
        // A zero or negative delay records the message only.
        if (delay > 0) setPenalty(delay)
    }

    fun onAdShown() {
        CASHandler.post { contentListener?.reportShown(this) }
    }

    fun onAdClicked() {
        CASHandler.post { contentListener?.reportClick(this) }
    }

    /** The user watched the ad to its end. */
    fun onAdCompleted() {
        CASHandler.post { contentListener?.markDestroyed() }
    }

    fun onAdClosed() {
        CASHandler.post { contentListener?.onLoadSuccess(this) }
    }

    fun onAdFailedToShow(error: Throwable) {
        CASHandler.post { contentListener?.reportFailure(this, error) }
    }

    /** Show was asked of an ad that is not loaded: a failure that is not held against the unit. */
    fun onAdNotReadyToShow() = onAdFailedToShow(NotActiveException("Ad not ready"))

    /** The price the network paid for the impression, per thousand. */
    /** The endless entry that ends a waterfall: its impressions carry no price. */
    fun setFooterECPM() {
        priceAccuracy = 2
    }

    fun onAdRevenuePaid(cpm: Double, priceAccuracy: Int) {
        // The price per thousand becomes the price of one impression: cpm 2.5 gives 0.0025.
        CASHandler.post { contentListener?.reportPaidImpression(this, cpm / 1000.0, priceAccuracy) }
    }

    /** An analytics event of this agent's network. */
    fun logAnalytics(name: String, params: android.os.Bundle) {
        // Overwrites any "network" entry already in params.
        params.putString("network", network)
        CASAnalytics.logEvent(name, params)
    }

    fun log(message: String, verbose: Boolean = false) {
        // Verbose lines only in debug mode; the others always.
        if (!verbose || Services.isDebugMode) {
            Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI", "${logTag()} $message")
        }
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "${logTag()} $message")
    }

    private fun logTag(): String {
        // The manager's tag, else the ad type's name.
        val owner = (manager as? AgentManager)?.getTag() ?: adType.name
        return "$owner [$this]"
    }

    companion object {
        /**
         * 360000 ms: six minutes.
         */
        const val PENALTY_ERROR = 360000
    }
}
