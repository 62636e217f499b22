/*
 * Relays an OkHttp WebSocket to a local socket. On open, a coroutine starts the bridge, which
 * receives the shared incoming channel and the active-socket reference. Every frame, binary or
 * text, goes into that channel as bytes. Both the closed and the failure paths close the local
 * socket and the channel, then complete done so a waiting caller can resume.
 */
package io.seltario.apps.connector

import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class BridgeWebSocketListener(
    private val upstreamUrl: String,
    private val runtime: ConnectorRuntime,
    private val settings: InterfaceSettings,
    private val incoming: Channel<ByteArray>,
    private val activeSocket: AtomicReference<Closeable?>,
    private val done: CompletableDeferred<Unit>
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.i(TAG, "Bridge-WS offen: $upstreamUrl (HTTP ${response.code})")

        // Bruecke zum lokalen Socket auf dem IO-Dispatcher starten.
        runtime.scope.launch(Dispatchers.IO) {
            runtime.bridgeToLocalSocket(
                settings = settings,
                incoming = incoming,
                bridgeSocket = webSocket,
                activeSocket = activeSocket
            )
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        Log.v(TRAFFIC_TAG, "Bridge-WS <- ${bytes.size} bytes (binary)")
        // trySend never suspends the callback; text frames below are encoded as UTF-8 so both
        // frame kinds share one byte channel.
        incoming.trySend(bytes.toByteArray())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.v(TRAFFIC_TAG, "Bridge-WS <- ${text.length} chars (text)")
        incoming.trySend(text.toByteArray(Charsets.UTF_8))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.i(TAG, "Bridge-WS wird vom Server geschlossen (code=$code, reason=$reason), bestaetige...")
        // Echoing the close code answers the server's close so the handshake can finish and
        // onClosed follows.
        runtime.safeCloseEcho(webSocket, code, reason, TAG)
        ConnectorRuntime.closeActiveSocket(activeSocket, runtime, "onClosing code=$code")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.i(TAG, "Bridge-WS geschlossen: $upstreamUrl (code=$code, reason=$reason)")
        ConnectorRuntime.closeActiveSocket(activeSocket, runtime, "onClosed code=$code")
        // Closing the channel ends the bridge's reads; a second complete call on done is ignored,
        // so either terminal callback may finish it.
        incoming.close()
        done.complete(Unit)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e(TAG, "Bridge-WS Fehler: $upstreamUrl (HTTP ${response?.code}): ${t.message}", t)
        ConnectorRuntime.closeActiveSocket(activeSocket, runtime, "onFailure: ${t.message}")
        incoming.close()
        done.complete(Unit)
    }

    companion object {
        private const val TAG = "ConnectorRuntime"
        private const val TRAFFIC_TAG = "BridgeTraffic"
    }
}
