// Stand-in for the backend, a server that commands other machines and is not rebuilt here: an
// OkHttp MockWebServer on 127.0.0.1 serving only what the app calls. It answers from what a run
// gives it (devices, frames, events), checks x-auth-token against its token (401 otherwise) and
// is compiled for the tests and the start only, never into the app.
package io.seltario.apps.stubs

import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(val token: String) : AutoCloseable {

    /** The backend's end of one WebSocket: what arrived on it, and a way to send. */
    class Peer(val path: String) : WebSocketListener() {
        /** Text frames as String, binary frames as ByteString, in arrival order. */
        val received = LinkedBlockingQueue<Any>()
        @Volatile var socket: WebSocket? = null
        @Volatile var closeCode: Int? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            received.add(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCode = code
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (closeCode == null) closeCode = -1
        }

        fun send(text: String) = check(socket!!.send(text))
        fun send(bytes: ByteArray) = check(socket!!.send(ByteString.of(*bytes)))
        fun close() = socket!!.close(1000, "backend")

        /** The next frame that arrives within [seconds], or null. */
        fun next(seconds: Long = 10): Any? = received.poll(seconds, TimeUnit.SECONDS)
    }

    private val server = MockWebServer()
    private val devices = LinkedHashMap<String, JSONObject>()

    /** Every WebSocket the app opened, oldest first. */
    val peers = CopyOnWriteArrayList<Peer>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (path == "/") return MockResponse().setHeader("Content-Type", "text/html").setBody(page())
                if (request.getHeader("x-auth-token") != token) return MockResponse().setResponseCode(401)
                return when {
                    path == "/api/devices" ->
                        MockResponse().setHeader("Content-Type", "application/json")
                            .setBody(synchronized(devices) { JSONArray(devices.values).toString() })
                    WEBSOCKET_PATHS.matches(path) -> MockResponse().withWebSocketUpgrade(Peer(path).also { peers.add(it) })
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Base URL of the backend, as the app connects to it. */
    val url: String get() = "http://127.0.0.1:${server.port}"
    val port: Int get() = server.port

    /** Adds or replaces a device that GET /api/devices lists. */
    fun putDevice(device: JSONObject) {
        synchronized(devices) { devices[device.getString("_id")] = device }
    }

    /** The [n]th (1-based) WebSocket whose path starts with [prefix], waiting up to [seconds]. */
    fun awaitPeer(prefix: String, n: Int = 1, seconds: Long = 10): Peer {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            peers.filter { it.path.startsWith(prefix) }.getOrNull(n - 1)?.takeIf { it.socket != null }?.let { return it }
            check(System.currentTimeMillis() < end) { "no WebSocket #$n on $prefix" }
            Thread.sleep(20)
        }
    }

    /** Sends a bridge request over the connector's latest control channel. */
    fun requestBridge(iface: String, uuid: String) =
        latest("/api/system/connector").send(
            JSONObject().put("type", "request").put("socket", true).put("iface", iface).put("uuid", uuid).toString()
        )

    /** Sends a device event (add, update or remove) over the latest events channel. */
    fun sendDeviceEvent(event: String, device: JSONObject) =
        latest("/api/system/events").send(
            JSONObject().put("component", "devices").put("event", event).put("args", JSONArray().put(device)).toString()
        )

    /** The info that the connector sent with its latest control channel (the ?info= query). */
    fun connectorInfo(): JSONObject {
        val query = latest("/api/system/connector").path.substringAfter("info=").substringBefore('&')
        return JSONObject(String(Base64.getUrlDecoder().decode(query)))
    }

    private fun latest(prefix: String): Peer = peers.last { it.path.startsWith(prefix) }

    override fun close() = server.shutdown()

    /** A minimal page whose script hands the token and a notification to the app's interfaces. */
    private fun page() = """
        <!doctype html>
        <html><body><h1>Backend (stand-in)</h1>
        <script>
          AndroidAuth.onAuthTokenChanged("$token");
          Android.showNotification("Backend", "Web-App geladen");
        </script>
        </body></html>
    """.trimIndent()

    companion object {
        private val WEBSOCKET_PATHS = Regex(
            "/api/(system/connector|system/events|devices/[^/]+/interfaces/[^/?]+|mqtt|mdns|ssdp)(\\?.*)?"
        )

        /** A device as the backend lists it; each interface is (id, host, port, socket). */
        fun device(id: String, enabled: Boolean, vararg interfaces: List<Any>): JSONObject =
            JSONObject().put("_id", id).put("enabled", enabled).put("interfaces", JSONArray(interfaces.map { (ifaceId, host, port, socket) ->
                JSONObject().put("_id", ifaceId)
                    .put("settings", JSONObject().put("host", host).put("port", port).put("socket", socket))
            }))
    }
}
