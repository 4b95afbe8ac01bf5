/*
 * Reads a JSON string stored under a Bundle key and parses it with a new Gson, returning null when
 * the key holds no string or parsing throws, after logging the error.
 */
package com.norletor.commondynamiccontentshared.utils

import android.os.Bundle
import com.google.gson.Gson
import java.lang.reflect.Type
import timber.log.Timber

fun <T> Bundle.getJson(key: String, typeOfT: Type): T? {
    return getString(key)?.let {
        try {
            Gson().fromJson<T>(it, typeOfT)
        } catch (ex: Exception) {
            Timber.e("Unable to parse json")
            Timber.e(ex)
            null
        }
    }
}

/**
 * Same as the Type overload but takes a plain class, which cannot carry generic arguments such as
 * a list's element type.
 */
fun <T> Bundle.getJson(key: String, classOfT: Class<T>): T? {
    return getString(key)?.let {
        try {
            Gson().fromJson(it, classOfT)
        } catch (ex: Exception) {
            Timber.e("Unable to parse json")
            Timber.e(ex)
            null
        }
    }
}
