/*
 * Builds a Retrofit implementation of IContentServiceApi for the region-specific content service
 * address. It returns null when SMARTRegionManager reports no URL for the key "cs", so callers
 * must check the result. Otherwise it sets OkHttp timeouts, adds body logging only on developer or
 * tester devices, and uses Gson to convert bodies.
 */
package com.norletor.commondynamiccontentshared

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.utils.isDeveloperOrTester
import com.norletor.smartregionapi.SMARTRegionManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Timeouts are in milliseconds: 10 s to connect and 20 s between reads.
 */
private const val waitServerResponseConnectTimeout = 10000L
private const val waitServerResponseReadTimeoutLong = 20000L

fun initCSClient(
  context: Context,
  contentResolver: ContentResolver? = null,
): IContentServiceApi? {
  val csUrl = SMARTRegionManager(context).getURL("cs")

  var csApiToReturn: IContentServiceApi? = null
  if (csUrl != null) {
    var okHttpClient = OkHttpClient.Builder()
      .readTimeout(waitServerResponseReadTimeoutLong, TimeUnit.MILLISECONDS)
      .connectTimeout(waitServerResponseConnectTimeout, TimeUnit.MILLISECONDS).cache(null)

    // The device-role check needs a ContentResolver, so when none is passed (the default) logging
    // stays off.
    if (contentResolver != null && isDeveloperOrTester(contentResolver)) {
      //ENABLE LOGGING
      val logging = HttpLoggingInterceptor { message -> Log.d("CSClient", message) }
      logging.level = HttpLoggingInterceptor.Level.BODY
      // Keep access tokens out of the log
      logging.redactHeader("Authorization")
      okHttpClient.addInterceptor(logging)
    }

    csApiToReturn = Retrofit.Builder().baseUrl(csUrl)
      .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
      .client(okHttpClient.build()).build().create(IContentServiceApi::class.java)
  }
  return csApiToReturn
}
