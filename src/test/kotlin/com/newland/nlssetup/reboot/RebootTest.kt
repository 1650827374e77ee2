/*
 * Robolectric tests of the anti-loop guard and of RebootManager's applied record and reboot
 * ladder. AntiLoopGuard is built from two lambdas that supply the recorded hash and ETag. The
 * RebootManager tests use the app's shared preferences and the shadowed PackageManager and
 * PowerManager. The ladder stops at the OEM reboot broadcast when a receiver resolves for it, and
 * otherwise reaches PowerManager.reboot.
 */
package com.newland.nlssetup.reboot

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RebootTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theGuardSkipsBlankIdentifiersAndAMatchOnEitherIgnoringCase() {
        // The recorded values are hash "abc123" and ETag "etag-1".
        val guard = AntiLoopGuard({ "abc123" }, { "etag-1" })
        // Blank identifiers skip; "ABC123" matches the hash and "ETAG-1" matches the ETag ignoring
        // case, so both skip; only a pair where both differ applies.
        assertFalse(guard.shouldApplyAndReboot(null, " "))
        assertFalse(guard.shouldApplyAndReboot("ABC123", "etag-2"))
        assertFalse(guard.shouldApplyAndReboot("def456", "ETAG-1"))
        assertTrue(guard.shouldApplyAndReboot("def456", "etag-2"))
    }

    @Test
    fun aMissingRecordApplies() {
        // A fresh preference store has no record, so the check applies even with a null ETag.
        assertTrue(RebootManager(app).shouldApplyAndReboot("abc123", null))
    }

    @Test
    fun clearingTheRecordKeepsTheRestoreCount() {
        val manager = RebootManager(app)
        manager.recordConfigurationApplied("abc123", "etag-1")
        manager.recordConfigurationApplied("def456", "etag-2")
        manager.clearAppliedRecord()
        // After two records and a clear, the details are back to null, null and 0, but the attempt
        // count stays at 2, one for each record, so clearing removes only the applied record.
        assertEquals(Triple(null, null, 0L), manager.getLastAppliedDetails())
        assertEquals(2, RebootManager.getSharedPreferences(app).getInt(RebootManager.KEY_REBOOT_ATTEMPT_COUNT, 0))
    }

    /**
     * The shadow records reboot calls and their reasons for the ladder tests.
     */
    private val powerManager = shadowOf(app.getSystemService(PowerManager::class.java))

    @Test
    fun theOemRebootBroadcastEndsTheLadderWhenAReceiverHandlesIt() {
        val receiver = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.nlscan.reboot"; name = "RebootReceiver" } }
        // Registers a receiver for ACTION_DEVICE_REBOOT; the broadcast that was sent names its
        // class, and no PowerManager reboot follows.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RebootManager.ACTION_DEVICE_REBOOT), receiver)
        assertTrue(RebootManager(app).executeRebootLadder())
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == "RebootReceiver" })
        assertEquals(0, powerManager.timesRebooted)
    }

    @Test
    fun withNoRebootReceiverTheLadderGoesOnToPowerManager() {
        assertTrue(RebootManager(app).executeRebootLadder())
        // With no receiver resolving, the ladder reaches PowerManager, which records a single
        // reboot with this reason.
        assertEquals(listOf("nls_provisioning_complete"), powerManager.rebootReasons)
    }
}
