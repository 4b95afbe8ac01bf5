/*
 * Holds a parcelable width and height stored as floating-point values.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WidgetConfigurationSize(
    val width: Float,
    val height: Float
) : Parcelable
