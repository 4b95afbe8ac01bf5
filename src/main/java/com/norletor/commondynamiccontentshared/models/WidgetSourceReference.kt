/*
 * Pairs a type string with a version string and parcels both as plain strings, with
 * createFromParcel reading them back in the same order.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcel
import android.os.Parcelable

/**
 * version is a var, and data class equals and hashCode include it, so changing it also changes
 * equality and hashing.
 */
data class WidgetSourceReference(
    val type: String,
    var version: String
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<WidgetSourceReference> {
        /**
         * Both strings are asserted non-null, so a null in either slot throws
         * NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): WidgetSourceReference {
            return WidgetSourceReference(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<WidgetSourceReference?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetSourceReference> = Creator()
    }
}
