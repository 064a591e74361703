package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * Follows the app's activities: the one on screen, whether the app is in the foreground, and its
 * returns from the background.
 */
class AppContextService(
    override val application: Application,
    activity: Activity?
) : ContextService, Application.ActivityLifecycleCallbacks {

    private var activityRef = WeakReference(activity)
    private var startedCount = if (activity != null) 1 else 0
    private var resumed = activity != null
    private var wentToBackground = false

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override val activityOrNull: Activity?
        get() = activityRef.get()?.takeUnless { it.isFinishing }

    override val context: Context
        get() = activityOrNull ?: application

    override val contextOrNull: Context?
        get() = context

    /** No activity of the app is resumed. */
    val isPaused: Boolean
        get() = !resumed

    fun onActivityResumed(activity: Activity, fromApp: Boolean) {
        activityRef = WeakReference(activity)
        resumed = true
        if (fromApp && wentToBackground) {
            wentToBackground = false
            Services.appReturnHandler?.onAppReturned(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityRef = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) = onActivityResumed(activity, true)

    override fun onActivityPaused(activity: Activity) {
        resumed = false
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) startedCount--
        if (startedCount == 0) wentToBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activityRef.get() === activity) activityRef.clear()
    }
}
