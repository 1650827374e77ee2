/*
 * Drives BootReceiver.onReceive directly under Robolectric and reads back what it asked the
 * application to start, through the shadow's started-service and started-activity queues. Each
 * test builds a fresh receiver, so the only state shared between cases is those queues. The
 * routing test reads one service and one activity per action, so each action's starts are checked
 * on their own.
 */
package com.newland.nlssetup.receiver

import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.newland.nlssetup.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val provision = "com.newland.nlssetup.action.PROVISION"

    @Test
    fun anotherPackagesPackageEventIsIgnored() {
        // A package event whose data URI names a different package must start no service at all,
        // and an empty queue proves that.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun eachActionGroupReachesItsServiceAction() {
        // action to (service action, whether the kiosk UI opens too)
        val routes = mapOf(
            Intent.ACTION_BOOT_COMPLETED to (provision to true),
            BootReceiver.ACTION_START_SETUP to (provision to false),
            BootReceiver.ACTION_CREATE_SETUP to ("com.newland.nlssetup.action.CAPTURE_AND_UPLOAD" to false),
            BootReceiver.ACTION_BACKUP_DEVICE_ALT to ("com.newland.nlssetup.action.BACKUP_ONLY" to false),
            Intent.ACTION_MY_PACKAGE_REPLACED to (provision to true)
        )
        for ((action, route) in routes) {
            BootReceiver().onReceive(app, Intent(action))
            val service = shadowOf(app).nextStartedService
            assertEquals(action, route.first, service.action)
            // The trigger extra carries the incoming action when the route is provisioning and the
            // service action otherwise. For example, ACTION_CREATE_SETUP expects the
            // CAPTURE_AND_UPLOAD string, while ACTION_BOOT_COMPLETED expects its own action.
            assertEquals(action, service.getStringExtra("extra_trigger_action"), action.takeIf { route.first == provision } ?: route.first)
            val activity = shadowOf(app).nextStartedActivity
            // Only boot completion and package replacement expect an activity alongside the
            // service; the other actions must leave the activity queue empty.
            assertEquals(action, route.second, activity != null)
        }
    }

    @Test
    fun aRefusedServiceStartFallsBackToMainActivityWithAutoStart() {
        // The wrapper throws on foreground-service starts, which forces the receiver's fallback.
        // Its other calls pass through to app, which is why the activity is read from app's
        // shadow.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException("not allowed")
        }
        BootReceiver().onReceive(refusing, Intent(BootReceiver.ACTION_START_SETUP))
        val activity = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, activity.component?.className)
        // The fallback must ask MainActivity to start setup by itself and must keep the original
        // trigger action.
        assertTrue(activity.getBooleanExtra(MainActivity.EXTRA_AUTO_START_SETUP, false))
        assertEquals(BootReceiver.ACTION_START_SETUP, activity.getStringExtra("extra_trigger_action"))
    }
}
