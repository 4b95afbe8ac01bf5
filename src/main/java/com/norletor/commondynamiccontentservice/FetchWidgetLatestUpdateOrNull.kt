/*
 * Suspends the caller until the service answers a request for a widget's latest update given a
 * minimum version, resuming through a callback built from the continuation.
 */
package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.utils.resumingCDCResults
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import kotlin.coroutines.suspendCoroutine

internal suspend fun fetchWidgetLatestUpdateOrNull(
    cdcservice: ICommonDynamicContentService,
    widgetId: String,
    minWidgetVersion: String,
    hostCapabilities: List<String>
) = suspendCoroutine { cont ->
    cdcservice.getWidgetLatestUpdateOrNull(
        widgetId,
        minWidgetVersion,
        hostCapabilities.map { WidgetCapability(it) },
        resumingCDCResults(cont)
    )
}
