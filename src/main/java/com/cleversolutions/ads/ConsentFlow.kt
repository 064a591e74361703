package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.internal.services.Services

/**
 * The consent (GDPR/CCPA) dialog: shown by [show], or by the SDK after initialization when a
 * manager is built with it and the user's region asks for consent.
 */
class ConsentFlow(val isEnabled: Boolean = true) {
    /**
     * Set only through the with-methods; it is null until then.
     */
    var uiContext: Activity? = null
        private set
    var privacyPolicyUrl: String? = null
        private set
    var dismissListener: OnDismissListener? = null
        private set

    /**
     * Each with-method sets one field and returns this, so calls chain.
     */
    fun withUIContext(activity: Activity): ConsentFlow {
        uiContext = activity
        return this
    }

    fun withPrivacyPolicy(url: String?): ConsentFlow {
        privacyPolicyUrl = url
        return this
    }

    fun withDismissListener(listener: OnDismissListener?): ConsentFlow {
        dismissListener = listener
        return this
    }

    /** Shows the consent dialog now (on [uiContext], else the activity on screen). */
    fun show() {
        // Does not read isEnabled here; it passes this flow to the consent manager.
        Services.consentFlowManager.showFlow(this, true)
    }

    /**
     * A fun interface, so Kotlin callers may pass a lambda.
     */
    fun interface OnDismissListener {
        /** [status]: 3 obtained, 4 not required, 5 unavailable, 10 internal error, 12 no UI
         * context, 13 another dialog is shown. */
        fun onConsentFlowDismissed(status: Int)
    }
}
