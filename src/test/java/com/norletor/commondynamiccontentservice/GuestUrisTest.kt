package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.host.DeviceHost
import com.norletor.host.answer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuestUrisTest {
    @Test
    fun getUrisReturnsTheExtractedIndex() {
        DeviceHost.start()
        val service = ICommonDynamicContentService.Stub.asInterface(DeviceHost.bindService())
        val uris = answer { service.getUris(it) }.bundle!!
        assertEquals("dist/index.html", uris.getString("relativeIndex"))
        val index = uris.getString("index")!!.removePrefix("File://")
        assertTrue(File(index).readText().contains("<html"))
    }
}
