/*
 * Plain value holding a widget's id, version and display name.
 */
package com.norletor.commondynamiccontentservice.adapters

data class Widget(val id: String, val widgetVersion: String, val name: String)
