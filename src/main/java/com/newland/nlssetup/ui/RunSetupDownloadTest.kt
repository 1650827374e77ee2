/*
 * Runs a test download of the device's setup from S3 into the staging file, with maxAttempts set
 * to 2, and reports the outcome in testResultText. isTestingDownload is true while the work runs
 * so the UI can show a busy state. The download runs on the IO dispatcher, and refreshState then
 * reloads the shared state holders.
 */
package com.newland.nlssetup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.newland.nlssetup.network.NetworkMonitor
import com.newland.nlssetup.network.S3ConfigDownloader
import com.newland.nlssetup.restore.RestoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSetupDownloadTest(
    isTestingDownload: MutableState<Boolean>,
    testResultText: MutableState<String>,
    context: Context,
    serialNumber: MutableState<String>,
    networkStatus: MutableState<NetworkMonitor.Companion.NetworkStatus?>,
    hasStoragePermission: MutableState<Boolean>,
    lastAppliedHash: MutableState<String?>,
    lastAppliedEtag: MutableState<String?>,
    lastAppliedTime: MutableState<Long?>,
    auditLogContent: MutableState<String?>
) {
    // The busy flag and message are set before switching to IO, so they show up before the
    // download starts.
    isTestingDownload.value = true
    testResultText.value = "Testing HTTPS S3 download..."
    withContext(Dispatchers.IO) {
        val restoreManager = RestoreManager(context)
        val s3Downloader = S3ConfigDownloader()
        val result = s3Downloader.downloadConfigWithRetry(
            serialNumber = serialNumber.value,
            destinationFile = restoreManager.getStagingFile(),
            maxAttempts = 2
        )
        testResultText.value = if (result.isSuccess) {
            "SUCCESS: Downloaded ${result.bytesDownloaded} bytes\n" +
                    "ETag: ${result.eTag}\n" +
                    "SHA256: ${result.sha256Checksum?.take(16)}..."
        } else {
            "FAILURE: ${result.errorMessage} (HTTP ${result.httpStatusCode})"
        }
    }
    // This runs only after withContext returns, once the result message has been written.
    isTestingDownload.value = false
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
