package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit

/**
 * A waterfall entry whose agent is not created yet (status 1).
 */
class NetworkUnit(info: MediationInfo, cpm: Double) : MediationUnit(info) {
    init {
        // The cpm is set up front, before any agent exists.
        this.cpm = cpm
        statusCode = 1
    }
}
