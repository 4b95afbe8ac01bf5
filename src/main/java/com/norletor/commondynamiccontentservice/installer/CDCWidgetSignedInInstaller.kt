/*
 * Forwards widget preinstall and install requests to the guest user's service and turns each reply
 * into a WidgetInstallationStatus. Each call first waits for serviceClientOnGuest to emit a
 * non-null service, then suspends until the callback built by resumingCDCResults resumes it. The
 * returned Bundle is read as JSON under widgetSourceReferenceKey into a WidgetSourceReference. A
 * Bundle without that reference gives Unexpected response, and any exception becomes a status
 * carrying its message, or the exception text when the message is null.
 */
package com.norletor.commondynamiccontentservice.installer

import android.os.Bundle
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand
import com.norletor.commondynamiccontentservice.models.WidgetInstallationStatus
import com.norletor.commondynamiccontentservice.utils.resumingCDCResults
import com.norletor.commondynamiccontentservice.widgetSourceReferenceKey
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSourceReference
import com.norletor.commondynamiccontentshared.utils.getJson
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class CDCWidgetSignedInInstaller(
    private val serviceClientOnGuest: Flow<ICommonDynamicContentService?>
) {

    /**
     * It suspends until the flow emits a non-null service, and waits for as long as none is
     * emitted.
     */
    private suspend fun serviceGuestConnected() =
        serviceClientOnGuest.first { it != null }

    /**
     * Preinstall widget on the guest service
     */
    suspend fun preinstall(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>
    ): WidgetInstallationStatus {
        // The coroutine stays suspended until the continuation handed to the service is resumed.
        return try {
            serviceGuestConnected()?.let { originalService ->
                suspendCoroutine<Bundle> { continuation ->
                    originalService.preinstallWidget(
                        widgetId,
                        widgetVersion,
                        hostCapabilities,
                        resumingCDCResults(continuation)
                    )
                }.getJson(widgetSourceReferenceKey, WidgetSourceReference::class.java)?.let {
                    // The status takes its id from the reference's type and its version from the
                    // reply, so it names what the guest service reports as installed rather than
                    // what was requested.
                    WidgetInstallationStatus(it.type, it.version)
                } ?: WidgetInstallationStatus(
                    widgetId,
                    widgetVersion,
                    "Unexpected response"
                )
            } ?: WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "Service Guest disconnected"
            )
        } catch (e: Exception) {
            // The owner's onFail, with its message, or a failed call to the owner
            WidgetInstallationStatus(widgetId, widgetVersion, e.message ?: e.toString())
        }
    }

    /**
     * Install widget from current guest to host
     */
    suspend fun install(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        extractCommand: IWidgetExtractCommand?
    ): WidgetInstallationStatus {
        return try {
            // This works like preinstall, but it calls installWidget and passes extractCommand
            // through to the guest service.
            serviceGuestConnected()?.let { originalService ->
                suspendCoroutine<Bundle> { continuation ->
                    originalService.installWidget(
                        widgetId,
                        widgetVersion,
                        hostCapabilities,
                        extractCommand,
                        resumingCDCResults(continuation)
                    )
                }.getJson(widgetSourceReferenceKey, WidgetSourceReference::class.java)?.let {
                    // The mapping is the same as in preinstall, so the reported version can differ
                    // from widgetVersion.
                    WidgetInstallationStatus(it.type, it.version)
                } ?: WidgetInstallationStatus(
                    widgetId,
                    widgetVersion,
                    "Unexpected response"
                )
            } ?: WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "Service Guest disconnected"
            )
        } catch (e: Exception) {
            // The owner's onFail, with its message, or a failed call to the owner
            WidgetInstallationStatus(widgetId, widgetVersion, e.message ?: e.toString())
        }
    }

}
