/*
 * Carries a widget template (its ids, name, version, store, optional thumbnail, size and required
 * capabilities) across Android Parcel boundaries with hand-written serialization. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them: five strings, the
 * thumbnail, the size, then a capability count followed by each capability. CREATOR rebuilds
 * instances through that constructor.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class WidgetTemplate(
    val id: String,
    val name: String,
    val widgetId: String,
    val widgetVersion: String,
    val store: String,
    val thumbnail: String?,
    val size: WidgetConfigurationSize,
    val capabilities: List<WidgetCapability> = emptyList(),
) : Parcelable {
    /**
     * Each readString()!! throws if its string came back null; only the thumbnail is read without
     * the assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcelableCreator<WidgetConfigurationSize>().createFromParcel(parcel),
        mutableListOf<WidgetCapability>().apply {
            // The count is read once, when the range is built, so a stored 2 reads exactly two
            // capabilities after it.
            for (i in 0 until parcel.readInt()) {
                this.add(parcelableCreator<WidgetCapability>().createFromParcel(parcel))
            }
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(widgetId)
        parcel.writeString(widgetVersion)
        parcel.writeString(store)
        parcel.writeString(thumbnail)
        size.writeToParcel(parcel, 0)
        // The count prefix tells the constructor how many capabilities follow; an empty list
        // writes 0 and nothing after it.
        parcel.writeInt(capabilities.size)
        for (element in capabilities) {
            element.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WidgetTemplate> {
        override fun createFromParcel(parcel: Parcel): WidgetTemplate {
            return WidgetTemplate(parcel)
        }

        override fun newArray(size: Int): Array<WidgetTemplate?> {
            return arrayOfNulls(size)
        }
    }
}
