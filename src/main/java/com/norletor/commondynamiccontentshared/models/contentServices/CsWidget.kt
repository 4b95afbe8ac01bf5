package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * @property createdTime Epoch time at which the content was created
 * @property key Unique widget ID
 * @property packageName Full package name of widget assembly
 * @property uploadedBy The user who uploaded this content
 */
data class CsWidget(
    val createdTime: Long,
    val key: String,
    val packageName: String,
    val popularity: Int,
    val uploadedBy: String,
    val deleted: Boolean = false
)
