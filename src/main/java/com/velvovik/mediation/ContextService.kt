package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The app's contexts: the application and the activity on screen.
 */
interface ContextService {
    val application: Application

    /** The activity on screen, else the application. */
    val context: Context

    val contextOrNull: Context?

    val activityOrNull: Activity?
}
