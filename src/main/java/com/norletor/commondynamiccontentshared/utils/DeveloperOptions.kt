package com.norletor.commondynamiccontentshared.utils

import android.content.ContentResolver
import android.provider.Settings

/**
 * A developer or tester device is one with the developer options turned on.
 */
fun isDeveloperOrTester(contentResolver: ContentResolver): Boolean =
    Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
