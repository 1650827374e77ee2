/*
 * Runs one of three flows for each start intent, on a background coroutine, while the service
 * shows a foreground notification. onStartCommand first puts the service in the foreground. It
 * then launches a coroutine that takes flowLock, builds a RestoreManager, logs the action and
 * trigger, runs the branch for the intent's action and logs any exception. After the lock is
 * released it calls stopSelf with that start's id. Provisioning waits for the network, reads the
 * serial, downloads, checks the anti-loop guard, restores, records and reboots; capture-and-upload
 * reads the serial, captures and uploads. onDestroy cancels the shared scope, which ends any flow
 * that is running or waiting for the lock.
 */
package com.newland.nlssetup.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.newland.nlssetup.R
import com.newland.nlssetup.identity.DeviceIdentifierProvider
import com.newland.nlssetup.network.NetworkMonitor
import com.newland.nlssetup.network.S3ConfigDownloader
import com.newland.nlssetup.network.S3ConfigUploader
import com.newland.nlssetup.reboot.RebootManager
import com.newland.nlssetup.restore.RestoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service that runs the provisioning, capture-and-upload and backup flows that
 * MainActivity, BootReceiver and NlsDeviceAdminReceiver start. Each step goes to the audit log.
 */
class SetupService : Service() {
    /**
     * onStartCommand branches on the three action strings; the trigger extra is only written into
     * the first log line.
     */
    companion object {
        private const val TAG = "SetupService"
        const val ACTION_PROVISION = "com.newland.nlssetup.action.PROVISION"
        const val ACTION_CAPTURE_AND_UPLOAD = "com.newland.nlssetup.action.CAPTURE_AND_UPLOAD"
        const val ACTION_BACKUP_ONLY = "com.newland.nlssetup.action.BACKUP_ONLY"
        const val EXTRA_TRIGGER_ACTION = "extra_trigger_action"
        private const val CHANNEL_ID = "nls_setup_service"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * With SupervisorJob, a coroutine that fails outside the try block does not cancel the scope,
     * so later starts can still launch flows; IO suits the file and network work the flows do.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Flows run one at a time, so the last one started is the last to end and stopSelf(startId)
    // stops the service only after all of them.
    private val flowLock = Mutex()

    /**
     * Binding is refused, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startInForeground runs on the main thread before any work is launched. A null intent or a
     * missing action falls to the else branch and is only logged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        val action = intent?.action
        val trigger = intent?.getStringExtra(EXTRA_TRIGGER_ACTION)
        // The action and trigger are read before the launch, so the coroutine does not touch the
        // intent.
        scope.launch {
            flowLock.withLock {
                val restoreManager = RestoreManager(this@SetupService)
                restoreManager.logActivity("SetupService: $action (trigger=$trigger)")
                try {
                    when (action) {
                        ACTION_PROVISION -> provision(restoreManager)
                        ACTION_CAPTURE_AND_UPLOAD -> captureAndUpload(restoreManager)
                        ACTION_BACKUP_ONLY -> restoreManager.logActivity(
                            "Backup result: ${restoreManager.executeBackup()}"
                        )
                        else -> restoreManager.logActivity("SetupService: unknown action $action ignored")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Flow $action failed", e)
                    restoreManager.logActivity("SetupService: $action failed: ${e.message}")
                }
            }
            // This runs after withLock returns, whether the flow finished, returned early or threw
            // an Exception, since the catch takes them all.
            stopSelf(startId)
        }
        // After the system kills the service it is not recreated without a new start, so an
        // interrupted flow is not resumed.
        return START_NOT_STICKY
    }

    /**
     * The scope is cancelled before super.onDestroy, so no flow goes on after the service is
     * destroyed.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Creating a channel whose id already exists does not add a second one, so this can run on
     * every start. IMPORTANCE_LOW shows the notification without sound, and setOngoing keeps the
     * user from swiping it away.
     */
    private fun startInForeground() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.boot_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.boot_notification_channel_desc) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Each failing step logs and returns at once, so a reboot is requested only when the download,
     * the guard check and the restore all succeed.
     */
    private suspend fun provision(restoreManager: RestoreManager) {
        val network = NetworkMonitor(this).waitForNetwork()
        restoreManager.logActivity("Network: connected=${network.isConnected}, type=${network.type}, ip=${network.ipAddress}")

        val serial = DeviceIdentifierProvider.getSerialNumber(this)
        restoreManager.logActivity("Serial number: $serial")

        // The download is written to the restore manager's staging file, the same file the restore
        // falls back to below.
        val download = S3ConfigDownloader().downloadConfigWithRetry(serial, restoreManager.getStagingFile())
        if (!download.isSuccess) {
            restoreManager.logActivity("Download failed: ${download.errorMessage} (HTTP ${download.httpStatusCode})")
            return
        }
        restoreManager.logActivity(
            "Downloaded ${download.bytesDownloaded} bytes (ETag: ${download.eTag}, SHA256: ${download.sha256Checksum})"
        )

        val rebootManager = RebootManager(this)
        // Passes the downloaded checksum and ETag to the guard; when it says no, nothing is
        // restored and the device does not reboot.
        if (!rebootManager.shouldApplyAndReboot(download.sha256Checksum, download.eTag)) {
            restoreManager.logActivity("Anti-loop guard: this setup was already applied; restore and reboot skipped")
            return
        }

        // Uses the staging file when the download result carries no destinationFile.
        val restore = restoreManager.executeRestore(download.destinationFile ?: restoreManager.getStagingFile())
        if (!restore.isSuccess) {
            restoreManager.logActivity("Restore failed: ${restore.errorMessage}")
            return
        }
        // The record is written before the reboot, so the next provisioning run sees this checksum
        // and ETag and the guard skips the restore and reboot.
        rebootManager.recordConfigurationApplied(download.sha256Checksum, download.eTag)
        restoreManager.logActivity("Setup applied and recorded; rebooting")
        restoreManager.logActivity("Reboot requested: ${rebootManager.executeRebootWithSettlingDelay()}")
    }

    /**
     * Unlike provision, this does not wait for the network; an upload failure is only logged.
     */
    private suspend fun captureAndUpload(restoreManager: RestoreManager) {
        val serial = DeviceIdentifierProvider.getSerialNumber(this)
        val file = restoreManager.captureOrGenerateSetupFile(serialNumber = serial)
        val upload = S3ConfigUploader().uploadConfigWithRetry(serial, file)
        restoreManager.logActivity(
            if (upload.isSuccess) {
                "Uploaded setup for SN $serial (${upload.bytesUploaded} bytes, ETag: ${upload.eTag})"
            } else {
                "Upload failed for SN $serial: ${upload.errorMessage} (HTTP ${upload.httpStatusCode})"
            }
        )
    }
}
