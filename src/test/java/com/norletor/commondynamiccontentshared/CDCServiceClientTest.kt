/*
 * Checks that CDCServiceClient.getInstance starts the service by its intent and, once the looper
 * has run, publishes the bound binder in its serviceClient flow.
 */
package com.norletor.commondynamiccontentshared

import com.norletor.host.DeviceHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CDCServiceClientTest {
    @Test
    fun bindsStartsAndPublishesTheService() {
        DeviceHost.start()
        val binder = DeviceHost.bindService()
        val app = RuntimeEnvironment.getApplication()
        // Clears earlier starts so that nextStartedService is the one issued by getInstance.
        shadowOf(app).clearStartedServices()
        val client = CDCServiceClient.getInstance(app)
        assertEquals(DeviceHost.serviceIntent.component, shadowOf(app).nextStartedService.component)
        DeviceHost.idle()
        assertSame(binder, client.serviceClient.value!!.asBinder())
    }
}
