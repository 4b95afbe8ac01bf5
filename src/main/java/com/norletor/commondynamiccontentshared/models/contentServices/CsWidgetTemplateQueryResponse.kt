/*
 * Carries CsWidgetTemplate entries, a numWidgetsAdded count and an optional nextPageToken.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsWidgetTemplateQueryResponse(
    val data: List<CsWidgetTemplate>,
    val numWidgetsAdded: Long,
    val nextPageToken: String? = null
)
