/*
 * Maps a widget id and version to folders under cacheFolder and keeps an observable list of
 * pre-installed widgets, while subclasses supply the manifest lookup. Sources live in
 * <id>/<version> and metadata in <id>/<version>-metadata.
 */
package com.norletor.commondynamiccontentservice.cache

import com.norletor.commondynamiccontentshared.models.WidgetManifest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

abstract class CDCWidgetsCache(
    open val cacheFolder: File
) {

    val preInstalledWidgets: MutableStateFlow<List<WidgetManifest>> = MutableStateFlow(emptyList())

    fun getWidgetSourcesDirectory(widgetId: String, widgetVersion: String) =
        File(cacheFolder, "${widgetId}/${widgetVersion}")

    fun getWidgetMetadataDirectory(widgetId: String, widgetVersion: String) =
        File(cacheFolder, "${widgetId}/${widgetVersion}-metadata")

    /**
     * A widget counts as having sources only when its versioned sources folder exists on disk.
     */
    fun isWidgetSourcesAvailable(widgetManifest: WidgetManifest): Boolean =
        getWidgetSourcesDirectory(widgetManifest.id, widgetManifest.widgetVersion).exists()

    /**
     * The list is read, checked and replaced on the main thread, and an id and version pair that
     * is already listed is not added again.
     */
    suspend fun addPreInstalledWidget(widgetManifest: WidgetManifest) = withContext(Dispatchers.Main) {
        if (preInstalledWidgets.value.find {
                it.id == widgetManifest.id && it.widgetVersion == widgetManifest.widgetVersion
            } == null) {
            preInstalledWidgets.value = preInstalledWidgets.value + widgetManifest
        }
    }

    abstract suspend fun getWidget(widgetId: String, widgetVersion: String): WidgetManifest?

}
