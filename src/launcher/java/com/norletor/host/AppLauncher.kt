/*
 * Boots the service host, binds as the owner or the secondary user, and starts MainActivity. It
 * then waits for the view model to reach READY and to publish widget manifests, and lays the
 * window out at 720 by 1000 pixels. The printed report covers the status line, the action and list
 * buttons, the visible widget rows, the empty text and the URL last loaded into the web view,
 * followed by the path of a PNG screenshot. DeviceHost.start must come before bindService, and the
 * bind must succeed or the run stops at once.
 */
package com.norletor.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentservice.MainActivity
import com.norletor.commondynamiccontentservice.R
import com.norletor.commondynamiccontentservice.viewModels.EMainActivityStatus
import com.norletor.commondynamiccontentservice.viewModels.MainActivityViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app under Robolectric with the stand-ins and prints its screen.
 * -Duser=owner|secondary picks the user, -Dcatalogue=DIR the widget catalogue of the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // Any value other than exactly "secondary", an unset property included, selects the owner
        // user.
        val secondary = System.getProperty("user", "owner") == "secondary"
        // An empty -Dcatalogue is treated the same as an unset one, so DeviceHost.start receives
        // null.
        val catalogue = System.getProperty("catalogue")?.takeIf { it.isNotEmpty() }?.let(::File)
        DeviceHost.start(catalogue)
        // checkNotNull throws IllegalStateException with this message when bindService returns
        // null, so nothing below runs without a bound service.
        checkNotNull(DeviceHost.bindService(secondary)) { "the service refused the bind" }
        // setup() takes the activity through create, start, resume and visible, so the views
        // looked up below exist.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity).get(MainActivityViewModel::class.java)
        // ready records whether READY arrived within 60 seconds; the run goes on either way and
        // the report notes the timeout.
        val ready = DeviceHost.idleUntil(60_000) { viewModel.statusLive.value == EMainActivityStatus.READY }
        // the lists come on their own, right after READY
        DeviceHost.idleUntil(5_000) { !viewModel.widgetManifestsLive.value.isNullOrEmpty() }
        // The condition is never true, so this idles for the whole second to let pending work
        // finish before the views are read.
        DeviceHost.idleUntil(1_000) { false }
        val root = activity.window.decorView.rootView
        // Exact specs fix the window at 720 by 1000, and the bitmap below takes its size from this
        // layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1000)
        val out = StringBuilder()
        out.appendLine("user: ${if (secondary) "secondary (signed-in binder)" else "owner (guest binder)"}")
        out.appendLine("status: ${viewModel.statusLive.value}" + if (ready) "" else " (waited 60 s for READY)")
        val status = activity.findViewById<TextView>(R.id.statusView)
        out.appendLine("status line: " + if (status.visibility == View.VISIBLE) status.text else "(hidden)")
        for (id in listOf(R.id.btUpdateWidgets, R.id.btRemoveWidgets, R.id.btSyncWidgets, R.id.btRestoreDefaultTemplates)) {
            out.appendLine("button: " + activity.findViewById<Button>(id).text)
        }
        for (id in listOf(R.id.btListWidgetsManifest, R.id.btListWidgetsUser)) {
            val button = activity.findViewById<Button>(id)
            out.appendLine("list button: ${button.text}" + if (button.isSelected) " [selected]" else "")
        }
        val list = activity.findViewById<RecyclerView>(R.id.widgetsView)
        // Only the rows laid out inside the 1000-pixel height are children, so childCount can be
        // smaller than the number of items.
        if (list.visibility == View.VISIBLE) {
            for (i in 0 until list.childCount) {
                out.appendLine("  row: " + list.getChildAt(i).findViewById<TextView>(R.id.widgetName).text)
            }
        }
        val empty = activity.findViewById<TextView>(R.id.emptyView)
        if (empty.visibility == View.VISIBLE) out.appendLine("  ${empty.text}")
        out.appendLine("web view: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory and target is not created here, so it must
        // already exist; the file name depends on the user, so owner and secondary runs keep
        // separate screenshots.
        val png = File("target/screen-${if (secondary) "secondary" else "owner"}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.appendLine("screenshot: ${png.absolutePath}")
        println(out)
        // Reached only when nothing above threw.
        DeviceHost.stop()
    }
}
