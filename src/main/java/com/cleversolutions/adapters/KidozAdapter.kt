/*
 * Connects the Kidoz SDK to the mediation layer as one adapter. prepareSettings fills the app id
 * and token from the mediation settings. getVerifyError checks both values. initMain applies debug
 * mode, subscribes to the EventBus and starts the SDK. The SDK's result comes back through
 * onHandleEvent and is reported with onInitialized. Banner, interstitial and rewarded requests
 * each get their own agent.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.kidoz.KidozBannerAgent
import com.cleversolutions.adapters.kidoz.KidozDebug
import com.cleversolutions.adapters.kidoz.KidozFullscreenAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.a_2.a_3
import com.kidoz.sdk.api.interfaces.a_2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class KidozAdapter : MediationAdapter("Kidoz"), a_2 {

    /**
     * Token read from the settings in prepareSettings and passed to KidozSDK.initialize; it stays
     * empty until prepareSettings finds a value.
     */
    private var token = ""

    override fun getRequiredVersion(): String = ""

    override fun getAdapterVersion() = "8.9.7.4"

    /**
     * Checks run in order, so an empty app id wins over a bad token. For example, app id "abc"
     * with a 10-character token passes the first two checks and fails the integer check.
     */
    override fun getVerifyError(): String {
        if (getAppID().isEmpty()) return "App Id is empty"
        if (token.isEmpty() || token.length > 48) return "App Token must have 1-48 size"
        if (getAppID().toLongOrNull() == null) return "App Id must be an integer"
        return ""
    }

    override fun getVersionAndVerify() = KidozSDK.getSDKVersion()

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Only sizes of at least 320x50 are accepted; a 300x250 request throws because its width
        // is under 320.
        if (size.height < 50 || size.width < 320) throw NotImplementedError()
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        KidozFullscreenAgent(a_3.INTERSTITIAL)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        KidozFullscreenAgent(a_3.REWARDED_VIDEO)

    override fun onDebugModeChanged(debug: Boolean) {
        com.kidoz.sdk.api.general.utils.a_2.a(debug)
        KidozDebug.enabled = debug
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Both values are read again if either one is empty. So a set app id with an empty token
        // is overwritten from the settings too.
        if (getAppID().isEmpty() || token.isEmpty()) {
            val settings = info.readSettings()
            setAppID(settings.optString("AppID", ""))
            token = settings.optString("Token", "")
        }
    }

    override fun onInitError(error: String) {
        onInitialized(false, error)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    override fun initMain() {
        val activity = contextService.activity
        onDebugModeChanged(settings.debugMode)
        // Registers before initialize is called, so a result posted during initialization can
        // reach onHandleEvent.
        EventBus.getDefault().register(this)
        if (KidozSDK.isInitialised()) {
            onInitSuccess()
        } else {
            KidozSDK.initialize(activity, getAppID(), token)
        }
    }

    @Subscribe
    fun onHandleEvent(event: com.kidoz.sdk.api.general.d) {
        // Any other value of b() is ignored and leaves initialization unreported.
        when (event.b()) {
            1 -> onInitSuccess()
            2 -> onInitError("No server result")
            3 -> onInitError("Validation exception")
        }
    }
}
