/*
 * Sets up logging and crash reporting when the app process starts, then hands off to Utils for a
 * possible delayed restart. A debug tree is always planted; when usage-data sharing is enabled,
 * Crashlytics collection is switched on, keyed by the hashed build number, pending reports are
 * sent, and a second tree copies every log line into Crashlytics.
 */
package com.norletor.commondynamiccontentservice

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.kappiq.shareusagedata.BoardConfiguration
import com.norletor.smartid.client.Utils
import timber.log.Timber

class CommonDynamicContentServiceApp : Application() {

    override fun onCreate() {
        super.onCreate()
        initCrashReporting()
        //** Schedule a restart if the setup is not complete yet **/
        Utils.scheduleSetupCompleteRestartIfNeeded(this, 200L)
    }

    private fun initCrashReporting() {
        Timber.plant(Timber.DebugTree())
        if (!AdvancedSettings.isShareDataUsageEnabled(applicationContext, true)) return
        val instance = FirebaseCrashlytics.getInstance()
        instance.setCrashlyticsCollectionEnabled(true)
        instance.setUserId(BoardConfiguration.getHashedBuildNumber(applicationContext))
        instance.sendUnsentReports()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // Each line gets a priority letter and tag, so a WARN with no tag and message "x"
                // becomes "W/CDCService: x"; VERBOSE and unknown priorities map to "V", and any
                // throwable is also recorded as an exception.
                val logTag = tag ?: "CDCService"
                instance.log(
                    when (priority) {
                        android.util.Log.DEBUG -> "D"
                        android.util.Log.INFO -> "I"
                        android.util.Log.WARN -> "W"
                        android.util.Log.ERROR -> "E"
                        android.util.Log.ASSERT -> "A"
                        else -> "V"
                    } + "/$logTag: $message"
                )
                if (t != null) {
                    instance.recordException(t)
                }
            }
        })
    }

}
