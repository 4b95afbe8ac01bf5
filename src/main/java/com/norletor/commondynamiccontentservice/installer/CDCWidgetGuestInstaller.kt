/*
 * Installs widgets for the guest user into the widgets cache, taking them from bundled assets,
 * from an extract command, or by download from the content service. At construction, one coroutine
 * unpacks every bundled widget and then sets isInitialized. A second coroutine drains
 * installQueue, so queued installations run one at a time in the order they were sent. install
 * waits for initialization and returns at once when the cache already holds a suitable version;
 * otherwise it queues a request and awaits its CompletableDeferred. Each source is staged in
 * <id>/temp with widget and metadata subfolders, which registerWidget moves into the cache's
 * versioned folders before recording the manifest.
 */
package com.norletor.commondynamiccontentservice.installer

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import com.norletor.commondynamiccontentservice.cache.CDCGuestUserWidgetsCache
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand
import com.norletor.commondynamiccontentservice.models.WidgetInstallationStatus
import com.norletor.commondynamiccontentservice.utils.bytesSize
import com.norletor.commondynamiccontentservice.utils.copyStream
import com.norletor.commondynamiccontentservice.utils.unzipTo
import com.norletor.commondynamiccontentshared.cdcVersion
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationLoad
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationSize
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.isMinorOrPatchUpdateOfWidget
import com.norletor.commondynamiccontentshared.utils.parseVersion
import com.norletor.smartid.client.SmartIdDynamicClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.rx2.await
import timber.log.Timber

/**
 * Asset folders
 */
const val assetsWidgetFolder = "widgets"
/**
 * Bundled archives are read as widgets/<name>.widget, and their metadata files are read from
 * widgets_metadata/<name>/.
 */
const val assetsWidgetMetadataFolder = "widgets_metadata"

/**
 * Cache dir folder
 */
const val destinationCacheWidget = "widgets"

/**
 * metadata
 */
private const val iconFileName = "icon.png"
private const val previewFileName = "preview.png"
private const val placeholderFileName = "placeholder.png"
/**
 * registerWidget checks only for the thumbnail when deciding whether to rebuild the manifest with
 * a thumbnail URL and a byte size.
 */
private const val thumbnailFileName = "thumbnail.png"

internal class CDCWidgetGuestInstaller(
    private val context: Context,
    scope: CoroutineScope,
    private val widgetsCache: CDCGuestUserWidgetsCache,
    private val smartIdClient: SmartIdDynamicClient,
    private val csClient: IContentServiceApi?
) {

    private val gson = Gson()
    /**
     * The default rendezvous channel makes send suspend until the queue loop takes the request, so
     * callers line up behind the installation in progress.
     */
    private val installQueue = Channel<InstallRequest>()

    /**
     * It is false while bundled widgets are being unpacked, at start and during
     * resetPreinstalledWidgets, and install blocks on it through waitIsInitialized.
     */
    private val isInitialized = MutableStateFlow(false)

    init {
        scope.launch {
            loadPreInstalledWidgets()
            isInitialized.value = true
        }

        // The loop runs until installQueue is closed, then logs and ends.
        scope.launch {
            for (request in installQueue) {
                // An exception becomes a status carrying its message, so the waiting caller still
                // gets an answer and the loop moves on to the next request.
                val status = try {
                    processWidgetInstallation(
                        request.widgetId,
                        request.widgetVersion,
                        request.hostCapabilities,
                        request.extractCommand,
                        request.installSources
                    )
                } catch (e: Exception) {
                    Timber.e("Error while installing widget")
                    Timber.e(e)
                    WidgetInstallationStatus(
                        request.widgetId,
                        request.widgetVersion,
                        e.message
                    )
                }
                request.result.complete(
                    status
                )
            }
            Timber.d("Install queue closed")
        }
    }

    suspend fun resetPreinstalledWidgets() {
        // isInitialized is cleared first, so installs issued during the reload wait until the
        // assets have been unpacked again.
        isInitialized.value = false
        // The files are gone, so the cache is cleared before the assets are read again.
        widgetsCache.clearWidgetsCache()
        loadPreInstalledWidgets()
        isInitialized.value = true
    }

    /**
     * It suspends until isInitialized is true and returns immediately when it already is.
     */
    suspend fun waitIsInitialized() = isInitialized.first { it }

    suspend fun preinstall(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>
    ): WidgetInstallationStatus {
        // Only the manifest and metadata are wanted, so a cached entry without sources already
        // counts as installed.
        return install(widgetId, widgetVersion, hostCapabilities, null, installSources = false)
    }

    suspend fun install(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        extractCommand: IWidgetExtractCommand?
    ): WidgetInstallationStatus {
        return install(widgetId, widgetVersion, hostCapabilities, extractCommand, true)
    }

    internal suspend fun install(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        extractCommand: IWidgetExtractCommand?,
        installSources: Boolean,
    ): WidgetInstallationStatus = withContext(Dispatchers.Main) {
        waitIsInitialized()
        // Fast path, checked before queueing: a cached match is accepted when sources are not
        // needed or its sources folder exists. The status then carries the cached manifest's
        // version, which can differ from the requested one.
        widgetsCache.getWidgetLatestUpdateOrNull(widgetId, widgetVersion, hostCapabilities)?.let {
            if (!installSources || widgetsCache.isWidgetSourcesAvailable(it)) {
                return@withContext WidgetInstallationStatus(widgetId, it.widgetVersion)
            }
        }
        Timber.d("Queue installation for widget: $widgetId:$widgetVersion with sources: $installSources")
        // The queue loop completes this deferred with the outcome of processWidgetInstallation.
        val result = CompletableDeferred<WidgetInstallationStatus>()
        installQueue.send(
            InstallRequest(
                widgetId,
                widgetVersion,
                hostCapabilities,
                extractCommand,
                installSources,
                result
            )
        )
        result.await()
    }

    /**
     * Sources are tried in order: the cache again (an earlier queued request may have installed
     * the widget meanwhile), the bundled archive, the extract command, and finally the content
     * service. The first one that yields a result ends the search.
     */
    internal suspend fun processWidgetInstallation(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        extractCommand: IWidgetExtractCommand?,
        installSources: Boolean,
    ): WidgetInstallationStatus = withContext(Dispatchers.IO) {
        widgetsCache.getWidgetLatestUpdateOrNull(widgetId, widgetVersion, hostCapabilities)?.let {
            if (!installSources || widgetsCache.isWidgetSourcesAvailable(it)) {
                Timber.d("Widget already installed: $widgetId:$widgetVersion")
                return@withContext WidgetInstallationStatus(widgetId, it.widgetVersion)
            }
        }
        Timber.d("Process widget installation: $widgetId:$widgetVersion with sources: $installSources")
        // The bundled archive named after widgetId is unpacked again. If that fails, control falls
        // through to the other sources.
        widgetsCache.getLatestPreInstalledWidgetOrNull(widgetId, widgetVersion)?.let {
            if (loadPreInstalledWidget(widgetId)) {
                return@withContext WidgetInstallationStatus(widgetId, it.widgetVersion)
            }
        }
        // This staging folder is shared by the extract command and installWidgetFromCS, which
        // clears and recreates it itself.
        val destinationDir = File(widgetsCache.cacheFolder, "$widgetId/temp")
        if (extractCommand != null) {
            destinationDir.deleteRecursively()
            if (!destinationDir.mkdirs()) {
                Timber.e("Installation widget $widgetId:$widgetVersion failed. Cannot create directories")
                return@withContext WidgetInstallationStatus(
                    widgetId,
                    widgetVersion,
                    "Error I/O. Cannot write to disk"
                )
            }
            // Resumes with the extraction error, or null when the extraction succeeded
            val extractError: String? = suspendCoroutine { continuation ->
                var hasError = true
                // hasError stays true when extract throws, so the coroutine is then resumed with a
                // generic message instead of staying suspended.
                try {
                    extractCommand.extract(destinationDir.absolutePath, object : ICDCResults.Stub() {
                        override fun onFail(error: String) {
                            continuation.resume(error)
                        }

                        override fun onResults(widgetConfigurationBase: Bundle) {
                            continuation.resume(null)
                        }
                    })
                    hasError = false
                } catch (e: Exception) {
                    Timber.d("Error when calling extract command")
                    Timber.d(e)
                }
                if (hasError) {
                    continuation.resume("Error during the widget extraction")
                }
            }
            // Registration reads widget/widget.json from the staging folder, and widgetId is used
            // only for logging. If the cache still has no match afterwards, control falls through
            // to the content service.
            if (extractError == null) {
                registerWidget(destinationDir, widgetId)
                widgetsCache.getWidgetLatestUpdateOrNull(widgetId, widgetVersion, hostCapabilities)?.let { widget ->
                    Timber.d("Widget $widgetId:$widgetVersion installed successfully")
                    return@withContext WidgetInstallationStatus(
                        widgetId,
                        widget.widgetVersion
                    )
                }
            }
        }
        // Errors from the token request or the network client are turned into a status that
        // carries the exception message.
        try {
            installWidgetFromCS(
                widgetId,
                widgetVersion,
                hostCapabilities,
                destinationDir,
                installSources
            ).apply {
                // apply only logs; it returns the status from installWidgetFromCS unchanged.
                if (error == null) {
                    Timber.d("Widget $widgetId:$widgetVersion installed successfully")
                }
            }
        } catch (e: Exception) {
            Timber.e("Installation widget $widgetId:$widgetVersion failed")
            Timber.e(e)
            WidgetInstallationStatus(widgetId, widgetVersion, e.message)
        }
    }

    /**
     * It returns false only when the cache folder cannot be created. A missing asset list or a
     * widget that fails to load still gives true.
     */
    internal suspend fun loadPreInstalledWidgets(): Boolean = withContext(Dispatchers.IO) {
        // The cache read from widgetsCache.json is kept; only the bundled widgets are loaded again.
        if (!widgetsCache.cacheFolder.exists() && !widgetsCache.cacheFolder.mkdirs()) {
            Timber.e("Unable to create widgets cache directory")
            return@withContext false
        }
        val folders = context.assets.list(assetsWidgetFolder) ?: return@withContext true

        folders.forEach { item ->
            val widgetName = item.removeSuffix(".widget")
            loadPreInstalledWidget(widgetName)
        }
        return@withContext true
    }

    /**
     * It returns false when the widget folder cannot be created, the archive cannot be unzipped,
     * or the manifest cannot be read. It returns true otherwise, whether or not the widget was
     * registered.
     */
    internal suspend fun loadPreInstalledWidget(widgetName: String): Boolean =
        withContext(Dispatchers.IO) {
            val assetName = "$widgetName.widget"
            val destinationDir = File(widgetsCache.cacheFolder.absolutePath, "$widgetName/temp")
            // Leftovers from an earlier run are removed, so mkdirs below can report a fresh
            // folder.
            if (destinationDir.exists()) {
                destinationDir.deleteRecursively()
            }
            val widgetDir = File(destinationDir, "widget")
            try {
                if (!widgetDir.mkdirs()) {
                    Timber.e("Unable to create the widget folder at: $widgetDir")
                    return@withContext false
                }
                Timber.d("Extracting: $assetName")
                unzipTo(widgetDir.absolutePath, context.assets.open("$assetsWidgetFolder/$assetName"))
            } catch (e: Exception) {
                Timber.e("Unable to unzip the widget content: $assetName")
                Timber.e(e)
                return@withContext false
            }
            val metadataDestinationDir = File(destinationDir, "metadata")
            // A failure here is only logged, and processing continues.
            if (!metadataDestinationDir.mkdirs()) {
                Timber.e("Unable to create the widget metadata folder at: $metadataDestinationDir")
            }
            context.assets.list("$assetsWidgetMetadataFolder/$widgetName")?.forEach { filename ->
                copyStream(context.assets.open("$assetsWidgetMetadataFolder/$widgetName/$filename"),
                    FileOutputStream(File(metadataDestinationDir, filename)))
            }

            val manifest = loadWidgetManifest(widgetDir)
            if (manifest == null) {
                Timber.e("Error in widget manifest: $widgetName")
                widgetDir.deleteRecursively()
                return@withContext false
            } else {
                val existingWidget =
                    widgetsCache.getWidgetLatestUpdateOrNull(
                        manifest.id,
                        manifest.widgetVersion,
                        null
                    )
                // The bundled copy is registered when the cache has no match for it, when the
                // cached match lacks sources, or when the manifest is a minor or patch update of
                // the cached one.
                if (existingWidget == null || !widgetsCache.isWidgetSourcesAvailable(existingWidget) || manifest.isMinorOrPatchUpdateOfWidget(
                        existingWidget
                    )
                ) {
                    registerWidget(destinationDir, manifest)
                } else {
                    // A cached copy that has sources and is not updated by this archive is kept,
                    // and the staged files are discarded.
                    destinationDir.deleteRecursively()
                }
            }
            // Whatever version the cache now reports for this id is marked as pre-installed, even
            // when the bundled copy was discarded.
            widgetsCache.getWidgetLatestUpdateOrNull(manifest.id, manifest.widgetVersion, null)
                ?.let {
                    widgetsCache.addPreInstalledWidget(it)
                }
            return@withContext true
        }

    /**
     * The manifest is read from sourceFolder/widget. If it cannot be read, the whole staging
     * folder is removed and null is returned.
     */
    private fun registerWidget(sourceFolder: File, widgetName: String): WidgetManifest? {
        Timber.d("Registering widget: $widgetName")
        val widgetDir = File(sourceFolder, "widget")
        val widgetManifest = loadWidgetManifest(widgetDir)
        if (widgetManifest == null) {
            Timber.e("Error in widget manifest: $widgetName")
            sourceFolder.deleteRecursively()
            return null
        } else {
            return registerWidget(sourceFolder, widgetManifest)
        }
    }

    /**
     * It moves the staged widget and metadata folders to <id>/<version> and
     * <id>/<version>-metadata, deletes the staging folder and stores the manifest. It returns null
     * when a target lies outside the cache folder, a folder cannot be created or moved, or the
     * cache rejects the manifest.
     */
    private fun registerWidget(sourceFolder: File, widgetManifest: WidgetManifest): WidgetManifest? {
        Timber.d("Registering widget: ${widgetManifest.name}")
        val widgetDir = File(sourceFolder, "widget")
        val metadataDir = File(sourceFolder, "metadata")

        val widgetRootFolder = File("${widgetsCache.cacheFolder.absolutePath}/${widgetManifest.id}")
        val widgetCacheDir = widgetsCache.getWidgetSourcesDirectory(widgetManifest.id, widgetManifest.widgetVersion)
        val widgetMetadataDir = widgetsCache.getWidgetMetadataDirectory(widgetManifest.id, widgetManifest.widgetVersion)
        // The id and version come from a manifest file or a server reply. An id such as ../x
        // resolves to a folder beside cacheFolder and is rejected.
        if (!isInsideCacheFolder(widgetRootFolder) ||
            !isInsideCacheFolder(widgetCacheDir) ||
            !isInsideCacheFolder(widgetMetadataDir)
        ) {
            Timber.e("Invalid widget id or version: ${widgetManifest.id}:${widgetManifest.widgetVersion}")
            // Clear temp folder
            sourceFolder.deleteRecursively()
            return null
        }
        if (!widgetRootFolder.exists()) {
            if (!widgetRootFolder.mkdirs()) {
                Timber.e("Error when creating widget directory: ${widgetRootFolder.absolutePath}")
                return null
            }
        }
        if (!widgetCacheDir.exists()) {
            // An existing versioned folder is left untouched, and the staged copy goes with temp.
            // A missing staged widget folder, as in a metadata-only install, is not treated as an
            // error.
            if (widgetDir.exists() && !widgetDir.renameTo(widgetCacheDir)) {
                Timber.e(
                    "Unable to move widget (${widgetManifest.id}) file to final location: ${widgetCacheDir.absolutePath}"
                )
                // Clear temp folder
                sourceFolder.deleteRecursively()
                return null
            }
        }
        if (!widgetMetadataDir.exists()) {
            // Unlike sources, the staged metadata folder has to be moved whenever the target does
            // not exist yet.
            if (!metadataDir.renameTo(widgetMetadataDir)) {
                Timber.e(
                    "Unable to move widget metadata (${widgetManifest.id}) files to final location: ${widgetMetadataDir.absolutePath}"
                )
                // Clear temp folder
                sourceFolder.deleteRecursively()
                return null
            }
        }
        // Clear temp folder
        sourceFolder.deleteRecursively()

        val thumbnail = File(widgetMetadataDir, thumbnailFileName)
        // The size is the byte count of the installed sources, or 0 when there are none.
        val size = if (widgetCacheDir.exists()) widgetCacheDir.bytesSize() else 0L

        val manifest = if (thumbnail.exists()) {
            // Create (Clone) the widget with the thumbnail and the size
            with(widgetManifest) {
                WidgetManifest(
                    name,
                    id,
                    widgetVersion,
                    widgetSdkMinVersion,
                    load,
                    this.size,
                    capabilities,
                    System.currentTimeMillis(),
                    size,
                    "file://${thumbnail.absolutePath}",
                    thumbnail.absolutePath.replace("${widgetsCache.cacheFolder.absolutePath}/", "")
                )
            }
        } else widgetManifest

        // A manifest the cache refuses to add yields null, although the files have already been
        // moved into place.
        if (!widgetsCache.addWidget(manifest)) {
            return null
        }
        Timber.d("Success widget registered: ${widgetManifest.id}:${widgetManifest.widgetVersion} - $size bytes")
        return manifest
    }

    /**
     * Canonical paths resolve .. and symbolic links. Requiring the base path plus a separator
     * rejects the cache folder itself and siblings such as cache2 next to cache.
     */
    private fun isInsideCacheFolder(file: File): Boolean {
        val basePath = widgetsCache.cacheFolder.canonicalPath
        val targetPath = file.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * widget.json is parsed into Manifest and converted with toWidgetManifest. It returns null
     * when the file is absent or parsing throws.
     */
    private fun loadWidgetManifest(widgetFolder: File): WidgetManifest? {
        val widgetJson = File(widgetFolder, "widget.json")
        if (!widgetJson.exists()) {
            Timber.e("Cannot load widget. Widget.json file does not exist in: ${widgetFolder.absolutePath}")
            return null
        }
        val jsonString =
            widgetJson.readText(Charsets.UTF_8)
        try {
            return gson.fromJson(jsonString, Manifest::class.java).toWidgetManifest()
        } catch (e: Exception) {
            Timber.e("Unable to parse: ${widgetJson.absolutePath}")
            Timber.e(e)
            return null
        }
    }

    /**
     * It downloads from the content service: it checks the version, gets an access token, lists
     * widgets for widgetId, filters them by host capabilities, and picks a package with the
     * requested major version. Then it fetches metadata, and sources when asked, into
     * destinationDir and registers the result.
     */
    internal suspend fun installWidgetFromCS(
        widgetId: String,
        widgetVersion: String,
        hostCapabilities: List<WidgetCapability>,
        destinationDir: File,
        installSources: Boolean,
    ): WidgetInstallationStatus {
        Timber.d("Search widget in ContentServices: $widgetId:$widgetVersion")
        // A version that parseVersion cannot read is rejected before any network call.
        val version = parseVersion(widgetVersion) ?: return WidgetInstallationStatus(
            widgetId,
            widgetVersion,
            "Invalid version"
        )
        if (csClient == null) {
            return WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "System offline. Cannot download the widget from the server"
            )
        }
        destinationDir.deleteRecursively()
        if (!destinationDir.mkdirs()) {
            return WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "IO error. Cannot write to disk"
            )
        }
        // A failed token request is logged and reported as Token not found.
        val token = runCatching { smartIdClient.accessToken.await() }
            .onFailure {
                Timber.e("awaitCatchingError")
                Timber.e(it)
            }
            .getOrNull()
            ?: return WidgetInstallationStatus(widgetId, widgetVersion, "Token not found")

        val norleTorPackages = csClient.getWidgets(
            token,
            cdcVersion,
            null,
            null,
            widgetId,
            null,
            null,
            null,
            null,
            null,
            null
        )

        if (norleTorPackages.data.isEmpty()) {
            return WidgetInstallationStatus(widgetId, widgetVersion, "Widget not found online")
        }

        // A widget qualifies when every capability it needs is among the host's capability names,
        // and an empty host list accepts all. For example, host [A, B] accepts a widget needing
        // [A] but not one needing [A, C].
        val filteredWidgets = if (hostCapabilities.isNotEmpty()) {
            val capabilities = hostCapabilities.map { it.name }
            norleTorPackages.data.filter { capabilities.containsAll(it.capabilities) }
        } else {
            norleTorPackages.data
        }

        if (filteredWidgets.isEmpty()) {
            return WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "Widget with capabilities not found online"
            )
        }

        // Get first widget
        val latestWidget = filteredWidgets.first()

        // Only the major version has to match, so a request for 2.1.0 takes the first listed 2.x.y
        // package of the first qualifying widget.
        val widgetPackage = csClient.getWidget(
            token,
            latestWidget.widgetId,
            cdcVersion
        )
            .widgetPackages.firstOrNull {
                val otherVersion = parseVersion(it.version)
                otherVersion != null &&
                    version.major == otherVersion.major
            }

        if (widgetPackage == null) {
            return WidgetInstallationStatus(widgetId, widgetVersion, "Package not found")
        }

        // Download metadata
        val metadataPath = File(destinationDir, "metadata")
        if (!metadataPath.exists() && !metadataPath.mkdirs()) {
            return WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "Error when creating widget metadata directory: ${metadataPath.absolutePath}"
            )
        }

        // All four metadata downloads must succeed. Any exception removes the staging folder.
        try {
            downloadFile(latestWidget.iconUrl, File(metadataPath, iconFileName))
            downloadFile(latestWidget.previewUrl, File(metadataPath, previewFileName))
            downloadFile(latestWidget.thumbnailUrl, File(metadataPath, thumbnailFileName))
            downloadFile(latestWidget.placeholderUrl, File(metadataPath, placeholderFileName))
        } catch (e: Exception) {
            destinationDir.deleteRecursively()
            return WidgetInstallationStatus(
                widgetId,
                widgetVersion,
                "Download metadata failed ($widgetId:$widgetVersion)"
            )
        }

        // Without sources, only metadata is fetched and the recorded size is 0.
        val size = if (installSources) {
            // Download widget
            val widgetPath = File(destinationDir, "widget")
            if (!widgetPath.exists() && !widgetPath.mkdirs()) {
                return WidgetInstallationStatus(
                    widgetId,
                    widgetVersion,
                    "Error when creating widget directory: ${widgetPath.absolutePath}"
                )
            }
            if (!downloadWidget(widgetPackage.location.url, File(destinationDir, "widget"))) {
                destinationDir.deleteRecursively()
                return WidgetInstallationStatus(
                    widgetId,
                    widgetVersion,
                    "Download sources failed ($widgetId:$widgetVersion)"
                )
            }
            // This size counts the whole staging folder, metadata included. registerWidget
            // recomputes it from the sources alone when a thumbnail exists.
            destinationDir.bytesSize()
        } else 0L

        // Register widget
        val widgetManifest =
            registerWidget(
                destinationDir,
                WidgetManifest(
                    latestWidget.title,
                    widgetPackage.packageName,
                    widgetPackage.version,
                    "1.0.0",
                    WidgetConfigurationLoad("Widget"),
                    WidgetConfigurationSize(100F, 100F),
                    latestWidget.capabilities.map { WidgetCapability(it) },
                    System.currentTimeMillis(),
                    size,
                    null,
                    null
                )
            )
                ?: kotlin.run {
                    // The manifest handed to registerWidget takes its id from the package name and
                    // uses fixed defaults: SDK 1.0.0, load Widget, size 100x100. A null result
                    // means it was rejected or could not be moved, so the staging folder is
                    // cleared.
                    destinationDir.deleteRecursively()
                    return WidgetInstallationStatus(
                        widgetId,
                        widgetVersion,
                        "Failed to install widget: $widgetId:$widgetVersion"
                    )
                }

        // The reported version is the downloaded package's version, which can differ from the
        // requested one within the same major version.
        return WidgetInstallationStatus(widgetId, widgetManifest.widgetVersion, null)
    }

    /**
     * The archive is streamed straight into unzipTo without a temporary file, and any failure
     * gives false.
     */
    private fun downloadWidget(url: String, destinationDir: File): Boolean {
        Timber.d("Downloading widget")
        return try {
            URL(url).openStream().use {
                unzipTo(destinationDir.absolutePath, it)
            }
            true
        } catch (e: Exception) {
            Timber.e("Download widget failed")
            Timber.e(e)
            false
        }
    }

    /**
     * Network and write errors are thrown, and the caller treats any of them as a metadata
     * download failure.
     */
    @Throws(IOException::class)
    private fun downloadFile(url: String, destinationFile: File) {
        URL(url).openStream().use { input ->
            FileOutputStream(destinationFile).use { output ->
                input.copyTo(output)
            }
        }
    }
}
