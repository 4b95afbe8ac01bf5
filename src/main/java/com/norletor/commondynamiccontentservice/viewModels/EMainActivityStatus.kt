/*
 * Names the three states the main screen's view model can report.
 */
package com.norletor.commondynamiccontentservice.viewModels

enum class EMainActivityStatus {
    READY, BUSY, SERVICE_DISCONNECTED
}
