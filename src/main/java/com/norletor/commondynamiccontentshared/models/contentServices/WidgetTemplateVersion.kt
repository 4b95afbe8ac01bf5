/*
 * Holds a three-part version number, built from dotted strings by the companion's parseVersion.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class WidgetTemplateVersion(
    val majorVersion: Int,
    val minorVersion: Int,
    val patchVersion: Int,
) {
    companion object {
        // Non-numeric segments are skipped; fewer than three numbers yields null.
        fun parseVersion(version: String): WidgetTemplateVersion? {
            val parts = version.split(".").mapNotNull { it.toIntOrNull() }
            if (parts.size < 3) return null
            return WidgetTemplateVersion(
                majorVersion = parts[0],
                minorVersion = parts[1],
                patchVersion = parts[2]
            )
        }
    }
}
