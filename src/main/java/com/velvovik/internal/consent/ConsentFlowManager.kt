/*
 * Runs one consent dialog at a time and reports its outcome to a dismiss listener. A default
 * ConsentFlow waits in pendingFlow until builder settings adjust or disable it. When remote config
 * arrives, the flow is either answered at once or handed to showFlow on the main thread. showFlow
 * picks a ConsentPlatform and stores it in platform. It then either finishes straight away from
 * the platform's status or posts the platform to run, and the platform later calls back
 * onPlatformResult. Every outcome reaches finishFlow, which clears the state and posts
 * onPostDismiss to map the status, call the listener and end the consent update.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.LogTagged
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.impl.CasManagerBuilder
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

class ConsentFlowManager : LogTagged {

    override fun getTag(): String =
        "Consent Flow"

    /**
     * Last gdprStatus from remote config. It starts at 1, so before any config arrives showFlow
     * neither skips the dialog (as for 0) nor gets the UMP condition from this value (as for 2).
     */
    private var gdprStatus = 1

    /**
     * The platform that owns the current dialog. While it is non-null, showFlow rejects any other
     * flow with 13.
     */
    var platform: ConsentPlatform? = null
        private set

    /**
     * Raised when a flow is scheduled or started. It is lowered by finishFlow and again by
     * onPostDismiss.
     */
    private var presenting = false

    val isPresenting: Boolean
        get() = presenting

    /**
     * Flow for automatic presentation. The first onConsentDataUpdated or showFlow call sets it to
     * null, so builder settings apply only before then and automatic presentation happens at most
     * once.
     */
    private var pendingFlow: ConsentFlow? = ConsentFlow()

    fun applyBuilderSettings(builder: CasManagerBuilder) {
        // Does nothing once the pending flow has been consumed or when the builder carries no
        // flow.
        val flow = pendingFlow ?: return
        val builderFlow = builder.getConsentFlow() ?: return

        when {
            // A disabled builder flow drops the pending flow, so onConsentDataUpdated will neither
            // present a dialog nor notify a listener.
            !builderFlow.isEnabled -> {
                if (Services.isDebugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Auto present disabled")
                }
                pendingFlow = null
                return
            }
            builderFlow.dismissListener != null -> flow.withDismissListener(builderFlow.dismissListener)
        }

        builderFlow.uiContext?.let { flow.withUIContext(it) }
        builderFlow.privacyPolicyUrl?.let { flow.withPrivacyPolicy(it) }
    }

    fun onConsentDataUpdated(data: RemoteConfig) {
        // gdprStatus is recorded on every call, even when no pending flow is left, because later
        // showFlow calls read it.
        gdprStatus = data.gdprStatus
        val consent = pendingFlow ?: return
        pendingFlow = null
        // A flow that is not enabled is dropped without any listener call.
        if (!consent.isEnabled) return

        // A gdprStatus of 0 skips the dialog. It reports 5 (unavailable) when privacy settings say
        // GDPR applies, otherwise 4 (not required), and unlike showFlow it does not go through
        // finishFlow.
        if (gdprStatus == 0) {
            val status = if (Services.privacySettings.isAppliesGDPR) 5 else 4
            notifyDismiss(status, consent.dismissListener)
            return
        }
        if (Services.isDebugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")
        }
        // presenting is raised before the post, so isPresenting is already true in the gap before
        // showFlow runs.
        presenting = true
        CASHandler.main(Runnable { presentFlowAsync(this, consent) })
    }

    /**
     * Automatic presentation passes presented = false, so GoogleUmpPlatform finishes at once when
     * consent is already obtained or not required.
     */
    private fun presentFlowAsync(manager: ConsentFlowManager, consent: ConsentFlow) = manager
        .showFlow(consent, false)

    fun showFlow(flow: ConsentFlow, presented: Boolean) {
        // Clearing pendingFlow first stops a later onConsentDataUpdated from presenting a second
        // dialog.
        pendingFlow = null
        if (platform != null) {
            // Another platform is already presented
            notifyDismiss(13, flow.dismissListener)
            return
        }
        if (gdprStatus == 0) {
            // finishFlow posts onPostDismiss with a null listener. The listener therefore hears
            // the raw 4 or 5 from the next lines, while onPostDismiss still resets state and ends
            // the consent update.
            finishFlow(5, null)
            val status = if (Services.privacySettings.isAppliesGDPR) 5 else 4

            notifyDismiss(status, flow.dismissListener)
            return
        }
        // An explicit uiContext makes the flow forced: it is reported to Services as resumed, and
        // the platform will neither wait nor retry. Without one, the current activity (possibly
        // null) is used, and the platform may wait for an activity.
        var activity = flow.uiContext
        val forceShow = if (activity == null) {
            activity = Services.contextService.activityOrNull
            false
        } else {
            Services.onActivityResumed(activity)
            true
        }
        val context = activity?.applicationContext ?: Services.contextService.contextOrNull
        // Without any context no platform can be built, so the flow ends with 12.
        if (context == null) {
            finishFlow(12, null)
            notifyDismiss(12, flow.dismissListener)
            return
        }
        presenting = true

        // The UMP class is looked up by name so the flow still works without that library, and any
        // Throwable counts as absent. UMP is then chosen only when gdprStatus is 2 or an IAB
        // vendor consents entry is stored.
        val platformClass = try {
            Class.forName("com.google.android.ump.UserMessagingPlatform")
        } catch (e: Throwable) {
            null
        }

        // Falls back to the simple platform when UMP is missing or cannot be created
        val platform = (if (platformClass != null
            && (gdprStatus == 2 || IabConsentPrefs.hasVendorConsents())
        ) {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Google User Messaging platform")
            }
            try {
                GoogleUmpPlatform(context)
            } catch (e: Exception) {
                null
            }
        } else null) ?: run {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Simple GDPR platform")
            }
            SimpleGdprPlatform()
        }
        // All fields are set before the platform becomes current, because run and the result
        // callbacks read them.
        platform.presented = presented
        platform.dismissListener = flow.dismissListener
        platform.privacyPolicyUrl = flow.privacyPolicyUrl
        platform.activity = activity
        platform.forceShow = forceShow
        this.platform = platform

        // A non-zero status ends the flow at once through notifyResult. A status of 0 posts the
        // platform's run to the main thread to present the form.
        val status = platform.status
        if (status == 0) {
            CASHandler.main(platform)
        } else platform.notifyResult(status)
    }

    fun onPlatformResult(platform: ConsentPlatform, result: Int) {
        // Results from a platform that is no longer current are ignored, such as a delayed retry
        // arriving after the flow ended.
        if (this.platform != platform) return

        // Non-forced flows tolerate two results. 14 is ignored so the platform can move to another
        // activity, and 12 retries presentIfCurrent after 500 ms. If the platform has no activity,
        // 12 falls through and finishes the flow.
        if (!platform.forceShow) {
            when (result) {
                14 -> return
                12 -> platform.activity?.let { activity ->
                    CASHandler.main(500, Runnable { presentIfCurrent(platform, activity) })
                    return
                }
            }
        }
        finishFlow(result, platform.dismissListener)
        // Releases the activity and listener references held by the finished platform.
        platform.activity = null
        platform.dismissListener = null
    }


    /**
     * The retry runs only while this platform is still current and still on the same activity;
     * otherwise it is dropped without a result.
     */
    private fun presentIfCurrent(platform: ConsentPlatform, activity: Activity) {
        if (this.platform == platform) {
            if (activity == platform.activity) platform.presentOn(activity)
        }
    }

    private fun finishFlow(result: Int, listener: ConsentFlow.OnDismissListener?) {
        // State is cleared synchronously so a new showFlow can start at once, while the listener
        // call is deferred through CASHandler.post.
        platform = null
        presenting = false
        CASHandler.post(Runnable { onPostDismiss(result, this, listener) })
    }

    private fun notifyDismiss(result: Int, listener: ConsentFlow.OnDismissListener?) {
        if (Services.isDebugMode) {
            val status = when (result) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            }

            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Status: $status")
        }

        // The listener always runs on the main thread; without a listener only the debug log
        // remains.
        if (listener == null) return
        CASHandler.main(Runnable { invokeDismissListener(listener, result, this) })
    }

    private fun invokeDismissListener(
        listener: ConsentFlow.OnDismissListener,
        result: Int,
        manager: ConsentFlowManager
    ) {
        // Exceptions from the listener are caught and logged so they do not escape into the
        // handler.
        try {
            listener.onConsentFlowDismissed(result)
        } catch (e: Throwable) {
            val error = e.javaClass.name
            Log.e("CAS.AI", "Consent Flow on dismiss listener error: $error", e)
        }
    }

    private fun onPostDismiss(
        result: Int,
        manager: ConsentFlowManager,
        listener: ConsentFlow.OnDismissListener?
    ) {
        // The raw platform result is mapped by privacy settings before the listener sees it. The
        // consent update ends after the listener call has been dispatched.
        val status = Services.privacySettings.mapStatus(result)
        manager.presenting = false
        manager.notifyDismiss(status, listener)
        Services.endConsentUpdate()
    }
}
