/*
 * Holds a widget's manifest metadata and writes it to an Android Parcel by hand, one field at a
 * time. writeToParcel and Creator.createFromParcel must follow the same order: four strings, the
 * load and size objects, a counted capability list, two longs, then the two optional strings. A
 * field added, removed or moved on one side must change on the other too, or later reads land on
 * the wrong values.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class WidgetManifest(
    val name: String,
    val id: String,
    val widgetVersion: String,
    val widgetSdkMinVersion: String,
    val load: WidgetConfigurationLoad,
    val size: WidgetConfigurationSize,
    val capabilities: List<WidgetCapability>,
    var lastUsed: Long,
    var bytesSize: Long,
    val thumbnail: String? = null,
    val thumbnailRelativePath: String? = null,
): Parcelable {
    /**
     * Nested objects are written by calling their own writeToParcel, so no class name goes into
     * the parcel, and the reader calls each type's creator directly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(widgetVersion)
        parcel.writeString(widgetSdkMinVersion)
        load.writeToParcel(parcel, 0)
        size.writeToParcel(parcel, 0)
        // Capability count, then each capability written inline
        parcel.writeInt(capabilities.size)
        for (capability in capabilities) {
            capability.writeToParcel(parcel, 0)
        }
        parcel.writeLong(lastUsed)
        parcel.writeLong(bytesSize)
        // The optional strings may be null, and writeString and readString carry null through
        // unchanged.
        parcel.writeString(thumbnail)
        parcel.writeString(thumbnailRelativePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads every field back in exactly the order writeToParcel wrote it.
     */
    class Creator : Parcelable.Creator<WidgetManifest> {
        override fun createFromParcel(parcel: Parcel): WidgetManifest {
            // The four required strings are asserted non-null, so a parcel with null in any of
            // these slots throws NullPointerException.
            val name = parcel.readString()!!
            val id = parcel.readString()!!
            val widgetVersion = parcel.readString()!!
            val widgetSdkMinVersion = parcel.readString()!!
            // parcelableCreator finds the given type's CREATOR, which consumes the bytes that
            // load.writeToParcel wrote.
            val load = parcelableCreator<WidgetConfigurationLoad>().createFromParcel(parcel)
            val size = parcelableCreator<WidgetConfigurationSize>().createFromParcel(parcel)
            // For example, a count of 2 reads two capabilities and leaves the parcel positioned at
            // lastUsed; a count of 0 gives an empty list.
            var count = parcel.readInt()
            val capabilities = ArrayList<WidgetCapability>(count)
            while (count != 0) {
                capabilities.add(parcelableCreator<WidgetCapability>().createFromParcel(parcel))
                count--
            }
            val lastUsed = parcel.readLong()
            val bytesSize = parcel.readLong()
            val thumbnail = parcel.readString()
            val thumbnailRelativePath = parcel.readString()
            return WidgetManifest(
                name,
                id,
                widgetVersion,
                widgetSdkMinVersion,
                load,
                size,
                capabilities,
                lastUsed,
                bytesSize,
                thumbnail,
                thumbnailRelativePath,
            )
        }

        override fun newArray(size: Int): Array<WidgetManifest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetManifest> = Creator()
    }
}
