/*
 * Holds a single title string, the only field this update request carries.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsWidgetTemplateUpdateRequest(
    val title: String
)
