package com.velvovik.internal.services

import org.json.JSONObject

/**
 * A server's answer to a request of the SDK: the HTTP [code] and its body or error.
 */
class BidResponse(val code: Int, val body: String?, val errorMessage: String?) {
    /** The body as JSON, or null when it is none. */
    fun toJson(): JSONObject? = try {
        // A null body or one that is not valid JSON both give null.
        body?.let { JSONObject(it) }
    } catch (e: Exception) {
        null
    }
}
