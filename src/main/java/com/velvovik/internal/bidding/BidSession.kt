/*
 * Builds the JSON pieces of an OpenRTB-style bid request for one auction and hands them to a
 * bidding unit. placeBid stores the floor, binds the unit, gives it the session's auctionId and
 * then passes the session to unit.bid. Each create and append method writes into a caller-supplied
 * JSONStringer and returns it, so calls must follow the open and close nesting those methods
 * expect. createBody, createApp and createUser leave their object open, and createImp opens an imp
 * array whose entry endImp closes. Device, privacy and targeting values come from Services and
 * CAS.targetingOptions at call time; floor and auctionId are per-session state.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.os.Build
import com.velvovik.internal.AdLogger
import com.velvovik.internal.mediation.LoadTimer
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.floor
import kotlin.math.roundToInt
import org.json.JSONStringer

/**
 * One instance serves one auction; every request built through it shares the same auctionId and
 * the floor set by placeBid.
 */
internal class BidSession(
    override val context: Context,
    override val adSize: AdSize?
) : LoadTimer(), BidRequest {

    /**
     * Generated once per session and reused as the request id, the imp id and the id handed to the
     * unit, so all parts of one request and its response match.
     */
    override val auctionId: String = UUID.randomUUID().toString()

    /**
     * Stays 0.0 until placeBid sets it, so requests built before that carry a zero floor.
     */
    override var floor = 0.0
        private set

    /**
     * True when either an IPv4 or an IPv6 address is known; both being null is the only false
     * case.
     */
    override fun isValidUserIP(): Boolean {
        return Services.deviceInfo.getUserIP() != null
                || Services.deviceInfo.getUserIPv6() != null
    }

    /**
     * Returns an empty string, not null, when no advertising identifier is available.
     */
    override fun getAdvertId(): String {
        return Services.deviceInfo.getAdvertisingIdentifier() ?: ""
    }

    override val floorStr: String
        get() {
            // ENGLISH symbols force a dot separator whatever the device locale; the pattern keeps
            // at most two decimals and drops trailing zeros, so 2.0 gives "2" and 0.456 gives
            // "0.46" (rounded, unlike the truncation in appendImpInfo).
            return DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(floor)
        }

    /**
     * Writes keys into an app object the caller has already opened, as createApp does. The store
     * URL is added only when the installer is the Play Store package; name and ver are skipped
     * when null.
     */
    override fun appendAppInfo(store: JSONStringer): JSONStringer {
        val packageName = context.applicationContext.packageName
        store.key("bundle").value(packageName)
        if (Services.deviceInfo.getInstallerPackageName() == "com.android.vending") {
            store.key("storeurl")
                .value("https://play.google.com/store/apps/details?id=$packageName")
        }
        store.key("privacypolicy").value(1)
        Services.deviceInfo.getAppName()?.let { store.key("name").value(it) }
        Services.deviceInfo.getAppVersion()?.let { store.key("ver").value(it) }
        return store
    }

    // Maps the requested size to the closest standard banner size
    override fun appendBanner(size: AdSize?, content: JSONStringer): JSONStringer {
        // A null size writes no w or h at all.
        if (size != null) {
            val height = size.height
            // Only the height picks the slot: 250 or more gives 300x250, 90 to 249 gives 728x90,
            // anything lower gives 320x50. For example, height 100 maps to 728x90.
            if (height > 249) {
                content.key("w").value(300)
                content.key("h").value(250)
            } else if (height > 89) {
                content.key("w").value(728)
                content.key("h").value(90)
            } else {
                content.key("w").value(320)
                content.key("h").value(50)
            }
        }
        return content
    }

    /**
     * Uses the adSize passed to the constructor.
     */
    override fun appendBanner(content: JSONStringer): JSONStringer {
        return appendBanner(adSize, content)
    }

    /**
     * Writes root-level keys, so it must run while the root object is open; createBody calls it
     * after closing regs.
     */
    override fun appendBodyInfo(store: JSONStringer): JSONStringer {
        store.key("cur").array().value("USD").endArray()
        store.key("tmax").value(2000)
        if (Services.isDemoAdMode()) // The test bid request
            store.key("test").value(1)
        return store
    }

    /**
     * Must be called inside an open device object, as createBody does. The geo object is always
     * written, possibly empty.
     */
    override fun appendDeviceInfo(store: JSONStringer): JSONStringer {
        val deviceInfo = Services.deviceInfo
        store.key("geo").`object`()
        // Country sets type 2, but a known location runs afterwards and overrides it with 1. With
        // neither, type is omitted.
        var type = 0
        deviceInfo.getCountryISO()?.let {
            store.key("country").value(it)
            type = 2
        }
        CAS.targetingOptions.location?.let { location ->
            store.key("lat").value(location.latitude)
            store.key("lon").value(location.longitude)
            store.key("accuracy").value(location.accuracy)
            type = 1
        }
        if (type > 0) store.key("type").value(type)
        store.endObject()

        store.key("ua").value(deviceInfo.getUserAgent())
        // dnt is always sent as 0, while lmt carries the real limit-ad-tracking flag.
        store.key("dnt").value(0)
        store.key("lmt").value(deviceInfo.getLimitAdTracking())
        deviceInfo.getUserIP()?.let { store.key("ip").value(it) }
        deviceInfo.getUserIPv6()?.let { store.key("ipv6").value(it) }
        deviceInfo.getAdvertisingIdentifier()?.let { store.key("ifa").value(it) }

        store.key("devicetype").value(deviceInfo.getDeviceType())
        store.key("make").value(Build.MANUFACTURER)
        store.key("model").value(Build.MODEL)
        store.key("os").value("Android")
        store.key("osv").value(Build.VERSION.RELEASE)
        store.key("language").value(Locale.getDefault().language)
        store.key("carrier").value(deviceInfo.getCarrier())
        store.key("connectiontype").value(Services.networkState.getConnectionType())
        // The MD5 identifier is sent only when the privacy source is anything other than 1.
        if (Services.privacySettings.getSource() != 1) {
            deviceInfo.getTestMD5AdvertIdentifier()?.let {
                store.key("dpidmd5").value(it)
            }
        }
        val metrics = context.resources.displayMetrics
        // Physical pixel size of the current display, not dp; see appendScreenSizeDP for the dp
        // variant.
        store.key("w").value(metrics.widthPixels)
        store.key("h").value(metrics.heightPixels)
        store.key("pxratio").value(metrics.density)
        store.key("ppi").value(metrics.densityDpi)
        // The nested ext object is always opened and closed, even when no vendor identifier
        // exists.
        store.key("ext").`object`()
        deviceInfo.getIdentifierForVendor()?.let {
            store.key("ifv").value(it)
        }
        store.endObject()
        return store
    }

    /**
     * Writes into the open imp object. The floor is truncated, not rounded, to two decimals: 0.456
     * becomes floor(45.6) / 100 = 0.45, so the sent floor never exceeds the stored one.
     */
    override fun appendImpInfo(store: JSONStringer): JSONStringer {
        return store.key("bidfloor")
            .value(floor(floor * 100) / 100)
            .key("bidfloorcur")
            .value("USD")
            .key("secure")
            .value(Services.deviceInfo.getSecureRequest())
    }

    /**
     * The native request is built in its own JSONStringer and stored as a string value, so it
     * appears as escaped JSON text inside the outer object. Assets 1 to 10 are always listed and
     * all are optional (required 0).
     */
    override fun appendNativeAd(optVideo: Boolean, store: JSONStringer): JSONStringer {
        store.key("request").value(
            JSONStringer().`object`().key("native")
                .`object`()
                .key("ver").value("1.2")
                .key("context").value(2)
                .key("contextsubtype").value(20)
                .key("plcmttype").value(11)
                .key("plcmtcnt").value(1)
                .key("aurlsupport").value(0)
                .key("privacy").value(1)
                .key("eventtrackers").array()
                .`object`().key("event").value(1)
                .key("methods").array() // 1: img, 2: js
                .value(1).value(2)
                .endArray()
                .endObject()
                .`object`().key("event").value(2)
                .key("methods").array() // 1: img, 2: js
                .value(1)
                .endArray()
                .endObject()
                .endArray()
                .key("assets").array()
                .`object`().key("id").value(1).key("required").value(0)
                .key("title")
                .`object`()
                .key("len").value(140)
                .endObject()
                .endObject()
                .`object`().key("id").value(2).key("required").value(0)
                .key("img")
                .`object`()
                .key("type").value(1)
                .key("hmin").value(50)
                .key("wmin").value(50)
                .endObject()
                .endObject()
                .`object`().key("id").value(3).key("required").value(0)
                .key("img")
                .`object`()
                .key("type").value(3)
                .key("hmin").value(627)
                .key("wmin").value(1115)
                .endObject()
                .endObject()
                .`object`().key("id").value(4).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(1)
                .key("len").value(25)
                .endObject()
                .endObject()
                .`object`().key("id").value(5).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(2)
                .key("len").value(140)
                .endObject()
                .endObject()
                .`object`().key("id").value(6).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(3)
                .endObject()
                .endObject()
                .`object`().key("id").value(7).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(4)
                .endObject()
                .endObject()
                .`object`().key("id").value(8).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(6)
                .endObject()
                .endObject()
                .`object`().key("id").value(9).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(11)
                .key("len").value(25)
                .endObject()
                .endObject()
                .`object`().key("id").value(10).key("required").value(0)
                .key("data")
                .`object`()
                .key("type").value(12)
                .key("len").value(25)
                .endObject()
                .endObject()
                .apply {
                    // The optional video asset is appended inside the assets array before it is
                    // closed, so it only adds one more entry.
                    if (optVideo) {
                        `object`().key("id").value(11).key("required").value(0)
                            .key("video")
                            .`object`()
                            .key("mimes").array().value("video/mp4").endArray()
                            .key("minduration").value(5)
                            .key("maxduration").value(60)
                            .key("protocols").array() // 2: VAST 2.0, 3: VAST 3.0, 5: VAST 2.0 Wrapper, 6: VAST 3.0 Wrapper
                            .value(2).value(3).value(5).value(6)
                            .endArray()
                            .endObject()
                            .endObject()
                    }
                }
                .endArray()
                .endObject()
                .endObject().toString()
        ).key("ver").value("1.2")
        return store
    }

    /**
     * Must run inside an open regs object. coppa is omitted when the setting is unknown (null),
     * while gdpr is always written as 0 or 1.
     */
    override fun appendRegsInfo(store: JSONStringer): JSONStringer {
        val coppa = Services.privacySettings.isAppliesCOPPA("")
        if (coppa != null) store.key("coppa").value(if (coppa) 1 else 0)
        store.key("ext").`object`()
        store.key("gdpr").value(if (Services.privacySettings.isAppliesGDPR()) 1 else 0)
        store.key("us_privacy").value(Services.privacySettings.getUSPrivacy(""))
        store.endObject()
        return store
    }

    /**
     * Assumes an enclosing object is open and writes only w and h in pixels.
     */
    override fun appendScreenSize(store: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        store.key("w").value(metrics.widthPixels)
        store.key("h").value(metrics.heightPixels)
        return store
    }

    override fun appendScreenSizeDP(store: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        // Converts pixels to dp by dividing by density and rounding; 1080 px at density 2.75 gives
        // 392.7, written as 393.
        store.key("w").value((metrics.widthPixels / metrics.density).roundToInt())
        store.key("h").value((metrics.heightPixels / metrics.density).roundToInt())
        return store
    }

    /**
     * Fills a user object the caller has already opened. Unlike createUser it writes no id and
     * accepts no extra ext pairs.
     */
    override fun appendUserInfo(store: JSONStringer): JSONStringer {
        appendUserTargeting(store)
        store.key("ext").`object`()
        // Consent is sent as the string "1" or "0" only under GDPR and only when consent is known.
        if (Services.privacySettings.getRegulation() == "gdpr") {
            Services.privacySettings.hasConsentGDPR("")?.let {
                store.key("consent").value(if (it) "1" else "0")
            }
        }
        store.endObject()
        return store
    }

    /**
     * Leaves the app object open after appendAppInfo, so the caller must call endObject.
     */
    override fun createApp(
        id: String,
        publisherId: String,
        store: JSONStringer
    ): JSONStringer {
        store.key("app").`object`()
        store.key("id").value(id)
        // An empty publisherId omits the publisher object entirely.
        if (publisherId.isNotEmpty()) {
            store.key("publisher").`object`()
                .key("id").value(publisherId)
                .endObject()
        }
        appendAppInfo(store)
        return store
    }

    /**
     * Opens the root object and leaves it open for the caller to add app, imp and user sections.
     * The device and regs objects are closed here.
     */
    override fun createBody(maxTimeout: Int): JSONStringer {
        val store = JSONStringer().`object`().key("id").value(auctionId)
        // A maxTimeout of zero or less omits the at key.
        if (maxTimeout > 0) store.key("at").value(maxTimeout)

        store.key("device").`object`()
        appendDeviceInfo(store)
        store.endObject()
        store.key("regs").`object`()
        appendRegsInfo(store)
        store.endObject()
        appendBodyInfo(store)
        return store
    }

    override fun createImp(
        placementId: String,
        manager: String?,
        managerVer: String?,
        store: JSONStringer
    ): JSONStringer {
        // Opens the imp array and its single entry without closing them; endImp must follow to
        // close both.
        store.key("imp").array().`object`()
        store.key("id").value(auctionId)
        store.key("tagid").value(placementId)
        if (manager != null) store.key("displaymanager").value(manager)
        if (managerVer != null) store.key("displaymanagerver").value(managerVer)
        appendImpInfo(store)
        return store
    }

    /**
     * Opens the user object and leaves it open for the caller to close.
     */
    override fun createUser(store: JSONStringer, vararg ext: Pair<String, Any>): JSONStringer {
        store.key("user").`object`()
        // The key is written before choosing the value, so each branch below must write exactly
        // one value.
        store.key("id")
        val userId = Services.userId
        when {
            // Id fallback order: app user id if non-empty, then advertising id, then vendor id,
            // then the MD5 identifier.
            userId.isNotEmpty() -> store.value(userId)
            else -> store.value(Services.deviceInfo.getAdvertisingIdentifier()
                 ?: Services.deviceInfo.getIdentifierForVendor()
                 ?: Services.deviceInfo.getTestMD5AdvertIdentifier())
        }
        appendUserTargeting(store)
        store.key("ext").`object`()
        if (Services.privacySettings.getRegulation() == "gdpr") {
            Services.privacySettings.hasConsentGDPR("")?.let {
                store.key("consent").value(if (it) "1" else "0")
            }
        }
        // Extra pairs go into user.ext after the consent entry, in the order given.
        ext.forEach {
            store.key(it.first).value(it.second)
        }
        store.endObject()
        return store
    }

    /**
     * Closes the imp entry and the imp array opened by createImp; calling it without that would
     * break the JSONStringer nesting.
     */
    override fun endImp(store: JSONStringer): JSONStringer {
        return store.endObject().endArray()
    }

    /**
     * Floor must be set before unit.bid, because the unit builds its request from this session
     * during that call. The auction id is also given to the unit before bidding starts.
     */
    fun placeBid(unit: BiddingUnit, floor: Double) {
        this.floor = floor
        bindUnit(unit)
        unit.setAuctionId(auctionId)
        unit.bid(this)
    }

    companion object {
        /**
         * Shared by appendUserInfo and createUser. Gender 1 maps to "M" and 2 to "F"; any other
         * value omits gender.
         */
        private fun appendUserTargeting(store: JSONStringer) {
            val options = CAS.targetingOptions
            if (options.gender == 1) {
                store.key("gender").value("M")
            } else if (options.gender == 2) {
                store.key("gender").value("F")
            }
            // The year of birth is the current calendar year minus the age, so age 30 gives the
            // current year minus 30. An age of 0 or less skips yob, and a failure is logged
            // instead of aborting the request.
            if (options.age > 0) {
                try {
                    val yearOfUserBirth = Calendar.getInstance()[Calendar.YEAR] - options.age
                    store.key("yob").value(yearOfUserBirth)
                } catch (e: Throwable) {
                    AdLogger.w(e, "Calculate User year of birth failed: ", "CAS.AI", e)
                }
            }
        }
    }
}
