/*
 * Base for a consent dialog that ConsentFlowManager drives. The manager fills the public fields
 * and runs it on the main thread, and subclasses report outcomes through notifyResult to
 * onPlatformResult. run presents only on a live activity. A non-forced flow instead waits while a
 * full-screen ad is showing or no activity exists, until attachActivity or onActivityDestroyed
 * runs it again. A forced flow without a usable activity fails with 12.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.ConsentFlow

abstract class ConsentPlatform: Runnable {

    var presented = false
    var dismissListener: ConsentFlow.OnDismissListener? = null
    var activity: Activity? = null
    var privacyPolicyUrl: String? = null
    var forceShow = false

    abstract fun presentOn(activity: Activity)

    override fun run() {
        val activity = this.activity
        if (activity != null && !activity.isFinishing) {
            if (!forceShow) {
                // Returning without a result leaves the flow waiting for attachActivity to supply
                // another activity.
                if (FullScreenContentWrapper.getCurrentAgent() != null
                    || activity.javaClass.name == "com.google.android.gms.ads.AdActivity"
                ) return
            }
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Present on: ${activity.javaClass.name}")
            }

            presentOn(activity)
        } else if (forceShow) {
            notifyResult(12)
        } else {
            if (Services.isDebugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Waiting for the Activity")
            }
        }
    }

    open fun notifyResult(result: Int) {
        Services.consentFlowManager.onPlatformResult(this, result)
    }

    fun attachActivity(activity: Activity) {
        // Forced flows keep the activity they were given, and re-attaching the same activity is
        // ignored.
        if (forceShow || activity == this.activity) return
        this.activity = activity
        run()
    }

    fun onActivityDestroyed(activity: Activity) {
        if (activity == this.activity) {
            // Reports 14 first, which the manager ignores for non-forced flows. It then moves to
            // the current activity if that is a different one.
            notifyResult(14)
            val nextActivity = Services.contextService.activityOrNull
            if (nextActivity != null && activity != nextActivity) {
                this.activity = nextActivity
                run()
            }
        }
    }

    /** @return status code to finish the flow with at once, or 0 when the form must be presented. */
    abstract val status: Int
}
