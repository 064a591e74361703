package com.velvovik.internal.bidding

import android.util.Log

/**
 * Log lines of the form "tag + message" at a given priority.
 */
object AdLog {
    /**
     * The tag and message are joined with no separator; logTag is the log's own tag.
     */
    fun log(tag: String, message: String, priority: Int, logTag: String) {
        Log.println(priority, logTag, tag + message)
    }
}
