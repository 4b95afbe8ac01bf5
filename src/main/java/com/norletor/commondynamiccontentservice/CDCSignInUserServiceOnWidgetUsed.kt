/*
 * Wraps one onWidgetUsed call as a suspend function that forwards the widget id and version to the
 * given service and returns an empty bundle.
 */
package com.norletor.commondynamiccontentservice

import android.os.Bundle
import androidx.core.os.bundleOf
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService

internal class CDCSignInUserServiceOnWidgetUsed(
    private val widgetId: String,
    private val widgetVersion: String,
) {

    suspend operator fun invoke(
        service: ICommonDynamicContentService
    ): Bundle {
        service.onWidgetUsed(widgetId, widgetVersion)
        return bundleOf()
    }
}
