/*
 * Runs a block and routes its outcome to an optional ICDCResults. A thrown block or a bad cast is
 * reported through onFail, or logged when there is no listener. A throw while delivering results
 * is only logged.
 */
package com.norletor.commondynamiccontentservice

import android.os.Bundle
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import timber.log.Timber

internal class CDCSignInUserServiceRunSafeServiceCall(
    private val block: suspend () -> Any?,
    private val listener: ICDCResults?,
) {

    suspend operator fun invoke() {
        var result: Bundle?
        try {
            // The cast sits inside the try, so a non-Bundle result is reported as a failure like
            // any other exception.
            result = block() as Bundle?
        } catch (e: Exception) {
            // Sends e.toString(), which includes the exception class and not just its message.
            listener?.onFail(e.toString())
                ?: run { Timber.e(e) }
            return
        }
        try {
            listener?.onResults(result)
        } catch (e: Exception) {
            Timber.e("Unknown error")
            Timber.e(e)
        }
    }
}
