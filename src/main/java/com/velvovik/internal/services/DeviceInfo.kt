/*
 * Collects device and app facts for bid requests from Android system services, the package
 * manager, network interfaces and the default locale, queried afresh on each call. Several lookups
 * that can throw catch the exception and return null instead. No advertising id is ever returned,
 * so the limit-tracking flag and the hashed identifier rest on that.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

/**
 * What bid requests tell of the device and the app.
 */
class DeviceInfo(private val context: Context) {
    /**
     * Read from the context each time; null when the service is not a TelephonyManager, so the
     * callers below fall back.
     */
    private val telephony: TelephonyManager?
        get() = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** No advertising id service is in the SDK. */
    fun getAdvertisingIdentifier(): String? = null

    /**
     * Always 1 here, since getAdvertisingIdentifier returns null.
     */
    fun getLimitAdTracking() = if (getAdvertisingIdentifier() == null) 1 else 0

    fun getIdentifierForVendor(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Hashes the ANDROID_ID when there is no advertising id. Each of the 16 digest bytes becomes
     * two lowercase hex digits, giving 32 characters.
     */
    fun getTestMD5AdvertIdentifier(): String? {
        val id = getAdvertisingIdentifier() ?: getIdentifierForVendor() ?: return null
        return MessageDigest.getInstance("MD5").digest(id.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun getAppName(): String? = context.applicationInfo.loadLabel(context.packageManager).toString()

    fun getAppVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }

    @Suppress("DEPRECATION")
    fun getInstallerPackageName(): String? = try {
        context.packageManager.getInstallerPackageName(context.packageName)
    } catch (e: Exception) {
        null
    }

    /** 1: only https creatives. */
    fun getSecureRequest() = 1

    fun getUserIP(): String? = findAddress { it is Inet4Address }

    fun getUserIPv6(): String? = findAddress { it is Inet6Address }

    /**
     * Takes the first address, in interface order, that is neither loopback nor link-local and
     * matches the family; null when there is none or on error.
     */
    private fun findAddress(match: (java.net.InetAddress) -> Boolean): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress && match(it) }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }

    /** ISO-3166 alpha-3 code of the network's or the locale's country. */
    fun getCountryISO(): String? {
        // The network's two-letter code comes first, then the locale's, and an empty one counts as
        // absent. For example, "de" becomes "DE" and then "DEU".
        val country = telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country.takeIf { it.isNotEmpty() } ?: return null
        return try {
            Locale("", country.uppercase(Locale.ROOT)).isO3Country
        } catch (e: Exception) {
            null
        }
    }

    fun getUserAgent(): String = System.getProperty("http.agent") ?: "Android"

    /** OpenRTB device type: 5 a tablet, 4 a phone. */
    fun getDeviceType(): Int {
        // Masks the layout's size bits: large and xlarge count as tablets, while small, normal and
        // undefined count as phones.
        val size = context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) 5 else 4
    }

    fun getCarrier(): String = telephony?.networkOperatorName.orEmpty()
}
