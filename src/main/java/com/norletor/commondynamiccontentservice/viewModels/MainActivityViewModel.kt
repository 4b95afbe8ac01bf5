/*
 * Connects a bound content service to LiveData for the main screen. A flow of service instances
 * drives the class: for each non-null service it registers the two widget-list listeners, fetches
 * the URIs, and then sets the status to READY. A null service clears the index page and marks the
 * model disconnected. Listener callbacks post parsed lists into LiveData. Command methods forward
 * to the current service and do nothing while none is connected.
 */
package com.norletor.commondynamiccontentservice.viewModels

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norletor.commondynamiccontentservice.cache.widgetsKey
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentservice.utils.resumingCDCResults
import com.norletor.commondynamiccontentservice.widgetManifestListType
import com.norletor.commondynamiccontentservice.widgetTemplateListType
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commondynamiccontentshared.utils.getJson
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

private const val TAG = "MainActivityViewModel"

class MainActivityViewModel internal constructor(
    private val cdcServiceClient: CDCServiceClient
) : ViewModel() {


    /**
     * Set when a service connects and null until then, hence the safe calls in onCleared.
     */
    private var widgetsManifestListenerHandler: ICDCListenerHandler? = null
    private var widgetsUserListenerHandler: ICDCListenerHandler? = null

    /**
     * Starts as NONE, but init switches it to WIDGETS_MANIFEST straight away.
     */
    val currentWidgetsList = MutableLiveData(EWidgetsListType.NONE)

    val widgetManifestsLive = MutableLiveData<List<WidgetManifest>>(listOf())
    val widgetsUserLive = MutableLiveData<List<WidgetTemplate>>(listOf())
    /**
     * Becomes READY only after the URIs are fetched, and returns to SERVICE_DISCONNECTED when the
     * service goes null.
     */
    val statusLive = MutableLiveData(EMainActivityStatus.SERVICE_DISCONNECTED)
    /**
     * Filled from the "base" entry of the URI bundle, and stays null if that key is absent.
     */
    val baseUri = MutableLiveData<String?>(null)
    val indexHtmlLive = MutableLiveData<String?>(null)


    private val widgetsManifestListener = object : IWidgetListListener.Stub() {
        override fun onChange(widgets: Bundle) {
            // If getJson yields null, an empty list is posted instead, so observers never see
            // null.
            val res = widgets.getJson<List<WidgetManifest>>(
                widgetsKey,
                widgetManifestListType,
            )
            // Uses postValue rather than value because this callback may run off the main thread.
            widgetManifestsLive.postValue(res ?: listOf())
        }
    }

    private val widgetsUserListener = object : IWidgetListListener.Stub() {
        override fun onChange(widgets: Bundle) {
            val res = widgets.getJson<List<WidgetTemplate>>(
                widgetsKey,
                widgetTemplateListType,
            )
            widgetsUserLive.postValue(res ?: listOf())
        }
    }

    /**
     * Reacts to each service the client emits until onCleared cancels this job or viewModelScope
     * ends.
     */
    private val serviceHandlerJob: Job = cdcServiceClient.serviceClient.onEach { service ->
        if (service == null) {
            indexHtmlLive.postValue(null)
            // Assigned directly, which relies on viewModelScope running this collector on the main
            // dispatcher.
            this.statusLive.value = EMainActivityStatus.SERVICE_DISCONNECTED
        } else {
            // Launched separately so that waiting for the URIs does not hold up the flow
            // collector.
            viewModelScope.launch {
                this@MainActivityViewModel.widgetsManifestListenerHandler =
                    service.addWidgetsManifestListener(widgetsManifestListener)

                this@MainActivityViewModel.widgetsUserListenerHandler =
                    service.addWidgetToUserListener(widgetsUserListener)


                // getUris is given a callback built from the continuation, and the coroutine waits
                // until that callback resumes it. A failure is caught below.
                val urisBundle = try {
                    suspendCoroutine<Bundle> {
                        service.getUris(resumingCDCResults(it))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error while getting the uris", e)
                    // On failure the status never becomes READY, although both listeners are
                    // already registered.
                    return@launch
                }

                baseUri.postValue(urisBundle.getString("base"))
                indexHtmlLive.postValue(urisBundle.getString("index"))

                this@MainActivityViewModel.statusLive.value = EMainActivityStatus.READY
            }
        }
    }.launchIn(viewModelScope)

    /**
     * Runs after the property initializers above, so the listeners and service job already exist.
     */
    init {
        handleListWidgetsManifest()
    }

    override fun onCleared() {
        // Cancels both listener registrations before the service job, and calls super last.
        widgetsManifestListenerHandler?.cancel()
        widgetsUserListenerHandler?.cancel()
        serviceHandlerJob.cancel()
        super.onCleared()
    }


    /**
     * Like the next two commands, this does nothing while no service is connected.
     */
    fun updateAllWidgets() {
        cdcServiceClient.serviceClient.value?.updateAllWidgets()
    }

    fun removeWidgets() {
        cdcServiceClient.serviceClient.value?.removeWidgets()
    }

    fun syncWidgets(version: String) {
        cdcServiceClient.serviceClient.value?.syncWidgets(version)
    }

    /**
     * Unlike the other commands, failures here are logged instead of reaching the caller.
     */
    fun handleRestoreDefaultTemplates() {
        try {
            cdcServiceClient.serviceClient.value?.restoreDefaultTemplates()
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring default template", e)
        }
    }

    fun handleListWidgetsManifest() {
        currentWidgetsList.value = EWidgetsListType.WIDGETS_MANIFEST
        // Delivers the list again, so the screen shows it now and not at its next change.
        widgetManifestsLive.value = widgetManifestsLive.value
    }

    /**
     * Mirrors handleListWidgetsManifest for the user's widgets, including re-emitting the current
     * list.
     */
    fun handleListWidgetsUser() {
        currentWidgetsList.value = EWidgetsListType.WIDGETS_USER
        widgetsUserLive.value = widgetsUserLive.value
    }

}
