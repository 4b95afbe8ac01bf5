/*
 * Models a widget template record and converts it into the shared WidgetTemplate model.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate

/**
 * Only packageName and widgetId are non-null.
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

/**
 * The caller supplies the id, store, thumbnail, version, size and capabilities, and only title and
 * packageName are read from this record.
 */
fun CsWidgetTemplate.toWidgetTemplate(
    templateId: String,
    store: String,
    thumbnail: String,
    widgetVersion: String,
    widgetConfigurationSize: WidgetConfigurationSize,
    capabilities: List<WidgetCapability>
): WidgetTemplate {
    /**
     * A null title becomes an empty name, and widgetId is filled from packageName rather than from
     * the widgetId field.
     */
    return WidgetTemplate(
        id = templateId,
        name = title.orEmpty(),
        widgetId = packageName,
        widgetVersion = widgetVersion,
        store = store,
        thumbnail = thumbnail,
        size = widgetConfigurationSize,
        capabilities = capabilities
    )
}
