/*
 * Checks that initCSClient builds a client from the smartregion.url.cs property, which
 * DeviceHost.start sets. The client logs under the CSClient tag only when developer settings are
 * on, with the Authorization header redacted. Without the property the result is null.
 */
package com.norletor.commondynamiccontentshared

import android.provider.Settings
import com.norletor.host.DeviceHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ContentServicesClientTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun callsTheRegionCsUrlAndLogsRedactedOnDeveloperDevices() {
        DeviceHost.start()
        val token = DeviceHost.server.issueToken("u1")
        val call = { runBlocking { initCSClient(app, app.contentResolver)!!.getTemplates("Bearer $token", 5, null, null, null, null) } }
        // A freshly issued token for user u1 has no widgets added, so the count is 0.
        assertEquals(0L, call().numWidgetsAdded)
        // Developer settings are off by default, so nothing is logged yet.
        assertTrue(ShadowLog.getLogsForTag("CSClient").isEmpty())
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        call()
        val logs = ShadowLog.getLogsForTag("CSClient").map { it.msg }
        // The header is logged with the redaction marker, and no log line contains the token
        // itself.
        assertTrue(logs.toString(), "Authorization: ██" in logs)
        assertTrue(logs.none { token in it })
    }

    @Test
    fun nullWithoutCsUrl() {
        DeviceHost.start()
        // DeviceHost.start sets the property again in every test, so clearing it here affects only
        // this test.
        System.clearProperty("smartregion.url.cs")
        assertNull(initCSClient(app, app.contentResolver))
    }
}
