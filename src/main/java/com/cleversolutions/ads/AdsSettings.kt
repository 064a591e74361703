package com.cleversolutions.ads

/**
 * The SDK's global settings ([com.cleversolutions.ads.android.CAS.settings]).
 */
class AdsSettings {
    /** Verbose logging of the SDK. */
    var debugMode = false

    /**
     * Read at each promo show, so a change applies to the next ad shown.
     */
    var mutedAdSounds = false

    /** Seconds between banner refreshes; below 5 no refresh. */
    var bannerRefreshInterval = 30

    /** Least seconds between two interstitial ads; 0 for none. */
    var interstitialInterval = 0

    /** 5 loads only on the app's request (manual); other modes load automatically. */
    var loadingMode = 3

    /** A rewarded ad that is not ready may be replaced by a ready interstitial. */
    var allowInterstitialAdsWhenVideoCostAreLower = true

    /**
     * Holds the caller's set as given, with no copy; the getter hands back that same set.
     */
    private var testDeviceIds: Set<String> = emptySet()

    /** Hashed ids of the devices that get the consent form's test geography. */
    fun getTestDeviceIDs(): Set<String> = testDeviceIds

    fun setTestDeviceIDs(ids: Set<String>) {
        testDeviceIds = ids
    }
}

/**
 * What the app knows of its user, handed to the networks.
 */
class TargetingOptions {
    /** 0 unknown, 1 male, 2 female. */
    var gender = 0

    /** 0 when unknown. */
    var age = 0

    var location: android.location.Location? = null
}
