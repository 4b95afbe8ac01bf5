/*
 * Holds a three-part version that orders by major, then minor, then patch, prints as dotted
 * numbers, and can be put into a Parcel.
 */
package com.norletor.commondynamiccontentshared.utils

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Represents a version number, for example "1.2.3".
 */
@Parcelize
data class Version(
        val major: Int,
        val minor: Int,
        val patch: Int
) : Comparable<Version>, Parcelable {
    override fun compareTo(other: Version): Int {
        // Numeric comparison, so 1.10.0 sorts after 1.9.5.
        return compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
