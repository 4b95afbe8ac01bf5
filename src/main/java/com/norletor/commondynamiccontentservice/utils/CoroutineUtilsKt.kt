/*
 * Bridges callback and Rx results into coroutines. resumingCDCResults turns an ICDCResults
 * callback into a resumption of the given continuation. awaitCatchingError awaits a Single, logs
 * any error and returns null instead.
 */
@file:JvmName("CoroutineUtilsKt")

package com.norletor.commondynamiccontentservice.utils

import android.os.Bundle
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import io.reactivex.SingleSource
import kotlin.coroutines.Continuation
import kotlinx.coroutines.rx2.await
import timber.log.Timber

fun resumingCDCResults(cont: Continuation<Bundle>): ICDCResults =
    object : ICDCResults.Stub() {
        override fun onResults(result: Bundle) {
            cont.resumeWith(Result.success(result))
        }

        override fun onFail(error: String) {
            // Only the error string reaches the caller, inside a RuntimeException.
            cont.resumeWith(Result.failure(RuntimeException(error)))
        }
    }

/**
 * A null result can mean either an error or a successful null value.
 */
suspend fun <T : Any?> SingleSource<T>.awaitCatchingError(): T? {
    val result = runCatching { await() }
    return result.exceptionOrNull()?.let {
         Timber.e("awaitCatchingError")
         Timber.e(it)
         null
     } ?: if (result.isFailure) null else result.getOrNull()
}
