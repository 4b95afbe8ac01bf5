/*
 * Groups country, id, language and title strings with a structured WidgetTemplateVersion.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class WidgetTemplateMetadata(
    val country: String,
    val id: String,
    val language: String,
    val title: String,
    val version: WidgetTemplateVersion
)
