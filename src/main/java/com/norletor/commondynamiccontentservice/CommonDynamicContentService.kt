/*
 * Decides per bind which binder to return. Binding is refused with null until device setup is
 * complete, when the shared root folder cannot be derived, or when either client fails to
 * initialise. Otherwise the guest-user binder or the signed-in binder is built over the same scope
 * and root folder.
 */
package com.norletor.commondynamiccontentservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.os.ConfigurationCompat
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentshared.CDCSmartIdClient
import com.norletor.commondynamiccontentshared.cdcVersion
import com.norletor.commondynamiccontentshared.initCSClient
import com.norletor.smartid.client.SmartIdUserClient
import com.norletor.smartid.client.Utils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import timber.log.Timber
import java.io.File

/**
 * Represents a service that can be bound, which will provide a [CDCSignInUserService] binder or a [CDCGuestUserService] binder
 * depending on if there is a user signed-in or not.
 */
class CommonDynamicContentService : Service() {
    private var preinstalledWidgetsListenerHandler: ICDCListenerHandler? = null
    /**
     * One MainScope is shared by every binder created in onBind, so their coroutines run on the
     * main thread by default.
     */
    private val scope = MainScope()
    /**
     * Cancelling the shared scope stops every coroutine launched by the binder returned from
     * onBind, once the service is destroyed.
     */
    override fun onDestroy() {
        preinstalledWidgetsListenerHandler?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        Timber.d("onBind CommonDynamicContentService")
        if (!Utils.isSetupCompleted(this)) {
            Timber.e("Setup was not completed. No bind to service allowed")
            // stopSelf is called only here; the other null returns leave the service running.
            stopSelf()
            return null
        }
        val filesDir = applicationContext.getExternalFilesDir(null)
        Timber.d("External files dir is: $filesDir")
        // Climbs three levels from the app's external files dir, typically from
        // .../Android/data/<package>/files to .../Android, then appends the shared folder and
        // cdcVersion, for example .../Android/obb/SMART/shared/commonDynamicContent/<cdcVersion>.
        val rootFolder = filesDir?.parentFile?.parentFile?.parentFile?.let {
            File("${it.path}/$sharedFolder/$cdcVersion")
        }
        if (rootFolder == null) {
            Timber.e("Unable to get the root folder")
            return null
        }
        Timber.d("Base folder is: $rootFolder")
        val smartIdClient = try {
            CDCSmartIdClient.getInstance(applicationContext)
        } catch (e: Exception) {
            Timber.e("Unable to get smart id client.")
            Timber.e(e)
            return null
        }
        val csClient = initCSClient(applicationContext, contentResolver) ?: run {
            Timber.e("Failed to initialize ContentServices client")
            return null
        }
        // Guest users get CDCGuestUserService; every other user gets CDCSignInUserService, which
        // in turn binds to the owner-user instance of this same service.
        return if (SmartIdUserClient.IsGuestUser(applicationContext)) {
            CDCGuestUserService(
                context = applicationContext,
                scope = scope,
                baseFolder = rootFolder,
                smartIdClient = smartIdClient,
                csClient = csClient,
            )
        } else {
            // The first locale of the current configuration becomes the templates' default locale.
            val locale = this@CommonDynamicContentService.resources.configuration.let { config ->
                ConfigurationCompat.getLocales(config)[0]
            }
            CDCSignInUserService(
                context = applicationContext,
                scope = scope,
                baseFolder = rootFolder,
                smartIdClient = smartIdClient,
                csClient = csClient,
                defaultLocale = locale,
            )
        }
    }
}

private const val sharedFolder = "obb/SMART/shared/commonDynamicContent"

//Timeouts for connecting to, and reading from the CDC server
private const val waitServerResponseConnectTimeout = 10000L
private const val waitServerResponseReadTimeoutLong = 20000L

/**
 * Bundle key under which successful installs return the widget source reference as JSON.
 */
const val widgetSourceReferenceKey = "widgetSourceReference"
