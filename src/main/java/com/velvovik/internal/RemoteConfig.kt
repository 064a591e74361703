package com.velvovik.internal

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.velvovik.internal.mediation.AgentInfo

/**
 * A manager's configuration: the networks (providers) with their floors per format, the user's
 * region and the app's keys. Kept in storage after a start; an app may ship a default copy as the
 * resource `cas/<manager id>.json`.
 */
class RemoteConfig {
    /**
     * The floor arrays are indexed by position in this list.
     */
    @SerializedName("providers")
    var providers: List<AgentInfo> = emptyList()

    /** Floors of the providers (by index) in banners; -0.1 or lower leaves a provider out. */
    @SerializedName("banner")
    var bannerFloors = FloatArray(0)

    /**
     * Same layout as bannerFloors, for interstitials.
     */
    @SerializedName("inter")
    var interstitialFloors = FloatArray(0)

    /**
     * Same layout as bannerFloors, for rewarded ads.
     */
    @SerializedName("reward")
    var rewardedFloors = FloatArray(0)

    /** "eu", "us" or another region of the user. */
    @SerializedName("region")
    var region: String? = null

    @SerializedName("appId")
    var appId = ""

    @SerializedName("configKey")
    var configKey = ""

    @SerializedName("admobAppId")
    var admobAppId: String? = null

    @SerializedName("appOpenAdUnit")
    var appOpenAdUnit: String? = null

    /** Not 0: the endless cross-promo entry ends the waterfall. */
    @SerializedName("endlessPsv")
    var endlessPsv = 0

    /** 0: no consent is asked for; 2: through Google's consent form. */
    @SerializedName("gdpr")
    var gdprStatus = 0

    /** Saved at the end of a start that applied it. */
    @SerializedName("complete")
    var isComplete = false

    /** Where this copy is kept; empty for a copy that is never saved (test ads). */
    @Transient
    var storageKey = ""

    val hasNetworks: Boolean
        get() = providers.isNotEmpty()

    /** Takes the other copy's settings over these, keeping these providers and floors. */
    fun merge(other: RemoteConfig) {
        // A null, empty or zero value in the other copy keeps this one; only gdprStatus is always
        // taken, even 0.
        other.region?.let { region = it }
        if (other.appId.isNotEmpty()) appId = other.appId
        if (other.configKey.isNotEmpty()) configKey = other.configKey
        other.admobAppId?.let { admobAppId = it }
        other.appOpenAdUnit?.let { appOpenAdUnit = it }
        if (other.endlessPsv != 0) endlessPsv = other.endlessPsv
        gdprStatus = other.gdprStatus
        if (other.storageKey.isNotEmpty()) storageKey = other.storageKey
    }

    companion object {
        private const val PREFERENCES = "cas_config"

        /**
         * Gson gives null for empty input, which becomes an exception. The key is set after
         * parsing because it is transient and never in the JSON.
         */
        fun parse(json: String, key: String): RemoteConfig {
            val config = Gson().fromJson(json, RemoteConfig::class.java)
                ?: throw IllegalArgumentException("Empty configuration")
            config.storageKey = key
            return config
        }

        /** The copy saved at an earlier start. */
        fun loadCached(context: Context, key: String): RemoteConfig? {
            val json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(key, null) ?: return null
            // A stored copy that no longer parses counts as none, so the caller falls back.
            return try {
                parse(json, key)
            } catch (e: Exception) {
                null
            }
        }

        /** The copy the app ships as the resource `cas/<manager id>.json`. */
        fun loadDefault(context: Context, key: String): RemoteConfig? {
            // Example: key "config_abc" gives the resource cas/abc.json.
            val name = "cas/${key.removePrefix(KEY_PREFIX)}.json"
            val stream = RemoteConfig::class.java.classLoader?.getResourceAsStream(name)
                ?: return null
            return try {
                parse(stream.bufferedReader().use { it.readText() }, key)
            } catch (e: Exception) {
                null
            }
        }

        fun save(config: RemoteConfig) {
            // Copies with no key are never saved.
            if (config.storageKey.isEmpty()) return
            // What the providers parsed of their settings is not kept
            config.providers.forEach { it.freeMemory() }
            // apply() writes in the background; this call does not wait for the disk.
            com.velvovik.internal.services.Services.contextService.application
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(config.storageKey, Gson().toJson(config)).apply()
        }

        /**
         * loadDefault strips this from a key to get the resource name.
         */
        const val KEY_PREFIX = "config_"
    }
}
