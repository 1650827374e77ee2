/*
 * Exercises RestoreManager against Robolectric's filesystem, package manager and broadcast record.
 * It covers restore input checks, audit log rotation, and how an explicit vendor broadcast reaches
 * the matching receivers. Each test gets its own manager over the test application, and shared
 * storage is mounted before every test so that paths under external storage resolve.
 */
package com.newland.nlssetup.restore

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class RestoreManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = RestoreManager(app)

    @Before
    fun mountStorage() {
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Counts every recorded broadcast with the vendor backup/recovery action, whatever its
     * component, so zero proves there was no dispatch at all.
     */
    private fun vendorBroadcasts() = shadowOf(app).broadcastIntents.count { it.action == RestoreManager.ACTION_BACKUP_RECOVERY }

    @Test
    fun restoreOfAMissingOrEmptyFileFailsWithoutABroadcast() {
        val empty = File(app.filesDir, "empty.xml").apply { writeText("") }
        // Both a file that does not exist and one of zero bytes must fail before any broadcast.
        // The result's own flag and the recorded broadcasts are checked separately.
        for (file in listOf(File(app.filesDir, "missing.xml"), empty)) {
            val result = manager.executeRestore(file)
            assertFalse(result.isSuccess)
            assertFalse(result.broadcastDispatched)
        }
        assertEquals(0, vendorBroadcasts())
    }

    @Test
    fun theAuditLogRotatesPastOneMegabyteIntoOld() {
        val log = manager.getAuditLogFile()
        log.parentFile?.mkdirs()
        // Fills the log to one byte past the limit, MAX_LOG_SIZE_BYTES + 1 bytes of 'a', so that
        // the next write must rotate the log before appending.
        log.writeBytes(ByteArray(RestoreManager.MAX_LOG_SIZE_BYTES.toInt() + 1) { 'a'.code.toByte() })
        manager.logActivity("after rotation")
        // The rotated copy keeps the full oversized content unchanged, and the live log then holds
        // only the new line.
        assertEquals(RestoreManager.MAX_LOG_SIZE_BYTES + 1, File(log.path + ".old").length())
        assertTrue(log.readText().trim().endsWith("after rotation"))
        assertEquals(1, log.readLines().size)
    }

    @Test
    fun theExplicitTargetFoundByThePackageManagerGetsNoSecondCopy() {
        val vendor = ComponentName(RestoreManager.VENDOR_PACKAGE, RestoreManager.VENDOR_RECEIVER_CLASS)
        val other = ComponentName("com.example.other", "com.example.other.Receiver")
        val packageManager = shadowOf(app.packageManager)
        // Installs two packages, each with a receiver whose filter matches the vendor action, so
        // that a package manager query for that action finds both.
        for (component in listOf(vendor, other)) {
            val application = ApplicationInfo().apply { packageName = component.packageName }
            packageManager.installPackage(PackageInfo().apply { packageName = component.packageName; applicationInfo = application })
            packageManager.addOrUpdateReceiver(
                ActivityInfo().apply { packageName = component.packageName; name = component.className; applicationInfo = application }
            )
            packageManager.addIntentFilterForReceiver(component, IntentFilter(RestoreManager.ACTION_BACKUP_RECOVERY))
        }
        val intent = Intent(RestoreManager.ACTION_BACKUP_RECOVERY).setComponent(vendor)
        val result = manager.sendVendorBroadcastSafely(app, intent)
        // The explicit vendor target gets one send and the other matching receiver gets one,
        // giving two dispatches. The vendor must not appear a second time, and it comes first in
        // the recorded order.
        assertEquals(2, result.receiversDispatched)
        val sent = shadowOf(app).broadcastIntents.map { it.component }
        assertEquals(listOf(vendor, other), sent)
    }
}
