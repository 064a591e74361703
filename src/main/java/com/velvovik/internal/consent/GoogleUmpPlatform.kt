/*
 * Presents the consent form of Google's User Messaging Platform and turns its outcomes into result
 * codes for ConsentFlowManager.onPlatformResult. presentOn shows a cached form or requests a
 * consent info update. On success, the consent status decides between ending with 4, 5 or 3 and
 * loading a form, which is cached and then shown. After the form is dismissed, obtained consent
 * ends the flow with 3, and anything else repeats the info check, so the form comes back until
 * consent is obtained or no longer needed. Load and update errors either end the flow with 10 or
 * are retried after 500 ms.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class GoogleUmpPlatform(context: Context) : ConsentPlatform(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * Created in the constructor, so an exception here leaves the constructor, and showFlow
     * catches it and falls back to the simple platform.
     */
    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)
    /**
     * Loaded form waiting to be shown. It is cleared just before showing, so each form is used
     * once and a later presentOn requests fresh info.
     */
    private var consentForm: ConsentForm? = null

    /**
     * A result of 12 lets the manager retry a non-forced flow after 500 ms, and 14 for a destroyed
     * activity is ignored for non-forced flows.
     */
    private fun showForm(form: ConsentForm, activity: Activity?) {
        if (activity == null) {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Required Activity context to shown")
            }
            Services.consentFlowManager.onPlatformResult(this, 12)
            return
        }
        val window = activity.window
        if (window == null) {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Cannot be shown on Activity with null windows")
            }
            Services.consentFlowManager.onPlatformResult(this, 12)
            return
        }
        if (activity.isDestroyed) {
            Services.consentFlowManager.onPlatformResult(this, 14)
        } else {
            consentForm = null
            form.show(activity, this)
        }
    }

    private fun requestConsentInfo(activity: Activity) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(Services.privacySettings.tagForUnderAge == 1)
        val testDevices = CAS.settings.getTestDeviceIDs()
        @Suppress("DEPRECATION")
        val debugSettings = if (Services.isDemoAdMode() || testDevices.isNotEmpty()) {
            val builder = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .setForceTesting(Services.isDemoAdMode())
            for (id in testDevices) {
                builder.addTestDeviceHashedId(id)
            }
            builder.build()
        } else null
        // This object receives both callbacks, and success continues in
        // onConsentInfoUpdateSuccess.
        consentInformation.requestConsentInfoUpdate(activity, params.setConsentDebugSettings(debugSettings).build(), this, this)
    }

    private fun handleFormError(error: FormError): Boolean {
        // Logged at error level even outside debug mode.
        Log.println(Log.ERROR, "CAS.AI", "Consent Flow: ${error.message}")
        // Error codes 2 and 4 are tolerated only for non-forced flows, and the caller retries
        // after a pause. Any other code, or a forced flow, ends the flow with 10.
        if (forceShow || (error.errorCode != 2 && error.errorCode != 4)) {
            Services.consentFlowManager.onPlatformResult(this, 10)
            return false
        }
        return true
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        consentForm = form
        showForm(form, activity)
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        // Retried after a pause while the flow still has its activity.
        if (handleFormError(error))
            // The retry goes through onConsentInfoUpdateSuccess, so the consent status is checked
            // again before a new load.
            CASHandler.main(500, Runnable { if (activity != null) onConsentInfoUpdateSuccess() })
    }

    override fun onConsentFormDismissed(error: FormError?) {
        if (error != null) {
            // This message returns without a result and leaves the flow open. Other errors are
            // logged and then handled like a normal dismissal.
            if (error.message == "Activity is destroyed.") return
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Dismissed with error: ${error.message}")
        }
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            // presented is cleared before reporting 3, so a later status read on this platform
            // finishes at once with obtained.
            presented = false
            Services.consentFlowManager.onPlatformResult(this, 3)
        } else onConsentInfoUpdateSuccess()
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        if (handleFormError(error)) {
            // Retried after a pause, and only while the flow is still on the same activity.
            activity?.let {
                CASHandler.main(500, Runnable { if (activity === it) requestConsentInfo(it) })
            }
        }
    }

    override fun onConsentInfoUpdateSuccess() {
        val status = consentInformation.consentStatus
        // Checks run in order. NOT_REQUIRED gives 4, no available form gives 5, obtained consent
        // gives 3 unless presented is set, and otherwise a form is loaded. For example, with
        // presented true and status OBTAINED, a form is still loaded so it can be shown again.
        when {
            status == ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                Services.consentFlowManager.onPlatformResult(this, 4)
            }
            !consentInformation.isConsentFormAvailable -> {
                Services.consentFlowManager.onPlatformResult(this, 5)
            }
            !presented && status == ConsentInformation.ConsentStatus.OBTAINED -> {
                Services.consentFlowManager.onPlatformResult(this, 3)
            }
            else -> {
                UserMessagingPlatform.loadConsentForm(
                    Services.contextService.context,
                    this, this
                )
            }
        }
    }

    override fun presentOn(activity: Activity) {
        // Called from run once an activity is ready; a cached form skips the info request.
        val form = consentForm
        if (form != null) {
            showForm(form, activity)
        } else requestConsentInfo(activity)
    }

    override val status: Int
        get() {
            // Read by showFlow before presenting, and a non-zero value finishes the flow without
            // any request. With presented set it always returns 0.
            val status = consentInformation.consentStatus
            if (!presented) {
                if (status == ConsentInformation.ConsentStatus.OBTAINED) return 3
                if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) return 4
            }
            return 0
        }
}
