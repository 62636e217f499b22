package io.seltario.apps.connector

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Bidirektionaler MQTT-Forwarder über WebSocket-Tunnel.
 *
 * Bytes vom Backend werden roh auf einen TCP-Socket zum Broker geschrieben,
 * Bytes vom Broker gehen roh als Binary-Frames an das Backend zurück.
 *
 * ── Frame-Protokoll (mit Backend synchron) ──────────────────────────────
 * - Handshake: GET /api/mqtt + Header x-auth-token
 * - Binary-Frames Connector→Backend: rohe Bytes vom Broker (= MQTT-Pakete).
 * - Binary-Frames Backend→Connector: rohe Bytes vom Backend, die der Connector
 *   1:1 auf den Broker-Socket schreibt.
 * - TCP und WS gehen zusammen runter (EOF vom Broker schließt den WS,
 *   Ende des WS schließt den TCP-Socket).
 */
class MqttForwarder(
    private val backendUrl: String,
    private val authToken: String,
    val mqttHost: String,
    val mqttPort: Int,
) {
    private val client = OkHttpClient.Builder()
        // WS-Keepalive, damit tote Idle-Verbindungen erkannt werden.
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // Keeps a second forwarder from running on the same instance.
        if (job?.isActive == true) return
        Log.i(TAG, "MQTT: start() -> $mqttHost:$mqttPort")
        job = scope.launch(Dispatchers.IO) { run() }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun run() {
        val wsUrl = wsBase(backendUrl) + "/api/mqtt"
        Log.i(TAG, "MQTT: WS-Verbindung zu $wsUrl ...")

        val req = Request.Builder()
            .url(wsUrl)
            .header("x-auth-token", authToken)
            .build()

        val done = CompletableDeferred<Unit>()

        // TCP-Socket zum lokalen Broker, sobald die WS-Verbindung offen ist
        var socket: Socket? = null

        val ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "MQTT: WS offen (HTTP ${response.code})")
                try {
                    val s = Socket()
                    // Runs on the WS listener thread and blocks it for up to 10 s, the timeout in
                    // milliseconds.
                    s.connect(InetSocketAddress(mqttHost, mqttPort), 10_000)
                    // Set only after connect succeeds, so writeToSocket never writes to an
                    // unconnected socket.
                    socket = s
                    Log.i(TAG, "MQTT: TCP verbunden $mqttHost:$mqttPort")

                    // Reader: Broker → WS
                    val reader = Thread {
                        val buf = ByteArray(8192)
                        val ins = s.getInputStream()
                        try {
                            while (true) {
                                val n = ins.read(buf)
                                if (n == -1) {
                                    Log.i(TAG, "MQTT: TCP EOF vom Broker")
                                    break
                                }
                                Log.v(TAG, "MQTT: <- $n bytes vom Broker")
                                // Only the first n bytes are from this read; the rest of buf may
                                // hold older data, and buf is reused by the next read.
                                webSocket.send(ByteString.of(*buf.copyOf(n)))
                            }
                        } catch (e: Exception) {
                            // Closing the socket from onClosed or stop() makes read throw; that
                            // expected case is not logged as an error.
                            if (!s.isClosed) Log.e(TAG, "MQTT: Lesefehler", e)
                        } finally {
                            // Runs on EOF and on any read error, so the WS always goes down with
                            // the TCP side.
                            webSocket.close(1000, null)
                        }
                    }.apply { isDaemon = true }
                    reader.start()
                } catch (e: Exception) {
                    Log.e(TAG, "MQTT: TCP-Connect zu $mqttHost:$mqttPort fehlgeschlagen", e)
                    webSocket.close(CloseCodes.ECONNREFUSED, e.message)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                writeToSocket(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Erwartet eigentlich nur Binary; aber falls Backend mal Text schickt,
                // als UTF-8 in den Socket.
                writeToSocket(text.toByteArray(Charsets.UTF_8))
            }

            private fun writeToSocket(data: ByteArray) {
                // Frames that arrive before the broker socket is connected are dropped.
                val s = socket ?: return
                try {
                    Log.v(TAG, "MQTT: -> ${data.size} bytes an Broker")
                    s.getOutputStream().apply {
                        write(data)
                        flush()
                    }
                } catch (e: Exception) {
                    // A write error is only logged; the WS stays open until the reader or the
                    // backend ends it.
                    Log.e(TAG, "MQTT: Schreibfehler an Broker", e)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Den Close des Backends bestaetigen, damit onClosed folgt.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "MQTT: WS geschlossen (code=$code, reason=$reason)")
                // runCatching keeps a failing close from skipping done.complete.
                runCatching { socket?.close() }
                done.complete(Unit)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "MQTT: WS Fehler: ${t.message}", t)
                runCatching { socket?.close() }
                done.complete(Unit)
            }
        })

        try {
            // Resumes on WS close or failure; if stop() cancels the job, the finally block still
            // closes both sides.
            done.await()
        } finally {
            runCatching { socket?.close() }
            runCatching { ws.close(1000, null) }
        }
    }

    companion object {
        private const val TAG = "Forwarder"
    }
}
