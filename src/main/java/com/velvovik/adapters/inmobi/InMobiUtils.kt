package com.velvovik.adapters.inmobi

import com.inmobi.ads.InMobiAdRequestStatus
import com.velvovik.internal.services.PrivacySettings

/** The SDK's error codes: 3 no fill, 2 no connection, 6 invalid request, 0 internal. */
internal fun InMobiAdRequestStatus.toErrorCode(): Int = when (statusCode) {
    InMobiAdRequestStatus.StatusCode.NO_FILL -> 3
    InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> 2
    InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> 6
    else -> 0
}

/** The user's consent as InMobi's extras ("gdpr" applies, "gdpr_consent", "us_privacy"). */
internal fun PrivacySettings.toExtras(): Map<String, String> {
    val extras = HashMap<String, String>()
    // Always sent, as 1 or 0.
    extras["gdpr"] = if (isAppliesGDPR()) "1" else "0"
    // gdpr_consent is left out when no consent answer is known (null).
    hasConsentGDPR("InMobi")?.let { extras["gdpr_consent"] = it.toString() }
    extras["us_privacy"] = getUSPrivacy("InMobi")
    return extras
}
