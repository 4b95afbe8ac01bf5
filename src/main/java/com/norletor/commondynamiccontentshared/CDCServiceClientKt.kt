/*
 * Declares only a log tag that is private to this file.
 */
package com.norletor.commondynamiccontentshared

private const val TAG = "CDCServiceClient"
