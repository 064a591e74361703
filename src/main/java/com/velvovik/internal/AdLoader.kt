package com.velvovik.internal

/** A format that loads its ads by itself, out of the managers' waterfalls. */
interface AdLoader {
    /**
     * Loads apart from any waterfall, but still under one manager's id.
     */
    val managerId: String

    /** The format's name in logs. */
    val formatName: String
}
