package com.norletor.commondynamiccontentservice.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs the callback that AlarmUtils stored under the intent's "CallbackIndex".
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val index = intent.getIntExtra("CallbackIndex", -1)
        AlarmUtils.callbackLookup[index]?.invoke()
    }
}
