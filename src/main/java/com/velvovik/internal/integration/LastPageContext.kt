package com.velvovik.internal.integration

import android.app.Activity
import android.content.ContextWrapper
import com.cleversolutions.ads.MediationManager

/** The activity a last-page ad is shown on, with the manager whose content it shows. */
class LastPageContext(activity: Activity, val manager: MediationManager) : ContextWrapper(activity)
