/*
 * Decides whether a newly fetched configuration should be applied, records what was applied, and
 * reboots the device through a chain of fallbacks. shouldApplyAndReboot asks AntiLoopGuard, whose
 * providers read the hash and ETag that recordConfigurationApplied stores. So the expected order
 * is: check, apply, record, then reboot. clearAppliedRecord removes the stored identifiers, so the
 * next check compares against nulls and applies any identified configuration. The reboot ladder
 * tries an OEM broadcast, a Device Owner reboot, PowerManager, and finally su, and stops at the
 * first tier that reports success.
 */
package com.newland.nlssetup.reboot

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.newland.nlssetup.receiver.NlsDeviceAdminReceiver
import kotlinx.coroutines.delay
import java.io.File
import java.util.concurrent.TimeUnit

class RebootManager(private val context: Context) {
    /**
     * The store lives in device-protected storage (see getSharedPreferences), so it can be read
     * before the user unlocks the device after a reboot.
     */
    private val prefs: SharedPreferences = getSharedPreferences(context)
    /**
     * The providers read preferences on every check rather than once, so a record written later by
     * recordConfigurationApplied is seen by the next check without rebuilding the guard.
     */
    private val antiLoopGuard = AntiLoopGuard(
        storedHashProvider = { prefs.getString(KEY_LAST_APPLIED_HASH, null) },
        storedEtagProvider = { prefs.getString(KEY_LAST_APPLIED_ETAG, null) }
    )

    fun shouldApplyAndReboot(newHash: String?, newEtag: String?): Boolean {
        val shouldApply = antiLoopGuard.shouldApplyAndReboot(newHash, newEtag)
        if (!shouldApply) {
            Log.i(TAG, "Anti-loop guard: SKIPPING restore and reboot. Hash/ETag matches last applied version.")
        }
        return shouldApply
    }

    fun recordConfigurationApplied(newHash: String?, newEtag: String?) {
        val currentTimestamp = System.currentTimeMillis()
        // The counter starts from 0 when absent and clearAppliedRecord does not remove it, so it
        // keeps counting across clears; for example, a stored 2 becomes 3.
        val rebootCount = prefs.getInt(KEY_REBOOT_ATTEMPT_COUNT, 0) + 1

        // commit writes synchronously and returns false if the write failed. The result is only
        // logged, so on failure the previous hash and ETag stay stored and the guard compares
        // later configurations against them.
        val committed = prefs.edit()
            .putString(KEY_LAST_APPLIED_HASH, newHash)
            .putString(KEY_LAST_APPLIED_ETAG, newEtag)
            .putLong(KEY_LAST_APPLIED_TIMESTAMP, currentTimestamp)
            .putInt(KEY_REBOOT_ATTEMPT_COUNT, rebootCount)
            .commit()

        Log.i(TAG, "Recorded applied configuration (committed=$committed): " +
                "hash=$newHash, etag=$newEtag, timestamp=$currentTimestamp, totalRestores=$rebootCount")
    }

    /**
     * The timestamp is 0 when nothing has been recorded or after clearAppliedRecord.
     */
    fun getLastAppliedDetails(): Triple<String?, String?, Long> {
        val hash = prefs.getString(KEY_LAST_APPLIED_HASH, null)
        val etag = prefs.getString(KEY_LAST_APPLIED_ETAG, null)
        val timestamp = prefs.getLong(KEY_LAST_APPLIED_TIMESTAMP, 0L)
        return Triple(hash, etag, timestamp)
    }

    /**
     * KEY_REBOOT_ATTEMPT_COUNT is deliberately not removed here, so the restore count survives a
     * cleared record.
     */
    fun clearAppliedRecord() {
        val committed = prefs.edit()
            .remove(KEY_LAST_APPLIED_HASH)
            .remove(KEY_LAST_APPLIED_ETAG)
            .remove(KEY_LAST_APPLIED_TIMESTAMP)
            .commit()
        Log.i(TAG, "Anti-loop records cleared (committed=$committed)")
    }

    /**
     * The delay suspends, but executeRebootLadder itself blocks, including up to 3 seconds waiting
     * on su, so the caller's dispatcher is held for that part.
     */
    suspend fun executeRebootWithSettlingDelay(settleDelayMs: Long = DEFAULT_SETTLE_DELAY_MS): Boolean {
        Log.i(TAG, "Waiting ${settleDelayMs}ms for Newland backup engine to finalize file I/O before reboot...")
        delay(settleDelayMs)
        return executeRebootLadder()
    }

    fun executeRebootLadder(): Boolean {
        Log.i(TAG, "Initiating reboot ladder...")

        // The tiers run in order, and the first one reporting success ends the ladder. Tier 1
        // counts as success once a receiver resolved for the reboot action has been sent the intent.
        if (requestNewlandBroadcast()) {
            Log.i(TAG, "Tier 1: Newland OEM reboot broadcast dispatched successfully")
            return true
        }

        // Tier 2 is attempted only when this package is the Device Owner. Otherwise, or if
        // dpm.reboot throws, control falls through to tier 3.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm != null && dpm.isDeviceOwnerApp(context.packageName)) {
            try {
                val adminComponent = NlsDeviceAdminReceiver.getComponentName(context)
                dpm.reboot(adminComponent)
                Log.i(TAG, "Tier 2: Device Owner reboot accepted via $adminComponent")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Device Owner reboot failed: ${e.message}")
            }
        }

        // A SecurityException is the expected outcome for apps without system reboot rights and
        // simply falls through to the root tier.
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                @Suppress("DEPRECATION")
                powerManager.reboot("nls_provisioning_complete")
                Log.i(TAG, "Tier 3: PowerManager reboot accepted")
                return true
            }
        } catch (e: SecurityException) {
            Log.d(TAG, "PowerManager.reboot requires privileged system signature")
        } catch (e: Exception) {
            Log.w(TAG, "PowerManager reboot failed: ${e.message}")
        }

        if (requestRootReboot()) {
            Log.i(TAG, "Tier 4: Root reboot executed successfully")
            return true
        }

        Log.e(TAG, "All reboot ladder tiers exhausted without success")
        return false
    }

    private fun requestNewlandBroadcast(): Boolean {
        // The implicit send never sets dispatched, because sendBroadcast gives no sign that any
        // receiver got it.
        val intent = Intent(ACTION_DEVICE_REBOOT)
        var dispatched = false

        try {
            context.applicationContext.sendBroadcast(intent)
            Log.d(TAG, "Sent implicit Newland reboot broadcast")
        } catch (e: Exception) {
            Log.w(TAG, "Implicit reboot broadcast failed: ${e.message}")
        }

        try {
            val packageManager = context.packageManager
            // Android 13 added the ResolveInfoFlags overload; older releases take plain int flags.
            val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryBroadcastReceivers(
                    intent,
                    PackageManager.ResolveInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryBroadcastReceivers(intent, 0)
            }

            // Each resolved receiver gets its own explicit copy of the intent. dispatched becomes
            // true if any single send does not throw, so with two receivers where one fails, the
            // result is still true. When no receiver resolves, the method returns false.
            resolveInfos.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName
                val receiverName = resolveInfo.activityInfo?.name
                if (!packageName.isNullOrBlank() && !receiverName.isNullOrBlank()) {
                    val explicitIntent = Intent(intent).setClassName(packageName, receiverName)
                    try {
                        context.applicationContext.sendBroadcast(explicitIntent)
                        dispatched = true
                        Log.i(TAG, "Sent explicit reboot broadcast to $packageName/$receiverName")
                    } catch (e: Exception) {
                        Log.w(TAG, "Explicit reboot broadcast failed to $packageName/$receiverName: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Querying reboot receivers failed: ${e.message}")
        }

        return dispatched
    }

    private fun requestRootReboot(): Boolean {
        // Declared outside try so that finally can destroy the process on every path, including
        // exceptions thrown after start.
        var process: Process? = null
        return try {
            process = ProcessBuilder("su", "-c", "reboot")
                .redirectErrorStream(true)
                .redirectOutput(File("/dev/null"))
                .start()

            // The wait is capped at 3 seconds. A su that has not exited by then is killed and
            // counts as failure, and only exit code 0 counts as success. A missing su binary
            // throws from start and returns false.
            val completed = process.waitFor(3, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                false
            } else {
                process.exitValue() == 0
            }
        } catch (e: Exception) {
            false
        } finally {
            process?.destroy()
        }
    }

    companion object {
        private const val TAG = "RebootManager"
        const val PREFS_NAME = "nls_setup_state"
        const val KEY_LAST_APPLIED_HASH = "last_applied_hash"
        const val KEY_LAST_APPLIED_ETAG = "last_applied_etag"
        const val KEY_LAST_APPLIED_TIMESTAMP = "last_applied_timestamp"
        const val KEY_REBOOT_ATTEMPT_COUNT = "reboot_attempt_count"
        const val KEY_LAST_PROVISIONED_INSTALL_TIME = "last_provisioned_install_time"
        const val ACTION_DEVICE_REBOOT = "nlscan.intent.action.DEVICE_REBOOT"
        const val DEFAULT_SETTLE_DELAY_MS = 6000L

        /**
         * The same preferences file is returned whether the given context is normal or
         * device-protected, so every caller shares one store.
         */
        fun getSharedPreferences(context: Context): SharedPreferences {
            val deviceProtectedContext = if (context.isDeviceProtectedStorage) {
                context
            } else {
                context.createDeviceProtectedStorageContext()
            }
            return deviceProtectedContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }
}
