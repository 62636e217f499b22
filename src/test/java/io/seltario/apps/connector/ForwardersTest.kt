/*
 * Starts the bridge service on connected Wi-Fi through ServiceTestBase and checks the forwarders
 * against the backend's WebSockets. MQTT bytes must pass both ways, and a refused broker must
 * close the socket with code 4001. mDNS and SSDP datagrams must cross between their multicast
 * group and the backend without echoing their own sends. Only enabled forwarders may start, and
 * stopping the bridge must end them all. The Wi-Fi lock count tracks the multicast forwarders: 2
 * with both running, 1 with mDNS alone and 0 after stop.
 */
package io.seltario.apps.connector

import android.net.wifi.WifiManager
import io.seltario.apps.stubs.HostNetwork
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ForwardersTest : ServiceTestBase() {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val wifi get() = shadowOf(app.getSystemService(WifiManager::class.java))

    @Test
    fun mqttPassesBytesBetweenBackendAndBrokerAndARefusingBrokerCloses4001() {
        // No MQTT host set: the broker is the backend's host on port 1883.
        ServerSocket(1883, 1, loopback).use { broker ->
            start(mqtt = true)
            val ws = backend.awaitPeer("/api/mqtt")
            broker.accept().use { socket ->
                ws.send(byteArrayOf(0x10, 2, 0, 4))
                val fromBackend = ByteArray(4).also { DataInputStream(socket.getInputStream()).readFully(it) }
                assertArrayEquals(byteArrayOf(0x10, 2, 0, 4), fromBackend)
                socket.getOutputStream().write(byteArrayOf(0x20, 2, 0, 0))
                assertEquals(byteArrayOf(0x20, 2, 0, 0).toByteString(), ws.next())
            }
        }
        // Binding to port 0 picks a free port, and closing it at once leaves a port that refuses
        // connections.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        start(mqtt = true, mqttHost = "127.0.0.1", mqttPort = closedPort)
        // n is 2 because the first /api/mqtt socket from earlier in this test is still listed in
        // peers.
        val refused = backend.awaitPeer("/api/mqtt", 2)
        // The close arrives asynchronously; a value of -1 would mean a failure rather than a close
        // frame.
        HostNetwork.waitFor { refused.closeCode != null }
        assertEquals(4001, refused.closeCode)
    }

    @Test
    fun mdnsAndSsdpPassDatagramsBetweenTheirGroupAndTheBackendWithoutEchoingTheirOwn() {
        start(mdns = true, ssdp = true)
        // Another host on the LAN: the far end (lan1) of the namespace's veth pair.
        val lanHost = NetworkInterface.getByName("lan1")
        for ((path, group, port) in listOf(Triple("/api/mdns", "224.0.0.251", 5353), Triple("/api/ssdp", "239.255.255.250", 1900))) {
            val ws = backend.awaitPeer(path)
            // The socket is created unbound so reuseAddress can be set before bind, which lets it
            // share the group port with the forwarder's own socket.
            MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(port))
                joinGroup(InetSocketAddress(group, port), lanHost)
                networkInterface = lanHost
                // receive throws after 10 s instead of blocking the test forever.
                soTimeout = 10_000
            }.use { lan ->
                ws.send("frage $path".toByteArray())
                val packet = DatagramPacket(ByteArray(100), 100)
                lan.receive(packet)
                assertEquals("frage $path", String(packet.data, 0, packet.length))

                val answer = "antwort $path".toByteArray()
                lan.send(DatagramPacket(answer, answer.size, InetAddress.getByName(group), port))
                // The first frame is the answer: the forwarder does not receive its own "frage" back.
                assertEquals("antwort $path", (ws.next() as ByteString).utf8())
            }
        }
        // Two locks are held, one for each multicast forwarder running.
        assertEquals(2, wifi.activeLockCount)
    }

    @Test
    fun onlyEnabledForwardersStartAndStoppingTheBridgeEndsThemAll() {
        ServerSocket(1883, 1, loopback).use {
            start(mqtt = true, mdns = true, ssdp = false)
            val mqtt = backend.awaitPeer("/api/mqtt")
            val mdns = backend.awaitPeer("/api/mdns")
            HostNetwork.waitFor { wifi.activeLockCount == 1 }
            // Only the lines containing "start()" count, so the exact two-entry list proves SSDP
            // was not started.
            val started = ShadowLog.getLogsForTag("Forwarder").map { it.msg }.filter { "start()" in it }
            assertEquals(listOf("MQTT: start() -> 127.0.0.1:1883", "mDNS: start() -> Gruppe 224.0.0.251:5353"), started)
            stop()
            HostNetwork.waitFor { mqtt.closeCode != null && mdns.closeCode != null }
            assertEquals(0, wifi.activeLockCount)
        }
    }
}
