/*
 * Exercises widget installation through the service's interface: extraction by a caller's command,
 * caching and version choice, download from the catalogue, error messages, preinstall and
 * rejection of an escaping id. Each test binds a fresh service in bind. The helpers wrap one
 * service call each in answer and read its bundle or error. Extract writes a minimal widget and
 * metadata tree and counts its calls, so a test can tell whether the cache, a packaged asset or a
 * download served the widget instead.
 */
package com.norletor.commondynamiccontentservice

import android.os.Bundle
import com.google.gson.JsonParser
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.host.Answer
import com.norletor.host.DeviceHost
import com.norletor.host.answer
import com.norletor.host.catalogueWidget
import com.norletor.host.widgetJson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment


/** A caller's extract command: writes the widget, or fails when [fail]. */
private class Extract(val id: String, val version: String, val fail: Boolean = false) : IWidgetExtractCommand.Stub() {
    /**
     * Counts failing calls too, so 0 shows that the command was skipped.
     */
    var calls = 0
    override fun extract(destination: String, results: ICDCResults) {
        calls++
        if (fail) return results.onFail("broken")
        // Layout written: widget/widget.json, widget/index.html containing "extracted", and
        // metadata/thumbnail.png; tests read "extracted" back from the served sources directory.
        File(destination, "widget").mkdirs()
        File(destination, "widget/widget.json").writeText(widgetJson(id, version))
        File(destination, "widget/index.html").writeText("extracted")
        File(destination, "metadata").mkdirs()
        File(destination, "metadata/thumbnail.png").writeBytes(byteArrayOf(1))
        // An empty bundle reports success.
        results.onResults(Bundle())
    }
}

@RunWith(RobolectricTestRunner::class)
class GuestInstallTest {
    /**
     * Replaced on every bind, including the rebind in the middle of a test.
     */
    private lateinit var service: ICommonDynamicContentService

    @Before
    fun bind() {
        DeviceHost.start()
        service = ICommonDynamicContentService.Stub.asInterface(DeviceHost.bindService())
    }

    /**
     * No extract command and no capabilities by default, which leaves the service only the cache,
     * assets or the catalogue.
     */
    private fun install(id: String, v: String, ext: IWidgetExtractCommand? = null, caps: List<WidgetCapability> = emptyList()) =
        answer { service.installWidget(id, v, caps, ext, it) }

    /**
     * Strips the exception class so tests compare bare messages; !! fails the test if the call
     * succeeded.
     */
    private fun failure(a: Answer) = a.error!!.removePrefix("java.lang.Exception: ")
    private fun sources(id: String, v: String) = answer { service.getWidgetSourcesDirectory(id, v, emptyList(), it) }
    /**
     * An empty name gives the sources directory itself, which later tests use.
     */
    private fun sourceFile(id: String, v: String, name: String) = File(sources(id, v).bundle!!.getString("sourcesDir")!!, name)
    private fun metadata(id: String, v: String) = answer { service.getWidgetMetadataDirectory(id, v, it) }
    private fun manifest(id: String, v: String) = answer { service.getWidgetManifest(id, v, it) }

    @Test
    fun installsThroughExtractCommandAndServesIt() {
        // The reference must name both the id and the version in quotes.
        val ref = install("t.ext", "1.0.0", Extract("t.ext", "1.0.0")).bundle!!.getString("widgetSourceReference")!!
        assertTrue(ref, ref.contains("\"t.ext\"") && ref.contains("\"1.0.0\""))
        val src = sources("t.ext", "1.0.0").bundle!!
        assertEquals("/widgets/t.ext/1.0.0", src.getString("relativeSourcesDir"))
        assertEquals("extracted", File(src.getString("sourcesDir")!!, "index.html").readText())
        assertTrue(File(metadata("t.ext", "1.0.0").bundle!!.getString("metadata")!!, "thumbnail.png").exists())
        assertTrue(manifest("t.ext", "1.0.0").bundle!!.getString("widgets")!!.contains("thumbnail.png"))
        // Cached: the command of a second install is not called.
        val again = Extract("t.ext", "1.0.0")
        assertNotNull(install("t.ext", "1.0.0", again).bundle)
        assertEquals(0, again.calls)
        // onWidgetUsed stores the new last-used time in widgetsCache.json.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "widgetsCache.json")
        // Parses the cache file on every call and takes the entry whose id is t.ext.
        fun lastUsed() = JsonParser.parseString(file.readText()).asJsonArray
            .map { it.asJsonObject }.first { it["id"].asString == "t.ext" }["lastUsed"].asLong
        val before = lastUsed()
        Thread.sleep(5) // lets the wall clock move on
        service.onWidgetUsed("t.ext", "1.0.0")
        // The store happens asynchronously, so this idles until the file shows a later time.
        assertTrue(DeviceHost.idleUntil { lastUsed() > before })
        // A new instance over the same files serves it from the cache, with its last-used time.
        val used = lastUsed()
        // A new service instance over the same files directory.
        bind()
        assertNotNull(manifest("t.ext", "1.0.0").bundle)
        // The preinstalled sample is still served after the rebind.
        assertNotNull(manifest(SAMPLE, "1.0.0").bundle)
        val afterRestart = Extract("t.ext", "1.0.0")
        assertNotNull(install("t.ext", "1.0.0", afterRestart).bundle)
        assertEquals(0, afterRestart.calls)
        // An install that hits the cache leaves the last-used time as it was.
        assertEquals(used, lastUsed())
    }

    @Test
    fun servesHighestCachedVersionOfTheSameMajor() {
        // Caches 1.0.0, 1.2.0 and 2.0.0.
        for (v in listOf("1.0.0", "1.2.0", "2.0.0")) assertNotNull(install("t.v", v, Extract("t.v", v)).bundle)
        // Yields the served version, or the error text when nothing is served.
        fun served(v: String) = sources("t.v", v).run { bundle?.getString("version") ?: error!! }
        // 1.0.0 resolves to 1.2.0, the highest cached 1.x; 1.3.0 finds no cached 1.x that high,
        // and 3.0.0 has no major 3.
        assertEquals("1.2.0", served("1.0.0"))
        assertEquals("2.0.0", served("2.0.0"))
        assertTrue(served("1.3.0").contains("same major version"))
        assertTrue(served("3.0.0").contains("same major version"))
        fun latest(v: String) = answer { service.getWidgetLatestUpdateOrNull("t.v", v, null, it) }
        // The latest update for 1.1.0 is 1.2.0; nothing newer than 1.3.0 exists in major 1.
        assertTrue(latest("1.1.0").bundle!!.getString("widgets")!!.contains("\"1.2.0\""))
        assertTrue(latest("1.3.0").error!!.contains("Widget not found"))
        // Metadata and manifest need the exact version, and 1.1.0 was never cached.
        assertTrue(metadata("t.v", "1.1.0").error!!.contains("Could not locate the metadata"))
        assertTrue(manifest("t.v", "1.1.0").error!!.contains("Manifest Not Found"))
    }

    @Test
    fun downloadsFromCatalogueWhenNothingIsCached() {
        catalogueWidget("dl-1", "t.dl", "1.2.0")
        catalogueWidget("dl-2", "t.dl", "2.0.0")
        // A request for 1.0.0 downloads 1.2.0, the highest catalogue version of major 1, not
        // 2.0.0.
        val src = sources("t.dl", "1.0.0").bundle!!
        assertEquals("1.2.0", src.getString("version"))
        assertEquals("downloaded", File(src.getString("sourcesDir")!!, "index.html").readText())
        val meta = File(metadata("t.dl", "1.2.0").bundle!!.getString("metadata")!!)
        // A download brings these four metadata images.
        assertEquals(setOf("icon.png", "preview.png", "thumbnail.png", "placeholder.png"), meta.list()!!.toSet())
    }

    @Test
    fun downloadErrors() {
        // This catalogue entry offers only WHITEBOARD.
        catalogueWidget("cap-1", "t.cap", "1.0.0", "\"WHITEBOARD\"")
        // Unknown id, then a known id with no 2.x package, then a capability that is not offered.
        assertEquals("Widget not found online", failure(install("t.none", "1.0.0")))
        assertEquals("Package not found", failure(install("t.cap", "2.0.0")))
        val net = listOf(WidgetCapability.NETWORK_CONNECTION)
        assertEquals("Widget with capabilities not found online", failure(install("t.cap", "1.0.0", caps = net)))
        // The unparsable version "x" must fail; its message is not checked.
        assertNotNull(install("t.cap", "x").error)
        assertNotNull(install("t.cap", "1.0.0", caps = listOf(WidgetCapability.WHITEBOARD)).bundle)
    }

    @Test
    fun failedExtractionFallsThroughToDownload() {
        catalogueWidget("fb-1", "t.fb", "1.0.0")
        val ext = Extract("t.fb", "1.0.0", fail = true)
        // The failing command runs once, then the catalogue copy is installed.
        assertNotNull(install("t.fb", "1.0.0", ext).bundle)
        assertEquals(1, ext.calls)
        assertEquals("downloaded", sourceFile("t.fb", "1.0.0", "index.html").readText())
    }

    @Test
    fun preinstallKeepsMetadataOnlyUntilInstalled() {
        catalogueWidget("pre-1", "t.pre", "1.0.0")
        // Preinstall stores metadata only, so sources stay missing until a real install.
        assertNotNull(answer { service.preinstallWidget("t.pre", "1.0.0", emptyList(), it) }.bundle)
        assertTrue(File(metadata("t.pre", "1.0.0").bundle!!.getString("metadata")!!, "icon.png").exists())
        assertTrue(sources("t.pre", "1.0.0").error!!.contains("Could not locate the source files"))
        assertNotNull(install("t.pre", "1.0.0").bundle)
        assertEquals("downloaded", sourceFile("t.pre", "1.0.0", "index.html").readText())
        // After the install the manifest no longer reports a zero size.
        assertFalse(manifest("t.pre", "1.0.0").bundle!!.getString("widgets")!!.contains("\"bytesSize\":0,"))
    }

    @Test
    fun preinstalledAssetComesBeforeExtractCommand() {
        val dir = sourceFile(SAMPLE, "1.0.0", "").absoluteFile
        // Deletes the sample's sources; the install must restore them from the packaged asset
        // without calling the command.
        assertTrue(dir.deleteRecursively())
        val ext = Extract(SAMPLE, "1.0.0")
        assertNotNull(install(SAMPLE, "1.0.0", ext).bundle)
        assertEquals(0, ext.calls)
        assertTrue(File(dir, "widget.json").exists())
    }

    @Test
    fun rejectsAnExtractedWidgetLeavingTheCache() {
        val cache = sourceFile(SAMPLE, "1.0.0", "").parentFile!!.parentFile!!
        // cache is the widgets folder, so the id "../escaped" would resolve to its parent's
        // escaped folder; the service rejects it and, with no catalogue entry, reports not found
        // online.
        assertEquals("Widget not found online", failure(install("t.esc", "1.0.0", Extract("../escaped", "1.0.0"))))
        assertFalse(File(cache.parentFile, "escaped").exists())
    }
}
