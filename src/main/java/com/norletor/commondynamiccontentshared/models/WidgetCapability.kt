/*
 * Holds a parcelable capability name with two predefined values. Equality compares the name, so
 * new instances with the same name match these.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WidgetCapability(val name: String) : Parcelable {
    companion object {
        val WHITEBOARD = WidgetCapability("WHITEBOARD")
        val NETWORK_CONNECTION = WidgetCapability("NETWORK_CONNECTION")
    }
}
