package com.norletor.host

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import com.norletor.commondynamiccontentservice.CommonDynamicContentService
import com.norletor.contentservices.ContentServicesServer
import com.norletor.smartid.client.SmartIdDynamicClientService
import com.norletor.smartregion.data.RegionProvider
import java.io.File
import java.util.function.Function
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * The host's part, as Android and the other apps would do it: the stand-ins from stubs/, device
 * setup, and the routing of the app's service binds to the real CommonDynamicContentService.
 */
object DeviceHost {
    const val PACKAGE = "com.norletor.commondynamiccontentservice"
    private const val APP_ID = 10_050
    const val OWNER_UID = APP_ID
    const val SECONDARY_UID = 10 * 100_000 + APP_ID

    val serviceIntent: Intent = Intent().setClassName(PACKAGE, "$PACKAGE.CommonDynamicContentService")
    private val smartIdIntent = Intent().setClassName(
        "com.norletor.commandservice", "com.norletor.smartid.client.SmartIdDynamicClientService"
    )

    /** One server and one SmartId service a JVM, as the app's clients are process-wide too. */
    lateinit var server: ContentServicesServer
    lateinit var catalogue: File
    lateinit var smartId: SmartIdDynamicClientService.Binder

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the server (once; [catalogueFolder] or an empty temporary folder is its catalogue),
     * registers the region provider and the SmartId service, and completes setup.
     */
    fun start(catalogueFolder: File? = null, setupComplete: Boolean = true): DeviceHost {
        if (!::server.isInitialized) {
            catalogue = catalogueFolder ?: kotlin.io.path.createTempDirectory("catalogue").toFile()
            server = ContentServicesServer(catalogue).apply { start() }
            smartId = SmartIdDynamicClientService.Binder()
        }
        System.setProperty("smartregion.url.cs", server.baseUrl())
        System.setProperty("smartregion.url.id", server.baseUrl())
        System.setProperty("smartregion.region", "US")
        System.setProperty("smartregion.regions", "US=United States;EU=Europe")
        System.setProperty("smartregion.subdomain", "us")
        Robolectric.setupContentProvider(RegionProvider::class.java, RegionProvider.AUTHORITY)
        SmartIdDynamicClientService.tokenIssuer = Function { server.issueToken(it) }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            smartIdIntent, smartIdIntent.component, smartId
        )
        if (setupComplete) completeSetup()
        return this
    }

    fun completeSetup() {
        val setting = Settings.Secure.getUriFor("user_setup_complete")
        Settings.Secure.putInt(app.contentResolver, "user_setup_complete", 1)
        app.contentResolver.notifyChange(setting, null)
    }

    fun stop() {
        server.stop()
    }

    /**
     * Creates the service as the owner user and routes binds to it; for a secondary user, then
     * creates that user's instance (which binds to the owner's) and routes later binds to it.
     * Returns the binder the app's own clients get.
     */
    fun bindService(secondaryUser: Boolean = false): IBinder? {
        ShadowProcess.setUid(OWNER_UID)
        val owner = createServiceBinder() ?: return null
        route(owner)
        if (!secondaryUser) return owner
        ShadowProcess.setUid(SECONDARY_UID)
        val user = createServiceBinder() ?: return null
        idle()
        route(user)
        return user
    }

    fun createServiceBinder(): IBinder? =
        Robolectric.buildService(CommonDynamicContentService::class.java, serviceIntent).create().get()
            .onBind(serviceIntent)

    private fun route(binder: IBinder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(PACKAGE, "$PACKAGE.CommonDynamicContentService"), binder
        )
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds or [timeoutMs] passes; returns whether it held. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        idle()
        return done()
    }
}

/** Collects one answer of the service. */
class Answer : com.norletor.commondynamiccontentservice.internal.ICDCResults.Stub() {
    @Volatile var bundle: android.os.Bundle? = null
    @Volatile var error: String? = null
    val done get() = bundle != null || error != null
    override fun onResults(results: android.os.Bundle) { bundle = results }
    override fun onFail(error: String?) { this.error = error ?: "null" }
}

/** Calls the service with a fresh [Answer] and runs the looper until it comes. */
fun answer(timeoutMs: Long = 15_000, call: (Answer) -> Unit): Answer =
    Answer().also { call(it); DeviceHost.idleUntil(timeoutMs) { it.done } }

/** widget.json of a widget with [id], [version] and the capabilities [caps] (quoted names, comma-separated). */
fun widgetJson(id: String, version: String, caps: String = "") =
    """{"name":"Sample","id":"$id","widgetVersion":"$version","widgetSdkMinVersion":"1.0.0",""" +
        """"load":{"type":"Widget","entry":"index.html"},"size":{"width":2,"height":1},"capabilities":[$caps]}"""

/** Writes a widget folder into the server stand-in's catalogue. */
fun catalogueWidget(folder: String, id: String, version: String, caps: String = "") =
    File(DeviceHost.catalogue, folder).run {
        mkdirs()
        File(this, "widget.json").writeText(widgetJson(id, version, caps))
        File(this, "index.html").writeText("downloaded")
    }
