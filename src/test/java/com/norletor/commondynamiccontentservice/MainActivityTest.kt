/*
 * Drives MainActivity under Robolectric against a real CommonDynamicContentService bound through
 * DeviceHost, with a one-widget catalogue in a temporary folder. The test first waits until the
 * view model reports READY and the manifest list is filled. It then checks the web view page and
 * the selected tab, and that restarting the activity does not reload the page. Next it installs a
 * widget through the AIDL service, switches to the user list and presses every action button.
 * Finally it answers the version dialog and reads the log lines these actions leave behind.
 */
package com.norletor.commondynamiccontentservice

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.viewModels.EMainActivityStatus.READY
import com.norletor.commondynamiccontentservice.viewModels.MainActivityViewModel
import com.norletor.host.DeviceHost
import com.norletor.host.answer
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheListsAndIndexAndCallsTheService() {
        // The catalogue holds one widget in folder "x": id "x", version 1.0.0, entry i.html,
        // written on the next lines.
        val catalogue = kotlin.io.path.createTempDirectory().toFile()
        File(catalogue, "x").apply { mkdir() }.resolve("widget.json").writeText(
            """{"name":"X","id":"x","widgetVersion":"1.0.0","widgetSdkMinVersion":"1.0.0","load":{"type":"html","entry":"i.html"},"size":{"width":1,"height":1},"capabilities":[]}"""
        )
        File(catalogue, "x/i.html").writeText("<html/>")
        // DeviceHost.start takes this folder as the catalogue only when it creates the server,
        // which happens once per JVM; it must run before bindService.
        DeviceHost.start(catalogue)
        val service = ICommonDynamicContentService.Stub.asInterface(DeviceHost.bindService())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val vm = ViewModelProvider(activity)[MainActivityViewModel::class.java]
        fun <T : View> v(id: Int) = activity.findViewById<T>(id)
        val list = v<RecyclerView>(R.id.widgetsView)
        // Pumps the main looper until both the READY status and exactly one catalogued widget in
        // the list hold, failing after the default ten seconds.
        assertTrue(DeviceHost.idleUntil { vm.statusLive.value == READY && list.adapter!!.itemCount == 1 })
        assertEquals(View.GONE, v<TextView>(R.id.statusView).visibility)
        assertTrue(shadowOf(v<WebView>(R.id.webView)).lastLoadedUrl.endsWith("dist/index.html"))
        assertTrue(v<Button>(R.id.btListWidgetsManifest).isSelected)
        // started again, the page already shown is not loaded once more
        v<WebView>(R.id.webView).loadUrl("about:blank")
        // onStop then onStart run again; the blank URL set just before must still be the last one
        // loaded.
        controller.stop().start()
        assertEquals("about:blank", shadowOf(v<WebView>(R.id.webView)).lastLoadedUrl)
        // A downloaded widget joins the manifests only; the guest's user widgets stay the preinstalled one.
        assertNull(answer(60_000) { service.installWidget("x", "1.0.0", listOf(), null, it) }.error)
        // The manifest list grows from the one preinstalled widget to two.
        assertTrue(DeviceHost.idleUntil { list.adapter!!.itemCount == 2 })
        // The user tab must now be the only selected one and keep its single preinstalled widget.
        v<Button>(R.id.btListWidgetsUser).performClick()
        DeviceHost.idle()
        assertTrue(v<Button>(R.id.btListWidgetsUser).isSelected && !v<Button>(R.id.btListWidgetsManifest).isSelected)
        assertEquals(1, list.adapter!!.itemCount)
        // Each action is pressed once; the dialog read below is the latest one any of these clicks
        // opened.
        for (id in listOf(R.id.btUpdateWidgets, R.id.btRemoveWidgets, R.id.btRestoreDefaultTemplates, R.id.btSyncWidgets)) {
            v<Button>(id).performClick()
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the view tree that returns the first EditText found, or null if
        // there is none.
        fun edit(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::edit)
        edit(dialog.window!!.decorView)!!.setText("1.0.0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        DeviceHost.idle()
        val logs = ShadowLog.getLogs().map { it.msg }
        // Each action logs a message starting with "Cannot …"; the phrase is passed as the
        // assertion message, so a failure names the missing action.
        for (what in listOf("update widgets from", "remove widgets from", "restore default", "sync widgets with")) {
            assertTrue(what, logs.any { it.startsWith("Cannot $what") })
        }
        assertTrue("Attempting to sync with widgets version 1.0.0" in logs)
    }
}
