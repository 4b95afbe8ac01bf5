/*
 * Pairs a widget id and version with an optional error message that defaults to null.
 */
package com.norletor.commondynamiccontentservice.models

data class WidgetInstallationStatus(
    val widgetId: String,
    val widgetVersion: String,
    val error: String? = null
)
