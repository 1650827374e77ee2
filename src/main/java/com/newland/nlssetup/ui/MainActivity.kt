/*
 * Routes an incoming launch intent to one of three SetupService jobs, then shows the setup
 * dashboard, whose callbacks start provisioning or open the all-files-access settings screen.
 * onCreate picks the job from the intent action or the "extra_trigger_action" extra, and only on a
 * fresh creation. When no trigger matches, it compares the package's last update time with a value
 * kept in RebootManager's shared preferences, so provisioning starts once per install or update.
 * Each trigger helper builds an explicit service intent with its own action and reports the start,
 * or the error, in a toast.
 */
package com.newland.nlssetup.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.newland.nlssetup.reboot.RebootManager
import com.newland.nlssetup.service.SetupService
import com.newland.nlssetup.ui.theme.NLSSetupTheme

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val PREFS_NAME = "nls_setup_state"
        /**
         * Holds the package lastUpdateTime that was last provisioned; compared in
         * checkAndTriggerPostInstallProvisioning.
         */
        const val KEY_LAST_PROVISIONED_INSTALL_TIME = "last_provisioned_install_time"
        /**
         * Boolean extra; when true, the full provisioning flow runs whatever the action is.
         */
        const val EXTRA_AUTO_START_SETUP = "extra_auto_start_setup"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keep screen on during setup
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val action = intent?.action
        val triggerAction = intent?.getStringExtra("extra_trigger_action")
        // False when the intent is null or the extra is absent.
        val isAutoStart = intent?.getBooleanExtra(EXTRA_AUTO_START_SETUP, false) ?: false

        // Intent-driven triggers start the matching service flow without user interaction
        if (savedInstanceState != null) {
            // Recreated after rotation or another configuration change: the intent was handled already.
        } else if (action == "com.newland.action.CREATE_SETUP" || action == "com.newland.nlssetup.action.CREATE_SETUP" || triggerAction == "com.newland.nlssetup.action.CAPTURE_AND_UPLOAD") {
            // Branch order decides conflicts: an intent carrying CREATE_SETUP together with the
            // auto-start extra runs only capture-and-upload, because this branch is tested first.
            triggerCreateAndUploadService()
        } else if (action == "com.newland.action.BACKUP_DEVICE" || action == "com.newland.nlssetup.action.BACKUP_DEVICE" || triggerAction == "com.newland.nlssetup.action.BACKUP_ONLY") {
            triggerBackupOnlyService()
        } else if (isAutoStart || action == "com.newland.action.START_SETUP" || action == "com.newland.nlssetup.action.START_SETUP" || action == "nlscan.action.START_SETUP" || action == "com.newland.action.INSTALL_COMPLETE" || action == "com.newland.nlssetup.action.INSTALL_COMPLETE" || action == "nlscan.action.INSTALL_COMPLETE" || action == "com.newland.action.PACKAGE_ADDED" || action == "nlscan.action.PACKAGE_ADDED") {
            // Full provisioning flow on start/install-complete actions or the auto-start extra
            triggerBackgroundSetupService("AUTOMATED_INTENT_TRIGGER")
        } else {
            // First launch check after install/update
            checkAndTriggerPostInstallProvisioning()
        }

        // The dashboard is composed whichever branch ran; its start button passes
        // MANUAL_UI_TRIGGER.
        setContent {
            NLSSetupTheme {
                SetupDashboardScreen(
                    onStartProvisioning = { triggerBackgroundSetupService("MANUAL_UI_TRIGGER") },
                    onRequestManageStorage = { requestManageStoragePermission() }
                )
            }
        }
    }

    private fun checkAndTriggerPostInstallProvisioning() {
        try {
            // The PackageInfoFlags overload exists from API 33; older versions use the int-flags
            // overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            val lastUpdateTime = packageInfo.lastUpdateTime

            val prefs = RebootManager.getSharedPreferences(this)
            // Defaults to 0 when nothing is stored, so on the first launch any real update time
            // differs and provisioning starts.
            val lastProvisionedTime = prefs.getLong(KEY_LAST_PROVISIONED_INSTALL_TIME, 0L)

            // Any change triggers, not only a newer time: a reinstall or update gives a new
            // lastUpdateTime, and after provisioning the stored value matches, so later launches
            // skip this.
            if (lastUpdateTime != lastProvisionedTime) {
                Log.i(TAG, "First launch detected after install/update (lastUpdateTime=$lastUpdateTime). Initiating full provisioning flow.")
                // commit() writes synchronously, so the new value is stored before the service
                // start is attempted.
                prefs.edit().putLong(KEY_LAST_PROVISIONED_INSTALL_TIME, lastUpdateTime).commit()
                triggerBackgroundSetupService("APP_LAUNCH_POST_INSTALL")
            }
        } catch (e: Exception) {
            // Any failure, such as the package lookup throwing, is only logged and no provisioning
            // starts.
            Log.e(TAG, "Failed to evaluate package install state: ${e.message}", e)
        }
    }

    /**
     * The trigger string reaches the service as the "extra_trigger_action" extra; only
     * APP_LAUNCH_POST_INSTALL changes the toast text.
     */
    private fun triggerBackgroundSetupService(triggerAction: String = "MANUAL_UI_TRIGGER") {
        val serviceIntent = Intent(this, SetupService::class.java).apply {
            action = "com.newland.nlssetup.action.PROVISION"
            putExtra("extra_trigger_action", triggerAction)
        }
        try {
            // Exceptions thrown here, for example when the system refuses the start, are shown in
            // a long toast instead of crashing the activity.
            startForegroundService(serviceIntent)
            val msg = if (triggerAction == "APP_LAUNCH_POST_INSTALL") {
                "Post-install provisioning initiated"
            } else {
                "Provisioning service initiated"
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error starting service: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun triggerCreateAndUploadService() {
        val serviceIntent = Intent(this, SetupService::class.java).apply {
            // The intent action and the extra carry the same string, so the service sees this job
            // through either one.
            action = "com.newland.nlssetup.action.CAPTURE_AND_UPLOAD"
            putExtra("extra_trigger_action", "com.newland.nlssetup.action.CAPTURE_AND_UPLOAD")
        }
        try {
            startForegroundService(serviceIntent)
            Toast.makeText(this, "Capture & Upload via broadcast initiated", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error starting service: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun triggerBackupOnlyService() {
        val serviceIntent = Intent(this, SetupService::class.java).apply {
            action = "com.newland.nlssetup.action.BACKUP_ONLY"
            putExtra("extra_trigger_action", "com.newland.nlssetup.action.BACKUP_ONLY")
        }
        try {
            startForegroundService(serviceIntent)
            Toast.makeText(this, "OEM backup broadcast initiated", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error starting service: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun requestManageStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The package: URI opens the per-app toggle. If no activity handles it, the catch
                // opens the general all-files-access list instead.
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            } catch (e: Exception) {
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                startActivity(intent)
            }
        } else {
            // Below API 30 there is no all-files-access settings screen, so only a toast is shown.
            Toast.makeText(this, "Permission not required on this Android version", Toast.LENGTH_SHORT).show()
        }
    }
}
