@file:JvmName("SettingsActivityKt")

package com.drarevo.android.settings

/**
 * Key in the "UserSettings" preferences for the card grid column count, 2..4.
 */
const val CARDS_COLUMNS_KEY: String = "gridSpanCountCards"
