/*
 * Tracks the binding to the owner-user service instance. On connect, it publishes the binder into
 * the user service's shared flow and starts a repeating alarm that refreshes all widgets. On
 * disconnect, it clears the flow and cancels that alarm.
 */
package com.norletor.commondynamiccontentservice

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import timber.log.Timber

internal class CDCSignInUserServiceGuestConnection(
    private val userService: CDCSignInUserService,
    private val context: Context
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Timber.d("Service CommonDynamicContentService connected to guest instance")
        // asInterface wraps the raw binder; once this is set, every call suspended in
        // serviceGuestConnected resumes.
        userService.serviceClientOnGuest.value =
            ICommonDynamicContentService.Stub.asInterface(service)
        // Repeat every three days (in milliseconds)
        userService.widgetUpdateIntent = userService.alarmUtils.setInexactRepeatingAlarm(
            context, 259200000L
        ) {
            userService.updateAllWidgets()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Timber.d("Service CommonDynamicContentService disconnected from guest instance")
        // Setting null makes new guest-forwarded calls wait again until a reconnect.
        userService.serviceClientOnGuest.value = null
        // Uses the PendingIntent stored at connect time, so the alarm started by that connection
        // is the one cancelled.
        userService.alarmUtils.cancelAlarm(context, userService.widgetUpdateIntent)
    }
}
