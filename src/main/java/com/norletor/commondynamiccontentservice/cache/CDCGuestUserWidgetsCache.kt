package com.norletor.commondynamiccontentservice.cache

import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import android.content.Context
import android.os.IBinder
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.isCompatibleWith
import com.norletor.commondynamiccontentshared.utils.parseVersion
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import timber.log.Timber

private const val maxCacheSize = 2e9.toInt() // 2 GB
private const val maxWidgetSize = 2e8.toInt() // 200 MB

/**
 * Gson needs this token to keep the List element type at runtime.
 */
internal val widgetManifestListType = object : TypeToken<List<WidgetManifest>>() {}.type

/**
 * Widgets cache for guest user
 */
internal class CDCGuestUserWidgetsCache(
  context: Context,
  override val cacheFolder: File,
  private val scope: CoroutineScope
) : CDCWidgetsCache(cacheFolder) {

  private val gson = Gson()
  private val widgetsCache = File(context.filesDir, "widgetsCache.json")

  /** Cache for widgets manifest */
  private val widgetsManifest = MutableStateFlow<List<WidgetManifest>>(
    (if (widgetsCache.exists()) {
      val jsonCache = widgetsCache.readText()
      try {
        // A corrupt file yields an empty cache; the file stays until the next write overwrites it.
        gson.fromJson<List<WidgetManifest>>(jsonCache, widgetManifestListType)
      } catch (e: Exception) {
        emptyList()
      }
    } else {
      emptyList()
    })
  )

  /**
   * Clear widgets cache
   */
  fun clearWidgetsCache() {
    if (widgetsCache.exists()) {
      widgetsCache.delete()
    }
    widgetsManifest.value = emptyList()
  }

  /**
   * Get all widgets with id
   * @param widgetId Id of widget
   */
  fun getWidgetsWithId(widgetId: String): List<WidgetManifest> {
    return widgetsManifest.value.filter { it.id == widgetId }
  }

  /**
   * Get first compatible pre installed widget or null.
   * @param widgetId Widget id
   * @param widgetVersion Minimal widget version (compatible with f.e. 2.1.0 would be 2.x.y where x >= 1)
   */
  fun getLatestPreInstalledWidgetOrNull(widgetId: String, widgetVersion: String) =
    preInstalledWidgets.value
      .find {
        // An unparseable minimum version matches nothing, giving null.
        parseVersion(widgetVersion)?.let { minVersion ->
          it.isCompatibleWith(widgetId, minVersion)
        } ?: false
      }

  /** @inheritdoc */
  override suspend fun getWidget(widgetId: String, widgetVersion: String) =
    widgetsManifest.value.find { it.id == widgetId && it.widgetVersion == widgetVersion }

  /**
   * Add widget to cache
   * @param widgetManifest Widget manifest
   */
  fun addWidget(widgetManifest: WidgetManifest) : Boolean {
    // Do not add if widget sources are bigger than max cache
    if (widgetManifest.bytesSize > maxWidgetSize) {
      Timber.d("Widget sources bigger than max cache size: ${widgetManifest.id}:${widgetManifest.widgetVersion} - ${widgetManifest.bytesSize} bytes")
      return false
    }

    val cachedManifests = widgetsManifest.value.toMutableList()
    val index =
      cachedManifests.indexOfFirst { it.id == widgetManifest.id && it.widgetVersion == widgetManifest.widgetVersion }
    if (index < 0) {
      widgetsManifest.value = widgetsManifest.value + widgetManifest
    } else if (widgetManifest.bytesSize != 0L && cachedManifests[index].bytesSize != widgetManifest.bytesSize) {
      cachedManifests.removeAt(index)
      cachedManifests.add(index, widgetManifest)
      widgetsManifest.value = cachedManifests
    }
    // Mark widget as last used if data are available
    if (isWidgetSourcesAvailable(widgetManifest)) {
      onWidgetUsed(widgetManifest.id, widgetManifest.widgetVersion)
      reduceToMaxCacheSize()
    }
    return true
  }

  /**
   * Register listener notified with the cached widgets manifest
   * @param listener Listener to register
   */
  fun addWidgetsManifestListener(listener: IWidgetListListener) =
    runSafeListener(listener) {
      // A StateFlow emits the current list at once, then each newly assigned list.
      widgetsManifest.collect { listener.onChange(bundleOf(widgetsKey to gson.toJson(it))) }
    }

  /**
   * Register listener notified with the pre installed widgets
   * @param listener Listener to register
   */
  fun addPreinstalledWidgetsListener(listener: IWidgetListListener) =
    runSafeListener(listener) {
      preInstalledWidgets.collect { listener.onChange(bundleOf(widgetsKey to gson.toJson(it))) }
    }

  /**
   * Get latest available widget update if available or null
   * @param widgetId Id of widget
   * @param minWidgetVersion Minimal version of widget
   * @param hostCapabilities Capabilities of host, or null to skip the check
   */
  fun getWidgetLatestUpdateOrNull(
    widgetId: String,
    minWidgetVersion: String,
    hostCapabilities: List<WidgetCapability>?
  ) =
    parseVersion(minWidgetVersion)?.let { minVersion ->
      val compatibleWidgets = widgetsManifest.value.filter { manifest ->
        parseVersion(manifest.widgetVersion)?.let {
          // Same major and at least the minimum minor: for minimum 2.1.0, 2.1.3 and 2.5.0 match,
          // while 1.9.0 and 3.0.0 do not.
          manifest.id == widgetId && (hostCapabilities == null || hostCapabilities.containsAll(
            manifest.capabilities
          )) && it.major == minVersion.major && it.minor >= minVersion.minor
        } ?: false
      }
      compatibleWidgets.fold<WidgetManifest, WidgetManifest?>(null) { max, widget ->
        if (max == null || parseVersion(max.widgetVersion)!! < parseVersion(widget.widgetVersion)!!) {
          widget
        } else {
          max
        }
      }
    }

  /**
   * Mark widget as used now and persist the manifest list
   * @param widgetId Id of widget
   * @param widgetVersion Version of widget
   */
  fun onWidgetUsed(widgetId: String, widgetVersion: String) {
    // Mark widget as last used
    scope.launch() {
      // The lookup runs when the coroutine starts, so a clear in between leaves nothing to mark.
      val manifest =
        widgetsManifest.value.find { it.id == widgetId && it.widgetVersion == widgetVersion }
      if (manifest == null) {
        Timber.e("Widget manifest not found: $widgetId:$widgetVersion")
        return@launch
      }
      // Mutates the shared object without assigning a new list, so flow collectors are not
      // re-notified; only the file records the new timestamp.
      manifest.lastUsed = System.currentTimeMillis()
      widgetsCache.writeText(gson.toJson(widgetsManifest.value))
    }
  }

  /**
   * Reduce cache size to max cache size if needed
   */
  private fun reduceToMaxCacheSize() {
    val cachedManifests = widgetsManifest.value.toMutableList()
    var cacheSize = cachedManifests.sumOf { it.bytesSize }
    // Eviction starts only once the total reaches 2,000,000,000 bytes, then frees sources until
    // the total is at or below that limit.
    if (cacheSize < maxCacheSize)
      return
    if (cachedManifests.size > 1)
      // Least recently used first, so the oldest sources are deleted first.
      cachedManifests.sortBy { it.lastUsed }
    try {
      for (cachedManifest in cachedManifests) {
        if (cacheSize <= maxCacheSize)
          break
        if (isWidgetSourcesAvailable(cachedManifest)) {
          val widgetDir =
            getWidgetSourcesDirectory(cachedManifest.id, cachedManifest.widgetVersion)
          if (widgetDir.exists() && !widgetDir.deleteRecursively()) {
            Timber.e("Cache: Failed to delete sources for: ${cachedManifest.id}:${cachedManifest.widgetVersion}")
            // Returning skips publishing and persisting the list, but manifests already processed
            // keep bytesSize 0, since the copied list holds the same objects.
            return
          }
          Timber.d("Deleted cached widget sources: ${cachedManifest.id}:${cachedManifest.widgetVersion} - ${cachedManifest.bytesSize} bytes freed")
          cacheSize -= cachedManifest.bytesSize
          // A zero size marks the sources as evicted, so a later addWidget with a non-zero size
          // replaces this entry.
          cachedManifest.bytesSize = 0
        }
      }
    } catch (e: Exception) {
      Timber.e("Error when clearing widgets cache")
      Timber.e(e)
      return
    }
    // Assigning a new list is what notifies collectors of the zeroed sizes.
    widgetsManifest.value = cachedManifests
    // Update file
    scope.launch(Dispatchers.IO) {
      widgetsCache.writeText(gson.toJson(widgetsManifest.value))
    }
  }

  /**
   * Register listener and check for exceptions
   * @param listener Listener to register
   * @param block Block of code to observe listener state
   */
  private fun runSafeListener(
    listener: IWidgetListListener,
    block: suspend () -> Unit
  ): ICDCListenerHandler {
    val job = scope.launch {
      try {
        // Listener exceptions are logged and end the collection without propagating.
        block.invoke()
      } catch (e: Exception) {
        Timber.e("Exception on listener")
        Timber.e(e)
      }
    }
    val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
      override fun binderDied() {
        job.cancel()
      }
    }
    // Cancels collection when the remote process dies; linkToDeath throws RemoteException if the
    // binder is already dead.
    listener.asBinder().linkToDeath(deathRecipient, 0)
    return object : ICDCListenerHandler.Stub() {
      override fun cancel() {
        job.cancel()
        // Unlinks so the recipient is not kept after an explicit cancel.
        listener.asBinder().unlinkToDeath(deathRecipient, 0)
      }
    }
  }

}
