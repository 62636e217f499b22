/*
 * Robolectric tests of BridgeForegroundService against a stub backend; the backend, start(),
 * stop(), log() and awaitLog() are inherited from ServiceTestBase. They cover loading devices and
 * following add, update and remove events, and TCP and UDP bridges to local echo sockets with
 * allowlist checks and bare mode. They also cover shutting down a running bridge, device socket
 * errors without uncaught exceptions, the Wi-Fi monitor surviving a restart, the joint reconnect
 * of the control and events channels, and pausing and resuming on Wi-Fi loss. Most assertions read
 * the service log or its companion flows.
 */
package io.seltario.apps.connector

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import io.seltario.apps.stubs.BackendStub
import io.seltario.apps.stubs.BackendStub.Companion.device
import io.seltario.apps.stubs.HostNetwork
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest : ServiceTestBase() {
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** Sends a bridge request and tells whether the connector built a bridge for it. */
    private fun bridges(iface: String, uuid: String): Boolean {
        // Only log lines written after this index count, so earlier bridges for the same interface
        // cannot satisfy the wait.
        val before = log().size
        backend.requestBridge(iface, uuid)
        var built = false
        HostNetwork.waitFor {
            val new = log().drop(before)
            // The trailing "&" keeps uuid a from matching a longer uuid such as ab.
            built = new.any { "Baue Bridge auf" in it && "uuid=$uuid&" in it }
            // The wait also ends on either refusal message, so a refused request returns false
            // instead of timing out.
            built || new.any { "Unbekanntes Interface angefragt: $iface" in it || "nicht in Allowlist" in it }
        }
        return built
    }

    private fun bridgePeer(iface: String, uuid: String) =
        backend.awaitPeer("/api/devices/d1/interfaces/$iface?socket=true&uuid=$uuid&type=response")

    @Test
    fun startLoadsDevicesOpensBothChannelsAndFollowsDeviceEvents() {
        // Device lists here give each interface as name, host, port and protocol.
        backend.putDevice(device("d1", true, listOf("i1", "127.0.0.1", 9, "tcp")))
        start(allowlist = "127.0.0.1")
        backend.awaitPeer("/api/system/connector")
        backend.awaitPeer("/api/system/events")
        HostNetwork.waitFor { BridgeForegroundService.backendConnectedFlow.value }
        // The connector reports its allowlist to the backend under the key whitelist.
        assertEquals("127.0.0.1", backend.connectorInfo().getJSONArray("whitelist").getString(0))
        assertTrue(log().contains("Geraete geladen: 1 devices, 1 interfaces"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertTrue("-Channel verbunden" in notification.extras.getString(Notification.EXTRA_TEXT)!!)

        val d2 = { enabled: Boolean -> device("d2", enabled, listOf("i2", "127.0.0.1", 9, "tcp")) }
        // i2 is unknown until the add event, accepted after it, refused while disabled and refused
        // again after remove, while i1 from the initial load keeps working.
        assertFalse(bridges("i2", "a"))
        backend.sendDeviceEvent("add", d2(true))
        awaitLog("Geraet add: d2")
        assertTrue(bridges("i2", "b"))
        backend.sendDeviceEvent("update", d2(false))
        awaitLog("Geraet update aber enabled=false: d2")
        assertFalse(bridges("i2", "c"))
        backend.sendDeviceEvent("update", d2(true))
        awaitLog("Geraet update: d2")
        backend.sendDeviceEvent("remove", d2(true))
        awaitLog("Geraet remove: d2")
        assertFalse(bridges("i2", "d"))
        assertTrue(bridges("i1", "e"))
    }

    @Test
    fun bridgesTcpAndUdpDevicesOnAllowlistedHostsOnly() {
        // Each echo helper serves once: the TCP thread echoes one connection, and the UDP thread
        // sends one datagram back to its sender.
        val tcp = ServerSocket(0, 1, loopback)
        val udp = DatagramSocket(0, loopback)
        thread { tcp.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        thread {
            val packet = DatagramPacket(ByteArray(100), 100)
            udp.receive(packet)
            udp.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
        }
        backend.putDevice(
            device(
                "d1", true,
                listOf("tcp1", "localhost", tcp.localPort, "tcp"),
                listOf("udp1", "127.0.0.1", udp.localPort, "udp"),
                listOf("far", "127.0.0.5", tcp.localPort, "tcp"),
            )
        )
        start(allowlist = "# Geraete\nlocalhost\n127.0.0.0/30")
        val control = backend.awaitPeer("/api/system/connector")

        assertTrue(bridges("tcp1", "t1"))
        val tcpBridge = bridgePeer("tcp1", "t1")
        tcpBridge.send("ping".toByteArray())
        assertEquals("ping", (tcpBridge.next() as ByteString).utf8())
        assertEquals(1, BridgeForegroundService.activeConnectionsFlow.value)
        // The control channel sends an info message with the connection count on every change: 1
        // after opening and 0 after closing.
        assertEquals(1, JSONObject(control.next() as String).getJSONObject("info").getInt("connections"))
        tcpBridge.close()
        HostNetwork.waitFor { BridgeForegroundService.activeConnectionsFlow.value == 0 }
        assertEquals(0, JSONObject(control.next() as String).getJSONObject("info").getInt("connections"))

        assertTrue(bridges("udp1", "u1"))
        val udpBridge = bridgePeer("udp1", "u1")
        udpBridge.send("hallo".toByteArray())
        assertEquals("hallo", (udpBridge.next() as ByteString).utf8())

        assertFalse(bridges("far", "f1"))
        assertFalse(bridges("unbekannt", "x1"))
        // Restarting in bare mode skips the allowlist, so the far interface is then bridged.
        start(allowlist = "localhost", bare = true)
        backend.awaitPeer("/api/system/connector", 2)
        assertTrue(bridges("far", "f2"))
        tcp.close()
        udp.close()
    }

    @Test
    fun stoppingTheBridgeClosesARunningBridgeAndItsDeviceSocket() {
        val tcp = ServerSocket(0, 1, loopback)
        backend.putDevice(device("d1", true, listOf("tcp1", "127.0.0.1", tcp.localPort, "tcp")))
        start(allowlist = "127.0.0.1")
        backend.awaitPeer("/api/system/connector")
        assertTrue(bridges("tcp1", "t1"))
        val bridge = bridgePeer("tcp1", "t1")
        tcp.accept().use { local ->
            local.soTimeout = 10_000
            stop()
            HostNetwork.waitFor { bridge.closeCode != null }
            // 1000 is the normal-closure close code; the device side sees end of stream, with read
            // returning -1.
            assertEquals(1000, bridge.closeCode)
            assertEquals(-1, local.getInputStream().read())
        }
        tcp.close()
    }

    @Test
    fun deviceSocketErrorsCloseTheBridgeWithoutCrashingTheApp() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions on any thread are collected instead of ending the run, and the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // A device that takes a connection but reads nothing, so data for it stays queued.
        val slow = ServerSocket().apply { receiveBufferSize = 4096; bind(InetSocketAddress(loopback, 0), 1) }
        try {
            backend.putDevice(
                device(
                    "d1", true,
                    listOf("udp1", "geraet.invalid", 9, "udp"),
                    listOf("tcp1", "127.0.0.1", slow.localPort, "tcp"),
                )
            )
            start(allowlist = "geraet.invalid\n127.0.0.1")
            backend.awaitPeer("/api/system/connector")

            // A UDP device whose host does not resolve.
            assertTrue(bridges("udp1", "u1"))
            val udpBridge = bridgePeer("udp1", "u1")
            HostNetwork.waitFor { udpBridge.closeCode != null }
            assertEquals(CloseCodes.UNKNOWN, udpBridge.closeCode)

            // The backend closes while data for the device is still queued.
            assertTrue(bridges("tcp1", "t1"))
            val tcpBridge = bridgePeer("tcp1", "t1")
            slow.accept().use {
                // 128 frames of 64 KiB, 8 MiB in total, far exceed what the socket buffers hold,
                // so data is still queued when the backend closes.
                repeat(128) { tcpBridge.send(ByteArray(65_536)) }
                tcpBridge.close()
                HostNetwork.waitFor { BridgeForegroundService.activeConnectionsFlow.value == 0 }
                // Leaves time for any failure on a background thread after the close to reach the
                // handler.
                Thread.sleep(500)
            }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            slow.close()
        }
    }

    @Test
    fun theWifiMonitorStillReportsALossAfterARestart() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = connectivity.activeNetwork!!
        val lost = AtomicInteger()
        // Start, stop and start again; after that, a lost Wi-Fi network must still reach
        // onWifiLost.
        val monitor = WifiConnectivityMonitor(app, onWifiAvailable = {}, onWifiLost = { lost.incrementAndGet() })
        monitor.start()
        monitor.stop()
        monitor.start()
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(wifi) }
        HostNetwork.waitFor { lost.get() == 1 }
        monitor.stop()
    }

    @Test
    fun aClosedChannelTakesBothDownAndBothReconnectAfter15s() {
        start()
        val control = backend.awaitPeer("/api/system/connector")
        backend.awaitPeer("/api/system/events").close()
        // Closing only the events channel must also close the control channel and clear the
        // connected flag.
        val closedAt = System.currentTimeMillis()
        HostNetwork.waitFor { control.closeCode != null && !BridgeForegroundService.backendConnectedFlow.value }
        backend.awaitPeer("/api/system/connector", 2, seconds = 25)
        backend.awaitPeer("/api/system/events", 2)
        // Both channels reconnect only after the delay; 14,500 ms allows for timing slack on the
        // 15-second wait, and the 25-second await gives headroom.
        assertTrue(System.currentTimeMillis() - closedAt >= 14_500)
        HostNetwork.waitFor { BridgeForegroundService.backendConnectedFlow.value }
    }

    @Test
    fun bridgeWaitsForWifiPausesWithoutItResumesAndStops() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(connectivity)
        // With no active network, start() must wait, and the bridge does not run.
        network.setActiveNetworkInfo(null)
        start()
        awaitLog("Kein WLAN - warte")
        assertFalse(BridgeForegroundService.isRunning)

        val wifi = HostNetwork.connectWifi(app)
        val first = backend.awaitPeer("/api/system/connector")
        assertTrue(BridgeForegroundService.isRunning)

        // Losing Wi-Fi closes the control channel and pauses the bridge; a new Wi-Fi connection
        // then opens a second one.
        network.setActiveNetworkInfo(null)
        network.networkCallbacks.forEach { it.onLost(wifi) }
        HostNetwork.waitFor { first.closeCode != null }
        assertFalse(BridgeForegroundService.isRunning)
        assertTrue(log().contains("WLAN verloren - Bridge pausiert"))

        HostNetwork.connectWifi(app)
        val second = backend.awaitPeer("/api/system/connector", 2)
        assertTrue(BridgeForegroundService.isRunning)
        stop()
        HostNetwork.waitFor { second.closeCode != null }
        assertFalse(BridgeForegroundService.isRunning)
        // Stop ends with the service stopping itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
