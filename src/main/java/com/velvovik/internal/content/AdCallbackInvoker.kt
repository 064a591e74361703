/*
 * Delivers one ad event to a nullable AdCallback: postEvent stores an event code and argument,
 * then hands this Runnable to CASHandler.main, whose run dispatches them through invokeCallback.
 * The fields are read when run executes, so the latest postEvent wins; a null callback means
 * nothing is posted.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler

class AdCallbackInvoker(private val callback: AdCallback?) : Runnable {

    companion object {
        const val EVENT_CLICK = 0
        const val EVENT_COMPLETE = 1
        const val EVENT_CLOSED = 2
        const val EVENT_SHOW_FAILED = 3
        const val EVENT_DISMISS = 4
        const val EVENT_SHOWN = 5
        const val EVENT_PAID = 6
        /**
         * 5 or 6 is binary 101 or 110, giving 7.
         */
        const val EVENT_SHOWN_AND_PAID = EVENT_SHOWN or EVENT_PAID
    }

    private var event: Int = -1
    private var arg: Any = Unit

    /**
     * Failures, including a bad cast of arg, are logged and not rethrown; codes with no branch,
     * like the initial -1, do nothing.
     */
    private fun invokeCallback(callback: AdCallback, event: Int, arg: Any?) {
        try {
            when (event) {
                EVENT_CLICK -> callback.onClicked()
                EVENT_COMPLETE -> callback.onComplete()
                EVENT_CLOSED -> callback.onClosed()
                EVENT_SHOW_FAILED -> callback.onShowFailed(arg as String)
                // Dismissal becomes a show failure then a close, both with the same arg.
                EVENT_DISMISS -> {
                    invokeCallback(callback, EVENT_SHOW_FAILED, arg)
                    invokeCallback(callback, EVENT_CLOSED, arg)
                }
                EVENT_SHOWN -> callback.onShown(arg as AdStatusHandler)
                // Callbacks lacking AdPaidCallback skip this silently.
                EVENT_PAID -> (callback as? AdPaidCallback)?.onAdRevenuePaid(arg as AdStatusHandler)
                EVENT_SHOWN_AND_PAID -> {
                    invokeCallback(callback, EVENT_SHOWN, arg)
                    invokeCallback(callback, EVENT_PAID, arg)
                }
            }
        } catch (error: Throwable) {
            Log.e("CAS.AI", "Callback: $event: ${error.javaClass.name}", error)
        }
    }

    override fun run() {
        val callback = this.callback
        if (callback != null) {
            invokeCallback(callback, event, arg)
        }
    }

    fun postEvent(event: Int, arg: Any = Unit) {
        this.event = event
        this.arg = arg
        if (callback != null) {
            CASHandler.main(this)
        }
    }
}
