package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.consent.ConsentFlowManager
import com.velvovik.internal.content.AdImpressionInfo
import com.velvovik.internal.impl.CasManagerBuilder
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The SDK's shared state: the app's context, the managers, the settings of the last initialized
 * manager, privacy, and the impressions shown.
 */
internal object Services {
    /**
     * Set on initialization and read from any thread through contextService.
     */
    @Volatile
    private var context: ContextService? = null
    /**
     * Guarded by synchronized(managers) in registerManager and findManager.
     */
    private val managers = HashMap<String, MediationManagerImpl>()
    private var demoAdMode = false
    private var secondaryProcess = false
    /**
     * Guarded by synchronized(postponed).
     */
    private val postponed = ArrayList<Runnable>()
    @Volatile
    private var configReady = false

    @Volatile
    private var consentUpdating = false

    val isDebugMode: Boolean
        get() = CAS.settings.debugMode

    /**
     * English symbols keep the decimal point a dot on every locale; at most four fraction digits,
     * e.g. 1.23456 gives "1.2346".
     */
    val formatForPrice = DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH))

    val mediation: AdapterFactory
        get() = AdapterFactory

    val privacySettings = PrivacySettings()

    val consentFlowManager = ConsentFlowManager()

    /** The interstitial of the app-return ads, if enabled. */
    @Volatile
    var appReturnHandler: ManagerCallbackHolder? = null

    var userId = ""
        private set

    /** Milliseconds a loaded banner waits before it is reported. */
    val bannerLoadDelay = 0

    /**
     * Throws until attachContext or initialize has run.
     */
    val contextService: ContextService
        get() = context ?: throw IllegalStateException("The SDK is not initialized")

    /**
     * A new instance on each read, built on the application context.
     */
    val deviceInfo: DeviceInfo
        get() = DeviceInfo(contextService.context.applicationContext)

    val networkState: NetworkState
        get() = NetworkState(contextService.context.applicationContext)

    /** The SDK starts in the app's main process. */
    fun attachContext(service: ContextService) {
        // Attaching always marks this process as the main one, undoing markSecondaryProcess.
        secondaryProcess = false
        val previous = context
        // The replaced service stops receiving lifecycle callbacks, so only the attached one
        // follows activities; attaching the same instance again keeps it registered.
        if (previous is AppContextService && previous !== service) {
            previous.application.unregisterActivityLifecycleCallbacks(previous)
        }
        context = service
    }

    /** Attaches the app's context when no manager did. */
    fun initialize(context: Context) {
        // A context attached before is kept; the application context must be an Application, or
        // the cast throws.
        if (this.context == null) {
            attachContext(AppContextService(context.applicationContext as Application, context as? Activity))
        }
    }

    /** A manager's configuration has been applied. */
    fun isConfigReady() = configReady

    /** The settings of a manager that starts to configure. */
    fun applyBuilder(builder: CasManagerBuilder) {
        // The last builder applied wins for all managers.
        demoAdMode = builder.isTestAdMode()
        userId = builder.getUserId()
        consentFlowManager.applyBuilderSettings(builder)
    }

    fun applyConfig(config: RemoteConfig) {
        configReady = true
        // Regions other than "eu" and "us" leave no regulation.
        privacySettings.regulation = when (config.region) {
            "eu" -> PrivacySettings.GDPR
            "us" -> PrivacySettings.CCPA
            else -> null
        }
        for (provider in config.providers) {
            // Providers whose adapter is not found are skipped.
            mediation.findAdapter(provider.net)?.prepareSettings(provider)
        }
        // While the consent dialog that the configuration asks for is on screen, ads wait
        consentFlowManager.onConsentDataUpdated(config)
        // Requests then wait until endConsentUpdate, which alone runs them.
        if (consentFlowManager.isPresenting) beginConsentUpdate()
    }

    fun isDemoAdMode() = demoAdMode

    fun registerManager(manager: MediationManagerImpl) {
        synchronized(managers) { managers[manager.managerID] = manager }
        // The last registered manager becomes CAS.manager.
        CAS.manager = manager
    }

    fun findManager(id: String): MediationManagerImpl? = synchronized(managers) { managers[id] }

    /** This process is not the app's main one: no ads here. */
    fun markSecondaryProcess() {
        secondaryProcess = true
    }

    fun isAdsDisabled() = secondaryProcess

    /** A setting of the app: meta-data of its manifest's application element. */
    fun readSetting(name: String): String? {
        val app = contextService.application
        return try {
            // Any meta-data value comes back as its string, e.g. integer 5 as "5"; a missing key
            // or no meta-data gives null.
            app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(name)?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun preferences(): SharedPreferences =
        contextService.application.getSharedPreferences("cas_services", Context.MODE_PRIVATE)

    fun storage() = RemoteConfig

    /** No activity of the app is in the foreground. */
    fun isAppPaused() = (context as? AppContextService)?.isPaused ?: false

    fun onActivityResumed(activity: android.app.Activity) {
        (context as? AppContextService)?.onActivityResumed(activity, false)
    }

    /** Milliseconds before the first interstitial may load. */
    fun defaultInterstitialDelay() = 0

    /**
     * While a consent update runs, requests wait: true when the task was kept to run at
     * [endConsentUpdate].
     */
    fun postponeRequest(task: Runnable): Boolean {
        // Not updating: the caller runs the task itself.
        if (!consentUpdating) return false
        synchronized(postponed) { postponed.add(task) }
        return true
    }

    fun beginConsentUpdate() {
        consentUpdating = true
    }

    fun endConsentUpdate() {
        consentUpdating = false
        // Taken and cleared under the lock, then posted outside it, in the order they came.
        val tasks = synchronized(postponed) { postponed.toList().also { postponed.clear() } }
        tasks.forEach { CASHandler.post(it) }
    }

    /** The user declined consent: no analytics events. */
    fun isConsentDisabled() = privacySettings.hasConsentGDPR("") == false

    fun callbacks() = ImpressionTracker

    fun trackImpression(impression: AdImpressionInfo, format: String) =
        ImpressionTracker.trackImpression(impression, format)

    fun impressionDepth() = ImpressionTracker.depth

    /** Revenue of all impressions, in millionths of a US dollar. */
    fun lifetimeRevenue() = ImpressionTracker.revenue
}

/**
 * Counts the impressions and their revenue, and logs the ad events.
 */
internal object ImpressionTracker {
    @Volatile
    var depth = 0
        private set

    @Volatile
    var revenue = 0L
        private set

    /** Revenue is reported in US dollars. */
    fun rate() = 1.0

    fun trackImpression(impression: AdImpressionInfo, format: String) {
        depth++
        revenue += Math.round(impression.revenue * 1000000)
        if (Services.isDebugMode) {
            android.util.Log.d("CAS.AI", "$format impression #$depth from ${impression.network}")
        }
    }

    fun trackEvent(agent: MediationAgent, action: String, configKey: String) {
        if (Services.isDebugMode) {
            android.util.Log.v("CAS.AI", "Event $action [${agent.identifier}] $configKey")
        }
    }

    fun reportError(format: String, message: String) {
        android.util.Log.d("CAS.AI", "$format show failed: $message")
    }
}
