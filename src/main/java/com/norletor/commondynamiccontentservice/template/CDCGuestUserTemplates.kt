package com.norletor.commondynamiccontentservice.template

import com.norletor.commondynamiccontentservice.cache.CDCWidgetsCache
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * CDCGuestUserTemplates class is responsible for managing pre-installed widgets for guest users.
 * It listens to changes in preinstalled widgets and adds them to the user's widget template collection.
 *
 * @param scope The coroutine scope in which asynchronous operations are launched.
 * @param widgetsCache The cache that provides pre-installed widgets.
 */
class CDCGuestUserTemplates(
    scope: CoroutineScope,
    widgetsCache: CDCWidgetsCache
) {
    /** StateFlow to hold the list of available widget templates for the guest user. */
    private val _templates = MutableStateFlow<List<WidgetTemplate>>(listOf())
    /**
     * Read-only view. Each add assigns a whole new list rather than mutating the old one, so
     * collectors see it as a new emission.
     */
    val templates: StateFlow<List<WidgetTemplate>> = _templates

    /**
     * Runs for as long as scope is active. Dedup uses the widgetId and widgetVersion pair, so a
     * re-emitted list adds nothing new, while a new version of the same widget gets its own
     * template. Widgets missing from a later emission keep their templates, and each new template
     * gets a fresh lowercase UUID id and empty "{}" configuration.
     */
    init {
        // Observing pre-installed widgets from the provided widgetsCache.
        // Each time a list of pre-installed widgets is emitted, we add them to the templates collection.
        widgetsCache.preInstalledWidgets
            .onEach { preinstalledWidgets ->
                // Add each pre-installed widget to the template list.
                preinstalledWidgets.forEach { widget ->
                    addPreInstallWidgetToUser(widget)
                }
            }
            .launchIn(scope)
    }

    /**
     * Adds a pre-installed widget to the user's widget template collection.
     * If the widget already exists in the collection, it is not added again.
     *
     * @param widgetManifest The manifest of the pre-installed widget.
     */
    private fun addPreInstallWidgetToUser(widgetManifest: WidgetManifest) {
        // Check if the widget is already added to the template collection
        if (this._templates.value.any { template ->
                template.widgetId == widgetManifest.id &&
                        template.widgetVersion == widgetManifest.widgetVersion
            }
        ) return

        // If not already added, add the widget to the collection
        this._templates.value += WidgetTemplate(
            id = UUID.randomUUID().toString().lowercase(Locale.ENGLISH),
            name = widgetManifest.name,
            widgetId = widgetManifest.id,
            widgetVersion = widgetManifest.widgetVersion,
            store = "{}",
            thumbnail = widgetManifest.thumbnail,
            size = widgetManifest.size,
            capabilities = widgetManifest.capabilities
        )
    }
}
