package com.cleversolutions.ads

import com.velvovik.internal.AdErrors

/**
 * An error code of the SDK with its message.
 */
class AdError(val code: Int) {
    val message: String
        get() = AdErrors.toMessage(code)

    override fun toString() = message

    /**
     * Two errors are equal exactly when their codes are; the message plays no part.
     */
    override fun equals(other: Any?) = other is AdError && other.code == code

    override fun hashCode() = code

    companion object {
        /** No ad is loaded. */
        const val CODE_NOT_READY = 1001
    }
}
