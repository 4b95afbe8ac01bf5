/*
 * Serves the signed-in user's widget requests by forwarding most of them to the service instance
 * running as the owner user and resolving the returned relative paths against this user's base
 * folder. Construction binds to that instance. CDCSignInUserServiceGuestConnection then publishes
 * the remote binder into serviceClientOnGuest, which the cache, the installer and every
 * guest-forwarding call share. Template calls (add, remove, rename, sync, update) are handled
 * locally by CDCSignedInUserTemplates. Results and failures are always delivered asynchronously
 * through ICDCResults callbacks from coroutines in the injected scope.
 */
package com.norletor.commondynamiccontentservice

import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import java.lang.reflect.Type
import java.util.ArrayList
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.UserHandle
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.norletor.commondynamiccontentservice.cache.CDCSignedInUserWidgetsCache
import com.norletor.commondynamiccontentservice.cache.widgetsKey
import com.norletor.commondynamiccontentservice.installer.CDCWidgetSignedInInstaller
import com.norletor.commondynamiccontentservice.installer.destinationCacheWidget
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentservice.models.WidgetInstallationStatus
import com.norletor.commondynamiccontentservice.template.CDCSignedInUserTemplates
import com.norletor.commondynamiccontentservice.utils.AlarmUtils
import com.norletor.commondynamiccontentservice.utils.resumingCDCResults
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSourceReference
import com.norletor.smartid.client.SmartIdDynamicClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber
import java.io.File
import java.util.Locale
import kotlin.coroutines.suspendCoroutine

/**
 * Gson cannot read a generic type at runtime, so the anonymous TypeToken subclass captures
 * ArrayList<WidgetManifest> for deserialising manifest lists.
 */
val widgetManifestListType: Type =
    object : TypeToken<ArrayList<WidgetManifest>>() {}.type

val widgetTemplateListType: Type =
    object : TypeToken<ArrayList<WidgetTemplate>>() {}.type

internal class CDCSignInUserService(
    context: Context,
    internal val scope: CoroutineScope,
    private val baseFolder: File,
    smartIdClient: SmartIdDynamicClient,
    csClient: IContentServiceApi,
    defaultLocale: Locale,
) : ICommonDynamicContentService.Stub() {

    private val serviceGuestConnection = CDCSignInUserServiceGuestConnection(this, context)
    /**
     * Null until the owner-user service connects, and reset to null on disconnect; anything
     * waiting on serviceGuestConnected suspends while it is null.
     */
    internal val serviceClientOnGuest = MutableStateFlow<ICommonDynamicContentService?>(null)

    /**
     * The cache and the installer below share this same flow, so they see the connection appear
     * and disappear together with this class.
     */
    internal val widgetsCache = CDCSignedInUserWidgetsCache(File(baseFolder, destinationCacheWidget), serviceClientOnGuest)

    private val signedInUserInstaller = CDCWidgetSignedInInstaller(serviceClientOnGuest)

    private val userTemplates = CDCSignedInUserTemplates(scope, smartIdClient, csClient, defaultLocale, widgetsCache, signedInUserInstaller)
    private val gson = Gson()

    /**
     * Suspends until the flow holds a non-null binder and returns it; a MutableStateFlow never
     * completes, so with no connection the caller stays suspended until the scope is cancelled.
     */
    internal suspend fun serviceGuestConnected() = serviceClientOnGuest.first { it != null }

    internal var alarmUtils = AlarmUtils()
    /**
     * Assigned in onServiceConnected and read in onServiceDisconnected to cancel the repeating
     * update alarm.
     */
    lateinit var widgetUpdateIntent: PendingIntent

    /**
     * UserHandle.OWNER and Context.bindServiceAsUser are reached through reflection, so a missing
     * member, a denied access or a failed bind all end in the catch and yield false.
     */
    init {
        Timber.d("Init signed in user account service")
        val bound = try {
            val ownerHandle = UserHandle::class.java.getDeclaredField("OWNER").run {
                isAccessible = true
                get(null) as UserHandle
            }

            // bind to the service instance running as the owner user
            val serviceIntentToOwner = Intent().setClassName(
                "com.norletor.commondynamiccontentservice",
                "com.norletor.commondynamiccontentservice.CommonDynamicContentService"
            )

            Context::class.java
                .getMethod(
                    "bindServiceAsUser", Intent::class.java,
                    ServiceConnection::class.java, Int::class.java, UserHandle::class.java
                ).invoke(
                    context, serviceIntentToOwner, serviceGuestConnection,
                    Context.BIND_AUTO_CREATE, ownerHandle
                ) as Boolean
        } catch (e: Exception) {
            Timber.e("Error when binding to service on guest instance")
            Timber.e(e)

            false
        }

        // Pre-installed widget handling is set up only when the bind call reports success; a
        // failed bind leaves preInstalledWidgetsListenerHandler null.
        if (bound) {
            Timber.d("Success service bound to guest")
            initPreInstalledWidgets()
        }
    }

    private var preInstalledWidgetsListenerHandler: ICDCListenerHandler? = null

    private fun initPreInstalledWidgets() {
        preInstalledWidgetsListenerHandler = PreInstalledWidgetsHandler(this)
    }

    // Runs the block on the main dispatcher and reports its result or failure to the listener
    private fun runSafeServiceCall(
        resultsListener: ICDCResults?,
        block: suspend () -> Bundle?,
    ) {
        scope.launch(Dispatchers.Main) {
            try {
                val results = block()
                resultsListener?.onResults(results)
            } catch (e: Exception) {
                Timber.e(e)
                resultsListener?.onFail(e.message)
            }
        }
    }

    /**
     * Waits for the owner-user binder and hands it to the block; any exception from the wait, the
     * block or the remote call is reported through onFail.
     */
    private fun runSafeServiceCallOnGuest(
        resultsListener: ICDCResults?,
        block: suspend (serviceOnGuest: ICommonDynamicContentService) -> Bundle?,
    ) {
        runSafeServiceCall(resultsListener) {
            serviceGuestConnected()?.run {
                block(this)
            } ?: throw Exception("Service guest disconnected")
        }
    }

    /**
     * Returns a handler stub at once; the registration on the guest service happens only after the
     * connection exists.
     */
    private fun runSafeServiceListener(
        listenerBlock: (serviceOnGuest: ICommonDynamicContentService) -> ICDCListenerHandler,
    ): ICDCListenerHandler.Stub {
        return CDCSignInUserServiceRunSafeServiceListener(this, listenerBlock)
    }

    override fun getUris(resultsListener: ICDCResults) {
        runSafeServiceCallOnGuest(resultsListener) { serviceOnGuest ->
            val res = suspendCoroutine {
                serviceOnGuest.getUris(
                    resumingCDCResults(it)
                )
            }

            // The !! throws when the guest result lacks the key, and that exception reaches
            // resultsListener.onFail through runSafeServiceCall.
            val relativeIndex = res.getString("relativeIndex")!!

            bundleOf(
                "relativeIndex" to relativeIndex,
                "index" to "File://" + baseFolder.absolutePath + "/" + relativeIndex,
                "base" to "File://" + baseFolder.absolutePath
            )
        }
    }

    override fun getWidgetSourcesDirectory(
        widgetId: String, widgetVersion: String, hostCapabilities: MutableList<WidgetCapability>,
        resultsListener: ICDCResults,
    ) {
        runSafeServiceCallOnGuest(resultsListener) { serviceOnGuest ->

            val res = suspendCoroutine {
                serviceOnGuest.getWidgetSourcesDirectory(
                    widgetId, widgetVersion, hostCapabilities,
                    resumingCDCResults(it)
                )
            }

            val version = res.getString("version")!!
            val relativeSourcesDir = res.getString("relativeSourcesDir")!!

            bundleOf(
                "version" to version, "relativeSourcesDir" to relativeSourcesDir,
                "sourcesDir" to baseFolder.absolutePath + "/" + relativeSourcesDir
            )
        }
    }

    override fun getWidgetMetadataDirectory(widgetId: String, widgetVersion: String, resultsListener: ICDCResults) {
        runSafeServiceCallOnGuest(resultsListener) { serviceOnGuest ->
            val res = suspendCoroutine {
                serviceOnGuest.getWidgetMetadataDirectory(widgetId, widgetVersion, resumingCDCResults(it))
            }
            val relativeMetadata = res.getString("relativeMetadata")!!
            bundleOf("relativeMetadata" to relativeMetadata, "metadata" to baseFolder.absolutePath + "/" + relativeMetadata)
        }
    }

    /**
     * The guest's result bundle is passed on unchanged, with no path rewriting.
     */
    override fun getWidgetLatestUpdateOrNull(
        widgetId: String, minWidgetVersion: String,
        hostCapabilities: MutableList<WidgetCapability>, resultsListener: ICDCResults,
    ) {
        runSafeServiceCallOnGuest(resultsListener) { serviceOnGuest ->
            suspendCoroutine {
                serviceOnGuest.getWidgetLatestUpdateOrNull(
                    widgetId, minWidgetVersion, hostCapabilities,
                    resumingCDCResults(it)
                )
            }
        }
    }

    /**
     * Installation runs through the local installer instead of runSafeServiceCall, so failures
     * arrive as status.error rather than as exceptions.
     */
    override fun preinstallWidget(
        widgetId: String, widgetVersion: String,
        hostCapabilities: MutableList<WidgetCapability>,
        installListener: ICDCResults,
    ) {
        scope.launch {
            val status = signedInUserInstaller.preinstall(widgetId, widgetVersion, hostCapabilities)
            reportInstallationStatus(status, installListener)
        }
    }

    override fun installWidget(
        widgetId: String, widgetVersion: String, hostCapabilities: MutableList<WidgetCapability>,
        extractCommand: IWidgetExtractCommand?,
        installListener: ICDCResults,
    ) {
        scope.launch {
            val status = signedInUserInstaller.install(widgetId, widgetVersion, hostCapabilities, extractCommand)
            reportInstallationStatus(status, installListener)
        }
    }

    /**
     * On success the listener receives the widget id and version as JSON under
     * widgetSourceReferenceKey; if the listener itself throws, that is only logged and no onFail
     * follows.
     */
    private fun reportInstallationStatus(status: WidgetInstallationStatus, installListener: ICDCResults) {
        try {
            if (status.error == null) {
                val widgetSourceReference = WidgetSourceReference(status.widgetId, status.widgetVersion)

                installListener.onResults(
                    bundleOf(widgetSourceReferenceKey to gson.toJson(widgetSourceReference))
                )
            } else {
                installListener.onFail(status.error)
            }
        } catch (e: Exception) {
            Timber.e("Error while reporting installation status ${status.error}")
            Timber.e(e)
        }
    }

    override fun addWidgetToUser(
        widgetId: String, widgetVersion: String, width: Float, height: Float,
        data: String, resultsListener: ICDCResults,
    ) {
        runSafeServiceCall(resultsListener) {
            val res = userTemplates.addWidgetToUser(widgetId, widgetVersion, width, height, data)
            // The single template is wrapped in a list, so the payload has the same list shape
            // that addWidgetToUserListener sends under widgetsKey.
            bundleOf(widgetsKey to gson.toJson(listOf(res)))
        }
    }

    override fun removeWidgetTemplateFromUser(templateId: String, resultsListener: ICDCResults) {
        runSafeServiceCall(resultsListener) {
            userTemplates.removeWidgetTemplateFromUser(templateId)
            bundleOf()
        }
    }

    override fun renameWidgetTemplateForUser(
        templateId: String, name: String,
        resultsListener: ICDCResults,
    ) {
        runSafeServiceCall(resultsListener) {
            userTemplates.renameWidgetTemplateForUser(templateId, name)
            bundleOf()
        }
    }

    override fun getWidgetManifest(widgetId: String, widgetVersion: String, resultsListener: ICDCResults) {
        runSafeServiceCallOnGuest(resultsListener) { serviceOnGuest ->
            suspendCoroutine {
                serviceOnGuest.getWidgetManifest(widgetId, widgetVersion, resumingCDCResults(it))
            }
        }
    }

    override fun addWidgetsManifestListener(listener: IWidgetListListener): ICDCListenerHandler.Stub =
        runSafeServiceListener { serviceOnGuest -> serviceOnGuest.addWidgetsManifestListener(listener) }

    /**
     * Each emission of the templates flow is serialised to JSON and sent to the listener; an
     * exception from the listener is caught inside onEach, so collection carries on.
     */
    override fun addWidgetToUserListener(listener: IWidgetListListener): ICDCListenerHandler {
        val job =
            userTemplates.templates.onEach {
                try {
                    listener.onChange(bundleOf(widgetsKey to gson.toJson(it)))
                } catch (e: Exception) {
                    Timber.e("Exception on listener")
                    Timber.e(e)
                }
            }.launchIn(scope)

        return AddWidgetToUserListenerHandler(job)
    }

    override fun addPreinstalledWidgetsListener(listener: IWidgetListListener): ICDCListenerHandler.Stub =
        runSafeServiceListener { serviceOnGuest -> serviceOnGuest.addPreinstalledWidgetsListener(listener) }

    /**
     * Called directly on the calling thread, not launched in scope like the calls below.
     */
    override fun restoreDefaultTemplates() {
        userTemplates.restoreDefaultTemplates()
    }

    /**
     * The repeating alarm set up on guest connection also calls this.
     */
    override fun updateAllWidgets() {
        scope.launch {
            userTemplates.updateTemplates()
        }
    }

    override fun removeWidgets() {
        scope.launch {
            userTemplates.removeWidgets()
        }
    }

    override fun syncWidgets(version: String) {
        scope.launch {
            userTemplates.syncWidgets(version)
        }
    }

    /**
     * With a null listener, the result is discarded and any failure is only logged.
     */
    override fun onWidgetUsed(widgetId: String, widgetVersion: String) {
        runSafeServiceCallOnGuest(null) { serviceOnGuest ->
            serviceOnGuest.onWidgetUsed(widgetId, widgetVersion)
            bundleOf()
        }
    }
}
