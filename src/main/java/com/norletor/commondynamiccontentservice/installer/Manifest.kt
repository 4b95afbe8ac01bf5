/*
 * Stores widget manifest data in the installer's own form, with capabilities as an optional list
 * of plain strings, and converts it into the shared WidgetManifest model.
 */
package com.norletor.commondynamiccontentservice.installer

import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationLoad
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationSize
import com.norletor.commondynamiccontentshared.models.WidgetManifest

internal data class Manifest(
    val name: String,
    val id: String,
    val widgetVersion: String,
    val widgetSdkMinVersion: String,
    val load: WidgetConfigurationLoad,
    val size: WidgetConfigurationSize,
    val capabilities: List<String>?,
    val lastUsed: Long,
    val bytesSize: Long,
    val thumbnail: String?,
) {
    /**
     * Copies each field unchanged except capabilities: a null list becomes empty and each string
     * is wrapped in WidgetCapability, so ["a","b"] yields two capabilities and null yields none.
     */
    fun toWidgetManifest(): WidgetManifest =
        WidgetManifest(
            name = name,
            id = id,
            widgetVersion = widgetVersion,
            widgetSdkMinVersion = widgetSdkMinVersion,
            load = load,
            size = size,
            capabilities = (capabilities ?: emptyList()).map { WidgetCapability(it) },
            lastUsed = lastUsed,
            bytesSize = bytesSize,
            thumbnail = thumbnail,
        )
}
