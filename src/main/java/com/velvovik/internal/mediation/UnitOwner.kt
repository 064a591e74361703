package com.velvovik.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit

/**
 * What runs a unit: the waterfall ([AgentManager]) or the bidding handler ([UnitListener]).
 */
interface UnitOwner {
    /** The agent leaves its unit to be shown. */
    fun releaseAgent(agent: MediationAgent)

    /** The unit's state changed. */
    fun onUnitChanged(unit: MediationUnit)
}

/**
 * The waterfall's view: tag, format, banner size and context.
 */
interface AgentManager : UnitOwner {
    fun getTag(): String

    fun getAdType(): AdType

    fun getAdSize(): AdSize?

    fun getContext(): Context?
}

/**
 * The bidding handler's view of the same data, as properties.
 */
interface UnitListener : UnitOwner {
    val adType: AdType

    val adSize: AdSize?

    val context: Context?

    val logTag: String
}

/** Told when an agent's ad loads or fails. */
interface AgentLoadListener {
    fun onLoaded(agent: MediationAgent)

    fun onFailedToLoad(agent: MediationAgent)
}
