package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.impl.ManagerInfo
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit

/**
 * Error codes and their messages, and small rules shared by the managers.
 */
object AdErrors {
    fun toMessage(code: Int): String = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection detected"
        3 -> "No Fill"
        4 -> "Timeout"
        6 -> "Invalid configuration"
        1001 -> "Ad are not ready. Please try again later"
        1002 -> "Manager is disabled or not initialized"
        2001 -> "Reached cap: interval between impressions not passed"
        2002 -> "Another ad is already displayed"
        2003 -> "The app is not in the foreground"
        else -> "Error $code"
    }

    /** Where a manager's configuration is saved. */
    fun storageKey(manager: MediationManager) = buildKey(ManagerInfo(manager.managerID))

    /**
     * A manager's key is the prefix plus its id, so each manager id has its own entry.
     */
    fun buildKey(info: ManagerInfo) = RemoteConfig.KEY_PREFIX + info.managerID

    /** A banner size's bit: 1 banner, 2 leaderboard, 4 medium rectangle, 8 adaptive. */
    fun sizeFlag(size: AdSize): Int = when {
        // Adaptive is tested first; any size not matched, custom ones too, falls to 1.
        size.isAdaptive -> 8
        size == AdSize.MEDIUM_RECTANGLE -> 4
        size == AdSize.LEADERBOARD -> 2
        else -> 1
    }

    /** Base of the retry delays of automatic loading, in ms. */
    fun getLoadingDelay(settings: AdsSettings): Int = if (settings.loadingMode < 2) 10000 else 30000

    fun destroyUnit(unit: MediationUnit) {
        // Other unit kinds are left as they are.
        when (unit) {
            is MediationAgent -> AgentUtils.destroy(unit)
            is BiddingUnit -> unit.disposeAd()
        }
    }

    fun getActivityInfo(activity: Activity): ActivityInfo =
        activity.packageManager.getActivityInfo(activity.componentName, 0)

    /** After its impression the agent's ad is spent: freed, so that the unit loads again. */
    fun releaseAndPrepareNext(agent: MediationAgent) = AgentUtils.destroy(agent)
}
