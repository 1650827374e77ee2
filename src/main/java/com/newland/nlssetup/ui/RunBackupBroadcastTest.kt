/*
 * Triggers a device backup through RestoreManager on the IO dispatcher and writes a success or
 * failure message to uploadResultText. It then passes the remaining state holders to refreshState.
 * withContext suspends until the backup block returns, so refreshState always runs after the
 * message is set.
 */
package com.newland.nlssetup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.newland.nlssetup.network.NetworkMonitor
import com.newland.nlssetup.restore.RestoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runBackupBroadcastTest(
    context: Context,
    uploadResultText: MutableState<String?>,
    serialNumber: MutableState<String>,
    networkStatus: MutableState<NetworkMonitor.Companion.NetworkStatus?>,
    hasStoragePermission: MutableState<Boolean>,
    lastAppliedHash: MutableState<String?>,
    lastAppliedEtag: MutableState<String?>,
    lastAppliedTime: MutableState<Long?>,
    auditLogContent: MutableState<String?>
) {
    withContext(Dispatchers.IO) {
        val restoreManager = RestoreManager(context)
        // executeBackup yields only a Boolean, so the failure text cannot give a reason. The
        // success text is a fixed string naming the target path; it is not taken from any check on
        // the file.
        val success = restoreManager.executeBackup()
        uploadResultText.value = if (success) {
            "OEM backup broadcast dispatched (cmd=backup, app=all).\nTarget: /sdcard/Download/backup.xml"
        } else {
            "OEM backup broadcast dispatch failed"
        }
    }
    refreshState(
        context = context,
        serialNumber = serialNumber,
        networkStatus = networkStatus,
        hasStoragePermission = hasStoragePermission,
        lastAppliedHash = lastAppliedHash,
        lastAppliedEtag = lastAppliedEtag,
        lastAppliedTime = lastAppliedTime,
        auditLog = auditLogContent
    )
}
