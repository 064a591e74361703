package com.velvovik.mediation;

import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdSize;

/**
 * One network entry of the configuration, as the adapters see it.
 */
public interface MediationInfo {
    /** The network's name, such as "InMobi". */
    String getNet();

    /** The network with its label, the entry's unique name. */
    String getIdentifier();

    String getLabel();

    int getLvl();

    /** The entry's settings as the configuration gives them (a JSON object). */
    String getSettings();

    /** The settings' key of the unit for a format flag (and banner size), or null. */
    @Nullable
    String key(String name, int format, @Nullable AdSize size, boolean allowMrec, boolean allowLeaderboard);

    /**
     * Parses the settings from getSettings(). What it keeps stays until freeMemory().
     */
    MediationSettings readSettings();

    /** Drops what {@link #readSettings()} keeps. */
    void freeMemory();
}
