package com.newland.nlssetup.restore

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class RestoreManager(private val context: Context) {

    companion object {
        private const val TAG = "RestoreManager"
        const val DEFAULT_BACKUP_FILENAME = "backup.xml"
        const val AUDIT_LOG_FILENAME = "backup_restore_log.txt"

        // OEM Vendor Commands
        const val ACTION_BACKUP_RECOVERY = "com.nlscan.action.backuprecovery"
        const val VENDOR_PACKAGE = "com.nlscan.nlsbackuprecovery"
        const val VENDOR_RECEIVER_CLASS = "com.nlscan.nlsbackuprecovery.receiver.DataReceiver"

        // Audit log rotation threshold: 1 MB
        const val MAX_LOG_SIZE_BYTES = 1048576L

        /**
         * Data class storing the results of a restore operation.
         */
        data class RestoreResult(
            val isSuccess: Boolean,
            val stagedFilePath: String,
            val broadcastDispatched: Boolean,
            val receiversFoundCount: Int,
            val errorMessage: String? = null
        )
    }

    /**
     * Returns the parent directory for the staged backup.xml file.
     *
     *   1. Uses Environment.DIRECTORY_DOWNLOADS when it exists (or can be created) and is writable.
     *   2. Otherwise falls back to context.getExternalFilesDir(null), or the internal files directory.
     */
    fun getDefaultDirectory(): File {
        // 1. Try public shared downloads directory
        try {
            val publicDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (publicDownloadDir != null && (publicDownloadDir.exists() || publicDownloadDir.mkdirs())) {
                if (publicDownloadDir.canWrite()) {
                    return publicDownloadDir
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Public shared downloads directory not accessible: ${e.message}")
        }

        // 2. Fallback to standard app-specific external files directory
        val fallbackDir = context.getExternalFilesDir(null) ?: context.filesDir
        if (!fallbackDir.exists()) {
            fallbackDir.mkdirs()
        }
        return fallbackDir
    }

    /**
     * Returns the default staging file, named `backup.xml`.
     */
    fun getStagingFile(): File {
        return File(getDefaultDirectory(), DEFAULT_BACKUP_FILENAME)
    }

    /**
     * Returns the audit log file in the same directory as the staging file.
     */
    fun getAuditLogFile(): File {
        return File(getDefaultDirectory(), AUDIT_LOG_FILENAME)
    }

    /**
     * Returns the canonical backup file location used for OEM backup capture and restore.
     */
    fun getPublicBackupFile(): File {
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DEFAULT_BACKUP_FILENAME)
    }

    /**
     * Dispatches the backup broadcast to exactly `com.nlscan.nlsbackuprecovery.receiver.DataReceiver`
     * with extras `path`, `cmd=backup` and `app=all`.
     */
    fun executeBackup(targetFile: File = getPublicBackupFile()): Boolean {
        val absolutePath = targetFile.absolutePath

        // Ensure fresh capture each time.
        if (targetFile.exists()) {
            try {
                targetFile.delete()
            } catch (e: Exception) {
                Log.w(TAG, "Failed deleting existing file at $absolutePath before backup: ${e.message}")
            }
        }

        logActivity("Backing up configuration to $absolutePath")

        val intent = Intent(ACTION_BACKUP_RECOVERY).apply {
            component = ComponentName(VENDOR_PACKAGE, VENDOR_RECEIVER_CLASS)
            putExtra("path", absolutePath)
            putExtra("cmd", "backup")
            putExtra("app", "all")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val result = sendVendorBroadcastSafely(context, intent)
        logActivity("Backup broadcast dispatched to ${result.receiversDispatched} receiver(s). Result: ${result.isAttempted}")
        return result.isAttempted
    }

    /**
     * Creates a complete baseline setup file from the baseline template.
     */
    fun createBaselineSetupFile(targetFile: File = getStagingFile(), serialNumber: String = ""): File {
        val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        targetFile.parentFile?.mkdirs()
        val xmlContent = BaselineConfigTemplate.generate(dateTime, serialNumber)
        targetFile.writeText(xmlContent)
        try {
            targetFile.setReadable(true, false)
        } catch (e: Exception) {
            // Continue if setting permission fails.
        }

        logActivity("Created complete baseline setup file at ${targetFile.absolutePath} (${targetFile.length()} bytes)")
        return targetFile
    }

    /**
     * Captures the current setup from the device via the `com.nlscan.nlsbackuprecovery` broadcast.
     * Throws if the broadcast cannot be dispatched or the backup file does not appear, so callers can fall back.
     * On success, the backup.xml is copied into [targetFile].
     */
    suspend fun captureDeviceSetupFile(targetFile: File = getStagingFile()): File {
        val publicBackupFile = getPublicBackupFile()

        // Ensure we are not seeing stale data from previous runs
        if (publicBackupFile.exists()) {
            try {
                publicBackupFile.delete()
            } catch (e: Exception) {
                // Ignore deletion exceptions.
            }
        }
        if (targetFile.exists()) {
            try {
                targetFile.delete()
            } catch (e: Exception) {
                // Ignore deletion exceptions.
            }
        }

        // Verify MANAGE_EXTERNAL_STORAGE requirement for Android 11+ (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val msg = "Warning: MANAGE_EXTERNAL_STORAGE is not granted. Scoped Storage may block reading ${publicBackupFile.absolutePath}"
                logActivity(msg)
                Log.w(TAG, msg)
            }
        }

        val requested = executeBackup(publicBackupFile)
        if (!requested) {
            logActivity("Failed to dispatch OEM backup broadcast to $VENDOR_PACKAGE")
            throw IllegalStateException("Failed to dispatch OEM backup broadcast to $VENDOR_PACKAGE")
        }

        logActivity("Broadcast dispatched (cmd=backup, app=all). Waiting for OEM service to write ${publicBackupFile.absolutePath}...")

        // Poll the backup.xml file every 500ms until it exists, is readable, and its size is stable.
        var lastSize = -1L
        var stableCount = 0
        val maxWaitMs = 30000L // 30 seconds timeout
        val pollIntervalMs = 500L
        val iterations = (maxWaitMs / pollIntervalMs).toInt()

        for (i in 1..iterations) {
            delay(pollIntervalMs)
            if (publicBackupFile.exists() && publicBackupFile.canRead()) {
                val currentSize = publicBackupFile.length()
                if (currentSize > 0) {
                    if (currentSize == lastSize) {
                        stableCount++
                        // Require the size to be stable for at least 2 successive polls (1 second)
                        if (stableCount >= 2) {
                            logActivity("OEM backup successfully captured via broadcast: ${publicBackupFile.absolutePath} ($currentSize bytes)")

                            // Copy to staging file
                            if (targetFile.absolutePath != publicBackupFile.absolutePath) {
                                targetFile.parentFile?.mkdirs()
                                publicBackupFile.copyTo(targetFile, overwrite = true)
                            }

                            return targetFile
                        }
                    } else {
                        lastSize = currentSize
                        stableCount = 0
                    }
                }
            }
        }

        // Check one final time in case it just became stable in the last chunk
        if (stableCount >= 1 && publicBackupFile.exists() && publicBackupFile.length() > 0) {
            logActivity("OEM backup file present at ${publicBackupFile.absolutePath} (${publicBackupFile.length()} bytes)")

            if (targetFile.absolutePath != publicBackupFile.absolutePath) {
                targetFile.parentFile?.mkdirs()
                publicBackupFile.copyTo(targetFile, overwrite = true)
            }

            return targetFile
        }

        val timeoutMsg = "OEM backup broadcast timed out after 30s. ${publicBackupFile.absolutePath} was not created by Newland system service. Ensure storage permission ('All Files Access') is granted."
        logActivity(timeoutMsg)
        throw IllegalStateException(timeoutMsg)
    }

    /**
     * Captures device setup when possible, otherwise creates the baseline setup configuration file.
     */
    suspend fun captureOrGenerateSetupFile(
        targetFile: File = getStagingFile(),
        serialNumber: String,
        preferDeviceCapture: Boolean = true
    ): File {
        if (preferDeviceCapture) {
            try {
                return captureDeviceSetupFile(targetFile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logActivity("Device capture via broadcast failed: ${e.message}; falling back to golden baseline configuration")
            }
        }

        return createBaselineSetupFile(targetFile, serialNumber)
    }

    /**
     * Dispatches the restore broadcast to exactly `com.nlscan.nlsbackuprecovery.receiver.DataReceiver`
     * with extras `path` and `cmd=restore`.
     */
    fun executeRestore(configFile: File = getStagingFile()): RestoreResult {
        if (!configFile.exists() || !configFile.canRead()) {
            val errorMsg = "Configuration file does not exist or cannot be read: ${configFile.absolutePath}"
            logActivity(errorMsg)
            return RestoreResult(
                isSuccess = false,
                stagedFilePath = configFile.absolutePath,
                broadcastDispatched = false,
                receiversFoundCount = 0,
                errorMessage = errorMsg
            )
        }

        // Check file structure: ensure non-zero size
        if (configFile.length() == 0L) {
            val errorMsg = "Configuration file is empty (0 bytes): ${configFile.absolutePath}"
            logActivity(errorMsg)
            return RestoreResult(
                isSuccess = false,
                stagedFilePath = configFile.absolutePath,
                broadcastDispatched = false,
                receiversFoundCount = 0,
                errorMessage = errorMsg
            )
        }

        val originalAbsolutePath = configFile.absolutePath

        // Make the file readable by all so the vendor service can read it
        try {
            configFile.setReadable(true, false)
        } catch (e: Exception) {
            Log.w(TAG, "Failed setting readable permissions on $originalAbsolutePath: ${e.message}")
        }

        val publicTargetFile = getPublicBackupFile()
        var actualAbsolutePath = originalAbsolutePath

        // If the file is not already at the public backup path, mirror it there.
        if (configFile.absolutePath != publicTargetFile.absolutePath) {
            try {
                configFile.copyTo(publicTargetFile, overwrite = true)
                publicTargetFile.setReadable(true, false)
                actualAbsolutePath = publicTargetFile.absolutePath
            } catch (e: Exception) {
                Log.w(TAG, "Could not mirror restore file to public downloads: ${e.message}")
            }
        }

        logActivity("Restoring configuration from $actualAbsolutePath")

        val intent = Intent(ACTION_BACKUP_RECOVERY).apply {
            component = ComponentName(VENDOR_PACKAGE, VENDOR_RECEIVER_CLASS)
            putExtra("path", actualAbsolutePath)
            putExtra("cmd", "restore")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
        }

        val result = sendVendorBroadcastSafely(context, intent)
        logActivity("Restore broadcast dispatched to ${result.receiversDispatched} receiver(s). Result: ${result.isAttempted}")

        return RestoreResult(
            isSuccess = result.isAttempted,
            stagedFilePath = originalAbsolutePath,
            broadcastDispatched = result.isAttempted,
            receiversFoundCount = result.receiversDispatched,
            errorMessage = if (result.isAttempted) null else "No receivers accepted restore broadcast"
        )
    }

    /**
     * Data class storing the results of the broadcast dispatch attempt.
     */
    data class DispatchResult(
        val isAttempted: Boolean,
        val receiversDispatched: Int
    )

    /**
     * Dispatches a broadcast, catching any failures.
     * Sends the given intent first, then sends explicit copies to every other receiver registered for its action.
     */
    fun sendVendorBroadcastSafely(context: Context, intent: Intent): DispatchResult {
        var isAttempted = false
        var receiversDispatched = 0

        // 1. Send the intent as given (direct explicit dispatch)
        try {
            context.applicationContext.sendBroadcast(intent)
            isAttempted = true
            receiversDispatched++
            Log.d(TAG, "Sent initial broadcast for action: ${intent.action}")
        } catch (e: Exception) {
            Log.w(TAG, "Initial broadcast failed: ${e.message}")
        }

        // 2. Query matching receivers using PackageManager to catch any additional registrations.
        try {
            val pm = context.packageManager
            val resolveIntent = Intent(intent.action)
            val receivers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryBroadcastReceivers(
                    resolveIntent,
                    PackageManager.ResolveInfoFlags.of(0L)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryBroadcastReceivers(resolveIntent, 0)
            }

            if (receivers.isNotEmpty()) {
                for (info in receivers) {
                    val pkg = info.activityInfo?.packageName
                    val cls = info.activityInfo?.name
                    if (pkg.isNullOrBlank() || cls.isNullOrBlank()) continue

                    // Only send if it wasn't already handled by the explicit initial broadcast
                    if (!isAttempted || (pkg != intent.component?.packageName || cls != intent.component?.className)) {
                        val explicitIntent = Intent(intent).setClassName(pkg, cls)
                        try {
                            context.applicationContext.sendBroadcast(explicitIntent)
                            isAttempted = true
                            receiversDispatched++
                            Log.i(TAG, "Dispatched explicit intent to $pkg/$cls")
                        } catch (receiverError: Exception) {
                            Log.w(TAG, "Failed explicit broadcast to $pkg/$cls: ${receiverError.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "PackageManager query failed: ${e.message}")
        }

        return DispatchResult(isAttempted, receiversDispatched)
    }

    /**
     * Logs the message with a date stamp to logcat, the audit log file and a copy in public Downloads,
     * rotating the log files when they grow too large.
     */
    fun logActivity(message: String) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = sdf.format(Date())
        val logLine = "[$date] $message\n"

        Log.i(TAG, logLine.trim())

        // Write to the audit log file in the default directory
        try {
            val internalLog = getAuditLogFile()
            internalLog.parentFile?.mkdirs()

            // Rotate if exceeding 1MB
            if (internalLog.exists() && internalLog.length() > MAX_LOG_SIZE_BYTES) {
                rotateLogFile(internalLog)
            }

            FileOutputStream(internalLog, true).use { it.write(logLine.toByteArray()) }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing to app-specific audit log file: ${e.message}")
        }

        // Mirror to the public shared Downloads dir, unless the audit log above is already that file
        try {
            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (publicDir != null && File(publicDir, AUDIT_LOG_FILENAME) != getAuditLogFile() && (publicDir.exists() || publicDir.mkdirs())) {
                val publicLog = File(publicDir, AUDIT_LOG_FILENAME)

                // Rotate if exceeding 1MB
                if (publicLog.exists() && publicLog.length() > MAX_LOG_SIZE_BYTES) {
                    rotateLogFile(publicLog)
                }

                FileOutputStream(publicLog, true).use { it.write(logLine.toByteArray()) }
            }
        } catch (e: Exception) {
            // Silent skip for public directory mirror errors
        }
    }

    /**
     * Rotates a log file by renaming it with an `.old` suffix, replacing any previous one.
     */
    private fun rotateLogFile(logFile: File) {
        try {
            val oldLogFile = File(logFile.parentFile, "${logFile.name}.old")
            if (oldLogFile.exists()) {
                oldLogFile.delete()
            }
            logFile.renameTo(oldLogFile)
        } catch (e: Exception) {
            Log.w(TAG, "Log rotation failed for ${logFile.absolutePath}: ${e.message}")
        }
    }
}
