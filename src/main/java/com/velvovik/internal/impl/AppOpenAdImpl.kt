/*
 * Loads and shows an app-open ad through a mediation adapter. The first loadAd parks its context,
 * preload flag and callback, then on the CASHandler thread prepares Services and asks the "AdMob"
 * adapter to initialize with this object as the listener. onMediationInitialized then resolves the
 * ad unit, creates the format adapter, stores it and starts the load on the main thread. After
 * that, loads go straight to the stored adapter. Show and lifecycle events are forwarded to
 * contentCallback, and load failures reach the caller's callback at most once.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.AdLoader
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.AdImpressionInfo
import com.velvovik.internal.services.FlagStorage
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager

internal class AppOpenAdImpl(override val managerId: String) : CASAppOpen(),
    MediationInitListener, AdPaidCallback, AdLoader {

    /**
     * Keeps the manager so onMediationInitialized can read its ad unit without looking it up by
     * id.
     */
    constructor(manager: MediationManager) : this(manager.managerID) {
        this.manager = manager
    }

    /**
     * context, loadCallback and preload only carry values from loadAd to onMediationInitialized;
     * context is cleared once it is read.
     */
    private var context: Context? = null
    private var loadCallback: LoadAdCallback? = null
    private var preload = false

    override var contentCallback: AdCallback? = null
    private var manager: MediationManager? = null
    private var adapter: AppOpenAdAdapter? = null
    private var immersiveMode = false

    override fun isAdAvailable(): Boolean {
        return adapter?.isAdAvailable() == true
    }

    override fun loadAd(context: Context, preload: Boolean, loadCallback: LoadAdCallback?) {
        this.context = context
        this.preload = preload
        // With an adapter in place, initialization is skipped and the callback is passed directly;
        // clearing the field stops notifyLoadFailed from reporting on it later.
        adapter?.also {
            if (Services.isDebugMode) Log.println(
                Log.DEBUG, "CAS.AI",
                "$formatName: Begin load adapter ad"
            )
            it.loadAd(context, preload, loadCallback)
            this.loadCallback = null
            return
        }
        // Held until the main-thread load takes it or notifyLoadFailed consumes it.
        this.loadCallback = loadCallback
        CASHandler.post {
            Services.initialize(context)
            FlagStorage.setFlag(Services.contextService.application, 64)

            val adMobAdapter = Services.mediation.findAdapter("AdMob")
            // initialize(this) reports back through onMediationInitialized.
            if (adMobAdapter != null) adMobAdapter.initialize(this)
            else notifyLoadFailed(AdError(3))
        }
    }

    override fun onMediationInitialized(mediationAdapter: MediationAdapter) {
        // Falls back to the service context when loadAd has not set one.
        val activeContext = context ?: Services.contextService.context
        context = null
        // A stored DemoMediationManager is used as is; any other stored manager is replaced by a
        // lookup by managerId.
        val manager = manager as? DemoMediationManager ?: Services.findManager(managerId)
        // The test ad unit is used for the demo manager
        val testAdUnit =
            managerId == "demo"
        // The test ad unit is the public AdMob sample; a real unit comes from the manager, or from
        // stored consent data when no manager exists yet or its config is not ready.
        val placementId = if (testAdUnit) "ca-app-pub-3940256099942544/3419835294" else {
            if (manager == null || !Services.isConfigReady()) {
                val key = AdErrors.buildKey(ManagerInfo(managerId))
                (RemoteConfig.loadCached(activeContext, key)
                    ?: RemoteConfig.loadDefault(activeContext, key))?.appOpenAdUnit
            } else (manager as? MediationManagerImpl)?.appOpenAdUnit
        }
        // The unit must be non-empty and contain '/', so "abc/123" passes and "abc123" fails with
        // AdError(6).
        if (placementId == null || placementId.isEmpty() || !placementId.contains('/')) {
            notifyLoadFailed(AdError(6))
            return
        }

        if (!mediationAdapter.isInitialized()) {
            Log.println(Log.WARN, "CAS.AI", "$formatName: Adapter initialization failed")
            notifyLoadFailed(AdError(0))
            return
        }
        // Passing this registers the object for paid events, which onAdRevenuePaid handles.
        val appOpenAdAdapter = mediationAdapter.initAppOpenAd(placementId, this)
        if (appOpenAdAdapter == null) {
            Log.println(Log.WARN, "CAS.AI", "$formatName: Adapter not supported required format")
            notifyLoadFailed(AdError(0))
            return
        }
        if (Services.isDebugMode) Log.println(
            Log.DEBUG, "CAS.AI", "$formatName: Adapter initialized"
        )
        adapter = appOpenAdAdapter
        // The load runs on the main thread, and the callback is dropped once it has been handed to
        // the adapter.
        CASHandler.main {
            if (Services.isDebugMode) Log.println(
                Log.DEBUG, "CAS.AI", "$formatName: Begin load adapter ad"
            )
            appOpenAdAdapter.loadAd(activeContext, preload, loadCallback)
            loadCallback = null
        }
    }

    override fun setImmersiveMode(value: Boolean) {
        immersiveMode = value
    }

    override fun show(activity: Activity) {
        val adapter = adapter
        // A missing or unready adapter is reported through onShowFailed, which forwards the
        // message to contentCallback.
        if (adapter == null || !adapter.isAdAvailable()) {
            Log.println(Log.WARN, "CAS.AI", "$formatName: Adapter not ready to show")
            onShowFailed(AdError(AdError.CODE_NOT_READY).message)
            return
        }
        adapter.show(activity, this, immersiveMode)
    }

    override val formatName: String get() = "AppOpenAd"

    /**
     * The impression is tracked every time, but it is forwarded only when contentCallback also
     * implements AdPaidCallback.
     */
    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        val info = AdImpressionInfo(ad)
        Services.trackImpression(info, "AppOpen")
        (contentCallback as? AdPaidCallback)?.onAdRevenuePaid(info)
    }

    override fun onShown(ad: AdStatusHandler) {
        contentCallback?.onShown(ad)
    }

    override fun onShowFailed(message: String) {
        contentCallback?.onShowFailed(message)
    }

    override fun onClicked() {
        contentCallback?.onClicked()
    }

    override fun onClosed() {
        contentCallback?.onClosed()
    }

    override fun onComplete() {
        super.onComplete()
    }

    /**
     * The field is cleared before posting, so each callback gets at most one failure; a null or
     * already consumed callback makes this a no-op.
     */
    private fun notifyLoadFailed(error: AdError) {
        loadCallback?.also { callback ->
            loadCallback = null
            CASHandler.main {
                callback.onAdFailedToLoad(error)
            }
        }
    }

}
