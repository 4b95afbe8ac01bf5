/*
 * Wraps a widget list listener as a function that, applied to a service connection, registers it
 * for widget manifest changes and returns the handle that cancels it.
 */
package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener

internal class AddWidgetsManifestListener(val listener: IWidgetListListener) :
    (ICommonDynamicContentService) -> ICDCListenerHandler {
    override fun invoke(it: ICommonDynamicContentService): ICDCListenerHandler {
        return it.addWidgetsManifestListener(listener)
    }
}
