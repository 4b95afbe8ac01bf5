/*
 * Runs the service as a signed-in secondary user, whose instance binds to a separate owner
 * instance created by DeviceHost.bindService. The tests check several behaviours. Path and install
 * requests are answered by the owner, with absolute paths rebuilt from relative ones. Templates
 * live on content services, so a new instance gets them back. Remove, restore and sync change the
 * template list. The three-day update alarm follows the owner connection, and AlarmUtils runs each
 * alarm's own callback. Lists keeps the JSON of the latest widget-list bundle and parses it on
 * demand.
 */
package com.norletor.commondynamiccontentservice

import android.app.AlarmManager
import android.os.Bundle
import com.google.gson.Gson
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentservice.utils.AlarmUtils
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.host.DeviceHost
import com.norletor.host.answer
import com.norletor.host.catalogueWidget
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Widget id of the preinstalled sample, also imported by SignedInTemplatesRulesTest.
 */
const val SAMPLE = "com.norletor.widget.sample"

@RunWith(RobolectricTestRunner::class)
class SignedInServiceTest {
    /**
     * Listener that only stores the "widgets" string of each change; tests poll templates while
     * the looper runs.
     */
    class Lists : IWidgetListListener.Stub() {
        /**
         * Volatile because onChange writes it while the polling test code reads it.
         */
        @Volatile var json = ""
        /**
         * Before the first onChange the empty string is read as "[]", an empty list; the JSON is
         * parsed again on every access.
         */
        val templates: List<WidgetTemplate> get() = Gson().fromJson(json.ifEmpty { "[]" }, widgetTemplateListType)
        /**
         * Throws if a bundle comes without a "widgets" string.
         */
        override fun onChange(widgets: Bundle) { json = widgets.getString("widgets")!! }
    }

    /** A new signed-in instance; its list listener once [count] templates are there. */
    private fun start(count: Int): Pair<ICommonDynamicContentService, Lists> {
        // Each call creates fresh owner and secondary instances and routes later binds to the
        // secondary one.
        val s = ICommonDynamicContentService.Stub.asInterface(DeviceHost.bindService(secondaryUser = true))
        val l = Lists().also { s.addWidgetToUserListener(it) }
        // Fails the test unless the list reaches exactly count templates within 30 seconds.
        assertTrue(DeviceHost.idleUntil(30_000) { l.templates.size == count })
        return s to l
    }

    /**
     * Resets the account and catalogues SAMPLE 1.0.0, so a new instance is expected to show one
     * template.
     */
    private fun fresh(): Pair<ICommonDynamicContentService, Lists> {
        DeviceHost.start()
        DeviceHost.smartId.resetAccount()
        catalogueWidget("s1", SAMPLE, "1.0.0")
        return start(1) // the preinstalled widget synced as a template
    }

    @Test
    fun forwardsToOwnerWithRebasedPaths() {
        val (s) = fresh()
        catalogueWidget("f1", "com.test.fwd", "1.0.0")
        val base = answer { s.getUris(it) }.bundle!!.getString("base")!!.removePrefix("File://")
        val src = answer { s.getWidgetSourcesDirectory("com.test.fwd", "1.0.0", listOf(), it) }.bundle!!
        val dir = File(src.getString("sourcesDir")!!)
        // The absolute sources folder must equal base plus the relative one, so both name the same
        // folder.
        assertEquals(File(base, src.getString("relativeSourcesDir")!!), dir)
        assertTrue(File(dir, "index.html").isFile)
        val meta = answer { s.getWidgetMetadataDirectory("com.test.fwd", "1.0.0", it) }.bundle!!
        assertEquals(File(base, meta.getString("relativeMetadata")!!), File(meta.getString("metadata")!!))
        assertTrue(File(meta.getString("metadata")!!, "thumbnail.png").isFile)
        assertTrue(answer { s.getWidgetManifest(SAMPLE, "1.0.0", it) }.bundle!!.getString("widgets")!!.contains(SAMPLE))
        val pre = Lists().also { s.addPreinstalledWidgetsListener(it) }
        assertTrue(DeviceHost.idleUntil { pre.json.contains(SAMPLE) })
        // what the owner can't install fails with the owner's message
        val notFound = "java.lang.Exception: Widget not found online"
        // The owner's exception text is passed through unchanged, including the exception class
        // name.
        assertEquals(notFound, answer { s.installWidget("com.test.none", "1.0.0", listOf(), null, it) }.error)
        assertEquals(notFound, answer { s.preinstallWidget("com.test.none", "1.0.0", listOf(), it) }.error)
    }

    @Test
    fun templatesAreKeptOnContentServices() {
        val (s, l) = fresh()
        assertEquals(SAMPLE, l.templates[0].widgetId)
        // Adds a second template of SAMPLE, 2 by 1, with a store JSON that a later instance must
        // read back.
        assertNotNull(answer { s.addWidgetToUser(SAMPLE, "1.0.0", 2f, 1f, "{\"a\":1}", it) }.bundle)
        assertTrue(DeviceHost.idleUntil { l.templates.size == 2 })
        // Destructured in list order: first is the preinstalled template, second the one just
        // added.
        val (first, second) = l.templates
        assertNotNull(answer { s.renameWidgetTemplateForUser(second.id, "Mine", it) }.bundle)
        assertNotNull(answer { s.removeWidgetTemplateFromUser(first.id, it) }.bundle)
        // failures report and leave the list as it was
        assertNotNull(answer { s.renameWidgetTemplateForUser("none", "X", it) }.error)
        assertNotNull(answer { s.removeWidgetTemplateFromUser("none", it) }.error)
        assertNotNull(answer { s.addWidgetToUser("com.test.none", "1.0.0", 1f, 1f, "{}", it) }.error)
        // After the rename, the removal and three failed calls, only the renamed second template
        // remains.
        val expected = listOf(second.copy(name = "Mine"))
        assertEquals(expected, l.templates)
        // a new instance retrieves them from the server, with the store
        val (_, again) = start(1)
        assertEquals(listOf("Mine" to "{\"a\":1}"), again.templates.map { it.name to it.store })
    }

    @Test
    fun restoreRemoveSyncAndTheUpdateAlarm() {
        val (s, l) = fresh()
        // removeWidgets takes no callback, so the test waits for the listener to report an empty
        // list.
        s.removeWidgets()
        assertTrue(DeviceHost.idleUntil { l.templates.isEmpty() })
        s.restoreDefaultTemplates()
        assertTrue(DeviceHost.idleUntil { l.templates.size == 1 })
        s.syncWidgets("1.0.0")
        assertTrue(DeviceHost.idleUntil { l.templates.size == 2 })
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single selects the update alarm by its three-day interval, 3 × 24 × 3,600,000 =
        // 259,200,000 ms, and throws unless exactly one matches.
        val alarm = alarms.scheduledAlarms.single { it.intervalMs == 3 * 24 * 3_600_000L }
        // 1.1.0 is a compatible minor update; 2.0.0 is a new major version and is not taken, as
        // asserted below.
        catalogueWidget("s2", SAMPLE, "1.1.0")
        catalogueWidget("s3", SAMPLE, "2.0.0")
        val old = l.templates.map { it.id }
        alarms.fireAlarm(alarm) // runs updateAllWidgets
        // Every template is replaced: the count stays 2 and none of the old ids remain.
        assertTrue(DeviceHost.idleUntil(30_000) { l.templates.size == 2 && l.templates.none { it.id in old } })
        // the replacements carry the compatible newer version
        assertEquals(listOf("1.1.0", "1.1.0"), l.templates.map { it.widgetVersion })
        // The guest's connection to the owner, which the test disconnects and reconnects by hand.
        val connection = shadowOf(app).boundServiceConnections
            .filterIsInstance<CDCSignInUserServiceGuestConnection>().single()
        // Keeps the owner binder so the same owner can be handed back on reconnect.
        val owner = (s as CDCSignInUserService).serviceClientOnGuest.value!!.asBinder()
        // Disconnecting must cancel the alarm, matched by its PendingIntent.
        connection.onServiceDisconnected(null)
        assertTrue(alarms.scheduledAlarms.none { it.operation == alarm.operation })
        // connected again, the new alarm runs the update
        catalogueWidget("s4", SAMPLE, "1.2.0")
        connection.onServiceConnected(null, owner)
        // Looks the alarm up again on each call, because reconnecting schedules a new one.
        val again = { alarms.fireAlarm(alarms.scheduledAlarms.single { it.intervalMs == alarm.intervalMs }) }
        again()
        assertTrue(DeviceHost.idleUntil(30_000) { l.templates.map { it.widgetVersion } == listOf("1.2.0", "1.2.0") })
        // with nothing newer on the server, the next update changes nothing
        val updated = l.templates.map { it.id }
        again()
        // The ids must stay unchanged for three seconds, so the second update replaces nothing.
        assertFalse(DeviceHost.idleUntil(3_000) { l.templates.map { it.id } != updated })
        // the server holds the two updated templates only
        assertEquals(listOf("1.2.0", "1.2.0"), start(2).second.templates.map { it.widgetVersion })
    }

    @Test
    fun eachAlarmRunsItsOwnCallback() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val utils = AlarmUtils()
        val fired = mutableListOf<String>()
        // Each call schedules its own repeating alarm and returns a handle; cancelAlarm removes
        // only the alarm behind that handle.
        val first = utils.setInexactRepeatingAlarm(app, 1_000) { fired += "first" }
        utils.setInexactRepeatingAlarm(app, 2_000) { fired += "second" }
        assertEquals(2, alarms.scheduledAlarms.size)
        // Firing the 1,000 ms alarm must run only the first callback.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.intervalMs == 1_000L })
        DeviceHost.idle()
        assertEquals(listOf("first"), fired)
        utils.cancelAlarm(app, first)
        assertEquals(listOf(2_000L), alarms.scheduledAlarms.map { it.intervalMs })
    }
}
