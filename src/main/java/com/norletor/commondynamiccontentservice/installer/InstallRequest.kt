/*
 * Holds the inputs for installing one widget version, plus a CompletableDeferred that hands the
 * resulting WidgetInstallationStatus to whoever awaits it.
 */
package com.norletor.commondynamiccontentservice.installer

import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand
import com.norletor.commondynamiccontentservice.models.WidgetInstallationStatus
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import kotlinx.coroutines.CompletableDeferred

/**
 * Data-class equality includes result, so two requests with identical other fields still differ
 * when their deferreds differ.
 */
internal data class InstallRequest(
    val widgetId: String,
    val widgetVersion: String,
    val hostCapabilities: List<WidgetCapability>,
    val extractCommand: IWidgetExtractCommand?,
    val installSources: Boolean,
    val result: CompletableDeferred<WidgetInstallationStatus>,
)
