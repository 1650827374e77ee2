/*
 * Drives NetworkMonitor.checkCurrentStatus through Robolectric's ConnectivityManager shadow. The
 * status helper builds capabilities with the given transports and an optional INTERNET capability,
 * gives the active network a single link address and reads the status back. Each assertion changes
 * one of these inputs. The tests cover which combinations count as connected and which type is
 * reported when two transports are present.
 */
package com.newland.nlssetup.network

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    /**
     * The address is in CIDR form, address and prefix length, which LinkAddress parses.
     */
    private fun status(internet: Boolean, transports: List<Int>, address: String): NetworkMonitor.Companion.NetworkStatus {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val link = LinkProperties().apply { addLinkAddress(LinkAddress(address)) }
        // Both values replace whatever an earlier call set on the active network, so each call
        // sees only its own inputs.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
        return NetworkMonitor(app).checkCurrentStatus()
    }

    @Test
    fun connectedNeedsInternetAKnownTransportAndAnIpv4Address() {
        val wifi = listOf(NetworkCapabilities.TRANSPORT_WIFI)
        // Each of the first three calls drops one condition: no INTERNET, no transport, or only an
        // IPv6 address. Only the fourth call, with all three present, is connected.
        assertFalse(status(internet = false, wifi, "192.0.2.10/24").isConnected)
        assertFalse(status(internet = true, emptyList(), "192.0.2.10/24").isConnected)
        assertFalse(status(internet = true, wifi, "2001:db8::10/64").isConnected)
        assertTrue(status(internet = true, wifi, "192.0.2.10/24").isConnected)
    }

    @Test
    fun ethernetWinsOverWifi() {
        val both = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET)
        // With both Wi-Fi and Ethernet present, the reported type is ETHERNET.
        assertEquals(NetworkMonitor.Companion.NetworkType.ETHERNET, status(internet = true, both, "192.0.2.10/24").type)
    }
}
