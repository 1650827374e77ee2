/*
 * Launches MainActivity through ActivityScenario and drives its Compose dashboard by on-screen
 * text. It checks what each button shows and what it starts, writes or uploads. Every test boots
 * the device host first, so storage, an Ethernet link and the OEM receiver are in place before the
 * activity reads them. Status texts are waited for rather than asserted at once, since they appear
 * after launch. Tests that need S3 open a server only for their own duration.
 */
package com.newland.nlssetup.ui

import android.app.AppOpsManager
import android.app.Application
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.newland.nlssetup.identity.DeviceIdentifierProvider
import com.newland.nlssetup.md5Hex
import com.newland.nlssetup.sha256Hex
import com.newland.nlssetup.reboot.RebootManager
import com.newland.nlssetup.restore.RestoreManager
import com.nlscan.nlsbackuprecovery.receiver.DataReceiver
import host.DeviceHost
import host.S3Server
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val serial = DeviceIdentifierProvider.DEFAULT_TEST_SERIAL
    private lateinit var oem: DataReceiver

    @Before
    fun boot() {
        oem = DeviceHost.boot(app)
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to 30 seconds for any node containing the text as a substring, so a label
     * followed by more text still matches.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first, so that a button below the visible area is on screen before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun launcherShowsTheDashboardWithSerialAndNetwork() {
        launch()
        compose.onNodeWithText("NLS Setup Provisioning (POC)").assertExists()
        waitForText("Serial Number: $serial")
        // The transport, address and interface name shown here come from the Ethernet link that
        // DeviceHost.boot sets up.
        waitForText("Network: Connected (ETHERNET, 192.0.2.10, eth0)")
    }

    @Test
    fun clearingTheGuardEmptiesTheShownRecord() {
        // Seeds a stored record before launch so that the dashboard shows it; clearing must then
        // reset both the hash and the ETag to None.
        RebootManager(app).recordConfigurationApplied("abc123", "etag-1")
        launch()
        waitForText("Last Applied Hash: abc123")
        click("Clear Anti-Loop Guard (Allow Re-run)")
        waitForText("Last Applied Hash: None")
        waitForText("Last Applied ETag: None")
    }

    @Test
    fun backupDispatchesAndTheOemServiceWritesTheFile() {
        launch()
        click("Backup Unit Settings (OEM to /sdcard/Download)")
        waitForText("OEM backup broadcast dispatched (cmd=backup, app=all).")
        val backup = RestoreManager(app).getPublicBackupFile()
        // The file is waited on separately from the message, for up to 10 seconds, and must match
        // the OEM settings byte for byte.
        compose.waitUntil(10_000) { backup.exists() }
        assertArrayEquals(oem.settings, backup.readBytes())
    }

    @Test
    fun dialogCapturesAndUploadsToS3() = S3Server().use { s3 ->
        launch()
        click("Create & Upload Setup")
        compose.onNodeWithText("Create & Upload Setup to S3").assertExists()
        compose.onNodeWithText("Capture via Broadcast & Upload").performClick()
        // Compose's own wait does not come idle while the capture polls on its own clock.
        DeviceHost.waitFor { s3.get(serial) != null }
        // The reported size must equal the OEM settings length, which ties the message to the
        // bytes actually captured.
        waitForText("UPLOAD SUCCESS: Uploaded ${oem.settings.size} bytes")
        assertArrayEquals(oem.settings, s3.get(serial))
    }

    @Test
    fun dialogCancelCloses() {
        launch()
        click("Create & Upload Setup")
        compose.onNodeWithText("Cancel").performClick()
        // Cancel must remove the dialog, found by its title text.
        compose.onNodeWithText("Create & Upload Setup to S3").assertDoesNotExist()
    }

    @Test
    fun testDownloadShowsTheResultAndStagesTheObject() = S3Server().use { s3 ->
        val setup = "{\"device_setting\":\"download\"}".toByteArray()
        s3.put(serial, setup)
        launch()
        click("Test S3 Setup Download")
        waitForText("SUCCESS: Downloaded ${setup.size} bytes")
        waitForText("ETag: ${md5Hex(setup)}")
        // Only the first 16 hex characters of the SHA-256 are shown, followed by an ellipsis.
        waitForText("SHA256: ${sha256Hex(setup).take(16)}...")
        // Besides the text on screen, the downloaded bytes must also be staged on disk unchanged.
        assertArrayEquals(setup, RestoreManager(app).getStagingFile().readBytes())
    }

    @Test
    fun grantButtonOpensAllFilesAccessSettingsForThePackage() {
        // Denies the all-files storage app-op for this UID and package before launch, so the grant
        // button has a permission left to ask for.
        app.getSystemService(AppOpsManager::class.java).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        launch()
        // Clicks only after the serial shows, so that the dashboard has loaded its status first.
        waitForText("Serial Number: $serial")
        click("Grant 'All Files Access' Storage Permission")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        // The settings intent must name this package through a package: URI.
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun refreshShowsANewlyLoggedAuditLine() {
        launch()
        waitForText("Serial Number: $serial")
        // The line is logged after launch, so it can appear on screen only when the refresh
        // reloads the log.
        RestoreManager(app).logActivity("audit line after launch")
        click("Refresh Dashboard Status")
        waitForText("audit line after launch")
    }

    @Test
    fun provisioningButtonStartsTheService() {
        launch()
        // Clears anything that launch itself queued, such as a post-install provisioning start, so
        // that the next started service is the one the button queued.
        shadowOf(app).clearStartedServices()
        click("Run Full Provisioning Flow (Service)")
        val intent = shadowOf(app).nextStartedService
        assertEquals("com.newland.nlssetup.action.PROVISION", intent.action)
        assertTrue(intent.getStringExtra("extra_trigger_action") == "MANUAL_UI_TRIGGER")
    }
}
