/*
 * Shows widget lists and a web view for the widget service, and forwards button presses to
 * MainActivityViewModel. The RecyclerView and CDCServiceClient are set up in onCreate; onStart
 * then gets the view model through a factory built on that client, rebinds the buttons and, on the
 * first start only, subscribes to its LiveData. Two list observers share one adapter, and the
 * currentWidgetsList value decides which of them may update it; the status and index page
 * observers drive the status text and the web view.
 */
package com.norletor.commondynamiccontentservice

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentservice.adapters.WidgetsAdapter
import com.norletor.commondynamiccontentservice.viewModels.EMainActivityStatus
import com.norletor.commondynamiccontentservice.viewModels.EWidgetsListType
import com.norletor.commondynamiccontentservice.viewModels.MainActivityViewModel
import com.norletor.commondynamiccontentservice.viewModels.factories.MainActivityViewModelFactory
import com.norletor.commondynamiccontentshared.CDCServiceClient
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate and needed by the view model factory in onStart, so onCreate must run first.
     */
    private lateinit var cdcServiceClient: CDCServiceClient
    private lateinit var widgetsViewAdapter: WidgetsAdapter
    private lateinit var widgetsViewManager: RecyclerView.LayoutManager

    private lateinit var viewModel: MainActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        widgetsViewManager = LinearLayoutManager(applicationContext)
        widgetsViewAdapter = WidgetsAdapter()
        findViewById<RecyclerView>(R.id.widgetsView).apply {
            setHasFixedSize(true)
            layoutManager = widgetsViewManager
            adapter = widgetsViewAdapter
        }

        cdcServiceClient = CDCServiceClient.getInstance(applicationContext)
    }

    override fun onStart() {
        // The view model must be assigned before the listeners and observers below, since both
        // read it. Observers are added on the first start only; later starts reuse them.
        val firstStart = !::viewModel.isInitialized
        // The factory is only used when no MainActivityViewModel is stored for this activity yet;
        // later starts get the stored instance back, along with the client it was built with.
        viewModel = ViewModelProvider(
            this,
            MainActivityViewModelFactory(cdcServiceClient)
        ).get(MainActivityViewModel::class.java)
        // Runs on every start; each setOnClickListener call replaces the button's previous
        // listener, so repeated starts do not stack handlers.
        setClickListeners()
        // Observers are bound to this activity's lifecycle and each call adds new lambdas, so
        // subscribing again on a later start would deliver every update twice.
        if (firstStart) observeViewModel()
        super.onStart()
    }

    private fun setClickListeners() {
        findViewById<Button>(R.id.btUpdateWidgets).setOnClickListener(View.OnClickListener {
            viewModel.updateAllWidgets()
        })
        findViewById<Button>(R.id.btRemoveWidgets).setOnClickListener(View.OnClickListener {
            viewModel.removeWidgets()
        })
        findViewById<Button>(R.id.btSyncWidgets).setOnClickListener(View.OnClickListener {
            // The entered text goes to syncWidgets exactly as typed, with no trimming or empty
            // check, so pressing Ok on a blank field sends an empty string.
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Enter Widget Version")
            // Set up the input
            val input = EditText(this)
            // Specify the type of input expected
            input.inputType = InputType.TYPE_CLASS_TEXT
            builder.setView(input)

            // Set up the buttons
            builder.setPositiveButton("Ok",
                DialogInterface.OnClickListener { dialog, which ->
                    val widgetsVerToSync = input.text.toString()
                    dialog.dismiss()
                    Timber.d("Attempting to sync with widgets version $widgetsVerToSync")
                    viewModel.syncWidgets(widgetsVerToSync)
                })
            builder.setNegativeButton(
                "Cancel",
                DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })

            builder.show()
        })
        findViewById<Button>(R.id.btRestoreDefaultTemplates).setOnClickListener(View.OnClickListener {
            viewModel.handleRestoreDefaultTemplates()
        })
        findViewById<Button>(R.id.btListWidgetsManifest).setOnClickListener(View.OnClickListener {
            viewModel.handleListWidgetsManifest()
        })
        findViewById<Button>(R.id.btListWidgetsUser).setOnClickListener(View.OnClickListener {
            viewModel.handleListWidgetsUser()
        })
    }

    private fun observeViewModel() {
        // A list update is dropped unless its type is current: while WIDGETS_USER is selected, a
        // new manifest list does not replace the user list on screen.
        viewModel.widgetManifestsLive.observe(
            this,
            Observer { widgets ->
                if (viewModel.currentWidgetsList.value != EWidgetsListType.WIDGETS_MANIFEST) {
                    return@Observer
                }
                widgetsViewAdapter.setDataWithManifests(widgets)
                // An empty list hides the RecyclerView and shows the empty-list text in its place;
                // a non-empty list does the reverse.
                if (widgets.isEmpty()) {
                    findViewById<RecyclerView>(R.id.widgetsView).visibility = View.GONE
                    findViewById<TextView>(R.id.emptyView).text = getString(R.string.empty_list)
                    findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.widgetsView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.emptyView).visibility = View.GONE
                }
            })
        viewModel.widgetsUserLive.observe(
            this,
            Observer { widgets ->
                if (viewModel.currentWidgetsList.value != EWidgetsListType.WIDGETS_USER) {
                    return@Observer
                }
                widgetsViewAdapter.setDataWithTemplates(widgets)
                if (widgets.isEmpty()) {
                    findViewById<RecyclerView>(R.id.widgetsView).visibility = View.GONE
                    findViewById<TextView>(R.id.emptyView).text = getString(R.string.empty_list)
                    findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.widgetsView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.emptyView).visibility = View.GONE
                }
            })
        // Only sets which list button looks selected; a null value leaves both unselected. The
        // adapter changes only when the matching list LiveData emits.
        viewModel.currentWidgetsList.observe(
            this,
            Observer { currentWidgetsList ->
                findViewById<Button>(R.id.btListWidgetsManifest).isSelected = currentWidgetsList == EWidgetsListType.WIDGETS_MANIFEST
                findViewById<Button>(R.id.btListWidgetsUser).isSelected = currentWidgetsList == EWidgetsListType.WIDGETS_USER
            })
        viewModel.statusLive.observe(
            this,
            Observer { newStatus ->
                when (newStatus) {
                    EMainActivityStatus.BUSY -> {
                        findViewById<TextView>(R.id.statusView).text = getString(R.string.working_on_it)
                        findViewById<TextView>(R.id.statusView).visibility = View.VISIBLE
                    }
                    EMainActivityStatus.SERVICE_DISCONNECTED -> {
                        findViewById<TextView>(R.id.statusView).text = getString(R.string.service_disconnected)
                        findViewById<TextView>(R.id.statusView).visibility = View.VISIBLE
                    }
                    else -> {
                        findViewById<TextView>(R.id.statusView).visibility = View.GONE
                    }
                }
            })
        viewModel.indexHtmlLive.observe(this) { indexHtmlUrl: String? ->
            if (indexHtmlUrl == null) return@observe
            findViewById<WebView>(R.id.webView).loadUrl(indexHtmlUrl)
        }
    }
}
