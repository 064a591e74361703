package com.velvovik.internal

import android.util.Log

/**
 * Logs a failure as "prefix + cause" with its stack trace.
 */
object AdLogger {
    fun logError(cause: Any?, prefix: String, tag: String, error: Throwable?) {
        // The cause is appended after the prefix; a null cause prints as null.
        Log.e(tag, prefix + cause, error)
    }

    fun w(cause: Any?, prefix: String, tag: String, error: Throwable?) {
        Log.w(tag, prefix + cause, error)
    }
}
