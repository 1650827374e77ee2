package host

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.nlscan.nlsbackuprecovery.receiver.DataReceiver
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device's part of the host under Robolectric, for the start and the tests: shared storage,
 * an Ethernet link, the OEM backup/restore stand-in, and the services and activities that the app
 * starts, run as Android would run them.
 */
object DeviceHost {
    /**
     * Brings the device up: its shared storage, an Ethernet link, and the OEM stand-in registered
     * for the broadcast that RestoreManager sends, which it returns.
     */
    fun boot(context: Context): DataReceiver {
        ShadowEnvironment.addExternalDir("sdcard")
        connectEthernet(context)
        val receiver = DataReceiver()
        context.applicationContext.registerReceiver(receiver, IntentFilter(DataReceiver.ACTION), Context.RECEIVER_EXPORTED)
        return receiver
    }

    /** An Ethernet link with an IPv4 address (a documentation address: nothing is sent to it). */
    private fun connectEthernet(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val link = LinkProperties().apply {
            interfaceName = "eth0"
            addLinkAddress(LinkAddress("192.0.2.10/24"))
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).setLinkProperties(network, link)
    }

    /**
     * Creates and starts each service that the app has started, in order, and waits until each
     * stops itself. Returns the intents that it ran.
     */
    fun runStartedServices(context: Context, timeout: Duration = Duration.ofMinutes(2)): List<Intent> {
        val application = shadowOf(context.applicationContext as Application)
        val ran = mutableListOf<Intent>()
        while (true) {
            val intent = application.nextStartedService ?: return ran
            @Suppress("UNCHECKED_CAST")
            val serviceClass = Class.forName(intent.component!!.className) as Class<out Service>
            val controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, ran.size + 1)
            ran += intent
            waitFor(timeout) { shadowOf(controller.get()).isStoppedBySelf }
            controller.destroy()
        }
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    fun waitFor(timeout: Duration = Duration.ofSeconds(60), condition: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.nanoTime() < end) { "Timed out after $timeout" }
            Thread.sleep(20)
        }
    }
}
