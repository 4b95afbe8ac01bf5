package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * Only packageName and widgetId are non-nullable; callers must handle null for every other field.
 */
data class CsWidgetTemplate(
    val configurationUrl: CsUrlInfo?,
    val contentPlatform: String?,
    val createdDate: Long?,
    val deleted: Boolean?,
    val iconUrl: CsUrlInfo?,
    val isPublic: Boolean?,
    val key: String?,
    val minSdkVersion: Int?,
    val packageName: String,
    val title: String?,
    val uploadedBy: String?,
    val version: CsVersion?,
    val versionLong: Long?,
    val widgetId: String
)
