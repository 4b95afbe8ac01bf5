/*
 * Tells DiffUtil how two widget lists line up. Rows match on id alone, and matched rows count as
 * unchanged only when id, version and name are all equal.
 */
package com.norletor.commondynamiccontentservice.adapters

import androidx.recyclerview.widget.DiffUtil

class WidgetsDiffUtils(private val oldList: List<Widget>, private val newList: List<Widget>) :
    DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return (oldList[oldItemPosition].id == newList[newItemPosition].id)
    }

    /**
     * This means a new version under the same id is reported as a change, not as a removal plus an
     * insertion.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return (oldList[oldItemPosition] == newList[newItemPosition])
    }
}
