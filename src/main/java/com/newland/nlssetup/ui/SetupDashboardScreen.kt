/*
 * Renders the dashboard from eleven remembered states and starts its flows from button clicks.
 * refreshState fills the device, guard-record and audit-log states on first composition, after the
 * guard is cleared and when Refresh is pressed. The backup test, the download test and the capture
 * dialog run through runBackupBroadcastTest, runSetupDownloadTest and runCaptureAndUploadSetup,
 * which receive the states they write. The full provisioning flow and the storage grant go through
 * the caller's two callbacks.
 */
package com.newland.nlssetup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.newland.nlssetup.network.NetworkMonitor
import com.newland.nlssetup.reboot.RebootManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dashboard: device state, the audit log and the controls for each flow.
 */
@Composable
fun SetupDashboardScreen(onStartProvisioning: () -> Unit, onRequestManageStorage: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The getters of ComposableSingletonsMainActivityKt supply the top bar and the fixed button
    // and card contents used below.
    val lambdas = ComposableSingletonsMainActivityKt

    val serialNumber = remember { mutableStateOf("") }
    val networkStatus = remember { mutableStateOf<NetworkMonitor.Companion.NetworkStatus?>(null) }
    val hasStoragePermission = remember { mutableStateOf(false) }
    val lastAppliedHash = remember { mutableStateOf<String?>(null) }
    val lastAppliedEtag = remember { mutableStateOf<String?>(null) }
    val lastAppliedTime = remember { mutableStateOf<Long?>(null) }
    val auditLogContent = remember { mutableStateOf<String?>(null) }
    val uploadResultText = remember { mutableStateOf<String?>(null) }
    val isTestingDownload = remember { mutableStateOf(false) }
    val testResultText = remember { mutableStateOf("") }
    val showCreateDialog = remember { mutableStateOf(false) }

    // All state objects go into refreshState, which reads on Dispatchers.IO and writes the values
    // back.
    val refresh: suspend () -> Unit = {
        refreshState(
            context, serialNumber, networkStatus, hasStoragePermission,
            lastAppliedHash, lastAppliedEtag, lastAppliedTime, auditLogContent
        )
    }
    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Scaffold(topBar = lambdas.getTopBar()) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Serial Number: ${serialNumber.value}")
                    Text("Network: ${describe(networkStatus.value)}")
                    Text("Last Applied Hash: ${lastAppliedHash.value ?: "None"}")
                    Text("Last Applied ETag: ${lastAppliedEtag.value ?: "None"}")
                    Text("Last Applied Time: ${lastAppliedTime.value?.let { formatTime(it) } ?: "Never"}")
                }
            }

            // hasStoragePermission changes only when refreshState or a helper given this state
            // writes it, so the grant button stays visible after a grant until one of them runs.
            if (hasStoragePermission.value) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                    content = lambdas.getStorageStatusText()
                )
            } else {
                Button(onClick = onRequestManageStorage, content = lambdas.getGrantStorageLabel())
            }

            Button(onClick = onStartProvisioning, content = lambdas.getRunFullFlowLabel())
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The guard record is cleared off the main thread, then the refresh shows
                        // None and Never in the card.
                        withContext(Dispatchers.IO) { RebootManager(context).clearAppliedRecord() }
                        refresh()
                    }
                },
                content = lambdas.getClearGuardLabel()
            )
            Button(
                onClick = {
                    scope.launch {
                        // Gets uploadResultText for its message and the refresh states, so it can
                        // update the card and the audit log too.
                        runBackupBroadcastTest(
                            context, uploadResultText, serialNumber, networkStatus, hasStoragePermission,
                            lastAppliedHash, lastAppliedEtag, lastAppliedTime, auditLogContent
                        )
                    }
                },
                content = lambdas.getBackupLabel()
            )
            // This only opens the dialog; the capture starts from the dialog's confirm button.
            Button(onClick = { showCreateDialog.value = true }) { Text("Create & Upload Setup") }
            Button(
                onClick = {
                    scope.launch {
                        // Receives isTestingDownload and testResultText. While the flag is true
                        // the button is disabled and relabelled, so a second test cannot start on
                        // top of the first.
                        runSetupDownloadTest(
                            isTestingDownload, testResultText, context, serialNumber, networkStatus,
                            hasStoragePermission, lastAppliedHash, lastAppliedEtag, lastAppliedTime, auditLogContent
                        )
                    }
                },
                enabled = !isTestingDownload.value
            ) {
                Text(if (isTestingDownload.value) "Testing S3 Download..." else "Test S3 Setup Download")
            }
            // An empty string means no download test has reported yet; the upload result uses null
            // for the same purpose.
            if (testResultText.value.isNotEmpty()) Text(testResultText.value)
            uploadResultText.value?.let { Text(it) }
            OutlinedButton(onClick = { scope.launch { refresh() } }, content = lambdas.getRefreshLabel())

            Text("Audit Log", style = MaterialTheme.typography.titleMedium)
            // refreshState leaves the log null when the audit file does not exist, which shows the
            // placeholder text.
            Text(auditLogContent.value ?: "No audit log entries yet", style = MaterialTheme.typography.bodySmall)
        }
    }

    // The dialog sits outside the Scaffold and is drawn only while showCreateDialog is true.
    if (showCreateDialog.value) {
        CreateUploadDialog(hasStoragePermission, serialNumber, onRequestManageStorage, showCreateDialog) {
            // The capture and upload run on Dispatchers.IO in the screen's scope, and
            // runCaptureAndUploadSetup reports back through uploadResultText.
            scope.launch(Dispatchers.IO) { runCaptureAndUploadSetup(context, uploadResultText, serialNumber) }
        }
    }
}

/**
 * Every way out of the dialog sets showCreateDialog to false. Confirm does this before calling
 * onCapture, so the dialog closes as soon as the capture is launched.
 */
@Composable
private fun CreateUploadDialog(
    hasStoragePermission: MutableState<Boolean>,
    serialNumber: MutableState<String>,
    onRequestManageStorage: () -> Unit,
    showCreateDialog: MutableState<Boolean>,
    onCapture: () -> Unit
) {
    val lambdas = ComposableSingletonsMainActivityKt
    AlertDialog(
        onDismissRequest = { showCreateDialog.value = false },
        title = lambdas.getCreateUploadText(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Captures this device's settings with the OEM backup broadcast and uploads them to S3 for SN ${serialNumber.value}.")
                // The grant button appears only while the permission is missing, and leaves the
                // dialog open.
                if (!hasStoragePermission.value) {
                    Button(onClick = onRequestManageStorage, content = lambdas.getGrantAllFilesLabel())
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    showCreateDialog.value = false
                    onCapture()
                },
                content = lambdas.getCaptureLabel()
            )
        },
        dismissButton = {
            TextButton(onClick = { showCreateDialog.value = false }, content = lambdas.getCancelLabel())
        }
    )
}

/**
 * Null means the first refresh has not finished yet. A missing interface name shows as "?".
 */
private fun describe(status: NetworkMonitor.Companion.NetworkStatus?): String = when {
    status == null -> "Checking..."
    status.isConnected -> "Connected (${status.type}, ${status.ipAddress}, ${status.interfaceName ?: "?"})"
    else -> "Not connected"
}

/**
 * Uses the device locale and default time zone. refreshState turns a stored 0 into null, which
 * shows as Never instead of the epoch.
 */
private fun formatTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
