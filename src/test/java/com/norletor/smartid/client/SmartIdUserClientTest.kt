/*
 * Checks SmartIdUserClient against an account placed directly in Android's AccountManager,
 * standing in for the sign-in service. First it checks IsGuestUser under two process uids. Then it
 * builds a client with a fixed clock and registers an account holding a token issued for "u1". It
 * expects the client's token, id and debug properties to follow from that account. Finally it
 * replaces the token and deletes the account.
 */
package com.norletor.smartid.client

import android.accounts.Account
import android.accounts.AccountManager
import android.net.Uri
import com.norletor.host.DeviceHost
import com.norletor.smartregionapi.SMARTRegionManager
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SmartIdUserClientTest {
    @Test
    fun signedInUserAccount() {
        DeviceHost.start()
        val app = RuntimeEnvironment.getApplication()
        ShadowProcess.setUid(DeviceHost.OWNER_UID)
        // Under the owner uid the client reports a guest user, and under the secondary uid it does
        // not.
        assertTrue(SmartIdUserClient.IsGuestUser(app))
        ShadowProcess.setUid(DeviceHost.SECONDARY_UID)
        assertFalse(SmartIdUserClient.IsGuestUser(app))
        // The clock always returns 1000, which issueTime is checked against below.
        // Schedulers.trampoline() runs work on the calling thread, so the blocking reads need no
        // other thread.
        val client = SmartIdUserClient(app, { 1000L }, Schedulers.trampoline(), SMARTRegionManager(app))
        // The sign-in service's part: the user's account and its token.
        val type = "com.norletor.smartidlib_user_account"
        val account = Account("smart_user_name_" + Uri.parse(DeviceHost.server.baseUrl()).authority, type)
        val accounts = AccountManager.get(app)
        accounts.addAccountExplicitly(account, null, null)
        val token = DeviceHost.server.issueToken("u1")
        accounts.setAuthToken(account, type, token)
        assertEquals(token, client.accessToken.blockingGet())
        assertEquals("u1", client.accountId.blockingGet())
        client.debugDisplayProperties.run {
            assertEquals(token, this.token)
            assertEquals("u1", accountId)
            assertEquals(1000L, issueTime)
            // 3_600_000 ms is one hour of validity after the fixed issue time of 1000.
            assertEquals(3_600_000L, expireTime - issueTime)
        }
        // A token renewed by the sign-in service is taken, not the kept one.
        accounts.setAuthToken(account, type, DeviceHost.server.issueToken("u2"))
        // userInfo must reflect the token just set, with id "u2", rather than the token read
        // earlier.
        assertEquals("u2", client.userInfo.blockingGet().id)
        client.invalidateAndDeleteAccount().blockingAwait()
        assertEquals(0, accounts.getAccountsByType(type).size)
    }
}
