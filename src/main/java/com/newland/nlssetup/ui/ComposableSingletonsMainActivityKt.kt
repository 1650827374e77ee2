package com.newland.nlssetup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas for the main activity's screen.
 *
 * Each lambda is created once and handed out through its getter.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsMainActivityKt {
    /**
     * This is also passed as the top bar's title, so changing this text changes both places.
     */
    private var titleText: @Composable () -> Unit = {
        Text("NLS Setup Provisioning (POC)")
    }

    /**
     * The colors are read from MaterialTheme when the bar is composed, so they follow whichever
     * theme wraps the caller.
     */
    private var topBar: @Composable () -> Unit = {
        TopAppBar(
            title = titleText,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        )
    }

    /**
     * The RowScope receiver matches a Material3 button's content slot, so these labels can be
     * passed in directly.
     */
    private var clearGuardLabel: @Composable RowScope.() -> Unit = {
        Text("Clear Anti-Loop Guard (Allow Re-run)")
    }

    private var runFullFlowLabel: @Composable RowScope.() -> Unit = {
        Text("Run Full Provisioning Flow (Service)")
    }

    private var backupLabel: @Composable RowScope.() -> Unit = {
        Text("Backup Unit Settings (OEM to /sdcard/Download)")
    }

    private var grantStorageLabel: @Composable RowScope.() -> Unit = {
        Text("Grant 'All Files Access' Storage Permission")
    }

    /**
     * The ColumnScope receiver fits column content, and the 10dp padding applies inside that slot.
     */
    private var storageStatusText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Storage Permission: Granted\nOEM Backup Target: /sdcard/Download/backup.xml",
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }

    private var refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh Dashboard Status")
    }

    private var createUploadText: @Composable () -> Unit = {
        Text("Create & Upload Setup to S3")
    }

    private var grantAllFilesLabel: @Composable RowScope.() -> Unit = {
        Text("Grant 'All Files Access' Permission")
    }

    private var captureLabel: @Composable RowScope.() -> Unit = {
        Text("Capture via Broadcast & Upload")
    }

    private var cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Each getter returns the same instance on every call. A stable lambda lets Compose skip
     * recomposing the receiving composable when nothing else changed.
     */
    fun `getLambda$2090630835$app`(): @Composable () -> Unit {
        return titleText
    }

    /**
     * This returns grantAllFilesLabel, not grantStorageLabel. The two labels have different text.
     */
    fun `getLambda$_284073210$app`(): @Composable RowScope.() -> Unit {
        return grantAllFilesLabel
    }

    fun `getLambda$1864382704$app`(): @Composable RowScope.() -> Unit {
        return captureLabel
    }

    fun `getLambda$_956454849$app`(): @Composable RowScope.() -> Unit {
        return cancelLabel
    }

    fun `getLambda$1719428335$app`(): @Composable () -> Unit {
        return topBar
    }

    fun `getLambda$104691788$app`(): @Composable RowScope.() -> Unit {
        return clearGuardLabel
    }

    fun `getLambda$_1056972277$app`(): @Composable RowScope.() -> Unit {
        return runFullFlowLabel
    }

    fun `getLambda$653611204$app`(): @Composable RowScope.() -> Unit {
        return backupLabel
    }

    fun `getLambda$928111902$app`(): @Composable RowScope.() -> Unit {
        return grantStorageLabel
    }

    fun `getLambda$65409321$app`(): @Composable ColumnScope.() -> Unit {
        return storageStatusText
    }

    fun `getLambda$_255767923$app`(): @Composable RowScope.() -> Unit {
        return refreshLabel
    }

    fun `getLambda$_1371594236$app`(): @Composable () -> Unit {
        return createUploadText
    }
}
