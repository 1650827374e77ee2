package host

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.newland.nlssetup.identity.DeviceIdentifierProvider
import com.newland.nlssetup.restore.RestoreManager
import com.newland.nlssetup.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in its host as a device would, under Robolectric, with S3Proxy on
 * 127.0.0.1 and the OEM stand-in in place. Without a broadcast it sends the launcher intent to
 * MainActivity on a fresh install; with -Dnlssetup.start.broadcast=ACTION it delivers that
 * broadcast to BootReceiver. It runs every service and activity that the app starts, prints the
 * screen's texts and the audit log, and writes target/nlssetup-screen.png.
 * -Dnlssetup.start.setup=FILE first puts FILE in S3 under the device's serial.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        S3Server().use { s3 ->
            System.getProperty("nlssetup.start.setup")?.let {
                s3.put(DeviceIdentifierProvider.getSerialNumber(app), File(it).readBytes())
            }
            DeviceHost.boot(app)
            // A fresh install: Android sets the package's install and update times.
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            packageInfo.firstInstallTime = System.currentTimeMillis()
            packageInfo.lastUpdateTime = packageInfo.firstInstallTime
            shadowOf(app.packageManager).installPackage(packageInfo)

            val broadcast = System.getProperty("nlssetup.start.broadcast")
            var activityIntent: Intent? = if (broadcast == null) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            } else {
                app.sendBroadcast(Intent(broadcast).setPackage(app.packageName))
                shadowOf(Looper.getMainLooper()).idle()
                null
            }
            var activity: MainActivity? = null
            while (true) {
                activityIntent?.let { activity = Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }
                shadowOf(Looper.getMainLooper()).idle()
                DeviceHost.runStartedServices(app)
                activityIntent = shadowOf(app).nextStartedActivity ?: break
            }

            activity?.let { shown ->
                println("== Screen ==")
                DeviceHost.waitFor { screenTexts(shown.window.decorView).any { it.startsWith("Serial Number: ") && it.length > 15 } }
                screenTexts(shown.window.decorView).forEach(::println)
                val view = shown.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/nlssetup-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to target/nlssetup-screen.png")
            }
            println("== Audit log ==")
            println(RestoreManager(app).getAuditLogFile().readText())
        }
    }

    private fun screenTexts(view: View): List<String> = when (view) {
        is ViewRootForTest -> collect(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collect(it) }
}
