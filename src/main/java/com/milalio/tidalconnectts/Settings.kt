package com.milalio.tidalconnectts

/**
 * Ключи remote preferences.
 */
object Settings {
    /**
     * Group name passed to getRemotePreferences.
     */
    const val GROUP = "settings"
    /**
     * Holds the trimmed text as typed, not a parsed list.
     */
    const val HOSTS = "hosts"
}
