/*
 * Manages ad mediation for one manager id by keeping a bit mask of enabled ad types, interstitial
 * and rewarded loaders, one banner request per size, and the current remote configuration. The
 * init block registers the manager and posts task 1, which runs configure. configure picks a demo,
 * cached or default configuration and either applies it at once or hands the manager to a
 * ConfigLoader. applyRemoteConfig stores the result and calls onInitializationComplete, which
 * rebuilds every loader with the configured floors, sets isInitialized and notifies the init
 * listeners through task 15. Most public calls wrap their work in a ManagerTask posted to
 * CASHandler, and the task's type byte selects the action.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.ConfigLoader
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.mediation.BannerRequest
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.services.FlagStorage
import com.velvovik.internal.services.ManagerCallbackHolder
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson
import java.util.concurrent.Callable

@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
internal class MediationManagerImpl(builder: CasManagerBuilder) : MediationManager,
    MediationInternalEvents {

    /**
     * Bit mask of enabled ad types, with 1 for banner, 2 for interstitial and 4 for rewarded, so
     * 0b101 enables banners and rewarded ads.
     */
    private var enabledFlags = builder.getEnabledAdTypes()
    /**
     * Holds one BannerRequest per AdSize, and onInitializationComplete replaces the whole map with
     * floor-aware clones.
     */
    private var bannerGroups = HashMap<AdSize, BannerRequest>()
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()
    private val managerId = builder.getCasId()
    private var remoteConfig = RemoteConfig()

    override val managerID get() = managerId
    /**
     * Has no initializer: the init block assigns it, and onInitializationComplete replaces it
     * through withFloors.
     */
    var interstitialGroup: MediationLoader
        private set
    var rewardedGroup: MediationLoader
        private set

    @Volatile
    var isInitialized = false
        private set

    override var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // Only a non-null but empty destination URL is rejected. A null value or a null URL is
            // stored as given.
            field = if (value?.destinationURL?.isEmpty() == true) {
                Log.e(
                    "CAS.AI", "Last Page Ad should always have a non-empty destination URL." +
                            " Please fill ad fields and try again to apply the content."
                )
                null
            } else {
                value
            }
        }

    override fun isInterstitialReady(): Boolean {
        // Flag 2 marks interstitial ads as enabled
        if (enabledFlags and 2 != 2) return false
        // Needs the interstitial bit, an interstitial delay below 1, and a loader with a request
        // available.
        return FullScreenContentWrapper.getInterstitialDelay() < 1 && interstitialGroup.isRequestAvailable(this)
    }

    override fun isRewardedAdReady(): Boolean {
        // Flag 4 marks rewarded ads as enabled
        if (enabledFlags and 4 != 4) return false
        // When the setting allows it, an available interstitial also counts as ready. This
        // fallback does not check the interstitial bit or the interstitial delay.
        return rewardedGroup.isRequestAvailable(this)
                || (CAS.settings.allowInterstitialAdsWhenVideoCostAreLower &&
                interstitialGroup.isRequestAvailable(this))
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the type's flag must be set, so a flag of 0 always reports true.
        return enabledFlags and flag == flag
    }

    override fun setEnabled(type: AdType, enable: Boolean) {
        if (Services.isDebugMode) {
            Log.v("CAS.AI", "Set enabled processing by user of type $type to $enable")
        }
        // The change is applied later by task 7 through runOnWorker, not inside this call.
        CASHandler.runOnWorker(ManagerTask(7, type, enable))
    }

    fun configure(builder: CasManagerBuilder) {
        Services.applyBuilder(builder)
        val applicationContext = Services.contextService.context.applicationContext
        val idKey = AdErrors.storageKey(this)
        // Prefers the cached configuration and falls back to the default one; loadedConfig stays
        // null when neither exists.
        var loadedConfig = RemoteConfig.loadCached(applicationContext, idKey)
        if (loadedConfig == null)
            loadedConfig = RemoteConfig.loadDefault(applicationContext, idKey)
        if (Services.isDemoAdMode()) {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [DEMO] Ad configuration applied for Test only")
            }
            // The demo configuration is parsed with Gson from the "testMediationData" setting, or
            // is an empty RemoteConfig when that setting is absent.
            remoteConfig = Services.readSetting("testMediationData")
                ?.let { Gson().fromJson(it, RemoteConfig::class.java) } ?: RemoteConfig()
            val config = remoteConfig
            if (config.admobAppId == null) config.admobAppId = "ca-app-pub-0000000000000000~0000000000"
            // Floors fall by provider position: with 3 providers they are 0.003, 0.002 and 0.001.
            val floors = FloatArray(config.providers.size) { (config.providers.size - it) / 1000f }
            config.bannerFloors = floors
            config.interstitialFloors = floors
            config.rewardedFloors = floors
            // Merges the cached or default data into the demo configuration, which keeps its own
            // test floors.
            if (loadedConfig != null) config.merge(loadedConfig)
            // The test content is set only when the app has not already supplied its own.
            if (lastPageAdContent == null) {
                lastPageAdContent = LastPageAdContent(
                    title = "CAS.AI Test Ad",
                    destinationURL = "https://ads-sdk.example",
                    iconURL = "https://ads-sdk.example/img/test/round-logo.png",
                    contentText = "Nice job! You're displaying test ad from CAS.AI.",
                    imageURL = "https://media.example/data/test_bg.jpg",
                )
            }
            // A manager id with no '.' finishes the demo setup locally without ConfigLoader; an id
            // with a dot falls through to the loader below.
            if (!managerId.contains('.')) {
                applyRemoteConfig(null, null)
                return
            }
        } else if (loadedConfig != null) {
            remoteConfig = loadedConfig
            // A complete cached configuration is applied directly. An incomplete one is kept as
            // remoteConfig while a fresh one is still requested.
            if (remoteConfig.isComplete) {
                if (Services.isDebugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Initialization: remote configuration applied from cache")
                }
                applyRemoteConfig(loadedConfig, null)
                return
            }
        } else {
            remoteConfig = RemoteConfig()
        }

        // The framework tag is "name_version", or null when the builder has no framework name.
        try {
            ConfigLoader(applicationContext, this).apply {
                prepare(
                    applicationContext,
                    managerId,
                    enabledFlags,
                    builder.getFrameworkName()?.let { "${it}_${builder.getFrameworkVersion()}" }
                )
                run()
            }
        } catch (e: Throwable) {
            Log.e("CAS.AI", "Initialization. Invalid request body: ${e.javaClass.name}", e)
            // On any exception the loaded configuration is applied with a "Verification failed"
            // error; if it is null, the current remoteConfig is used instead.
            applyRemoteConfig(loadedConfig, "Verification failed")
        }
    }

    /**
     * Remembers the last error given to applyRemoteConfig; it is reported as the error in
     * InitialConfiguration.
     */
    private var lastConfigError: String? = null

    fun applyRemoteConfig(newData: RemoteConfig?, error: String?) {
        // The same non-null error twice in a row is ignored. A null error always passes and clears
        // the remembered one.
        if (error != null && error == lastConfigError) return
        lastConfigError = error
        if (newData != null) {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization: apply new remote configuration")
            }
            // In demo mode new data is merged into the demo configuration; otherwise it replaces
            // the configuration.
            if (Services.isDemoAdMode()) {
                remoteConfig.merge(newData)
            } else {
                remoteConfig = newData
            }
        } else if (error == "Connection failed") {
            if (initListeners.root != null) {
                CASHandler.awaitMain(0L, ManagerTask(15))
            }
            return
        }

        // Any other error without data still applies the current remoteConfig and completes
        // initialization.
        Services.applyConfig(remoteConfig)

        onInitializationComplete()
    }

    fun onInitializationComplete() {
        // Completion is repeated later by task 19 when the services are not ready yet
        if (Services.postponeRequest(ManagerTask(19))) {
            return
        }

        val text: String
        if (Services.isDemoAdMode()) {
            val version = CAS.getSDKVersion()
            val flags = enabledFlags.toString(2)
            text = "complete in TEST AD MODE for enabled placements: $flags\n" +
                    "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                    "Make sure you replace these test ad mode to FALSE before publishing your app." +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$version] $text")
        } else {
            val version = CAS.getSDKVersion()
            val id = managerId
            val flags = enabledFlags.toString(2)
            val source = remoteConfig.region
            text = "complete with id: $id for enabled placements: $flags in $source"
            Log.println(Log.DEBUG, "CAS.AI", "Initialization [$version] $text")
        }

        // configure checks isComplete on a loaded configuration to decide whether it can skip
        // fetching.
        remoteConfig.isComplete = true
        Services.storage().save(remoteConfig)

        isInitialized = true

        // Each banner size adds its bit to the mask. Two sizes with flags 1 and 4, for example,
        // save the value 5.
        val newBannerGroups = HashMap<AdSize, BannerRequest>(bannerGroups.size)
        var bannerSizeFlags = 0
        for (group in bannerGroups) {
            bannerSizeFlags = bannerSizeFlags or AdErrors.sizeFlag(group.key)
            newBannerGroups[group.key] = group.value.cloneWithQueue(remoteConfig, remoteConfig.bannerFloors)
        }
        bannerGroups = newBannerGroups
        if (bannerSizeFlags != 0) {
            // The sizes are saved only when at least one banner group exists.
            FlagStorage.saveBannerFlags(Services.preferences(), bannerSizeFlags)
        }

        interstitialGroup = interstitialGroup.withFloors(remoteConfig, remoteConfig.interstitialFloors)
        rewardedGroup = rewardedGroup.withFloors(remoteConfig, remoteConfig.rewardedFloors)

        // Providers are freed only after every loader has been rebuilt from them.
        for (provider in remoteConfig.providers) {
            provider.freeMemory()
        }

        // Task 15 has no branch in run(); its work is in call(), so it goes through awaitMain.
        if (initListeners.root != null) {
            CASHandler.awaitMain(0L, ManagerTask(15))
        }
    }

    /**
     * Returns a copy of the bidding or waterfall units. The result is null for other ad types or
     * for a banner size with no group.
     */
    override fun getData(type: AdType, bidding: Boolean, size: AdSize?): List<MediationUnit>? {
        val group: MediationLoader? = when {
            type == AdType.Interstitial -> interstitialGroup
            type == AdType.Rewarded -> rewardedGroup
            type == AdType.Banner -> bannerGroups[size]
            else -> null
        }
        return group?.run {
            if (bidding) biddingManager.units.toList()
            else waterfallManager.units.toList()
        }
    }


    //region Public Manager protocol

    override fun setHandler(
        handler: MediationInternalEvents.Handler?,
        type: AdType,
        size: AdSize?
    ) {
        // A handler for a banner size with no group yet is silently dropped.
        when {
            type == AdType.Interstitial -> interstitialGroup.eventsHandler = handler
            type == AdType.Rewarded -> rewardedGroup.eventsHandler = handler
            type == AdType.Banner ->
                bannerGroups[size]?.eventsHandler = handler
        }
    }

    override val isFullscreenAdVisible: Boolean
        get() = FullScreenContentWrapper.getCurrentAgent() != null

    override val isDemoAdMode: Boolean
        get() = Services.isDemoAdMode()


    override fun loadInterstitial() = CASHandler.runOnWorker(ManagerTask(2))

    override fun showInterstitial(activity: Activity, callback: AdCallback?) =
        showInterstitialAd(0, activity, callback)

    override fun loadRewardedAd() = CASHandler.runOnWorker(ManagerTask(3))

    /**
     * Unlike interstitials, no delay check is made; the show runs as task 4 on the handler.
     */
    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        if (enabledFlags and 4 != 4) {
            callback?.onShowFailed(AdErrors.toMessage(1002))
            return
        }
        val data = FullScreenContentWrapper(rewardedGroup, callback)
        CASHandler.post(ManagerTask(4, data, activity))
    }

    /**
     * Tasks 16 to 18 install, clear or skip the shared app-return handler held in Services.
     */
    override fun enableAppReturnAds(callback: AdCallback) =
        CASHandler.runOnWorker(ManagerTask(16, callback))

    override fun disableAppReturnAds() = CASHandler.runOnWorker(ManagerTask(17))

    override fun skipNextAppReturnAds() = CASHandler.runOnWorker(ManagerTask(18))

    //endregion


    fun showInterstitialAd(showDelay: Int, activity: Activity, callback: AdCallback?) {
        // A disabled interstitial fails with code 1002, and one still in its delay fails with code
        // 2001, before anything is posted.
        if (enabledFlags and 2 != 2) {
            callback?.onShowFailed(AdErrors.toMessage(1002))
            return
        }
        val waitTime = FullScreenContentWrapper.getInterstitialDelay()
        if (waitTime > 0) {
            if (Services.isDebugMode) {
                // The wait time is divided by 1000 to log it as seconds.
                Log.d("CAS.AI", "Interstitial ad will be available in ${waitTime / 1000} seconds")
            }
            callback?.onShowFailed(AdErrors.toMessage(2001))
            return
        }
        val data = FullScreenContentWrapper(interstitialGroup, callback)
        // The requested show delay travels with the wrapper into task 4.
        data.setShowDelay(showDelay)
        CASHandler.post(ManagerTask(4, data, activity))
    }

    fun loadBannerAd(container: BannerView, content: BannerContent?) {
        // Reuses the request for this container size, so each size ever has only one
        // BannerRequest.
        val group = bannerGroups[container.getSize()]
        if (group != null) {
            group.tryLoad(container, content)
            return
        }
        // Before initialization the request gets empty floors; onInitializationComplete later
        // clones it with the configured banner floors.
        val request = BannerRequest(
            AdType.Banner,
            remoteConfig,
            if (isInitialized) remoteConfig.bannerFloors else FloatArray(0),
            container.getSize()
        )
        request.manager = this
        // Before initialization the size is not saved here, because completion saves the flags of
        // all groups together.
        if (isInitialized) {
            FlagStorage.saveBannerFlags(Services.preferences(), AdErrors.sizeFlag(container.getSize()))
        }
        bannerGroups[container.getSize()] = request
        request.tryLoad(container, content)
    }

    /**
     * The last flag is true when either the CCPA or the GDPR privacy setting applies.
     */
    fun createInitialConfiguration(): InitialConfiguration {
        return InitialConfiguration(
            lastConfigError,
            this,
            remoteConfig.region,
            Services.privacySettings.isAppliesCCPA || Services.privacySettings.isAppliesGDPR
        )
    }

    val appID: String
        get() = remoteConfig.appId

    val configKey: String
        get() = remoteConfig.configKey

    /** The configuration's AdMob unit of app-open ads. */
    val appOpenAdUnit: String?
        get() = remoteConfig.appOpenAdUnit

    /**
     * Declared before the init block so that it is already created when the builder's listener is
     * added there.
     */
    val initListeners = CASEvent<InitializationListener>()

    /**
     * Runs after every property initializer above it, so remoteConfig and initListeners exist
     * here; the loaders start with empty floors until initialization completes.
     */
    init {
        val floors = FloatArray(0)
        interstitialGroup = MediationLoader(AdType.Interstitial, remoteConfig, floors, null)
        rewardedGroup = MediationLoader(AdType.Rewarded, remoteConfig, floors, null)
        builder.getInitializationListener()?.let { initListeners.add(it) }
        interstitialGroup.manager = this
        rewardedGroup.manager = this
        Services.registerManager(this)
        CASHandler.post(ManagerTask(1, builder))
    }

    // Work item run on the handler; type selects the action, payload and extra are its arguments
    internal inner class ManagerTask(
        private val type: Byte,
        private val payload: Any? = null,
        private val extra: Any? = null
    ) : Runnable, Callable<Unit> {

        override fun run() {
            // Codes with no branch here, such as 15, do nothing when run.
            when (type.toInt()) {
                1 -> configure(payload as CasManagerBuilder)
                2 -> {
                    interstitialGroup.resetState()
                    interstitialGroup.request()
                }
                3 -> {
                    rewardedGroup.resetState()
                    rewardedGroup.request()
                }
                4 -> (payload as FullScreenContentWrapper).show(extra as Activity)
                7 -> applyEnabledFlag(payload as AdType, extra as Boolean)
                11 -> loadBannerAd(payload as BannerView, extra as? BannerContent)
                16 -> Services.appReturnHandler =
                    ManagerCallbackHolder(this@MediationManagerImpl, payload as AdCallback)
                17 -> {
                    val holder = Services.appReturnHandler
                    // Clears the shared handler only when it has no manager or belongs to this
                    // manager, so another manager's handler stays in place.
                    if (holder?.manager == null || holder.manager == this@MediationManagerImpl) {
                        Services.appReturnHandler = null
                    }
                }
                18 -> Services.appReturnHandler?.skipNext()
                19 -> {
                    onInitializationComplete()
                }
            }
        }

        /**
         * Only type 15 does work here. It reads next before each callback, so a listener that
         * changes the list during the callback does not break the walk; an exception from one
         * listener is logged and the walk continues.
         */
        override fun call() {
            if (type.toInt() == 15) {
                val config = createInitialConfiguration()
                var node = initListeners.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onCASInitialized(config)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    node = next
                }
                // After a connection failure the listeners stay registered so a later completion
                // reaches them again.
                if (config.error != "Connection failed") {
                    initListeners.clear()
                }
            }
        }
    }

    /**
     * Enabling persists the new mask and re-requests ads of that type. Disabling only clears the
     * bit in memory: for example, 0b011 with interstitial disabled becomes 0b001, and nothing is
     * saved.
     */
    private fun applyEnabledFlag(type: AdType, enable: Boolean) {
        val flag = type.toFlag()
        if (enable) {
            enabledFlags = enabledFlags or flag
            FlagStorage.saveEnabledFlags(Services.preferences(), enabledFlags)
            when (flag) {
                // 1: banner, 2: interstitial, 4: rewarded
                1 -> for (group in bannerGroups) {
                    group.value.request()
                }
                2 -> interstitialGroup.retryRequest()
                4 -> rewardedGroup.retryRequest()
            }
        } else {
            enabledFlags = enabledFlags and flag.inv()
        }
    }

}
