/*
 * Calls the device-admin callbacks of NlsDeviceAdminReceiver directly, with the policy manager's
 * shadow set up either as device owner or as a plain active admin. It then checks the notification
 * permission grant and the provisioning service start. The grant is read back from the same shadow
 * that the receiver's policy calls reach.
 */
package com.newland.nlssetup.receiver

import android.Manifest
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NlsDeviceAdminReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = NlsDeviceAdminReceiver.getComponentName(app)

    /**
     * Reads the permission state that the shadow recorded for this package; it stays false unless
     * a grant was made during the test.
     */
    private fun notificationsGranted() = shadowOf(dpm).isPermissionGranted(app.packageName, Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun asDeviceOwnerItGrantsNotificationsAndStartsProvisioning() {
        shadowOf(dpm).setDeviceOwner(admin)
        NlsDeviceAdminReceiver().onEnabled(app, Intent(DeviceAdminReceiverActions.ENABLED))
        assertTrue(notificationsGranted())
        val service = shadowOf(app).nextStartedService
        assertEquals("com.newland.nlssetup.action.PROVISION", service.action)
        assertEquals("DEVICE_ADMIN_ENABLED", service.getStringExtra("extra_trigger_action"))
    }

    @Test
    fun notOwnerItGrantsNothing() {
        // An active admin without ownership: the receiver must skip the grant but still start
        // provisioning, tagged with the profile-provisioning trigger.
        shadowOf(dpm).setActiveAdmin(admin)
        NlsDeviceAdminReceiver().onProfileProvisioningComplete(app, Intent(DeviceAdminReceiverActions.PROVISIONED))
        assertFalse(notificationsGranted())
        assertEquals("PROVISIONING_COMPLETE", shadowOf(app).nextStartedService.getStringExtra("extra_trigger_action"))
    }

    /**
     * The framework action strings, so that the intents passed to the callbacks carry the actions
     * the system would deliver.
     */
    private object DeviceAdminReceiverActions {
        const val ENABLED = "android.app.action.DEVICE_ADMIN_ENABLED"
        const val PROVISIONED = "android.app.action.PROFILE_PROVISIONING_COMPLETE"
    }
}
