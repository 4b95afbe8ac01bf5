package com.norletor.commondynamiccontentservice

/**
 * Relative path with no leading slash; only this file can use it.
 */
private const val assetCommonDynamicContentJSLibrary = "cdc/common_dynamic_content.zip"
