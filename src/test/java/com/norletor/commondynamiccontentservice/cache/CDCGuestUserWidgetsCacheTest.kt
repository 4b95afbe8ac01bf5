/*
 * Checks CDCGuestUserWidgetsCache's size limits and its last-used persistence. The manifests in
 * these tests carry a hand-set bytesSize, and the sources folders at widgets/<id>/1.0.0 are
 * created empty. Adding a widget is refused when a single widget is too big. When the total would
 * pass 2 GB, the sources of the least recently used widget are deleted. Last-used times are saved
 * to widgetsCache.json and read back by a new cache, and a corrupt file gives an empty cache.
 */
package com.norletor.commondynamiccontentservice.cache

import com.norletor.commondynamiccontentshared.models.WidgetConfigurationLoad
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationSize
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.host.DeviceHost
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CDCGuestUserWidgetsCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = File(app.filesDir, "widgets")
    /**
     * Each call builds a new cache over the same folder and the same widgetsCache.json, so tests
     * can check what persists.
     */
    private fun cache() = CDCGuestUserWidgetsCache(app, folder, MainScope())
    private fun sources(id: String) = File(folder, "$id/1.0.0")

    /** Only the manifest says how big the sources are; the folder on disk stays empty. */
    private fun widget(id: String, bytes: Long, lastUsed: Long = 0, withSources: Boolean = true) =
        WidgetManifest("N", id, "1.0.0", "1.0.0", WidgetConfigurationLoad("Widget"),
            WidgetConfigurationSize(1f, 1f), emptyList(), lastUsed, bytes)
            .also { if (withSources) sources(id).mkdirs() }

    @Test
    fun limitsWidgetAndCacheSizesEvictingLeastRecentlyUsedSources() {
        val cache = cache()
        // 200,000,001 bytes is one byte over the 200,000,000 the loop below accepts, so addWidget
        // refuses it and records nothing.
        assertFalse(cache.addWidget(widget("big", 200_000_001)))
        assertTrue(cache.getWidgetsWithId("big").isEmpty())
        // w5 is the least recently used; ten widgets of 200 MB make exactly 2 GB.
        for (i in 0..9) assertTrue(cache.addWidget(widget("w$i", 200_000_000, if (i == 5) 1 else 10L + i)))
        assertTrue((0..9).all { sources("w$it").exists() })
        // w10 raises the total to 2.2 GB; evicting w5 brings it back to 2 GB.
        cache.addWidget(widget("w10", 200_000_000, 100))
        assertFalse(sources("w5").exists())
        // The evicted widget keeps its manifest, with bytesSize set to 0.
        assertEquals(0L, runBlocking { cache.getWidget("w5", "1.0.0") }!!.bytesSize)
        assertTrue((0..10).all { it == 5 || sources("w$it").exists() })
    }

    @Test
    fun persistsLastUsedAndIgnoresACorruptFile() {
        val cache = cache()
        cache.addWidget(widget("a", 1, withSources = false))
        val file = File(app.filesDir, "widgetsCache.json")
        cache.onWidgetUsed("a", "1.0.0")
        // The file is written asynchronously on the main scope, so the test pumps the looper until
        // it appears.
        assertTrue(DeviceHost.idleUntil { file.exists() })
        val used = runBlocking { cache.getWidget("a", "1.0.0") }!!.lastUsed
        assertTrue(used > 0)
        // A new cache must read the same lastUsed back from the file.
        assertEquals(used, runBlocking { cache().getWidget("a", "1.0.0") }!!.lastUsed)
        file.writeText("{corrupt")
        // A corrupt file is ignored: the new cache starts empty instead of throwing.
        assertTrue(cache().getWidgetsWithId("a").isEmpty())
    }
}
