/*
 * Connects to a remote service by explicit package and class name and exposes its binder interface
 * as a state flow. Construction through the companion SingletonHolder binds and starts the service
 * in one step. The connection callbacks then publish the interface or clear it, so collectors see
 * null until the connection is made and again after a disconnect.
 */
package com.norletor.commondynamiccontentshared

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentshared.utils.SingletonHolder
import kotlinx.coroutines.flow.MutableStateFlow

private const val TAG = "CDCServiceClient"

/**
 * Obtained through the companion SingletonHolder. Constructing it both binds to the service and
 * starts it.
 */
class CDCServiceClient private constructor(context: Context) {

  companion object : SingletonHolder<CDCServiceClient, Context>(::CDCServiceClient)

  val serviceClient = MutableStateFlow<ICommonDynamicContentService?>(null)

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      Log.d(TAG, "Service CommonDynamicContentService connected")
      // asInterface turns the raw binder into the typed interface that callers use.
      serviceClient.value = ICommonDynamicContentService.Stub.asInterface(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      Log.d(TAG, "Service CommonDynamicContentService disconnected")
      serviceClient.value = null
    }
  }

  init {
    Log.d(TAG, "Service CommonDynamicContentService initializing")
    Intent().setClassName(
      "com.norletor.commondynamiccontentservice", "com.norletor.commondynamiccontentservice.CommonDynamicContentService"
    ).also { intent ->
      context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
      // Starting the service as well as binding it keeps it running after this binding ends.
      context.startService(intent)
    }
  }
}
