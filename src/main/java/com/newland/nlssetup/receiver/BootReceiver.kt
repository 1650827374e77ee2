package com.newland.nlssetup.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.util.Log
import com.newland.nlssetup.service.SetupService
import com.newland.nlssetup.ui.MainActivity

/**
 * BootReceiver handles system broadcasts:
 *  - BOOT_COMPLETED / QUICKBOOT_POWERON  → start SetupService and the kiosk UI
 *  - START_SETUP / INSTALL_COMPLETE / OEM PACKAGE_ADDED → start SetupService
 *  - CREATE_SETUP → capture device backup and upload
 *  - BACKUP_DEVICE → backup only
 *  - PACKAGE_REPLACED / PACKAGE_ADDED / MY_PACKAGE_REPLACED → re-run setup after APK update/install
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
        private const val ACTION_NEWLAND_BOOT = "com.newland.intent.action.BOOT_COMPLETED"
        private const val ACTION_HTC_QUICKBOOT = "com.htc.intent.action.QUICKBOOT_POWERON"
        private const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
        const val ACTION_START_SETUP     = "com.newland.action.START_SETUP"
        const val ACTION_START_SETUP_ALT = "com.newland.nlssetup.action.START_SETUP"
        const val ACTION_INSTALL_COMPLETE     = "com.newland.action.INSTALL_COMPLETE"
        const val ACTION_INSTALL_COMPLETE_ALT = "com.newland.nlssetup.action.INSTALL_COMPLETE"
        const val ACTION_NEWLAND_PACKAGE_ADDED = "com.newland.action.PACKAGE_ADDED"
        const val ACTION_CREATE_SETUP = "com.newland.action.CREATE_SETUP"
        const val ACTION_CREATE_SETUP_ALT = "com.newland.nlssetup.action.CREATE_SETUP"
        const val ACTION_BACKUP_DEVICE = "com.newland.action.BACKUP_DEVICE"
        const val ACTION_BACKUP_DEVICE_ALT = "com.newland.nlssetup.action.BACKUP_DEVICE"
        const val ACTION_NLSCAN_START_SETUP = "nlscan.action.START_SETUP"
        const val ACTION_NLSCAN_PACKAGE_ADDED = "nlscan.action.PACKAGE_ADDED"
        const val ACTION_NLSCAN_INSTALL_COMPLETE = "nlscan.action.INSTALL_COMPLETE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        if (intent == null || action == null) {
            Log.w(TAG, "BootReceiver received null intent or action")
            return
        }

        Log.i(TAG, "Broadcast received: $action")

        // Ignore package events that concern other packages
        if (action == Intent.ACTION_PACKAGE_REPLACED ||
            action == ACTION_NEWLAND_PACKAGE_ADDED ||
            action == ACTION_NLSCAN_PACKAGE_ADDED ||
            action == Intent.ACTION_PACKAGE_ADDED) {
            
            // Package broadcasts carry a "package:<name>" URI. The fallback strips that prefix
            // from the raw string. With no data at all the name is null and the event is not
            // filtered out.
            val packageName = intent.data?.schemeSpecificPart ?: intent.dataString?.removePrefix("package:")
            // Only this app's own install or update gets past here, so the package branches below
            // never act for other apps.
            if (packageName != null && packageName != context.packageName) {
                Log.d(TAG, "Ignoring package event for unrelated package: $packageName")
                return
            }
        }

        // Let Direct Boot (LOCKED_BOOT_COMPLETED) events execute without locked-state guard
        if (action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            // The lookup failure is swallowed because the unlock state is only logged. It never
            // gates the dispatch below.
            val um = try {
                context.getSystemService(UserManager::class.java)
            } catch (e: Exception) {
                null
            }
            val unlocked = um?.isUserUnlocked ?: false
            Log.i(TAG, "Direct Boot (LOCKED_BOOT_COMPLETED) received. Device unlocked status: $unlocked. Proceeding with service dispatch.")
        }

        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            ACTION_QUICKBOOT_POWERON,
            ACTION_HTC_QUICKBOOT,
            ACTION_NEWLAND_BOOT -> {
                Log.i(TAG, "Triggering SetupService and kiosk UI from boot action: $action")
                // The service is started before the UI. Each call has its own error handling, so a
                // denied activity launch cannot stop the service start.
                dispatchSetupService(context, action)
                launchKioskActivity(context, action)
            }

            ACTION_START_SETUP,
            ACTION_START_SETUP_ALT,
            ACTION_INSTALL_COMPLETE,
            ACTION_INSTALL_COMPLETE_ALT,
            ACTION_NEWLAND_PACKAGE_ADDED,
            ACTION_NLSCAN_START_SETUP,
            ACTION_NLSCAN_PACKAGE_ADDED,
            ACTION_NLSCAN_INSTALL_COMPLETE -> {
                Log.i(TAG, "Triggering SetupService (START_SETUP/INSTALL_COMPLETE) from action: $action")
                dispatchSetupService(context, action)
            }

            ACTION_CREATE_SETUP,
            ACTION_CREATE_SETUP_ALT -> {
                Log.i(TAG, "Triggering SetupService (CREATE_SETUP via OEM broadcast) from action: $action")
                // The service action is passed as the trigger here, so dispatchSetupService keeps
                // it as the intent action instead of mapping it to PROVISION.
                dispatchSetupService(context, "com.newland.nlssetup.action.CAPTURE_AND_UPLOAD")
            }

            ACTION_BACKUP_DEVICE,
            ACTION_BACKUP_DEVICE_ALT -> {
                Log.i(TAG, "Triggering SetupService (BACKUP_DEVICE) from action: $action")
                dispatchSetupService(context, "com.newland.nlssetup.action.BACKUP_ONLY")
            }

            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.i(TAG, "Triggering SetupService and kiosk UI from package update action: $action")
                dispatchSetupService(context, action)
                launchKioskActivity(context, action)
            }

            else -> {
                Log.w(TAG, "Unhandled action: $action")
            }
        }
    }

    private fun dispatchSetupService(context: Context, triggerAction: String) {
        // Only CAPTURE_AND_UPLOAD and BACKUP_ONLY pass through. Everything else becomes PROVISION.
        // For example, BOOT_COMPLETED gives action PROVISION with extra BOOT_COMPLETED, while
        // BACKUP_DEVICE gives BACKUP_ONLY in both the action and the extra.
        val serviceAction = when (triggerAction) {
            "com.newland.nlssetup.action.CAPTURE_AND_UPLOAD",
            "com.newland.nlssetup.action.BACKUP_ONLY" -> triggerAction
            else -> "com.newland.nlssetup.action.PROVISION"
        }
        val serviceIntent = Intent(context, SetupService::class.java).apply {
            this.action = serviceAction
            // Pass the triggering action as an extra
            putExtra("extra_trigger_action", triggerAction)
        }

        try {
            // Any exception from the foreground start, such as a background-start restriction,
            // falls through to the activity fallback.
            context.startForegroundService(serviceIntent)
            Log.i(TAG, "SetupService started via startForegroundService() with action $serviceAction (trigger=$triggerAction)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start SetupService; attempting fallback MainActivity launch", e)
            launchFallbackActivity(context, triggerAction)
        }
    }

    /**
     * Differs from launchKioskActivity only in setting extra_auto_start_setup to true, which
     * leaves MainActivity to start setup itself.
     */
    private fun launchFallbackActivity(context: Context, triggerAction: String) {
        try {
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from a receiver's non-activity
                // context. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                // stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("extra_auto_start_setup", true)
                putExtra("extra_trigger_action", triggerAction)
            }
            context.startActivity(activityIntent)
            Log.i(TAG, "Fallback MainActivity launched with triggerAction $triggerAction")
        } catch (e: Exception) {
            Log.e(TAG, "Fallback activity launch failed", e)
        }
    }

    private fun launchKioskActivity(context: Context, triggerAction: String) {
        try {
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // False here because the service has already been dispatched for this trigger.
                putExtra("extra_auto_start_setup", false)
                putExtra("extra_trigger_action", triggerAction)
            }
            context.startActivity(activityIntent)
            Log.i(TAG, "Kiosk MainActivity launched on boot (trigger=$triggerAction)")
        } catch (e: Exception) {
            Log.w(TAG, "Could not launch kiosk MainActivity on boot: ${e.message}")
            // Background activity launches may be denied; the failure is only logged.
        }
    }
}
