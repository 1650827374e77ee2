/*
 * Reports whether the device has a usable IPv4 network. It first asks ConnectivityManager about
 * the active network, and scans the Java network interfaces only when there is no active network
 * or it has no capabilities. waitForNetwork polls checkCurrentStatus with doubling delays until it
 * is connected or time runs out. isEthernetCableConnected reads the kernel carrier flag on its own
 * and shares no state with the rest.
 */
package com.newland.nlssetup.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.delay

class NetworkMonitor(private val context: Context) {
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    companion object {
        private const val TAG = "NetworkMonitor"

        data class NetworkStatus(
            val isConnected: Boolean,
            val isValidated: Boolean,
            val type: NetworkType,
            val ipAddress: String?,
            val interfaceName: String?
        )

        enum class NetworkType { ETHERNET, WIFI, CELLULAR, NONE }
    }

    fun checkCurrentStatus(): NetworkStatus {
        // The fallback runs only when there is no active network or it has no capabilities; an
        // active network that fails the checks below is reported as not connected, without a
        // fallback.
        val network = connectivityManager.activeNetwork ?: return checkSysfsNetworkFallback()
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return checkSysfsNetworkFallback()
        
        val isInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The order of checks sets priority, so a network reporting both ethernet and wifi
        // transports is typed ETHERNET.
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            else -> NetworkType.NONE
        }
        val linkProps = connectivityManager.getLinkProperties(network)
        val interfaceName = linkProps?.interfaceName
        // Takes the first IPv4 address that is neither loopback nor link-local, so a network with
        // only a 169.254.x.x address leaves ip null.
        val ip = linkProps?.linkAddresses
            ?.map { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
        // Connected needs the internet capability, a known transport and an IPv4 address;
        // validation is returned separately and is not required.
        val isConnected = isInternet && type != NetworkType.NONE && !ip.isNullOrBlank()
        return NetworkStatus(isConnected, isValidated, type, ip, interfaceName)
    }

    /**
     * Wait for network connectivity with exponential backoff.
     * @param maxTimeoutMs Stop retrying after this timeout (default 60s)
     * @param initialDelayMs Starting retry interval (default 2s)
     * @param maxDelayMs Max retry interval between polls (default 16s)
     * @return the first connected NetworkStatus, or the last checked status on timeout
     */
    suspend fun waitForNetwork(
        maxTimeoutMs: Long = 60_000,
        initialDelayMs: Long = 2_000,
        maxDelayMs: Long = 16_000
    ): NetworkStatus {
        var attempt = 1
        var currentDelay = initialDelayMs
        val startTime = SystemClock.elapsedRealtime()
        // The loop checks before each sleep and does not shorten the last sleep, so it can run
        // past maxTimeoutMs. With the defaults, the sleeps are 2, 4, 8, 16, 16 and 16 s, so checks
        // happen at about 0, 2, 6, 14, 30 and 46 s, and the loop exits at about 62 s.
        while (SystemClock.elapsedRealtime() - startTime < maxTimeoutMs) {
            val status = checkCurrentStatus()
            if (status.isConnected) {
                Log.i(TAG, "Network ready on attempt $attempt: type=${status.type}, ip=${status.ipAddress}, iface=${status.interfaceName}")
                return status
            }
            Log.d(TAG, "Network not ready (attempt $attempt). Waiting ${currentDelay}ms before retry...")
            delay(currentDelay)
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelayMs)
            attempt++
        }
        // One more check after the loop, so a network that came up during the last sleep is still
        // returned as connected.
        val finalStatus = checkCurrentStatus()
        Log.w(TAG, "Network wait timed out after ${maxTimeoutMs}ms. Status: connected=${finalStatus.isConnected}")
        return finalStatus
    }

    private fun checkSysfsNetworkFallback(): NetworkStatus {
        try {
            val interfaces = NetworkInterface
                .getNetworkInterfaces()
                ?.toList()
                ?: emptyList()
            for (netIf in interfaces) {
                // Loopback and down interfaces are skipped before their addresses are read.
                if (netIf.isLoopback || !netIf.isUp) continue
                val ip = netIf.inetAddresses
                    ?.toList()
                    ?.filterIsInstance<Inet4Address>()
                    ?.firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                    ?.hostAddress
                if (!ip.isNullOrBlank()) {
                    // Only the name prefix decides the type; an interface with an address but
                    // another prefix is skipped, and the scan moves on to the next one.
                    val type = when {
                        netIf.name.startsWith("eth") -> NetworkType.ETHERNET
                        netIf.name.startsWith("en") -> NetworkType.ETHERNET
                        netIf.name.startsWith("wlan") -> NetworkType.WIFI
                        else -> NetworkType.NONE
                    }
                    if (type != NetworkType.NONE) {
                        // isValidated is false because this path performs no connectivity check.
                        return NetworkStatus(true, false, type, ip, netIf.name)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception ends the whole scan, so the remaining interfaces are not examined and
            // the disconnected status below is returned.
            Log.e(TAG, "checkSysfsNetworkFallback error: ${e.message}")
        }
        return NetworkStatus(false, false, NetworkType.NONE, null, null)
    }

    fun isEthernetCableConnected(interfaceName: String = "eth0"): Boolean {
        return try {
            // A missing or unreadable carrier file, or an exception while reading it, yields
            // false; only the exact text "1" after trimming counts as connected.
            val carrierFile = File("/sys/class/net/$interfaceName/carrier")
            if (carrierFile.exists() && carrierFile.canRead()) {
                carrierFile.readText().trim() == "1"
            } else false
        } catch (e: Exception) { false }
    }
}
