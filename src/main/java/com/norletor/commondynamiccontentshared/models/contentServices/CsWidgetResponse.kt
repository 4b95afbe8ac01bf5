/*
 * Pairs one CsWidget with its list of CsWidgetPackage entries.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsWidgetResponse(
    val widget: CsWidget,
    val widgetPackages: List<CsWidgetPackage>
)
