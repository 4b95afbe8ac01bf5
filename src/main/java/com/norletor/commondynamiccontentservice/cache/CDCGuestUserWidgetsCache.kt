package com.norletor.commondynamiccontentservice.cache

import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentshared.models.WidgetManifest

private const val maxCacheSize = 2e9.toInt() // 2 GB
private const val maxWidgetSize = 2e8.toInt() // 200 MB

/**
 * Gson needs this token to keep the List element type at runtime.
 */
internal val widgetManifestListType = object : TypeToken<List<WidgetManifest>>() {}.type
