/*
 * Runs the callback whenever a watched-path event matches the mask given at construction; other
 * events are ignored.
 */
package com.norletor.commondynamiccontentservice

import android.os.FileObserver

class WidgetsFolderMonitor(path: String, private val mask: Int, private val callback: () -> Unit) : FileObserver(path, mask) {

    override fun onEvent(event: Int, path: String?) {
        if (event and mask != 0) {
            callback.invoke()
        }
    }
}
