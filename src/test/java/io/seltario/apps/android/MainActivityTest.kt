/*
 * Robolectric tests that drive CombinedMainActivity through the shell's visible behaviour. NSD
 * discovery is simulated by calling the listeners registered with the shadow NsdManager; the menu
 * is read from the latest popup window and dialogs from ShadowAlertDialog. The tests check the
 * service list and its deduplication, rescanning, connecting and the bridge start it triggers,
 * address parsing in the add-server dialog, the extra Connector menu entry, notification
 * permission handling and the auth-token interface. Asynchronous effects are awaited with
 * HostNetwork.waitFor.
 */
package io.seltario.apps.android

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import io.seltario.apps.combined.CombinedMainActivity
import io.seltario.apps.connector.BridgeForegroundService
import io.seltario.apps.connector.ConnectorActivity
import io.seltario.apps.connector.SettingsStore
import io.seltario.apps.stubs.HostNetwork
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: CombinedMainActivity
    private val list get() = activity.findViewById<RecyclerView>(R.id.serviceList)
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    @Before
    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs the full create, start and resume sequence, so discovery has already
        // started when each test begins.
        activity = Robolectric.buildActivity(CombinedMainActivity::class.java, intent).setup().get()
    }

    private fun report(name: String, port: Int, hostname: String? = null) {
        // Idling the main looper first runs any pending posts, e.g. a search started by a rescan,
        // before the listener is looked up.
        shadowOf(getMainLooper()).idle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp" }
        // single() also asserts that exactly one discovery listener is registered, so it fails if
        // a rescan left the old one in place.
        nsd.getDiscoveryListeners("_http._tcp")!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(
            NsdServiceInfo(found).apply {
                // Every reported service resolves to the loopback address, so services differ only
                // in port and hostname.
                host = InetAddress.getByName("127.0.0.1")
                this.port = port
                this.hostname = hostname
            }
        )
    }

    private fun rows() = list.children.map {
        "${it.findViewById<TextView>(R.id.serviceName).text} ${it.findViewById<TextView>(R.id.serviceUrl).text}"
    }.toList()

    private fun openMenu(): ViewGroup {
        activity.findViewById<View>(R.id.menuButton).performClick()
        // The menu is a PopupWindow, so its content comes from the shadow application's latest
        // popup rather than from the activity's views.
        return shadowOf(app).latestPopupWindow.contentView as ViewGroup
    }

    private fun addServer(address: String) {
        openMenu().findViewById<View>(R.id.menuAddServer).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the toast and any work posted by the dialog click finish before the caller
        // asserts.
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun discoveredServersAreListedOnceAndRescanEmptiesTheList() {
        report("Wohnzimmer", 8080, hostname = "hub.local")
        // Same address and port as the first report, and the expected rows show it is not listed
        // again. A row shows the hostname when one was resolved, and the service name otherwise.
        report("Wohnzimmer (2)", 8080)
        report("Keller", 8081)
        HostNetwork.waitFor { list.childCount == 2 }
        assertEquals(listOf("SeltaRio (hub.local) http://127.0.0.1:8080", "SeltaRio (Keller) http://127.0.0.1:8081"), rows())
        assertEquals("2 Server gefunden", activity.findViewById<TextView>(R.id.statusText).text)

        openMenu().findViewById<View>(R.id.menuRescan).performClick()
        // After a rescan the list must empty, and a new report must still reach the fresh
        // listener.
        HostNetwork.waitFor { list.childCount == 0 }
        report("Dachboden", 8082)
        HostNetwork.waitFor { list.childCount == 1 }
    }

    @Test
    fun connectLoadsTheServerAndStartsTheBridge() {
        // The connector flag is stored first because the bridge only starts on connect while the
        // connector is enabled.
        runBlocking { SettingsStore(app).saveConnectorEnabled(true) }
        report("Hub", 8080)
        HostNetwork.waitFor { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.connectButton).performClick()
        assertEquals("http://127.0.0.1:8080", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.discoveryContainer).visibility)
        HostNetwork.waitFor { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(BridgeForegroundService.ACTION_START, start.action)
        assertEquals("http://127.0.0.1:8080", start.getStringExtra(BridgeForegroundService.EXTRA_BACKEND_URL))
    }

    @Test
    fun addServerConnectsOnlyToAReadableAddress() {
        addServer(" ")
        assertNull(shadowOf(webView).lastLoadedUrl)
        // A blank address fails parsing, loads nothing and shows a toast.
        assertEquals("Ungueltige Adresse", ShadowToast.getTextOfLatestToast())
        addServer("server.local:8081")
        assertEquals("http://server.local:8081", shadowOf(webView).lastLoadedUrl)
        addServer("https://hub.local")
        assertEquals("https://hub.local:443", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun connectorMenuEntryOpensTheConnectorScreen() {
        // Every direct child of the popup content is cast to TextView, and exactly one must read
        // Connector.
        openMenu().children.single { (it as TextView).text == "Connector" }.performClick()
        assertEquals(ConnectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pageNotificationsArePostedOnlyWithThePermission() {
        // Launching the activity must already have requested the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val page = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        page.showNotification("Titel", "Text")
        // Without the grant, the page's notification call posts nothing.
        assertEquals(0, notifications.size())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        page.showNotification("Titel", "Text")
        assertEquals("Titel", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pageTokenIsStored() {
        (shadowOf(webView).getJavascriptInterface("AndroidAuth") as AuthTokenWebInterface).onAuthTokenChanged("tok-1")
        // The token is stored asynchronously, so the test polls the store.
        HostNetwork.waitFor { runBlocking { SettingsStore(app).currentAuthToken() } == "tok-1" }
    }
}
