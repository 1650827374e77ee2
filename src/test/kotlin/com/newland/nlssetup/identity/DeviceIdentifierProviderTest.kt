/*
 * Robolectric tests of DeviceIdentifierProvider's serial validation, its sysfs-file reader and
 * getSerialNumber's fallbacks. Each reader test writes its own file in a TemporaryFolder, so the
 * reader's handling of content and of a missing path can be checked directly.
 */
package com.newland.nlssetup.identity

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdentifierProviderTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun placeholderSerialsAreRejected() {
        // Null, blank, any case of unknown, n/a, None and this fixed sixteen-character string are
        // all invalid. Each placeholder is also the assertion message, so a failure names it.
        for (placeholder in listOf(null, "", "  ", "unknown", "UNKNOWN", "n/a", "None", "0123456789ABCDEF")) {
            assertFalse(placeholder, DeviceIdentifierProvider.isValidSerial(placeholder))
        }
        assertTrue(DeviceIdentifierProvider.isValidSerial("NQ1000W4FE00001"))
    }

    @Test
    fun theSysfsFilesFirstTrimmedLineIsUsed() {
        // The value is trimmed, and only the first line is read; the second line is ignored.
        val file = folder.newFile().apply { writeText("  NQ1000W4FE00001 \nsecond line\n") }
        assertEquals("NQ1000W4FE00001", DeviceIdentifierProvider.readSysfsSerial(file.path))
        // A file holding a placeholder gives null, and so does a missing path, instead of
        // throwing.
        file.writeText("unknown\n")
        assertNull(DeviceIdentifierProvider.readSysfsSerial(file.path))
        assertNull(DeviceIdentifierProvider.readSysfsSerial(folder.root.path + "/missing"))
    }

    @Test
    fun withNoHardwareSerialTheTestFallbackOrUnknownSerial() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With no hardware serial, the default call gives DEFAULT_TEST_SERIAL; with
        // allowTestFallback false it gives the literal UNKNOWN_SERIAL.
        assertEquals(DeviceIdentifierProvider.DEFAULT_TEST_SERIAL, DeviceIdentifierProvider.getSerialNumber(app))
        assertEquals("UNKNOWN_SERIAL", DeviceIdentifierProvider.getSerialNumber(app, allowTestFallback = false))
    }
}
