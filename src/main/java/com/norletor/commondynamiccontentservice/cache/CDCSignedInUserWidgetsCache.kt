/*
 * Serves widget manifests for a signed-in user by asking the guest user's service rather than
 * keeping its own manifest list. Each lookup waits for a connected guest service client and calls
 * it through a callback that is turned into a suspended result. It then reads the first manifest
 * from the returned bundle under widgetsKey and rewrites its thumbnail to a file URI under this
 * cache's folder. Any exception during the call is logged and yields null.
 */
package com.norletor.commondynamiccontentservice.cache

import android.os.Bundle
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.utils.resumingCDCResults
import com.norletor.commondynamiccontentservice.widgetManifestListType
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.utils.getJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import timber.log.Timber
import java.io.File
import kotlin.coroutines.suspendCoroutine

/**
 * Bundle key for the JSON-encoded manifest list.
 */
const val widgetsKey = "widgets"

class CDCSignedInUserWidgetsCache(
    override val cacheFolder: File,
    private val serviceClientOnGuest: Flow<ICommonDynamicContentService?>
) :
    CDCWidgetsCache(cacheFolder) {
    
    /**
     * Suspends until the flow emits a non-null client, so calls made before the guest service
     * connects wait rather than fail.
     */
    internal suspend fun serviceGuestConnected(): ICommonDynamicContentService? =
        serviceClientOnGuest.first { it != null }
    
    override suspend fun getWidget(widgetId: String, widgetVersion: String): WidgetManifest? {
        val serviceCdc = serviceGuestConnected() ?: return null
        val result = try {
            // Turns the callback-based service call into a suspend call; the coroutine resumes
            // once the continuation handed to the service is resumed.
            suspendCoroutine<Bundle> { continuation ->
                serviceCdc.getWidgetManifest(
                    widgetId,
                    widgetVersion,
                    resumingCDCResults(continuation)
                )
            }
        } catch (e: Exception) {
            Timber.e("Error when trying to get the widget")
            Timber.e(e)
            return null
        }
        result.getJson<List<WidgetManifest>>(
            widgetsKey,
            widgetManifestListType
        )?.let { widgetsFromGuest ->
            val widgetManifestForGuest = widgetsFromGuest.firstOrNull()
            // Only the first manifest in the list is used; an empty or missing list gives null.
            return widgetManifestForGuest?.updateWidgetManifestForSignedInUser()
        }
        return null
    }

    /**
     * Follows the same path as getWidget, passing the minimum version and host capabilities on to
     * the guest service.
     */
    suspend fun getWidgetLatestUpdateOrNull(
        widgetId: String,
        minWidgetVersion: String,
        hostCapabilities: List<WidgetCapability>?
    ): WidgetManifest? {
        val serviceCdc = serviceGuestConnected() ?: return null
        val result = try {
            suspendCoroutine<Bundle> { continuation ->
                serviceCdc.getWidgetLatestUpdateOrNull(
                    widgetId,
                    minWidgetVersion,
                    hostCapabilities,
                    resumingCDCResults(continuation)
                )
            }
        } catch (e: Exception) {
            Timber.e("Error while getting latest widget update")
            Timber.e(e)
            return null
        }
        return result.getJson<List<WidgetManifest>>(widgetsKey, widgetManifestListType)
            ?.firstOrNull()
            ?.updateWidgetManifestForSignedInUser()
    }

    private fun WidgetManifest.updateWidgetManifestForSignedInUser(): WidgetManifest {
        return copy(
            thumbnail = thumbnailRelativePath?.let {
                "file://${cacheFolder.absolutePath}/${thumbnailRelativePath}"
            },
            thumbnailRelativePath = thumbnailRelativePath
        )
    }
}
