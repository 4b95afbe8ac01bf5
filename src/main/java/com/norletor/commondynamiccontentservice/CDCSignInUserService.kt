package com.norletor.commondynamiccontentservice

import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import java.lang.reflect.Type
import java.util.ArrayList

/**
 * TypeToken keeps the list's element type at runtime, so Gson builds WidgetManifest objects.
 */
val widgetManifestListType: Type =
    object : TypeToken<ArrayList<WidgetManifest>>() {}.type

val widgetTemplateListType: Type =
    object : TypeToken<ArrayList<WidgetTemplate>>() {}.type
