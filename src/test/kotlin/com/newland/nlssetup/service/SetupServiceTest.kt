/*
 * Runs the broadcast-to-service path end to end: a real broadcast is sent, the main looper
 * delivers it to the app's receivers, and DeviceHost then runs each started service until it stops
 * itself. The OEM receiver registered in boot records restores and answers backups. An S3Server
 * opened per test serves the setup object under the device's test serial. Assertions read back the
 * OEM receiver's settings, the reboot manager's stored record, the S3 bucket and the broadcasts
 * that the application shadow recorded.
 */
package com.newland.nlssetup.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.newland.nlssetup.identity.DeviceIdentifierProvider
import com.newland.nlssetup.md5Hex
import com.newland.nlssetup.reboot.RebootManager
import com.newland.nlssetup.receiver.BootReceiver
import com.newland.nlssetup.restore.RestoreManager
import com.newland.nlssetup.sha256Hex
import com.nlscan.nlsbackuprecovery.receiver.DataReceiver
import host.DeviceHost
import host.S3Server
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val serial = DeviceIdentifierProvider.DEFAULT_TEST_SERIAL
    private lateinit var oem: DataReceiver

    @Before
    fun boot() {
        oem = DeviceHost.boot(app)
    }

    /** Delivers the broadcast to the app's receivers and runs the services they start. */
    private fun deliver(action: String): List<String?> {
        app.sendBroadcast(Intent(action))
        // Delivery waits on the main looper, so the looper is idled before the started services
        // are collected.
        shadowOf(Looper.getMainLooper()).idle()
        return DeviceHost.runStartedServices(app).map { it.action }
    }

    /**
     * Counts over every broadcast recorded in the test, so between deliveries a count can only
     * grow.
     */
    private fun sent(predicate: (Intent) -> Boolean) = shadowOf(app).broadcastIntents.count(predicate)

    private fun isRestore(intent: Intent) = intent.getStringExtra("cmd") == "restore"

    private fun isReboot(intent: Intent) = intent.action == RebootManager.ACTION_DEVICE_REBOOT

    @Test
    fun bootProvisionsOnceThenTheGuardSkips() = S3Server().use { s3 ->
        val setup = "{\"device_setting\":\"from s3\"}".toByteArray()
        s3.put(serial, setup)

        assertEquals(listOf(SetupService.ACTION_PROVISION), deliver(Intent.ACTION_BOOT_COMPLETED))
        assertArrayEquals(setup, oem.settings)
        // The test expects the stored hash to be the SHA-256 of the setup bytes and the stored
        // ETag to be their MD5.
        val (hash, etag, _) = RebootManager(app).getLastAppliedDetails()
        assertEquals(sha256Hex(setup), hash)
        assertEquals(md5Hex(setup), etag)
        assertEquals(1, sent(::isRestore))
        assertEquals(1, sent(::isReboot))

        // A second boot with the record still in place must send neither another restore nor
        // another reboot, so both counts stay at one.
        deliver(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(1, sent(::isRestore))
        assertEquals(1, sent(::isReboot))
    }

    @Test
    fun createSetupUploadsWhatTheOemBackupWrote() = S3Server().use { s3 ->
        assertEquals(listOf(SetupService.ACTION_CAPTURE_AND_UPLOAD), deliver(BootReceiver.ACTION_CREATE_SETUP))
        // Nothing is put in S3 beforehand; the uploaded object must equal exactly what the OEM
        // receiver wrote when it answered the backup.
        assertArrayEquals(oem.settings, s3.get(serial))
    }

    @Test
    fun backupDeviceSendsTheBackupBroadcastToTheOemComponent() {
        assertEquals(listOf(SetupService.ACTION_BACKUP_ONLY), deliver(BootReceiver.ACTION_BACKUP_DEVICE))
        // single fails if the backup action was broadcast zero times or more than once.
        val backup = shadowOf(app).broadcastIntents.single { it.action == RestoreManager.ACTION_BACKUP_RECOVERY }
        assertEquals(RestoreManager.VENDOR_RECEIVER_CLASS, backup.component?.className)
        assertEquals("backup", backup.getStringExtra("cmd"))
        assertEquals("all", backup.getStringExtra("app"))
        // The backup file must exist afterwards, because the OEM receiver writes its settings to
        // the path carried in the broadcast.
        assertTrue(RestoreManager(app).getPublicBackupFile().exists())
    }
}
