/*
 * Holds one entry of a widget query response as an immutable Kotlin data class, so equality,
 * hashing and copy come from its constructor fields.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * Every field is non-null, and grades nests CsGrade values.
 */
data class CsWidgetQueryResponseEntry(
    val createdTime: Long,
    val deleted: Boolean,
    val key: String,
    val title: String,
    val description: String,
    val language: String,
    val country: String,
    val widgetId: String,
    val packageName: String,
    val popularity: Long,
    val uploadedBy: String,
    val capabilities: List<String>,
    val grades: List<CsGrade>,
    val subjects: List<String>,
    val author: String,
    val iconUrl: String,
    val placeholderUrl: String,
    val thumbnailUrl: String,
    val previewUrl: String,
    val score: Float
)
