/*
 * Which widget list is shown: manifests, user widgets, or none yet.
 */
package com.norletor.commondynamiccontentservice.viewModels

enum class EWidgetsListType {
    WIDGETS_MANIFEST, WIDGETS_USER, NONE
}
