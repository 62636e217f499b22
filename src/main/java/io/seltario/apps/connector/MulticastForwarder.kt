/*
 * Bridges a backend WebSocket and a local UDP multicast group in both directions. start launches
 * run on the IO dispatcher. run opens the WebSocket and suspends on a deferred until the
 * connection closes or fails, then releases the multicast socket, the Wi-Fi multicast lock and the
 * WebSocket in its finally block. Socket setup happens only in onOpen: it takes the lock, binds
 * and joins the group, then starts a daemon thread that forwards received datagrams to the
 * WebSocket. Meanwhile, onMessage sends incoming frames to the group. The shared state is the job,
 * the lock and the prepared socket, and frames are dropped while that socket is null.
 */
package io.seltario.apps.connector

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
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
 * Eine Multicast-Leitung zum Backend ueber WebSocket: verbindet sich mit
 * `wsBase(backendUrl) + apiPath`, authentifiziert per `x-auth-token` und
 * reicht empfangene Frames als UDP-Multicast an `group:port` ins lokale
 * Subnetz weiter. Umgekehrt werden empfangene Multicast-Pakete als
 * Binary-Frames an den WebSocket gesendet.
 */
class MulticastForwarder(
  private val context: Context,
  private val backendUrl: String,
  private val authToken: String,
  private val apiPath: String,
  private val group: String,
  private val port: Int,
  private val tag: String,
) {
  /**
   * Each forwarder has its own client. The 15-second ping interval makes OkHttp ping the
   * WebSocket, so a dead connection surfaces as onFailure, which ends run.
   */
  private val client =
    OkHttpClient
      .Builder()
      .pingInterval(15, TimeUnit.SECONDS)
      .build()

  /**
   * start checks only isActive, so a finished or cancelled job allows a new start.
   */
  private var job: Job? = null
  private var multicastLock: WifiManager.MulticastLock? = null

  fun start(scope: CoroutineScope) {
    // Repeated start calls while a run is active are ignored.
    if (job?.isActive == true) return
    // Die MulticastLock-Akquise erfolgt erst in onOpen.
    Log.i("Forwarder", "$tag: start() -> Gruppe $group:$port")
    job =
      scope.launch(Dispatchers.IO) {
        run()
      }
  }

  fun stop() {
    // Cancelling makes finished.await throw, so run's finally closes the socket and WebSocket.
    job?.cancel()
    job = null
    // The lock is also released here directly, so it drops without waiting for run's cleanup.
    releaseLock()
  }

  private fun acquireLock() {
    // Einen bereits gehaltenen Lock nicht erneut anfordern.
    if (multicastLock?.isHeld == true) return
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    multicastLock =
      wifi
        .createMulticastLock("connector-$tag")
        .apply {
          // With reference counting on, each acquire needs a matching release. The isHeld check
          // above keeps this instance at one acquire, so releaseLock's single release frees it.
          setReferenceCounted(true)
          acquire()
        }
    Log.i("Forwarder", "$tag: MulticastLock erworben")
  }

  // stop() and run's cleanup can release at the same time; synchronized, only one of them does.
  @Synchronized
  private fun releaseLock() {
    // Releasing is skipped when the lock is not held. Clearing the field makes the next
    // acquireLock create a fresh lock.
    multicastLock?.let { if (it.isHeld) it.release() }
    multicastLock = null
  }

  private suspend fun run() {
    // apiPath is appended with no separator added.
    val url = "${wsBase(backendUrl)}$apiPath"
    Log.i("Forwarder", "$tag: WS-Verbindung zu $url ...")
    val request =
      Request
        .Builder()
        .url(url)
        .header("x-auth-token", authToken)
        .build()

    // Completed by onClosed or onFailure. run waits on it, so the coroutine lasts as long as the
    // connection.
    val finished = CompletableDeferred<Unit>()
    // Assigned on the OkHttp callback thread only after setup succeeds. It is read by sendToGroup
    // and by every close path.
    var prepared: MulticastSocket? = null
    // Resolved before connecting. An unresolvable group throws here, before any WebSocket is
    // opened.
    val groupAddr = InetAddress.getByName(group)

    val ws =
      client.newWebSocket(
        request,
        object : WebSocketListener() {
          override fun onOpen(
            webSocket: WebSocket,
            response: Response,
          ) {
            Log.i("Forwarder", "$tag: WS offen (HTTP ${response.code})")
            try {
              // If any setup step throws, the catch closes the WebSocket, and run's cleanup later
              // releases the lock.
              acquireLock()
              val s =
                MulticastSocket(null).apply {
                  reuseAddress = true
                  // true turns multicast loopback off, so the socket does not receive what it sends
                  // to the group and echo it back to the WebSocket.
                  loopbackMode = true
                  bind(InetSocketAddress(this@MulticastForwarder.port))
                }
              // Socket explizit an das aktive WLAN-Network binden, sofern vorhanden.
              val wifiNet = currentWifiNetwork(context)
              if (wifiNet != null) {
                wifiNet.bindSocket(s)
                Log.i("Forwarder", "$tag: Socket an aktuelles WLAN-Network gebunden")
              } else {
                Log.w(
                  "Forwarder",
                  "$tag: kein aktives WLAN-Network gefunden - Multicast laeuft ueber Android's Default-Route und kommt moeglicherweise nicht an (z.B. falls parallel mobile Daten aktiv sind)",
                )
              }
              s.joinGroup(groupAddr)
              // Published only after joinGroup succeeds, so sendToGroup never uses a
              // half-configured socket.
              prepared = s
              Log.i("Forwarder", "$tag: Socket gebunden auf Port $port, Gruppe $group beigetreten")
              // Empfangs-Thread: empfangene Multicast-Pakete an den WebSocket weiterreichen.
              val thread =
                Thread {
                  // One buffer is reused for every packet. Datagrams longer than 8192 bytes are
                  // truncated to it.
                  val buf = ByteArray(8192)
                  try {
                    while (!s.isClosed) {
                      val pkt = DatagramPacket(buf, buf.size)
                      s.receive(pkt)
                      Log.v("Forwarder", "$tag: <- ${pkt.length} bytes von ${pkt.address}")
                      // copyOf(pkt.length) trims the frame to the bytes received. For example, a
                      // 300-byte datagram becomes a 300-byte frame, not 8192.
                      webSocket.send(ByteString.of(*pkt.data.copyOf(pkt.length)))
                    }
                  } catch (e: Exception) {
                    // Closing the socket makes receive throw, and the isClosed check keeps that
                    // normal shutdown out of the error log.
                    if (!s.isClosed) Log.e("Forwarder", "$tag: Empfangsfehler", e)
                  }
                }
              // The daemon flag stops a blocked receive from keeping the process alive. The thread
              // ends when onClosed, onFailure or run's cleanup closes the socket.
              thread.isDaemon = true
              thread.start()
            } catch (e: Exception) {
              Log.e("Forwarder", "$tag: Socket-Setup fehlgeschlagen (Port $port belegt? MulticastLock-Problem?)", e)
              webSocket.close(CloseCodes.UNKNOWN, e.message)
            }
          }

          override fun onMessage(
            webSocket: WebSocket,
            bytes: ByteString,
          ) {
            sendToGroup(bytes.toByteArray())
          }

          override fun onMessage(
            webSocket: WebSocket,
            text: String,
          ) {
            // Text frames go out as their UTF-8 bytes, so both frame types reach the group as raw
            // datagrams.
            sendToGroup(text.toByteArray(Charsets.UTF_8))
          }

          private fun sendToGroup(data: ByteArray) {
            // Frames are dropped if they arrive before setup finishes or after setup failed.
            val s = prepared ?: return
            try {
              Log.v("Forwarder", "$tag: -> ${data.size} bytes an $group:$port")
              // Each frame becomes one datagram to group:port. Send errors are only logged, so the
              // connection stays open.
              s.send(DatagramPacket(data, data.size, groupAddr, port))
            } catch (e: Exception) {
              Log.e("Forwarder", "$tag: Sendefehler", e)
            }
          }

          override fun onClosing(
            webSocket: WebSocket,
            code: Int,
            reason: String,
          ) {
            // Den Close des Backends bestaetigen, damit onClosed folgt.
            webSocket.close(1000, null)
          }

          override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String,
          ) {
            Log.i("Forwarder", "$tag: WS geschlossen (code=$code, reason=$reason)")
            // runCatching keeps a close error from skipping finished.complete.
            runCatching { prepared?.close() }
            finished.complete(Unit)
          }

          override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
          ) {
            Log.e("Forwarder", "$tag: WS Fehler: ${t.message}", t)
            runCatching { prepared?.close() }
            // Completing here as well as in onClosed lets run resume however the connection ends.
            // A second complete does nothing.
            finished.complete(Unit)
          }
        },
      )

    try {
      // Suspends until the WebSocket ends or stop cancels the coroutine.
      finished.await()
    } finally {
      // Aufraeumen auch dann, wenn die Coroutine abgebrochen wird.
      prepared?.runCatching { close() }
      releaseLock()
      // Normal schliessen (Code 1000).
      runCatching { ws.close(1000, null) }
    }
  }
}
