/*
 * Checks SMARTRegionManager's answers with and without the region provider. Only the first test
 * calls DeviceHost.start() before reading. The second expects null or empty answers for the URL,
 * the region and the region names.
 */
package com.norletor.smartregionapi

import com.norletor.host.DeviceHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SMARTRegionManagerTest {
    /**
     * This is a getter, so each use builds a new manager over the application and nothing carries
     * over between reads.
     */
    private val manager get() = SMARTRegionManager(RuntimeEnvironment.getApplication())

    @Test
    fun answersFromTheRegionProvider() {
        DeviceHost.start()
        assertEquals(DeviceHost.server.baseUrl(), manager.getURL("cs"))
        assertEquals("US", manager.region)
        assertEquals("us", manager.subdomain)
        assertEquals(listOf("US" to "United States", "EU" to "Europe"), manager.regionNames.toList())
        // After the system property is cleared, the test expects subdomain to be null, so the
        // manager's answer follows that property.
        System.clearProperty("smartregion.subdomain")
        assertNull(manager.subdomain)
        assertNull(manager.getURL("none"))
    }

    @Test
    fun nothingWithoutTheProvider() {
        assertNull(manager.getURL("cs"))
        assertNull(manager.region)
        assertTrue(manager.regionNames.isEmpty())
    }
}
