package com.velvovik.sdk.base

import android.os.Handler

/**
 * A task posted to a [Handler] that can be cancelled until it runs.
 */
interface CASJob : Runnable {
    fun getThread(): Handler?

    fun setThread(handler: Handler?)

    fun isActive(): Boolean

    fun cancel()
}
