/*
 * Opens CASTestActivity for a given MediationManager and holds that manager only through a weak
 * reference. When the reference is empty or cleared, the manager property falls back to the one
 * kept by the other CASTestActivity class.
 */
package com.velvovik.testsuit

import android.app.Activity
import android.content.Intent
import com.cleversolutions.ads.MediationManager
import java.lang.ref.WeakReference

object TestSuit {

    @JvmStatic
    fun open(activity: Activity, manager: MediationManager) {
        val intent = Intent(activity, CASTestActivity::class.java)
        // Stored before the activity starts so its screens can read the manager when they are
        // created.
        managerRef = WeakReference(manager)
        activity.startActivity(intent)
    }

    private var managerRef: WeakReference<MediationManager>? = null

    val manager: MediationManager?
        get() = managerRef?.get() ?: com.cleversolutions.ads.testsuit.CASTestActivity.manager
}
