package com.newland.nlssetup.identity

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File

object DeviceIdentifierProvider {

    private const val TAG = "DeviceIdentifierProvider"

    // Newland sysfs serial number paths
    const val NEWLAND_SYSFS_SN_PATH = "/sys/bus/platform/devices/newland-misc/SN"
    const val NEWLAND_ALT_SYSFS_SN_PATH = "/sys/devices/platform/newland-nq/SN"

    // Test endpoint fallback used when no hardware serial is found
    const val DEFAULT_TEST_SERIAL = "NQuire1000W4FE00089"

    /**
     * Resolves the hardware serial number using the Newland priority strategy:
     * 1. /sys/bus/platform/devices/newland-misc/SN (primary NQuire path)
     * 2. /sys/devices/platform/newland-nq/SN (alternative NQuire path)
     * 3. ro.serialno system property (via reflection)
     * 4. ro.boot.serialno system property (bootloader serial)
     * 5. Build.getSerial() / Build.SERIAL
     * 6. Test fallback if allowed
     */
    fun getSerialNumber(context: Context, allowTestFallback: Boolean = true): String {
        // Try primary Newland sysfs path
        readSysfsSerial(NEWLAND_SYSFS_SN_PATH)?.let {
            // Sources are tried in order and the first valid serial wins, so reordering these
            // blocks changes which serial a device reports.
            Log.i(TAG, "Serial number obtained from primary sysfs: $it")
            return it
        }

        // Try alternative Newland sysfs path
        readSysfsSerial(NEWLAND_ALT_SYSFS_SN_PATH)?.let {
            Log.i(TAG, "Serial number obtained from alternative sysfs: $it")
            return it
        }

        // Try ro.serialno property
        readSystemProperty("ro.serialno")?.let {
            Log.i(TAG, "Serial number obtained from ro.serialno: $it")
            return it
        }

        // Try ro.boot.serialno property
        readSystemProperty("ro.boot.serialno")?.let {
            Log.i(TAG, "Serial number obtained from ro.boot.serialno: $it")
            return it
        }

        // Try Build API (requires permission on some devices)
        readBuildSerial(context)?.let {
            Log.i(TAG, "Serial number obtained from Build API: $it")
            return it
        }

        // Test serial fallback
        if (allowTestFallback) {
            Log.w(TAG, "No hardware serial detected; using test endpoint fallback: $DEFAULT_TEST_SERIAL")
            return DEFAULT_TEST_SERIAL
        }

        return "UNKNOWN_SERIAL"
    }

    /**
     * Reads serial number from sysfs path
     */
    fun readSysfsSerial(path: String): String? {
        return try {
            val file = File(path)
            // A missing or unreadable path returns null without logging.
            if (!file.exists() || !file.canRead()) {
                return null
            }
            // Only the first line is used, trimmed; an empty file yields null.
            file.bufferedReader().use { it.readLine()?.trim() }
                ?.takeIf { isValidSerial(it) }
        } catch (e: Exception) {
            Log.d(TAG, "Cannot read sysfs path $path: ${e.message}")
            null
        }
    }

    /**
     * Reads serial number from Android system properties using reflection
     */
    private fun readSystemProperty(property: String): String? {
        return try {
            // SystemProperties is not public SDK API, so it is looked up by reflection; any lookup
            // or invoke failure yields null.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
            // SystemProperties.get returns the supplied default "" for an unset property, and a
            // blank value fails isValidSerial, so an unset property falls through to the next
            // source.
            val value = getMethod.invoke(null, property, "") as? String
            value?.trim()?.takeIf { isValidSerial(it) }
        } catch (e: Exception) {
            Log.d(TAG, "Failed to read property $property via reflection: ${e.message}")
            null
        }
    }

    /**
     * Reads serial number from Build API, falling back to Build.SERIAL
     */
    @Suppress("DEPRECATION")
    private fun readBuildSerial(context: Context): String? {
        return try {
            try {
                // A SecurityException here is swallowed so that Build.SERIAL is still tried.
                val serial = Build.getSerial()
                if (isValidSerial(serial)) {
                    return serial
                }
            } catch (e: SecurityException) {
                // May require READ_PHONE_STATE permission
            }
            Build.SERIAL?.takeIf { isValidSerial(it) }
        } catch (e: Exception) {
            Log.d(TAG, "Build serial check failed: ${e.message}")
            null
        }
    }

    /**
     * Validates that the candidate string is a legitimate hardware serial,
     * rejecting blank and common placeholder values like unknown, n/a, none.
     */
    fun isValidSerial(candidate: String?): Boolean {
        if (candidate.isNullOrBlank()) return false
        // Matching is case-insensitive, so "UNKNOWN" and "N/A" are rejected too.
        val normalized = candidate.lowercase()
        return normalized != "unknown" &&
            normalized != "n/a" &&
            normalized != "none" &&
            normalized != "0123456789abcdef"
    }
}
