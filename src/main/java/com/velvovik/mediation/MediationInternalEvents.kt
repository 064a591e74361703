package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * A manager's units, for the test suite.
 */
interface MediationInternalEvents {
    /** The bidding or waterfall units of a format (and banner size), or null without them. */
    fun getData(type: AdType, bidding: Boolean, size: AdSize?): List<MediationUnit>?

    /** Gives the units' changes of the format to the handler (null: to nobody). */
    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    /**
     * Gets the changes of the format and size it was set for, until another handler or null is
     * set.
     */
    interface Handler {
        /** [eventType] 1 for a bidding unit, 2 for a waterfall unit. */
        fun onEvent(unit: MediationUnit, eventType: Int)
    }
}
