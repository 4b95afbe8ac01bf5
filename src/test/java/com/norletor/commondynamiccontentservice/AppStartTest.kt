/*
 * Checks app start-up: a Timber DebugTree is planted, Crashlytics logs that collection is enabled,
 * and no alarm is set while setup is incomplete. Once setup completes, exactly one
 * ELAPSED_REALTIME alarm 200 ms ahead must target MainActivity, the process must be recorded as
 * killed and the restart message must be logged. A second onCreate with setup complete and
 * usage-data sharing off must add no alarm and log nothing under that tag.
 */
package com.norletor.commondynamiccontentservice

import android.app.AlarmManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import com.norletor.host.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startReportsCrashesAndRestartsOnceSetupCompletes() {
        val app = RuntimeEnvironment.getApplication()
        // A function, so each call reads the logs collected up to that point.
        val crashlytics = { ShadowLog.getLogsForTag("Crashlytics").map { it.msg } }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue(Timber.forest().any { it is Timber.DebugTree })
        assertTrue(crashlytics().contains("collection enabled: true"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        DeviceHost.completeSetup()
        DeviceHost.idle()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        // Exact equality holds only while the clock has not moved since the alarm was set.
        assertEquals(SystemClock.elapsedRealtime() + 200, alarm.triggerAtTime)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(crashlytics().contains("D/CDCService: Setup completed, restarting in 200 ms"))

        // Started again with setup complete and usage-data sharing off: no restart, no reporting.
        ShadowLog.clear()
        Settings.Global.putInt(app.contentResolver, "share_data_usage_enabled", 0)
        // onCreate runs again on the same application, so the first alarm is still there and the
        // count below stays 1.
        app.onCreate()
        DeviceHost.completeSetup()
        DeviceHost.idle()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(crashlytics().isEmpty())
    }
}
