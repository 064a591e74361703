/*
 * Reads IAB consent keys from the app's default SharedPreferences and turns them into simple
 * codes. Every getter goes through getPreferences, which caches the preferences object behind a
 * weak reference and fetches it again after it has been collected. The Int getters return 0 when
 * their key is missing.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.Services
import java.lang.ref.WeakReference

object IabConsentPrefs {

    private var preferencesRef: WeakReference<SharedPreferences>? = null

    private fun getPreferences(): SharedPreferences {
        // A collected reference falls through to a fresh lookup, which is stored again.
        return preferencesRef?.get() ?: PreferenceManager
            .getDefaultSharedPreferences(Services.contextService.context.applicationContext)
            .also { preferencesRef = WeakReference(it) }
    }

    fun getCcpaStatus(): Int {
        val usPrivacy = getPreferences().getString("IABUSPrivacy_String", null)
        // Takes the character at index 2 of the US privacy string: 'Y' gives 1, 'N' gives 2, and a
        // missing, shorter or other value gives 0. For example, "1NYN" yields 1.
        return when (usPrivacy?.getOrNull(2)) {
            'Y' -> 1
            'N' -> 2
            else -> 0
        }
    }

    fun getUsPrivacyString(): String? {
        return getPreferences().getString("IABUSPrivacy_String", null)
    }

    fun getCmpId(): Int {
        return getPreferences().getInt("IABTCF_CmpSdkID", 0)
    }

    fun getCmpName(id: Int): String {
        // Unlisted IDs, including 0 from a missing key, give a name such as "Unknown Id: 0".
        return when (id) {
            2 -> "SFBX"
            3 -> "Liveramp"
            5 -> "Usercentrics"
            6 -> "Sourcepoint Dialogue"
            7 -> "Didomi"
            10 -> "Quantcast Choices"
            21 -> "Traffective"
            28 -> "Onetrust / Cookiepro"
            31 -> "Consentmanager"
            35 -> "BurdaForward GmbH"
            76 -> "Sibbo"
            90 -> "Commanders Act"
            123 -> "Iubenda"
            171 -> "Viber Media"
            300 -> "Google UMP"
            303 -> "Impala"
            306 -> "mobile.de"
            309 -> "Kleinanzeigen"
            318 -> "Seven.One Entertainment"
            348 -> "Outfit7"
            397 -> "Autoscout24"
            else -> "Unknown Id: $id"
        }
    }

    fun getTcString(): String? {
        return getPreferences().getString("IABTCF_TCString", null)
    }

    fun getGdprApplies(): Boolean? {
        // Defaulting to 5 makes a missing key end in null, like any stored value other than 1 or
        // 0.
        val gdpr = getPreferences().getInt("IABTCF_gdprApplies", 5)
        return when (gdpr) {
            1 -> true
            0 -> false
            else -> null
        }
    }

    fun getVendorConsentStatus(): Int {
        val vendor = getPreferences().getString("IABTCF_VendorConsents", null)
        // Only the character at index 754 counts. '1' gives 1, any other character or a string of
        // 754 characters or fewer gives 2, and no stored string gives 0.
        val result = vendor?.let { it.getOrNull(754) == '1' }
        return when (result) {
            true -> 1
            false -> 2
            else -> 0
        }
    }

    /**
     * Only the key's presence counts, whatever its value. showFlow uses this to decide whether UMP
     * may be chosen.
     */
    fun hasVendorConsents() =
        getPreferences().contains("IABTCF_VendorConsents")
}
