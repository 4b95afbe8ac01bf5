/*
 * Acts as a cancellable handle for a listener that lives on the guest service. A coroutine waits
 * for the guest binder, registers through the block and keeps the resulting remote handler until
 * cancel() stops the job. The finally block then cancels that remote handler, so cancelling this
 * stub unregisters the listener on the guest.
 */
package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import timber.log.Timber

internal class CDCSignInUserServiceRunSafeServiceListener(
    private val userService: CDCSignInUserService,
    private val block: (ICommonDynamicContentService) -> ICDCListenerHandler,
) : ICDCListenerHandler.Stub() {

    /**
     * Property initialisers run in declaration order, so this is null before the coroutine below
     * is launched.
     */
    private var handler: ICDCListenerHandler? = null

    override fun cancel() {
        job.cancel()
    }

    private val job = userService.scope.launch {
        val service = userService.serviceGuestConnected()
            ?: run {
                Timber.e("Service guest disconnected")
                handler?.cancel()
                return@launch
            }
        try {
            handler = block(service)
            // Keeps the coroutine alive so the finally block runs only when cancel() or the scope
            // cancels it.
            awaitCancellation()
        } finally {
            handler?.cancel()
        }
    }
}
