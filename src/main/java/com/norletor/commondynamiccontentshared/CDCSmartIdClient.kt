package com.norletor.commondynamiccontentshared

import android.content.Context
import com.norletor.commondynamiccontentshared.utils.SingletonHolder
import com.norletor.smartid.client.SmartIdDynamicClient

/**
 * Gives one shared SmartIdDynamicClient, built from a Context through SingletonHolder.
 */
object CDCSmartIdClient : SingletonHolder<SmartIdDynamicClient, Context>(::SmartIdDynamicClient)
