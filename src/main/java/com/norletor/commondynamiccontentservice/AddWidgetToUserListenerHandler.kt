/*
 * Exposes a coroutine job as a listener handle, so cancelling the handle cancels the job.
 */
package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import kotlinx.coroutines.Job

class AddWidgetToUserListenerHandler(
    private val job: Job,
) : ICDCListenerHandler.Stub() {
    override fun cancel() {
        job.cancel()
    }
}
