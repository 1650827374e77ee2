package com.newland.nlssetup.receiver

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.newland.nlssetup.service.SetupService

/**
 * Handles Device Admin and Device Owner/Profile Owner provisioning lifecycle callbacks.
 * This allows nlssetup to pre-grant runtime permissions and launch SetupService automatically
 * when the device finishes setting up or the app is enabled in Device Admins.
 */
class NlsDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "NlsDeviceAdminReceiver"

        /**
         * The application context gives a stable component for every DevicePolicyManager call made
         * as this admin.
         */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context.applicationContext, NlsDeviceAdminReceiver::class.java)
        }
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        Log.i(TAG, "Zero-Touch / Device Owner profile provisioning completed successfully")
        // Permissions are granted before the service is started, so they are already in place when
        // it runs.
        grantRequiredRuntimePermissions(context)
        dispatchProvisioningSequence(context, "PROVISIONING_COMPLETE")
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i(TAG, "Device Administrator enabled for nlssetup")
        grantRequiredRuntimePermissions(context)
        dispatchProvisioningSequence(context, "DEVICE_ADMIN_ENABLED")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        // Only logs. A setup that is already running is not stopped here.
        Log.w(TAG, "Device Administrator privileges revoked for nlssetup")
    }

    /**
     * Pre-grants dangerous/runtime permissions via DevicePolicyManager if the app is the active Device Owner.
     */
    private fun grantRequiredRuntimePermissions(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null) {
            Log.w(TAG, "DevicePolicyManager service unavailable; cannot grant runtime permissions")
            return
        }

        val adminComponent = getComponentName(context)
        // Only a device owner reaches the grant loop. A profile owner or a plain admin skips it.
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.d(TAG, "App is not Device Owner yet; skipping programmatic permission grants")
            return
        }

        val permissionsToGrant = mutableListOf<String>()
        // POST_NOTIFICATIONS exists only from API 33. Below that the list stays empty and nothing
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToGrant.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        for (perm in permissionsToGrant) {
            try {
                // A false return is only logged. A failure on one permission does not stop the
                // rest.
                val granted = dpm.setPermissionGrantState(
                    adminComponent,
                    context.packageName,
                    perm,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                Log.i(TAG, "Auto-grant permission $perm: $granted")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to auto-grant permission $perm: ${e.message}")
            }
        }
    }

    /**
     * Dispatches SetupService intent to run provisioning sequence.
     */
    private fun dispatchProvisioningSequence(context: Context, triggerAction: String) {
        val serviceIntent = Intent(context, SetupService::class.java).apply {
            // Always PROVISION. The trigger strings are plain labels carried in the extra, not
            // intent actions.
            action = "com.newland.nlssetup.action.PROVISION"
            putExtra("extra_trigger_action", triggerAction)
        }
        try {
            context.startForegroundService(serviceIntent)
            Log.i(TAG, "Dispatched SetupService from DeviceAdminReceiver (trigger: $triggerAction)")
        } catch (e: Exception) {
            // Unlike BootReceiver, there is no activity fallback here, so a failed start is only
            // logged.
            Log.e(TAG, "Failed to start SetupService from DeviceAdminReceiver: ${e.message}", e)
        }
    }
}
