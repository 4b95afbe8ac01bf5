/*
 * Tests how CDCSignedInUserTemplates.retrieveTemplates decides between sync (true) and update
 * (false) from the server's templates, which come 100 to a page. The cache and the installer share
 * one owner binder, wrapped in a flow. Each templates object gets an already-cancelled scope, so
 * only the explicit calls reach the server. With a refused token, remove and retrieve leave the
 * list as it was. removeWidgets must empty every page.
 */
package com.norletor.commondynamiccontentservice.template

import com.norletor.commondynamiccontentservice.SAMPLE
import com.norletor.commondynamiccontentservice.cache.CDCSignedInUserWidgetsCache
import com.norletor.commondynamiccontentservice.installer.CDCWidgetSignedInInstaller
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentshared.CDCSmartIdClient
import com.norletor.commondynamiccontentshared.initCSClient
import com.norletor.host.DeviceHost
import com.norletor.host.catalogueWidget
import com.norletor.smartid.IAsyncListener
import com.norletor.smartid.client.SmartIdDynamicClientService
import java.io.File
import java.util.Locale
import java.util.function.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignedInTemplatesRulesTest {
    /** Runs [block] on the main dispatcher, as the service does, and waits for it. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Holds the outcome, exception included, so getOrThrow rethrows failures on the test
        // thread.
        var r: Result<T>? = null
        MainScope().launch { r = runCatching { block() } }
        // Pumps the main looper for up to 60 seconds until the coroutine has finished.
        assertTrue(DeviceHost.idleUntil(60_000) { r != null })
        return r!!.getOrThrow()
    }

    /** Gives the same account a new token, made by [issuer]. */
    private fun newToken(issuer: (String) -> String) {
        // Replaces how the SmartId service builds tokens; the refresh below then gives the account
        // a token from the new issuer.
        SmartIdDynamicClientService.tokenIssuer = Function(issuer)
        // The outcome is ignored: later calls use whichever token the account now holds.
        DeviceHost.smartId.refreshAccessToken(null, object : IAsyncListener.Stub() {
            override fun onSuccess(value: String?) {}
            override fun onFailure(error: String?) {}
        })
    }

    @Test
    fun retrieveTemplatesPagesAndDecidesSyncOrUpdate() {
        DeviceHost.start()
        catalogueWidget("s1", SAMPLE, "1.0.0")
        val app = RuntimeEnvironment.getApplication()
        val owner = flowOf(ICommonDynamicContentService.Stub.asInterface(DeviceHost.bindService()))
        val cache = CDCSignedInUserWidgetsCache(File(app.filesDir, "w"), owner)
        // Marks the cache's SAMPLE 1.0.0 manifest as the only preinstalled widget.
        cache.preInstalledWidgets.value = listOf(onMain { cache.getWidget(SAMPLE, "1.0.0")!! })
        // built with a finished scope, so the start-up retrieval does not run
        fun templates() = CDCSignedInUserTemplates(
            CoroutineScope(Job().apply { cancel() }), CDCSmartIdClient.getInstance(app),
            initCSClient(app)!!, Locale.US, cache, CDCWidgetSignedInInstaller(owner),
        )

        val first = templates()
        // The server has no templates for this account, so retrieval asks for a sync.
        assertTrue(onMain { first.retrieveTemplates() }) // nothing added yet: sync
        // 101 concurrent syncs of the one preinstalled widget add 101 templates, one more than a
        // page.
        onMain { coroutineScope { repeat(101) { launch { first.syncWidgets("1.0.0") } } } }

        // more than the 100 a page, all added before: update
        val all = templates()
        assertFalse(onMain { all.retrieveTemplates() })
        // 101 distinct ids prove both pages were read.
        assertEquals(101, all.templates.value.map { it.id }.toSet().size)

        // failures leave the list as it was
        val kept = all.templates.value
        // With a token the server refuses, remove and retrieve fail, and the list below must be
        // unchanged.
        newToken { "refused" }
        onMain { all.removeWidgets() }
        assertFalse(onMain { all.retrieveTemplates() })
        assertEquals(kept, all.templates.value)
        // Restores tokens issued by the test's ContentServicesServer for the remaining steps.
        newToken { DeviceHost.server.issueToken(it) }

        // all removed, though some were added: sync again (removeWidgets must clear every page)
        onMain { all.removeWidgets() }
        assertEquals(listOf<Any>(), all.templates.value)
        val none = templates()
        // An empty account after removal again counts as needing a sync, with an empty list.
        assertTrue(onMain { none.retrieveTemplates() })
        assertEquals(listOf<Any>(), none.templates.value)
    }
}
