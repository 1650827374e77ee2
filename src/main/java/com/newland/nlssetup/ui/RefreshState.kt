package com.newland.nlssetup.ui

import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.compose.runtime.MutableState
import com.newland.nlssetup.identity.DeviceIdentifierProvider
import com.newland.nlssetup.network.NetworkMonitor
import com.newland.nlssetup.reboot.RebootManager
import com.newland.nlssetup.restore.RestoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the serial, the network status, the all-files access, the last applied record and the
 * audit log into the dashboard's states.
 */
internal suspend fun refreshState(
    context: Context,
    serialNumber: MutableState<String>,
    networkStatus: MutableState<NetworkMonitor.Companion.NetworkStatus?>,
    hasStoragePermission: MutableState<Boolean>,
    lastAppliedHash: MutableState<String?>,
    lastAppliedEtag: MutableState<String?>,
    lastAppliedTime: MutableState<Long?>,
    auditLog: MutableState<String?>
) {
    withContext(Dispatchers.IO) {
        serialNumber.value = DeviceIdentifierProvider.getSerialNumber(context)
        networkStatus.value = NetworkMonitor(context).checkCurrentStatus()
        // All-files access exists from API 30; below it the storage needs no such grant.
        hasStoragePermission.value = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            Environment.isExternalStorageManager()
        val (hash, etag, time) = RebootManager(context).getLastAppliedDetails()
        lastAppliedHash.value = hash
        lastAppliedEtag.value = etag
        lastAppliedTime.value = time.takeIf { it != 0L }
        val logFile = RestoreManager(context).getAuditLogFile()
        auditLog.value = if (logFile.exists()) logFile.readText() else null
    }
}
