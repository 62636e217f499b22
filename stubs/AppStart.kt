// The app's start on its host here: Robolectric stands in for the device. Run by the README's start
// command, it starts the launcher activity from the manifest's launcher intent, plays the network's
// part (NSD reports the stand-in backend, Wi-Fi is up) and the page's script (no JavaScript runs
// under Robolectric), taps Connect, starts the bridge service with the intents that the app sent,
// and prints what the app shows.
package io.seltario.apps.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.seltario.apps.android.AuthTokenWebInterface
import io.seltario.apps.android.R
import io.seltario.apps.connector.BridgeForegroundService
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app: Application = RuntimeEnvironment.getApplication()
        HostNetwork.connectWifi(app)
        BackendStub(token = "start-token").use { backend ->
            backend.putDevice(BackendStub.device("lampe", true, listOf("lampe-tcp", "127.0.0.1", 4001, "tcp")))

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
            println("Gestartet: ${activity.javaClass.name}")
            println("Status: ${activity.findViewById<TextView>(R.id.statusText).text}")

            // The network: NSD finds the backend and resolves it to 127.0.0.1.
            val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
            val found = NsdServiceInfo().apply {
                serviceName = "Backend"
                serviceType = "_http._tcp"
            }
            nsd.getDiscoveryListeners("_http._tcp")!!.forEach { it.onServiceFound(found) }
            val resolved = NsdServiceInfo(found).apply {
                host = InetAddress.getByName("127.0.0.1")
                port = backend.port
            }
            nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
            val list = activity.findViewById<RecyclerView>(R.id.serviceList)
            HostNetwork.waitFor { list.childCount > 0 }
            println("Status: ${activity.findViewById<TextView>(R.id.statusText).text}")
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                println("Server: ${row.findViewById<TextView>(R.id.serviceName).text}  ${row.findViewById<TextView>(R.id.serviceUrl).text}")
            }

            // The user taps Connect on the first row.
            list.getChildAt(0).findViewById<View>(R.id.connectButton).performClick()
            val webView = activity.findViewById<WebView>(R.id.webView)
            println("WebView laedt: ${shadowOf(webView).lastLoadedUrl}")

            // The page's script hands its token to the app's interface.
            (shadowOf(webView).getJavascriptInterface("AndroidAuth") as AuthTokenWebInterface)
                .onAuthTokenChanged(backend.token)

            // The platform starts the bridge service with each intent that the app sent.
            val service: ServiceController<BridgeForegroundService> =
                Robolectric.buildService(BridgeForegroundService::class.java).create()
            var startId = 0
            HostNetwork.waitFor(20) {
                generateSequence { shadowOf(app).nextStartedService }.forEach { intent: Intent ->
                    println("Dienst-Intent: ${intent.action}")
                    service.withIntent(intent).startCommand(0, ++startId)
                }
                BridgeForegroundService.backendConnectedFlow.value &&
                    BridgeForegroundService.logEntriesFlow.value.any { "Events-Channel verbunden" in it.message }
            }
            println("Backend verbunden: ${BridgeForegroundService.backendConnectedFlow.value}")
            println("Connector-Log:")
            BridgeForegroundService.logEntriesFlow.value.forEach { println("  ${it.message}") }
            service.destroy()
        }
    }
}
