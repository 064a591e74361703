package com.velvovik.internal.services

import android.content.SharedPreferences

/**
 * Remembers the formats and banner sizes an app uses, for its next start.
 */
object FlagStorage {
    fun saveEnabledFlags(preferences: SharedPreferences, flags: Int) {
        preferences.edit().putInt("enabledFlags", flags).apply()
    }

    /** Adds the size flags to those saved before. */
    fun saveBannerFlags(preferences: SharedPreferences, flags: Int) {
        val saved = preferences.getInt("bannerFlags", 0)
        if (saved or flags != saved) preferences.edit().putInt("bannerFlags", saved or flags).apply()
    }
}
