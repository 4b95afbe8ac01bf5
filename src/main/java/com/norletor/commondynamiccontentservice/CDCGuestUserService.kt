/*
 * Serves the guest-user side of a binder content service: on creation it unpacks a bundled JS
 * library zip from the app assets into baseFolder, keeping the widget cache subfolder, and then
 * watches for baseFolder being deleted so it can rebuild it. Client calls run through
 * runSafeServiceCall, which runs a suspend block on the Main dispatcher and sends the resulting
 * Bundle to onResults or the exception text to onFail. Lookups first wait for jsLibraryReady or
 * for the installer to initialize, then read the shared widgets cache. Requests to edit user
 * templates are refused with onFail, and bulk widget maintenance is only logged.
 */
package com.norletor.commondynamiccontentservice

import android.content.Context
import android.os.Bundle
import android.os.FileObserver
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.norletor.commondynamiccontentservice.cache.CDCGuestUserWidgetsCache
import com.norletor.commondynamiccontentservice.cache.widgetsKey
import com.norletor.commondynamiccontentservice.installer.CDCWidgetGuestInstaller
import com.norletor.commondynamiccontentservice.installer.destinationCacheWidget
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentservice.models.WidgetInstallationStatus
import com.norletor.commondynamiccontentservice.template.CDCGuestUserTemplates
import com.norletor.commondynamiccontentservice.utils.unzipTo
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSourceReference
import com.norletor.commondynamiccontentshared.utils.parseVersion
import com.norletor.smartid.client.SmartIdDynamicClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

/**
 * Every helper shares the same scope, and the widget cache lives in a subfolder of baseFolder that
 * extraction leaves in place.
 */
class CDCGuestUserService(
    private val context: Context,
    private val scope: CoroutineScope,
    private val baseFolder: File,
    smartIdClient: SmartIdDynamicClient,
    csClient: IContentServiceApi,
) : ICommonDynamicContentService.Stub() {

    /**
     * The templates and the installer share this one cache instance, so installed widgets land
     * where the lookups below read them.
     */
    private val widgetsCache = CDCGuestUserWidgetsCache(context, File(baseFolder, destinationCacheWidget), scope)
    private val userTemplates = CDCGuestUserTemplates(scope, widgetsCache)
    private val widgetInstaller = CDCWidgetGuestInstaller(context, scope, widgetsCache, smartIdClient, csClient)

    /**
     * Path of index.html relative to baseFolder, for example /x/base/lib/index.html becomes
     * lib/index.html; it is only reassigned when an extraction finds an index.html.
     */
    private var relativeIndexHtmlPath: String? = null

    /**
     * True after a successful extraction, false after a failed one, and null while an extraction
     * runs or a deleted folder is being checked or rebuilt.
     */
    private val jsLibraryReady = MutableStateFlow<Boolean?>(null)
    /**
     * Only a true value ends the wait; after a failed extraction (false) callers stay suspended
     * until a later extraction succeeds.
     */
    private suspend fun waitJSLibraryInitialized(): Boolean =
        jsLibraryReady.filter { it == true }.first() == true

    private val gson = Gson()

    init {
        Timber.d("Init guest user account service")
        // Extraction runs off the constructor, so the binder can be returned before the library is
        // on disk.
        scope.launch {
            try {
                extractJSLibrary()
            } catch (ex: Exception) {
                Timber.e("Failed to initialize")
                Timber.e(ex)
                // Setting false rather than leaving null lets the monitor's wait for a non-null
                // state finish.
                jsLibraryReady.value = false
            }
            // The monitor starts only after the first extraction has ended, whether it succeeded
            // or failed.
            startFolderMonitor()
        }
    }

    /**
     * Runs on the IO dispatcher and throws on failure; jsLibraryReady becomes true only after
     * unzip and index lookup both finish, and callers set false when it throws.
     */
    private suspend fun extractJSLibrary() = withContext(Dispatchers.IO) {
        // Clear everything except the installed widgets
        if (baseFolder.exists()) {
            // Deletes old library files but skips the destinationCacheWidget entry, so installed
            // widgets survive a re-extraction.
            baseFolder.listFiles()
                ?.filter { it.name != destinationCacheWidget }
                ?.forEach { it.deleteRecursively() }
        }
        baseFolder.mkdirs()
        // Existence is checked because mkdirs also returns false when the folder already exists.
        if (!baseFolder.exists()) {
            throw Exception("Unable to create CDC library directory")
        }
        val assetsManager = context.assets
        val jsLibraryZipPaths = try {
            unzipTo(baseFolder.absolutePath, assetsManager.open(assetCommonDynamicContentJSLibrary))
        } catch (ex: Exception) {
            throw Exception("Error while unzipping CDC library from assets", ex)
        }
        // Takes the first extracted path whose file name is index.html, at any depth in the
        // archive.
        val indexHtmlZipPath = jsLibraryZipPaths.firstOrNull {
            File(it).name == "index.html"
        }
        indexHtmlZipPath?.let {
            relativeIndexHtmlPath = it.replace("${baseFolder.absolutePath}/", "")
        }
        jsLibraryReady.value = true
    }

    /**
     * Any exception from the block goes to onFail and nothing is sent to onResults; an exception
     * thrown by onResults itself is only logged, so it never reaches the scope.
     */
    private fun runSafeServiceCall(listener: ICDCResults, block: suspend () -> Bundle) {
        scope.launch(Dispatchers.Main) {
            val result = try {
                block()
            } catch (ex: Exception) {
                listener.onFail(ex.toString())
                return@launch
            }
            try {
                listener.onResults(result)
            } catch (ex: Exception) {
                Timber.e("Unknown error")
                Timber.e(ex)
            }
        }
    }

    private var fileMonitor: WidgetsFolderMonitor? = null

    /**
     * Watches the parent of baseFolder with the DELETE_SELF mask and replaces any earlier monitor
     * reference.
     */
    private fun startFolderMonitor() {
        val folder = baseFolder.parent
        fileMonitor = WidgetsFolderMonitor(folder, FileObserver.DELETE_SELF) {
            Timber.d("File monitor triggered")
            scope.launch {
                // Waits for any extraction in progress before checking, so a deletion seen during
                // startup doesn't start a second extraction at the same time. A failed
                // extraction ends the wait too.
                val ready = jsLibraryReady.first { it != null }
                // Null while checking makes getUris callers wait instead of reading a folder that
                // may be gone.
                jsLibraryReady.value = null
                // If the folder still exists, the earlier state is restored and no new monitor is
                // started.
                if (baseFolder.exists()) {
                    jsLibraryReady.value = ready
                    return@launch
                }
                Timber.d("Widgets folder was deleted. Recreating it...")
                try {
                    extractJSLibrary()
                } catch (ex: Exception) {
                    Timber.e("Failed to initialize")
                    Timber.e(ex)
                    jsLibraryReady.value = false
                }
                // Preinstalled widgets are reset because deleting baseFolder also removed the
                // widget cache subfolder inside it.
                widgetInstaller.resetPreinstalledWidgets()
                // A fresh monitor is started after each rebuild, since baseFolder was deleted and
                // then created again.
                startFolderMonitor()
            }
        }
        fileMonitor?.startWatching()
    }

    /// ICommonDynamicContentService Implementation
    /// JS URIS
    override fun getUris(resultsListener: ICDCResults) {
        runSafeServiceCall(resultsListener) {
            waitJSLibraryInitialized()
            bundleOf(
                "relativeIndex" to relativeIndexHtmlPath,
                "index" to "File://${baseFolder.absolutePath}/${relativeIndexHtmlPath}",
                "base" to "File://${baseFolder.absolutePath}",
            )
        }
    }

    override fun getWidgetSourcesDirectory(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        resultsListener: ICDCResults
    ) {
        runSafeServiceCall(resultsListener) {
            // Parsing comes first, so a malformed version fails before any waiting.
            val requestedVersion = parseVersion(widgetVersion)
                ?: throw Exception("Invalid requested version: $widgetVersion")

            widgetInstaller.waitIsInitialized()

            // Cached versions are sorted highest first. If none are cached, the requested version
            // is installed and the installer's version is used; otherwise the highest version with
            // the same major that is at least the request wins. With 2.3.0, 2.1.0 and 1.9.0
            // cached, a request for 2.0.0 gives 2.3.0, while 3.0.0 gives null and the exception
            // below.
            val versionToRunStr =  widgetsCache.getWidgetsWithId(widgetId)
                .map { parseVersion(it.widgetVersion)!! }
                .sortedByDescending { it }
                .run {
                    if (this.isEmpty()) {
                        val installationStatus = widgetInstaller.install(
                            widgetId,
                            widgetVersion,
                            hostCapabilities,
                            null
                        )
                        if (installationStatus.error != null) {
                            throw Exception("Could not find sources for widget: $widgetId:$widgetVersion. ${installationStatus.error}")
                        }
                        installationStatus.widgetVersion
                    } else {
                        // No install is tried when other versions are cached but none of them
                        // match.
                        this.firstOrNull() {
                            it.major == requestedVersion.major && it >= requestedVersion
                        }?.toString()
                    }
                } ?: throw Exception("Could not find sources with same major version for widget: $widgetId:$widgetVersion")

            val widgetSourceDirectory = widgetsCache.getWidgetSourcesDirectory(widgetId, versionToRunStr)
            // The selected version must still have its source folder on disk.
            if (widgetSourceDirectory.exists().not()) {
                throw Exception("Could not locate the source files for widget: $widgetId:$widgetVersion")
            }

            bundleOf(
                "version" to versionToRunStr,
                "relativeSourcesDir" to widgetSourceDirectory.absolutePath.removePrefix(baseFolder.absolutePath),
                "sourcesDir" to widgetSourceDirectory.absolutePath,
            )
        }
    }

    override fun getWidgetMetadataDirectory(
        widgetId: String,
        widgetVersion: String,
        resultsListener: ICDCResults
    ) {
        runSafeServiceCall(resultsListener) {
            widgetInstaller.waitIsInitialized()

            // Uses the exact requested version; no major-version matching is done here.
            val widgetMetadataDirectory = widgetsCache.getWidgetMetadataDirectory(widgetId, widgetVersion)
            if (widgetMetadataDirectory.exists().not()) {
                throw Exception("Could not locate the metadata files for widget: $widgetId:$widgetVersion")
            }

            bundleOf(
                "relativeMetadata" to widgetMetadataDirectory.absolutePath.removePrefix(baseFolder.absolutePath),
                "metadata" to widgetMetadataDirectory.absolutePath,
            )
        }
    }

    // Manage widgets on the device
    override fun getWidgetLatestUpdateOrNull(
        widgetId: String,
        minWidgetVersion: String,
        hostCapabilities: List<WidgetCapability>?,
        resultsListener: ICDCResults
    ) {
        runSafeServiceCall(resultsListener) {
            widgetInstaller.waitIsInitialized()
            // A match is wrapped in a one-element JSON list under widgetsKey; null becomes an
            // onFail.
            widgetsCache.getWidgetLatestUpdateOrNull(
                widgetId,
                minWidgetVersion,
                hostCapabilities
            )?.let {
                return@runSafeServiceCall bundleOf(
                    widgetsKey to gson.toJson(listOf(it))
                )
            } ?: throw Exception("Widget not found (Id: $widgetId with min version: $minWidgetVersion)")
        }
    }

    override fun preinstallWidget(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        installListener: ICDCResults
    ) {
        runSafeServiceCall(installListener) {
            // Unlike the lookups, this does not wait for installer initialization before calling
            // it.
            val installationStatus = widgetInstaller.preinstall(widgetId, widgetVersion, hostCapabilities)
            reportInstallationStatus(widgetId, widgetVersion, installationStatus)
        }
    }

    override fun installWidget(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        extractCommand: IWidgetExtractCommand?,
        installListener: ICDCResults
    ) {
        runSafeServiceCall(installListener) {
            val installationStatus = widgetInstaller.install(widgetId, widgetVersion, hostCapabilities, extractCommand)
            reportInstallationStatus(widgetId, widgetVersion, installationStatus)
        }
    }

    /**
     * A null status or a non-null error becomes an exception, which runSafeServiceCall reports
     * through onFail. On success the id and version come from the status, not from the request.
     */
    private fun reportInstallationStatus(widgetId: String, widgetVersion: String, installationStatus: WidgetInstallationStatus?): Bundle {
        installationStatus ?: throw Exception("Failed to install widget: $widgetId:$widgetVersion. Unknown error")
        installationStatus.error?.let {
            throw Exception(it)
        }
        return bundleOf(
            widgetSourceReferenceKey to gson.toJson(
                WidgetSourceReference(installationStatus.widgetId, installationStatus.widgetVersion)
            )
        )
    }

    // User specific operations
    override fun addWidgetToUser(
        widgetId: String,
        widgetVersion: String,
        width: Float,
        height: Float,
        data: String?,
        resultsListener: ICDCResults
    ) {
        // Refused at once on the calling thread; nothing is launched in the scope.
        resultsListener.onFail("Cannot add widget to guest user")
    }

    override fun removeWidgetTemplateFromUser(templateId: String, resultsListener: ICDCResults) {
        resultsListener.onFail("Cannot remove widget template to guest user")
    }

    override fun renameWidgetTemplateForUser(
        templateId: String,
        name: String,
        resultsListener: ICDCResults
    ) {
        resultsListener.onFail("Cannot rename widget template to guest user")
    }


    // Manage widget manifests list
    override fun getWidgetManifest(
        widgetId: String,
        widgetVersion: String,
        resultsListener: ICDCResults
    ) {
        runSafeServiceCall(resultsListener) {
            widgetInstaller.waitIsInitialized()
            // Exact id and version lookup, returned in the same one-element list format as
            // getWidgetLatestUpdateOrNull.
            widgetsCache.getWidget(widgetId, widgetVersion)?.let {
                return@runSafeServiceCall bundleOf(
                    widgetsKey to gson.toJson(listOf(it))
                )
            } ?: throw Exception("Manifest Not Found ($widgetId:$widgetVersion)")
        }
    }

    // Listeners
    override fun addWidgetsManifestListener(listener: IWidgetListListener): ICDCListenerHandler {
        return widgetsCache.addWidgetsManifestListener(listener)
    }

    override fun addWidgetToUserListener(listener: IWidgetListListener): ICDCListenerHandler {
        // Each call starts its own collector in the scope and sends every templates emission as
        // JSON; the returned handler's cancel stops only this collector.
        val job = userTemplates.templates
            .onEach { listener.onChange(bundleOf(widgetsKey to gson.toJson(it))) }
            .launchIn(scope)
        return object : ICDCListenerHandler.Stub() {
            override fun cancel() {
                job.cancel()
            }
        }
    }

    override fun addPreinstalledWidgetsListener(listener: IWidgetListListener): ICDCListenerHandler {
        return widgetsCache.addPreinstalledWidgetsListener(listener)
    }

    /**
     * Logs only; the caller gets no callback or error.
     */
    override fun restoreDefaultTemplates() {
        Timber.e("Cannot restore default templates on guest user")
    }

    override fun updateAllWidgets() {
        Timber.e("Cannot update widgets from CS on guest user")
    }


    override fun removeWidgets() {
        Timber.e("Cannot remove widgets from CS on guest user")
    }

    override fun syncWidgets(version: String) {
        Timber.e("Cannot sync widgets with CS on guest user")
    }

    override fun onWidgetUsed(widgetId: String, widgetVersion: String) {
        // Passed straight to the cache with no readiness wait.
        widgetsCache.onWidgetUsed(widgetId, widgetVersion)
    }

}

/**
 * Asset path of the zip inside the APK assets, read through AssetManager.open in extractJSLibrary.
 */
private const val assetCommonDynamicContentJSLibrary = "cdc/common_dynamic_content.zip"
