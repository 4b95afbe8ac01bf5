/*
 * Tests the guest-user binder: bind refusal before setup and binder choice by user, extraction of
 * the shared library and the preinstalled sample, guest templates and the refusal of user changes,
 * and recovery after the shared folder is deleted. sampleFrom registers a widget-list listener and
 * idles until it reports the sample, and base derives the shared folder from getUris. The private
 * fileMonitor field is read by reflection, so tests can deliver DELETE_SELF themselves and see the
 * monitor replaced.
 */
package com.norletor.commondynamiccontentservice

import android.os.Bundle
import android.os.FileObserver
import android.util.Log
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.host.Answer
import com.norletor.host.DeviceHost
import com.norletor.host.answer
import com.norletor.host.catalogueWidget
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GuestServiceTest {
    private val sample = "com.norletor.widget.sample"

    /**
     * The cast fails the test when the bind gives another binder type.
     */
    private fun guest() = DeviceHost.start().bindService() as CDCGuestUserService

    /** Registers a listener and waits until it reports the sample widget; returns its only entry. */
    private fun sampleFrom(add: (IWidgetListListener) -> Any): JSONObject {
        // Each change overwrites last, so only the most recent list is parsed.
        var last = "[]"
        add(object : IWidgetListListener.Stub() {
            override fun onChange(widgets: Bundle) { last = widgets.getString("widgets")!! }
        })
        assertTrue(DeviceHost.idleUntil { last.contains(sample) })
        return JSONArray(last).also { assertEquals(1, it.length()) }.getJSONObject(0)
    }

    /**
     * Reflection on a private field: renaming it breaks these tests.
     */
    private val monitorField = CDCGuestUserService::class.java.getDeclaredField("fileMonitor").apply { isAccessible = true }

    private fun base(service: CDCGuestUserService) =
        File(answer { service.getUris(it) }.bundle!!.getString("base")!!.removePrefix("File://"))

    @Test
    fun bindRefusesBeforeSetupAndPicksTheBinderByUser() {
        DeviceHost.start(setupComplete = false)
        // The bind returns null until setup completes.
        assertNull(DeviceHost.bindService())
        DeviceHost.completeSetup()
        assertTrue(DeviceHost.bindService() is CDCGuestUserService)
        // a destroyed service's binder starts no more work
        val controller = Robolectric.buildService(CommonDynamicContentService::class.java, DeviceHost.serviceIntent).create()
        val destroyed = controller.get().onBind(DeviceHost.serviceIntent) as CDCGuestUserService
        controller.destroy()
        assertFalse(answer(3_000) { destroyed.getUris(it) }.done)
        assertTrue(DeviceHost.bindService(secondaryUser = true) is CDCSignInUserService)
        // With this property cleared, no binder is created at all.
        System.clearProperty("smartregion.url.cs")
        assertNull(DeviceHost.createServiceBinder())
    }

    @Test
    fun guestExtractsTheLibraryAndInstallsThePreinstalledWidget() {
        val service = guest()
        val uris = answer { service.getUris(it) }.bundle!!
        // relativeIndex is relative to base, and index is base followed by that path.
        assertEquals("dist/index.html", uris.getString("relativeIndex"))
        val index = uris.getString("index")!!
        assertTrue(index.startsWith(uris.getString("base")!!))
        assertTrue(File(index.removePrefix("File://")).readText().contains("<html"))

        val pre = sampleFrom { service.addPreinstalledWidgetsListener(it) }
        assertEquals(listOf("Sample", "1.0.0"), listOf(pre.getString("name"), pre.getString("widgetVersion")))
        assertTrue(pre.getLong("bytesSize") > 0)
        val widget = File(base(service), "widgets/$sample")
        assertTrue(File(widget, "1.0.0/widget.json").exists())
        // Four metadata files are kept beside the version folder, in "1.0.0-metadata".
        assertEquals(4, File(widget, "1.0.0-metadata").list()!!.size)
        assertEquals("file://" + File(widget, "1.0.0-metadata/thumbnail.png"), pre.getString("thumbnail"))
        assertEquals(pre.toString(), sampleFrom { service.addWidgetsManifestListener(it) }.toString())
    }

    @Test
    fun guestTemplatesComeFromPreinstalledWidgetsAndUserChangesAreRefused() {
        val service = guest()
        val template = sampleFrom { service.addWidgetToUserListener(it) }
        assertEquals("Sample", template.getString("name"))
        assertEquals("1.0.0", template.getString("widgetVersion"))
        assertEquals("{}", template.getString("store"))
        // 36 characters of hex digits and hyphens, the text form of a UUID.
        assertTrue(template.getString("id").matches(Regex("[0-9a-f-]{36}")))

        assertEquals("Cannot add widget to guest user",
            answer { service.addWidgetToUser(sample, "1.0.0", 1f, 1f, null, it) }.error)
        assertEquals("Cannot remove widget template to guest user",
            answer { service.removeWidgetTemplateFromUser(template.getString("id"), it) }.error)
        assertEquals("Cannot rename widget template to guest user",
            answer { service.renameWidgetTemplateForUser(template.getString("id"), "x", it) }.error)

        // These calls return nothing, so refusals show up only as error logs of the form "Cannot
        // <op> ... guest user".
        service.restoreDefaultTemplates()
        service.updateAllWidgets()
        service.removeWidgets()
        service.syncWidgets("1.0.0")
        val errors = ShadowLog.getLogs().filter { it.type == Log.ERROR }.map { it.msg }
        listOf("restore default templates", "update widgets", "remove widgets", "sync widgets").forEach { op ->
            assertTrue(op, errors.any { it.startsWith("Cannot $op") && it.endsWith("guest user") })
        }
        // The refused calls leave the template unchanged, id included.
        assertEquals(template.toString(), sampleFrom { service.addWidgetToUserListener(it) }.toString())
    }

    /**
     * Robolectric's FileObserver only maps MODIFY, DELETE and CREATE to a WatchService, so a
     * DELETE_SELF monitor never starts watching: the event is delivered here as the kernel would.
     */
    @Test
    fun deletedFolderIsExtractedAgainWithThePreinstalledWidgets() {
        val service = guest()
        val base = base(service)
        val sources = File(base, "widgets/$sample/1.0.0")
        assertTrue(DeviceHost.idleUntil { sources.exists() })
        // Kept so the test can check later that the reset installs a new monitor.
        val monitor = monitorField.get(service) as FileObserver
        val marker = File(base, "marker").apply { writeText("x") }
        catalogueWidget("gone-1", "t.gone", "1.0.0")
        // Puts an entry in the cache that the reset must drop.
        assertNotNull(answer { service.installWidget("t.gone", "1.0.0", listOf(), null, it) }.bundle)

        // The folder still exists, so nothing is reset and the marker survives.
        monitor.onEvent(FileObserver.DELETE_SELF, null)
        base(service)
        assertTrue(marker.exists())

        // With the folder gone, DELETE_SELF must extract the library and sample again, start a new
        // monitor and leave no marker.
        assertTrue(base.parentFile!!.deleteRecursively())
        monitor.onEvent(FileObserver.DELETE_SELF, null)
        assertTrue(File(base(service), "dist/index.html").exists())
        assertTrue(DeviceHost.idleUntil { sources.exists() && monitorField.get(service) !== monitor })
        assertFalse(marker.exists())
        // the reset starts from an empty cache
        assertNotNull(answer { service.getWidgetManifest("t.gone", "1.0.0", it) }.error)
    }

    @Test
    fun failedFirstExtractionIsRedoneWhenTheFolderIsDeleted() {
        DeviceHost.start()
        val external = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
        // Three levels above the external files directory is Android, so this resolves to
        // Android/obb/SMART/shared/commonDynamicContent/1.0.0; a plain file there makes the first
        // extraction fail.
        val root = File(external.parentFile!!.parentFile!!.parentFile, "obb/SMART/shared/commonDynamicContent/1.0.0")
        root.parentFile!!.mkdirs()
        root.writeText("not a folder")
        val service = DeviceHost.bindService() as CDCGuestUserService
        // The monitor is set even though extraction failed.
        assertTrue(DeviceHost.idleUntil { monitorField.get(service) != null })
        val uris = Answer().also { service.getUris(it) }
        // getUris stays unanswered for a whole second while the folder is unusable.
        assertFalse(DeviceHost.idleUntil(1_000) { uris.done })
        assertTrue(root.parentFile!!.deleteRecursively())
        (monitorField.get(service) as FileObserver).onEvent(FileObserver.DELETE_SELF, null)
        assertTrue(DeviceHost.idleUntil { uris.done })
        assertTrue(File(root, "dist/index.html").exists())
    }
}
