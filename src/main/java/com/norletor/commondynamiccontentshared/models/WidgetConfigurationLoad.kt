/*
 * Holds a parcelable load type string and an optional entry that defaults to null.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WidgetConfigurationLoad(
    val type: String,
    val entry: String? = null
) : Parcelable
