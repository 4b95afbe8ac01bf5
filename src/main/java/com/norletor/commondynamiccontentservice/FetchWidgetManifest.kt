/*
 * Suspends the caller until the service returns the manifest for one widget id and version,
 * resuming the coroutine through a result callback built from the continuation.
 */
package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.utils.resumingCDCResults
import kotlin.coroutines.suspendCoroutine

internal suspend fun fetchWidgetManifest(
    cdcservice: ICommonDynamicContentService,
    widgetId: String,
    widgetVersion: String
) = suspendCoroutine { cont ->
    cdcservice.getWidgetManifest(widgetId, widgetVersion, resumingCDCResults(cont))
}
