package com.norletor.commondynamiccontentservice.installer

/**
 * Asset folders
 */
const val assetsWidgetFolder = "widgets"
/**
 * Metadata assets are kept in their own folder, apart from widget sources.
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
private const val thumbnailFileName = "thumbnail.png"
