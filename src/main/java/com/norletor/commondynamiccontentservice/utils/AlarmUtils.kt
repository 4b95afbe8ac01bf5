/*
 * Schedules repeating, inexact broadcast alarms aimed at AlarmReceiver and keeps each alarm's
 * callback in maps shared through the companion object. A registered callback gets an increasing
 * index that serves as both the intent extra and the request code. cancelAlarm finds that index
 * again through the PendingIntent's hashCode. An AlarmUtils must be constructed before anything
 * else touches the maps. Each new instance replaces both maps and drops earlier registrations.
 */
package com.norletor.commondynamiccontentservice.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class AlarmUtils {

    // Counter used to give callbacks unique identifiers.
    companion object {
        /**
         * Never reset, not even by init, so indices stay distinct after the maps are replaced.
         */
        private var currentCallbackIndex = 0

        /**
         * Index to callback; reading it before any AlarmUtils exists throws
         * UninitializedPropertyAccessException.
         */
        lateinit var callbackLookup: MutableMap<Int, () -> Unit>

        /**
         * PendingIntent hashCode to callback index, so cancelAlarm can work from the PendingIntent
         * alone.
         */
        lateinit var intentLookup: MutableMap<Int, Int>
    }

    init {
        callbackLookup = mutableMapOf()
        intentLookup = mutableMapOf()
    }

    fun setInexactRepeatingAlarm(
        context: Context,
        interval: Long,
        callback: (() -> Unit)?
    ): PendingIntent {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        // The index is the request code, so each callback gets its own PendingIntent and alarm.
        val requestCode = currentCallbackIndex
        // With a null callback no extra is added and the counter does not advance.
        if (callback != null) {
            intent.putExtra("CallbackIndex", currentCallbackIndex)
            val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            callbackLookup[currentCallbackIndex] = callback
            // The same request code and intent are used below, so the returned alarmIntent hashes
            // to this key.
            intentLookup[pendingIntent.hashCode()] = currentCallbackIndex

            currentCallbackIndex++
        }

        // The first fire is one interval from now on elapsed time, so interval 60000 fires after
        // about a minute, then about every minute.
        val alarmIntent: PendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0)
        // Set the alarm.
        alarmMgr.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + interval,
            interval,
            alarmIntent
        )

        return alarmIntent
    }

    /**
     * An unregistered PendingIntent only has its alarm cancelled, because the lookup yields null.
     */
    fun cancelAlarm(context: Context, pendingIntent: PendingIntent) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)
        val index = intentLookup[pendingIntent.hashCode()]
        index?.let {
            intentLookup.remove(pendingIntent.hashCode())
            callbackLookup.remove(it)
        }
    }

}
