package com.norletor.commondynamiccontentservice

private const val sharedFolder = "obb/SMART/shared/commonDynamicContent"

//Timeouts for connecting to, and reading from the CDC server
private const val waitServerResponseConnectTimeout = 10000L
/**
 * The read timeout is twice the connect timeout.
 */
private const val waitServerResponseReadTimeoutLong = 20000L

const val widgetSourceReferenceKey = "widgetSourceReference"
