/*
 * Keeps the widget cache fed with preinstalled widgets for as long as this handle lives. Building
 * the handler starts a flow in the service scope that registers a listener on the guest
 * connection, and cancelling the handle ends that flow and its registration.
 */
package com.norletor.commondynamiccontentservice

import android.os.Bundle
import com.norletor.commondynamiccontentservice.cache.widgetsKey
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.utils.getJson
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
internal class PreInstalledWidgetsHandler(private val service: CDCSignInUserService) : ICDCListenerHandler.Stub() {

    /**
     * The flow emits nothing; it only holds the registration open from construction until cancel.
     */
    private val job: Job = callbackFlow<Unit> {
        // With no guest connection nothing is registered, yet the flow still waits until
        // cancelled.
        val cdcService = service.serviceGuestConnected()
        val handler = cdcService?.addPreinstalledWidgetsListener(object : IWidgetListListener.Stub() {
            override fun onChange(results: Bundle) {
                // A bundle whose widget list under the key cannot be read is skipped.
                results.getJson<List<WidgetManifest>>(
                    widgetsKey,
                    widgetManifestListType
                )?.let { widgets ->
                    service.scope.launch {
                        widgets.forEach { widget ->
                            service.widgetsCache.addPreInstalledWidget(widget)
                        }
                    }
                }

            }
        })

        // Runs when the job is cancelled, removing the listener from the service.
        awaitClose {
            handler?.cancel()
        }
    }.launchIn(service.scope)

    override fun cancel() {
        job.cancel()
    }
}
