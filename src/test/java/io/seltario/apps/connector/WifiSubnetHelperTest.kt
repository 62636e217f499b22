/*
 * Checks that the Wi-Fi subnet is null with no connection and is the address masked to its prefix
 * once connected.
 */
package io.seltario.apps.connector

import io.seltario.apps.stubs.HostNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WifiSubnetHelperTest {
    @Test
    fun subnetIsTheWifiAddressWithItsHostBitsCleared() {
        val app = RuntimeEnvironment.getApplication()
        assertNull(WifiSubnetHelper.currentWifiSubnetCidr(app))
        HostNetwork.connectWifi(app, address = "10.1.183.7", prefixLength = 20)
        // With /20, third octet 183 (10110111) keeps its top four bits to give 176, and 7 becomes
        // 0.
        assertEquals("10.1.176.0/20", WifiSubnetHelper.currentWifiSubnetCidr(app))
    }
}
