package com.velvovik.sdk.base

import android.os.Bundle
import android.util.Log

/** The SDK's analytics events, written to the log. */
object CASAnalytics {
    const val eventNameForCrossPromo = "CAS_CrossPromo"

    fun logEvent(name: String, params: Bundle) {
        // Logged at INFO under the tag "CAS.AI", with the params as a map of key to value.
        Log.println(Log.INFO, "CAS.AI", "Analytics $name ${params.keySet().associateWith { params.get(it) }}")
    }
}
