/*
 * Drives SmartIdDynamicClient in Robolectric against the bound SmartIdDynamicClientService stub.
 * The test reads the token and account id, checks the debug properties against them, then
 * refreshes the token, reads the key id and private key, and resets the account. It then removes
 * the token issuer to check the message of the failure. Last, it unbinds twice and builds a client
 * whose bind is refused.
 */
package com.norletor.smartid.client

import android.content.ComponentName
import com.norletor.host.DeviceHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmartIdDynamicClientTest {
    @Test
    fun callsTheSmartIdService() {
        DeviceHost.start()
        val app = RuntimeEnvironment.getApplication()
        val client = SmartIdDynamicClient(app)
        DeviceHost.idle()
        val token = client.accessToken.blockingGet()
        val id = client.accountId.blockingGet()
        client.debugDisplayProperties.run {
            assertEquals(token, this.token)
            assertEquals(id, accountId)
            assertTrue(expireTime > issueTime)
        }
        // The stub's refreshAccessToken always asks the issuer again instead of returning the kept
        // token, so a refreshed token differs from the one just read.
        assertNotEquals(token, client.refreshAccessToken(token).blockingGet())
        assertTrue(client.kId.blockingGet().isNotEmpty() && client.privateKey.blockingGet().isNotEmpty())
        client.resetAccount().blockingAwait()
        // The stub's resetAccount clears the account id, so this read makes a fresh random UUID.
        assertNotEquals(id, client.accountId.blockingGet())
        SmartIdDynamicClientService.tokenIssuer = null
        // With no issuer, the stub's issue() throws IllegalStateException("No id server"). The
        // test expects that message on the cause of what blockingGet throws, not on the exception
        // itself.
        assertEquals("No id server", runCatching { client.refreshAccessToken(token).blockingGet() }.exceptionOrNull()?.cause?.message)
        client.unbindFromTheService(app)
        client.unbindFromTheService(app)
        // The second unbind must not add a second unbound connection to the shadow's record.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // A refused bind fails the calls instead of leaving them waiting.
        shadowOf(app).declareComponentUnbindable(ComponentName("com.norletor.commandservice", SmartIdDynamicClientService::class.java.name))
        val refused = SmartIdDynamicClient(app)
        assertEquals("Unknown", refused.debugDisplayProperties.token)
        assertTrue(runCatching { refused.accessToken.blockingGet() }.isFailure)
    }
}
