/*
 * Exposes the library version as a public compile-time string constant.
 */
package com.norletor.commondynamiccontentshared

const val cdcVersion = "1.0.0"
