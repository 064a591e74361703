package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the formats and banner sizes an app uses, for its next start.
 */
object FlagStorage {
    fun saveEnabledFlags(preferences: SharedPreferences, flags: Int) {
        // Replaces the saved flags; setFlag and saveBannerFlags only add.
        preferences.edit().putInt("enabledFlags", flags).apply()
    }

    /** Adds a format's flag to the saved ones (64: app-open ads). */
    fun setFlag(context: Context, flag: Int) {
        // The same preferences file as Services.preferences().
        val preferences = context.getSharedPreferences("cas_services", Context.MODE_PRIVATE)
        val saved = preferences.getInt("enabledFlags", 0)
        // Flags are only added, never cleared; e.g. saved 3 with flag 64 gives 67, and the write
        // is skipped when nothing is new.
        if (saved or flag != saved) preferences.edit().putInt("enabledFlags", saved or flag).apply()
    }

    /** Adds the size flags to those saved before. */
    fun saveBannerFlags(preferences: SharedPreferences, flags: Int) {
        val saved = preferences.getInt("bannerFlags", 0)
        if (saved or flags != saved) preferences.edit().putInt("bannerFlags", saved or flags).apply()
    }
}
