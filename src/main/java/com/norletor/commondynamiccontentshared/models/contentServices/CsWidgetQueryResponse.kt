/*
 * Wraps one page of widget query entries with a nullable next-page token.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsWidgetQueryResponse(val data: List<CsWidgetQueryResponseEntry>, val nextPageToken: String?)
