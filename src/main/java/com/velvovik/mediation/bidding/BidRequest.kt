/*
 * Declares what a bidding unit can read from one auction round (context, banner size, auction id,
 * and floor as a number and as text) and the builders it can use to write its bid request body.
 * Each append and create method except createBody takes the JSONStringer being written and returns
 * one, so calls can be chained. createBody takes only a maximum timeout.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import org.json.JSONStringer

/**
 * One auction round's request: what a bidding unit puts in its network's bid request
 * (OpenRTB parts).
 */
interface BidRequest {
    val context: Context
    val adSize: AdSize?
    val auctionId: String
    val floor: Double
    val floorStr: String

    fun isValidUserIP(): Boolean
    fun getAdvertId(): String
    fun appendAppInfo(store: JSONStringer): JSONStringer
    fun appendBanner(size: AdSize?, content: JSONStringer): JSONStringer
    fun appendBanner(content: JSONStringer): JSONStringer
    fun appendBodyInfo(store: JSONStringer): JSONStringer
    fun appendDeviceInfo(store: JSONStringer): JSONStringer
    fun appendImpInfo(store: JSONStringer): JSONStringer
    fun appendNativeAd(optVideo: Boolean, store: JSONStringer): JSONStringer
    fun appendRegsInfo(store: JSONStringer): JSONStringer
    fun appendScreenSize(store: JSONStringer): JSONStringer
    fun appendScreenSizeDP(store: JSONStringer): JSONStringer
    fun appendUserInfo(store: JSONStringer): JSONStringer
    fun createApp(id: String, publisherId: String, store: JSONStringer): JSONStringer
    fun createBody(maxTimeout: Int): JSONStringer
    fun createImp(placementId: String, manager: String?, managerVer: String?, store: JSONStringer): JSONStringer
    /**
     * Extra user fields are passed as name and value pairs.
     */
    fun createUser(store: JSONStringer, vararg ext: Pair<String, Any>): JSONStringer
    fun endImp(store: JSONStringer): JSONStringer
}
