/*
 * Supplies the fixed text pieces of a Material 3 screen as composable lambdas: a top app bar,
 * button-style labels and one status block. The top bar reuses the title lambda, so both share one
 * string. Labels typed with a RowScope receiver can only be invoked inside a row scope, which is
 * the shape of a Material Button's content slot. The status block needs a ColumnScope instead.
 * None of the lambdas take parameters or read state, so their text never changes at runtime.
 */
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
     * Also passed as the TopAppBar title below, so editing this text changes both the bar and
     * every caller of getTitleText.
     */
    private val titleText: @Composable () -> Unit = {
        Text("NLS Setup Provisioning (POC)")
    }

    /**
     * Colors are read from MaterialTheme when the bar composes, so it follows whatever theme
     * encloses it rather than fixed values; TopAppBar needs the object-level
     * ExperimentalMaterial3Api opt-in.
     */
    private val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = titleText,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        )
    }

    private val clearGuardLabel: @Composable RowScope.() -> Unit = {
        Text("Clear Anti-Loop Guard (Allow Re-run)")
    }

    private val runFullFlowLabel: @Composable RowScope.() -> Unit = {
        Text("Run Full Provisioning Flow (Service)")
    }

    private val backupLabel: @Composable RowScope.() -> Unit = {
        Text("Backup Unit Settings (OEM to /sdcard/Download)")
    }

    private val grantStorageLabel: @Composable RowScope.() -> Unit = {
        Text("Grant 'All Files Access' Storage Permission")
    }

    /**
     * The embedded newline renders as two lines inside one Text, padded 10 dp on every side.
     */
    private val storageStatusText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Storage Permission: Granted\nOEM Backup Target: /sdcard/Download/backup.xml",
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }

    private val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh Dashboard Status")
    }

    /**
     * Unlike the other labels this has no receiver, so it fits slots typed as a plain composable
     * lambda but not a RowScope slot.
     */
    private val createUploadText: @Composable () -> Unit = {
        Text("Create & Upload Setup to S3")
    }

    private val grantAllFilesLabel: @Composable RowScope.() -> Unit = {
        Text("Grant 'All Files Access' Permission")
    }

    private val captureLabel: @Composable RowScope.() -> Unit = {
        Text("Capture via Broadcast & Upload")
    }

    private val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Each getter returns the stored field, so repeated calls yield the very same lambda object.
     */
    fun getTitleText(): @Composable () -> Unit {
        return titleText
    }

    fun getGrantAllFilesLabel(): @Composable RowScope.() -> Unit {
        return grantAllFilesLabel
    }

    fun getCaptureLabel(): @Composable RowScope.() -> Unit {
        return captureLabel
    }

    fun getCancelLabel(): @Composable RowScope.() -> Unit {
        return cancelLabel
    }

    fun getTopBar(): @Composable () -> Unit {
        return topBar
    }

    fun getClearGuardLabel(): @Composable RowScope.() -> Unit {
        return clearGuardLabel
    }

    fun getRunFullFlowLabel(): @Composable RowScope.() -> Unit {
        return runFullFlowLabel
    }

    fun getBackupLabel(): @Composable RowScope.() -> Unit {
        return backupLabel
    }

    fun getGrantStorageLabel(): @Composable RowScope.() -> Unit {
        return grantStorageLabel
    }

    fun getStorageStatusText(): @Composable ColumnScope.() -> Unit {
        return storageStatusText
    }

    fun getRefreshLabel(): @Composable RowScope.() -> Unit {
        return refreshLabel
    }

    fun getCreateUploadText(): @Composable () -> Unit {
        return createUploadText
    }
}
