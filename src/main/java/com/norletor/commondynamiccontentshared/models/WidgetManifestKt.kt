/*
 * Adds version and capability checks to WidgetManifest; any check that parses widgetVersion with
 * parseVersion returns false when that returns null.
 */
@file:JvmName("WidgetManifestKt")

package com.norletor.commondynamiccontentshared.models

import com.norletor.commondynamiccontentshared.utils.Version
import com.norletor.commondynamiccontentshared.utils.parseVersion

/**
 * Ids must match, majors must be equal and this minor must be at least the requested one, e.g. 2.3
 * against 2.1 passes but 3.0 fails; patch is ignored.
 */
fun WidgetManifest.isCompatibleWith(widgetId: String, version: Version): Boolean {
    val parsedVersion = parseVersion(widgetVersion) ?: return false
    return id == widgetId && parsedVersion.major == version.major && parsedVersion.minor >= version.minor
}

/**
 * An empty capabilities list always passes.
 */
fun WidgetManifest.isSupportedByHostCapabilities(hostCapabilities: List<WidgetCapability>): Boolean {
    return capabilities.all { hostCapabilities.contains(it) }
}

/**
 * Newer within the same major: 1.4.0 beats 1.3.9 on minor, 1.3.2 beats 1.3.1 on patch, equal
 * versions give false.
 */
fun WidgetManifest.isMinorOrPatchUpdateOfWidget(widget: WidgetManifest): Boolean {
    val thisVersion = parseVersion(widgetVersion) ?: return false
    val widgetVersion = parseVersion(widget.widgetVersion) ?: return false
    if (thisVersion.major != widgetVersion.major) return false
    if (thisVersion.minor > widgetVersion.minor) return true
    return thisVersion.minor == widgetVersion.minor && thisVersion.patch > widgetVersion.patch
}
