/*
 * Holds one widget package's metadata as read-only properties, three of them nullable: release
 * notes, minimum SDK version and widget size.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * As a data class, equality and hashCode compare all fifteen properties.
 */
data class CsWidgetPackage(
    val contentPlatform: String,
    val createdDate: Long,
    val deleted: Boolean,
    val isPublic: Boolean,
    val key: String,
    val location: CsUrlInfo,
    val minSdkVersion: Int?,
    val packageName: String,
    val packageVersion: CsVersion,
    val releaseNotes: String?,
    val updatedDate: Long,
    val uploadedBy: String,
    val version: String,
    val widgetId: String,
    val widgetSize : Int?
)
