/*
 * Shows a list of widgets in a RecyclerView, with each row reading as the widget's name followed
 * by its version in brackets. Widget manifests or templates are first reduced to Widget values.
 * They are then diffed against the current list, so only changed rows are notified.
 */
package com.norletor.commondynamiccontentservice.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentservice.R
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate

class WidgetsAdapter : RecyclerView.Adapter<WidgetsAdapter.WidgetViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; it is replaced only through setData.
     */
    private val widgets = arrayListOf<Widget>()

    fun setDataWithManifests(newWidgetConfigurations: List<WidgetManifest>) {
        val new = newWidgetConfigurations.map { Widget(it.id, it.widgetVersion, it.name) }
        setData(new)
    }

    fun setDataWithTemplates(newWidgetTemplate: List<WidgetTemplate>) {
        val new = newWidgetTemplate.map { Widget(it.id, it.widgetVersion, it.name) }
        setData(new)
    }

    /**
     * The diff must be computed against the old contents before they are cleared. The widgets list
     * then holds the new list before dispatchUpdatesTo, so rows rebound by the notifications read
     * new items. Example: old [a 1.0] and new [a 1.1] report one changed row.
     */
    private fun setData(newWidgetConfigurations: List<Widget>) {
        val result = DiffUtil.calculateDiff(
            WidgetsDiffUtils(
                widgets,
                newWidgetConfigurations
            )
        )
        widgets.clear()
        widgets.addAll(newWidgetConfigurations)
        result.dispatchUpdatesTo(this)
    }

    class WidgetViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun setItem(widgetConfiguration: Widget) {
            val viewById = view.findViewById<TextView>(R.id.widgetName)
            // For example, a widget named Clock with version 1.2.0 shows as "Clock (1.2.0)".
            viewById.text =
                "${widgetConfiguration.name} (${widgetConfiguration.widgetVersion})"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder =
        WidgetViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.widget_view_holder, parent, false)
        )

    override fun getItemCount(): Int = widgets.size

    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        holder.setItem(widgets[position])
    }
}
