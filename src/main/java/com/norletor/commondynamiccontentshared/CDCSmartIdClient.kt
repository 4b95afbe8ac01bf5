package com.norletor.commondynamiccontentshared

import android.content.Context
import com.norletor.commondynamiccontentshared.utils.SingletonHolder1
import com.norletor.smartid.client.SmartIdDynamicClient

/**
 * Gives one shared SmartIdDynamicClient, built from a Context through SingletonHolder1.
 */
object CDCSmartIdClient : SingletonHolder1<SmartIdDynamicClient, Context>(::SmartIdDynamicClient)
