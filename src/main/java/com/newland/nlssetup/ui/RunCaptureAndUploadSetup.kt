/*
 * Captures the device's current setup into the RestoreManager staging file and uploads it to S3
 * under the current serial number. uploadResultText is updated before each stage and again with
 * the outcome. RestoreManager supplies the staging path and the activity log, and S3ConfigUploader
 * does the upload with maxAttempts set to 3. A thrown exception from capture or upload ends in a
 * single CAPTURE FAILED message.
 */
package com.newland.nlssetup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.newland.nlssetup.network.S3ConfigUploader
import com.newland.nlssetup.restore.RestoreManager

internal suspend fun runCaptureAndUploadSetup(
    context: Context,
    uploadResultText: MutableState<String?>,
    serialNumber: MutableState<String>
) {
    val restoreManager = RestoreManager(context)
    val finalFile = restoreManager.getStagingFile()

    try {
        uploadResultText.value = "Capturing device settings via broadcast (cmd=backup, app=all)..."
        // The upload uses the file returned here, not finalFile directly.
        val capturedFile = restoreManager.captureDeviceSetupFile(finalFile)

        uploadResultText.value = "Uploading captured setup to S3..."
        val s3Uploader = S3ConfigUploader()
        // serialNumber.value is read here, after capture has finished, and again when logging.
        val result = s3Uploader.uploadConfigWithRetry(serialNumber.value, capturedFile, maxAttempts = 3)

        if (result.isSuccess) {
            restoreManager.logActivity("Successfully uploaded new setup to S3 for SN ${serialNumber.value} (${result.bytesUploaded} bytes, ETag: ${result.eTag})")
            uploadResultText.value = "UPLOAD SUCCESS: Uploaded ${result.bytesUploaded} bytes\n" +
                    "ETag: ${result.eTag}\n" +
                    "SHA256: ${result.sha256Checksum?.take(16)}..."
        } else {
            restoreManager.logActivity("Failed to upload setup to S3: ${result.errorMessage} (HTTP ${result.httpStatusCode})")
            uploadResultText.value = "UPLOAD FAILURE: ${result.errorMessage} (HTTP ${result.httpStatusCode})"
        }
    } catch (e: Exception) {
        // A failed upload that returns a result takes the else branch above. Only thrown
        // exceptions land here, and they are logged as capture errors even when the upload threw
        // them.
        restoreManager.logActivity("Error during broadcast capture: ${e.message}")
        uploadResultText.value = "CAPTURE FAILED: ${e.message}"
    }
}
