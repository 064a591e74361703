package com.velvovik.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.AdLoader
import com.velvovik.internal.services.PrivacySettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import kotlin.reflect.KClass

/**
 * Joins one network's SDK to the mediation: initializes it and creates its agents.
 *
 * [state]: 1 created, 2 initializing, 3 failed ([errorMessage]), 4 initialized, 5 disabled.
 */
abstract class MediationAdapter(val net: String) {
    @Volatile
    var state = 1

    @Volatile
    var errorMessage: String? = null

    private val initListeners = CASEvent<MediationInitListener>()

    val settings: AdsSettings
        get() = CAS.settings

    val isDemoAdMode: Boolean
        get() = Services.isDemoAdMode()

    val contextService: ContextService
        get() = Services.contextService

    val privacySettings: PrivacySettings
        get() = Services.privacySettings

    fun isInitialized() = state == 4

    /**
     * Initializes the network once, on the main thread; every listener is told when it ends,
     * at once when it already has.
     */
    fun initialize(listener: MediationInitListener) {
        // States 3, 4 and 5 are final: the listener is told at once on the caller's thread, and
        // nothing starts again.
        if (state > 2) {
            listener.onMediationInitialized(this)
            return
        }
        initListeners.add(listener)
        // A caller during initialization only waits for the same result.
        if (state == 2) return
        // Set before posting, so later calls wait instead of starting again.
        state = 2
        CASHandler.main {
            try {
                initMain()
            } catch (e: Throwable) {
                // A throwing initMain counts as a failure with the exception's text.
                onInitialized(false, e.toString())
            }
        }
    }

    /** Starts the network's SDK and reports [onInitialized]. */
    protected abstract fun initMain()

    /** The network's SDK reports its initialization. */
    fun onInitialized(success: Boolean, error: String) {
        if (success) {
            state = 4
            errorMessage = null
            log("Initialized")
        } else {
            state = 3
            // An empty error gets a default, so a failed adapter always has a message.
            errorMessage = error.ifEmpty { "Initialization failed" }
            warning("Initialization failed: $errorMessage")
        }
        CASHandler.post {
            // Listeners are taken and cleared before being called; one that throws is logged and
            // the rest still run.
            var node = initListeners.root
            initListeners.clear()
            while (node != null) {
                try {
                    node.value.onMediationInitialized(this)
                } catch (e: Throwable) {
                    Log.e("CAS.AI", "Mediation initialized listener", e)
                }
                node = node.next
            }
        }
    }

    /** Before the first use: an adapter whose SDK does not verify fails at once. */
    fun validateBeforeInit() {
        val error = getVerifyError()
        // Fails the adapter without telling listeners; a later initialize reports at once.
        if (error.isNotEmpty()) {
            state = 3
            errorMessage = error
        }
    }

    open fun getAdapterVersion(): String = ""

    open fun getRequiredVersion(): String = ""

    /** Empty when the network's SDK is present and of a version the adapter supports. */
    open fun getVerifyError(): String = ""

    open fun getVersionAndVerify(): String = getAdapterVersion()

    open fun getNetworkClass(): KClass<*> = javaClass.kotlin

    /** The network's entry of the configuration, given once before initialization. */
    open fun prepareSettings(info: MediationInfo) {}

    /** The format flags that the network can bid for; 0 for none. */
    open fun supportBidding(): Int = 0

    open fun isWaterfallAllowedWithBidding() = false

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw NotImplementedError()

    open fun initInterstitial(info: MediationInfo): MediationAgent = throw NotImplementedError()

    open fun initRewarded(info: MediationInfo): MediationAgent = throw NotImplementedError()

    /** A bidding unit for the format flag, or null when the network does not bid for it. */
    open fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null

    /** The network's app-open ad of the placement, or null when it has none. */
    open fun initAppOpenAd(placementId: String, loader: AdLoader): AppOpenAdAdapter? = null

    /** The network serves this format through another mediation ([connectToOwnMediation]). */
    open fun migrateToMediation(mediation: String, format: Int, info: MediationInfo) {}

    open fun connectToOwnMediation(unit: BiddingUnit) {}

    /** Work of the network that runs in an app's other processes. */
    open fun initMainFromSecondProcess(context: Context) {}

    open fun onDebugModeChanged(debug: Boolean) {}

    fun log(message: String) {
        // Debug lines only in debug mode; warnings always.
        if (Services.isDebugMode) Log.println(Log.DEBUG, "CAS.AI", "[$net] $message")
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "[$net] $message")
    }
}
