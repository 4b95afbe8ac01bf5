package com.norletor.commondynamiccontentshared.models.contentServices

import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate

/**
 * Only title and packageName come from the template itself; id, version, store, thumbnail, size
 * and capabilities come from the caller. A missing title becomes empty.
 */
fun CsWidgetTemplate.toWidgetTemplate(
    templateId: String,
    store: String,
    thumbnail: String,
    widgetVersion: String,
    widgetConfigurationSize: WidgetConfigurationSize,
    capabilities: List<WidgetCapability>
): WidgetTemplate {
    return WidgetTemplate(
        id = templateId,
        title = title.orEmpty(),
        packageName = packageName,
        version = widgetVersion,
        store = store,
        thumbnail = thumbnail,
        size = widgetConfigurationSize,
        capabilities = capabilities
    )
}
