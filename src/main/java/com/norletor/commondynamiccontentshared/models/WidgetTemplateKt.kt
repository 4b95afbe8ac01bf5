/*
 * Checks whether a host offers every capability a template needs; a template needing none passes
 * for any host.
 */
@file:JvmName("WidgetTemplateKt")

package com.norletor.commondynamiccontentshared.models

fun WidgetTemplate.isSupportedByHostCapabilities(hostCapabilities: List<WidgetCapability>): Boolean =
    capabilities.all { hostCapabilities.contains(it) }

const val invalidWidgetTemplateId = "invalid_template_id"
