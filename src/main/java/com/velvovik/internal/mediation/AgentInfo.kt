/*
 * Holds one mediation network entry, read from JSON by the Gson field names, and exposes it
 * through MediationInfo. It builds the identifier and the per-format unit keys from the network
 * name and label. The raw settings string is parsed only when first read, and that parsed copy is
 * kept until freeMemory drops it. Equality and hashing use only network and label, so two entries
 * that differ only in settings or level compare equal.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize
import com.google.gson.annotations.SerializedName

class AgentInfo(
    @SerializedName("net")
    private var network: String = "",
    @SerializedName("label")
    private var label: String = "",
    @SerializedName("settings")
    private var settings: String = "",
    @SerializedName("lvl")
    private var level: Int = 0
) : MediationInfo {

    private var cachedSettings: MediationSettings? = null

    override fun getNet() = network

    /**
     * Network "x" with label "a" gives "x_a", and an empty label gives just "x".
     */
    override fun getIdentifier() = if (label.isEmpty()) network else "${network}_$label"

    override fun getLabel() = label

    override fun getLvl() = level

    override fun getSettings() = settings

    /**
     * Returns the unit key for the given ad format and size.
     */
    override fun key(
        name: String,
        format: Int,
        size: AdSize?,
        allowMrec: Boolean,
        allowLeaderboard: Boolean
    ): String? {
        var prefix: String? = null
        // Format is a bit flag: 2, 4, 8 and 64 only choose a prefix, and banner (1) returns
        // directly. The else branch matches only the exact value 9 (8 with 1), which gives
        // "banner_native_" plus the name.
        when (format) {
            2 -> prefix = "inter_"
            4 -> prefix = "reward_"
            8 -> prefix = "native_"
            64 -> prefix = "openapp_"
            1 -> {
                if (size == null) return null
                // The checks run in order, so with allowMrec set a height of 250 gives MREC before
                // leaderboard is tried. A height of 90 at leaderboard width gives LEAD, a height
                // of 50 gives the plain banner key, and a height of 49 gives null.
                return when {
                    // Find MREC Banner
                    allowMrec && size.getHeight() > 249 -> "banner_${name}MREC"
                    // Find LEADERBOARD Banner
                    allowLeaderboard && size.getHeight() > 89
                            && size.getWidth() >= AdSize.LEADERBOARD.getWidth() -> "banner_${name}LEAD"
                    // Find normal Banner
                    size.getHeight() > 49 -> "banner_$name"
                    // Restrict invalid source param of Banner List
                    else -> null
                }
            }
            else -> if ((format and 8) == 8 && (format and 8.inv()) == 1) {
                // Native content shown in a banner
                prefix = "banner_native_"
            }
        }
        // Any format not matched above leaves the prefix null and yields no key.
        return if (prefix == null) null else prefix + name
    }

    /**
     * Later calls return the cached object until freeMemory clears it, and the next read then
     * parses the string again.
     */
    override fun readSettings(): MediationSettings {
        var result = cachedSettings
        if (result == null) {
            result = MediationSettings(settings)
            cachedSettings = result
        }
        return result
    }

    override fun freeMemory() {
        cachedSettings = null
    }

    /**
     * Uses the same two fields as equals, so equal entries always share a hash.
     */
    override fun hashCode(): Int {
        var result = network.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other is AgentInfo
                && network == other.network
                && label == other.label
    }

    override fun toString(): String {
        return getIdentifier()
    }
}
