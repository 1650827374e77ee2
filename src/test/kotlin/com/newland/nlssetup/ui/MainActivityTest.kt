/*
 * Builds MainActivity with Robolectric from chosen intents and checks which setup service action,
 * if any, its creation queues. Installs are simulated by setting the package's lastUpdateTime
 * through the package manager shadow. Each start is read from the application shadow's
 * started-service queue, and each read removes it from the queue.
 */
package com.newland.nlssetup.ui

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).create()

    private fun installAt(time: Long) {
        // Reinstalls the package with the given last update time, so that a new time counts as a
        // new install for the once-per-install check.
        val info = app.packageManager.getPackageInfo(app.packageName, 0).apply { lastUpdateTime = time }
        shadowOf(app.packageManager).installPackage(info)
    }

    @Test
    fun postInstallProvisioningStartsOncePerInstallTime() {
        installAt(1_000L)
        launch()
        assertEquals("APP_LAUNCH_POST_INSTALL", shadowOf(app).nextStartedService.getStringExtra("extra_trigger_action"))
        launch()
        // The same install time: a second launch queues nothing. At 2_000 a new install time
        // queues provisioning again.
        assertNull(shadowOf(app).nextStartedService)
        installAt(2_000L)
        launch()
        assertEquals("com.newland.nlssetup.action.PROVISION", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun createSetupAndBackupDeviceRouteToTheirServiceActions() {
        val activity = launch(Intent("com.newland.action.CREATE_SETUP"))
        assertEquals("com.newland.nlssetup.action.CAPTURE_AND_UPLOAD", shadowOf(app).nextStartedService.action)
        // Recreating the activity with the same intent must not queue the capture a second time.
        activity.recreate()
        assertNull(shadowOf(app).nextStartedService)
        launch(Intent("com.newland.nlssetup.action.BACKUP_DEVICE"))
        assertEquals("com.newland.nlssetup.action.BACKUP_ONLY", shadowOf(app).nextStartedService.action)
    }
}
