/*
 * Holds a cached widget's id, version and byte size; lastUsed is its only mutable field.
 */
package com.norletor.commondynamiccontentservice.models

data class WidgetCacheManifest(
    val widgetId: String,
    val widgetVersion: String,
    val bytesSize: Long,
    var lastUsed: Long
)
