package com.norletor.commondynamiccontentservice.template

import java.net.URL

/**
 * The whole response is read into memory, and invalid UTF-8 bytes decode as replacement
 * characters.
 */
internal class ConfigurationFetch(private val url: String) {
    // Downloads the configuration at the URL and decodes it as UTF-8 text.
    suspend fun fetch() = String(URL(url).readBytes(), Charsets.UTF_8)
}
