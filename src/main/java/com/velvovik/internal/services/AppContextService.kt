/*
 * Tracks the app's current activity and foreground state by registering itself for the
 * application's activity lifecycle callbacks as it is built. Created and resumed activities
 * replace a weak reference that activityOrNull reads. That getter skips a finishing activity, and
 * context then falls back to the application. A weak-keyed set of started activities marks a trip
 * to the background when it empties, and the next resume from the callbacks then calls the
 * app-return handler once.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Follows the app's activities: the one on screen, whether the app is in the foreground, and its
 * returns from the background.
 */
class AppContextService(
    override val application: Application,
    activity: Activity?
) : ContextService, Application.ActivityLifecycleCallbacks {

    private var activityRef = WeakReference(activity)
    // The started activities; the given one may be started before or after this service begins
    private val started: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    private var resumed = activity != null
    private var wentToBackground = false

    init {
        // Its onActivityStarted may have passed before registration; the set ignores a repeat if
        // it comes again.
        activity?.let { started.add(it) }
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

    /**
     * Only the lifecycle callback passes fromApp true. Services passes false, which updates the
     * activity without firing or clearing the pending return.
     */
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
        started.add(activity)
    }

    override fun onActivityResumed(activity: Activity) = onActivityResumed(activity, true)

    override fun onActivityPaused(activity: Activity) {
        resumed = false
    }

    override fun onActivityStopped(activity: Activity) {
        started.remove(activity)
        if (started.isEmpty()) wentToBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check, so destroying an older activity leaves the current one's reference in
        // place.
        if (activityRef.get() === activity) activityRef.clear()
    }
}
