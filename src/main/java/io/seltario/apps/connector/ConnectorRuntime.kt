/*
 * Loads a mapping from interface IDs to device IDs and local targets over HTTP. It then keeps two
 * backend WebSockets open: a control channel that delivers bridge requests, and an events channel
 * that updates the mapping one device at a time. For each accepted request it opens another
 * WebSocket and pipes bytes between it and a local TCP or UDP socket, tracking the job by uuid so
 * stop() can cancel it. A failed fetch, or either channel going down, leads to a full restart
 * after 15 s. The running and reconnecting flags gate every reconnect path.
 */
package io.seltario.apps.connector

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verbindet die App mit einer Backend-URL und ueberbrueckt
 * WebSocket-Verbindungen (vom Backend) mit lokalen TCP- oder UDP-Sockets.
 *
 * Ablauf:
 *  1. GET /api/devices mit Auth-Header -> Interface-Mapping aller aktiven Devices
 *  2. WS /api/system/connector?info=<base64> (Control-Channel)
 *  3. WS /api/system/events?intents[]=add&...&components[]=devices (Events-Broadcast)
 *  4. Bei "request"-Nachricht: Device/Interface-Mapping nachschlagen, gegen
 *     Allowlist pruefen (ausser bei aktivem Bare-Modus), WS-Upgrade auf
 *     /api/devices/{device}/interfaces/{iface}?socket=true&uuid=<uuid>&type=response,
 *     dann TCP bzw. UDP zum lokalen Ziel verbinden und Bytes in beide
 *     Richtungen weiterreichen.
 *
 * Faellt der Control-Channel oder der Events-Channel aus (egal welcher),
 * werden beide sofort geschlossen und nach 15 s gemeinsam neu aufgebaut.
 */
class ConnectorRuntime(
    private val context: Context,
    private val backendUrl: String,
    private val authToken: String,
    private val allowlist: AllowlistChecker,
    private val whitelistEntries: List<String> = emptyList(),
    private val bareMode: Boolean = false,
    private val mdnsEnabled: Boolean = true,
    private val ssdpEnabled: Boolean = true,
    private val mqttEnabled: Boolean = true,
    private val mqttHostOverride: String? = null,
    private val mqttPortOverride: Int? = null,
    private val onLog: (String) -> Unit = {},
    private val onConnectionsChanged: (Int) -> Unit = {},
    private val onBackendConnectionChanged: (Boolean) -> Unit = {},
) {

    // Set only by start() and stop(), and checked by every reconnect path, so delayed retries that
    // are still pending after stop() exit without reconnecting. It is volatile because OkHttp
    // listener threads and IO coroutines read it.
    @Volatile private var running = false

    // Makes handleChannelDown() act once per outage: both channels' close callbacks call it, and
    // any call made while the flag is set returns. It is cleared after the 15 s delay or by
    // stop().
    @Volatile private var reconnecting = false

    // With a SupervisorJob, a failing child (a bridge, a retry or a forwarder) does not cancel its
    // siblings. shutdown() cancels the whole scope, and coroutines launched here after that no
    // longer run.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One client serves the device fetch, both channels and every bridge WebSocket. With a ping
    // interval set, OkHttp fails a WebSocket whose pongs stop arriving, which then reaches
    // onFailure and the reconnect path.
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    // ignoreUnknownKeys lets the device and request JSON carry fields the data classes don't
    // declare without failing the decode.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Laufende Bridges: uuid -> Job, damit Jobs sauber abgebrochen werden koennen.
    private val activeBridges = ConcurrentHashMap<String, Job>()

    // Interface-ID -> (deviceId, InterfaceSettings), aus /api/devices und den Geraete-Events.
    private val ifaceMappings = ConcurrentHashMap<String, Pair<String, InterfaceSettings>>()

    // MQTT-Broker: Override-Host/-Port, sonst Host der Backend-URL und Standard-Port.
    private val mqttForwarder = MqttForwarder(
        backendUrl = backendUrl,
        authToken = authToken,
        mqttHost = mqttHostOverride?.takeIf { it.isNotBlank() } ?: extractHost(backendUrl),
        mqttPort = mqttPortOverride?.takeIf { it > 0 } ?: DEFAULT_MQTT_PORT,
    )

    // Leitet mDNS-Datagramme weiter - siehe MulticastForwarder. Laeuft mit dem mdnsEnabled-Toggle an/aus.
    private val mdnsForwarder = MulticastForwarder(
        context = context,
        backendUrl = backendUrl,
        authToken = authToken,
        apiPath = "/api/mdns",
        group = MDNS_GROUP,
        port = MDNS_PORT,
        tag = "mDNS",
    )

    // Built like the mDNS forwarder but with the SSDP API path, group and port; it is started only
    // when ssdpEnabled is set.
    private val ssdpForwarder = MulticastForwarder(
        context = context,
        backendUrl = backendUrl,
        authToken = authToken,
        apiPath = "/api/ssdp",
        group = SSDP_GROUP,
        port = SSDP_PORT,
        tag = "",
    )

    // Each log helper writes to logcat and also hands the message to onLog; the Log.d and Log.v
    // calls elsewhere reach logcat only.
    private fun logI(msg: String) {
        Log.i(TAG, msg)
        onLog(msg)
    }

    private fun logW(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
        onLog(msg)
    }

    private fun logE(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
        onLog(msg)
    }

    // A second call while running is ignored. The forwarders start right away, regardless of
    // whether the device fetch launched below later succeeds.
    fun start() {
        if (running) {
            Log.w(TAG, "start() aufgerufen, laeuft aber schon - ignoriert")
            return
        }
        // Only whether a token is set gets logged, not the token itself.
        logI("start() -> backendUrl=$backendUrl authTokenSet=${authToken.isNotBlank()}")
        running = true
        // Runs on the IO scope because fetchDeviceMappings() makes a blocking execute() call.
        scope.launch { fetchDevicesAndConnect() }
        if (mqttEnabled) mqttForwarder.start(scope)
        if (mdnsEnabled) mdnsForwarder.start(scope)
        if (ssdpEnabled) ssdpForwarder.start(scope)
    }

    /** Beendet diese Control-Connection: WebSockets, aktive Bridges, Forwarder. */
    fun stop() {
        logI("stop() -> ${activeBridges.size} aktive Bridges werden beendet")
        // Cleared before the channels are closed, so the close callbacks that follow return early
        // in handleChannelDown() instead of scheduling a reconnect.
        running = false
        controlWs?.close(1000, "client stop")
        controlWs = null
        eventsWs?.close(1000, "client stop")
        eventsWs = null
        // Cleared so that an outage flagged before stop() does not block handleChannelDown() after
        // a later start().
        reconnecting = false
        // Cancelling a bridge job runs runBridge's finally block, which closes its upstream
        // WebSocket. Each job's completion handler also removes its own entry; clear() and the 0
        // below report the empty state immediately.
        activeBridges.values.forEach { it.cancel() }
        activeBridges.clear()
        onConnectionsChanged(0)
        onBackendConnectionChanged(false)
        mqttForwarder.stop()
        mdnsForwarder.stop()
        ssdpForwarder.stop()
    }

    // Terminal: after the scope is cancelled, a later start() sets running but its launches do not
    // execute.
    fun shutdown() {
        stop()
        scope.cancel()
    }

    // -----------------------------------------------------------------------
    // Schritt 1: Alle Devices abrufen
    // -----------------------------------------------------------------------

    private suspend fun fetchDevicesAndConnect() {
        // The mapping is loaded first so that requests arriving on the control channel can be
        // resolved. On failure no channel is opened; only a retry is scheduled.
        val success = fetchDeviceMappings()
        if (!success) {
            scheduleRetry()
            return
        }
        // Both connects only queue their WebSocket and return; the two channels open independently
        // of each other.
        connectControlChannel()
        connectEventsChannel()
    }

    // Returns true only if the HTTP status is successful and the body decodes as a device list.
    // Any exception, decoding errors included, is logged and yields false.
    private suspend fun fetchDeviceMappings(): Boolean {
        val base = httpBase(backendUrl)
        val url = "$base/api/devices"
        logI("GET $url ...")
        return try {
            val request = Request.Builder()
                .url(url)
                .header("x-auth-token", authToken)
                .build()
            // execute() blocks the IO thread; use closes the response, and return@use false makes
            // false the result of the whole block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    logW("GET /api/devices fehlgeschlagen: HTTP ${response.code} ${response.message}")
                    return@use false
                }
                val body = response.body?.string().orEmpty()
                // Only the first 500 characters of the body are logged.
                Log.d(TAG, "Response body (${body.length} chars): ${body.take(500)}")
                val devices = json.decodeFromString(
                    ListSerializer(Device.serializer()),
                    body
                )
                // Built in a separate map and then swapped in. Disabled devices add nothing, and
                // if two devices list the same interface ID, the device that comes later in the
                // list wins.
                val newMapping = mutableMapOf<String, Pair<String, InterfaceSettings>>()
                devices.filter { it.enabled }.forEach { device ->
                    device.interfaces.forEach { iface ->
                        newMapping[iface.id] = device.id to iface.settings
                        Log.d(
                            TAG,
                            "Interface gemappt: ${iface.id} -> device=${device.id} " +
                                "${iface.settings.socket}://${iface.settings.host}:${iface.settings.port}"
                        )
                    }
                }
                // Clearing first makes the fetched list authoritative: interfaces of devices that
                // vanished or were disabled since the last fetch are dropped.
                ifaceMappings.clear()
                ifaceMappings.putAll(newMapping)
                logI("Geraete geladen: ${devices.size} devices, ${newMapping.size} interfaces")
                true
            }
        } catch (e: Exception) {
            logE("Fehler beim Laden der Geraete von $url", e)
            false
        }
    }

    /**
     * Verarbeitet eine Nachricht auf dem /events-Kanal. Relevant sind nur
     * Geraete-Ereignisse (component == "devices", event in add/update/remove);
     * das vollstaendige Device-Objekt kommt direkt in args[0] (inkl. aller
     * Interface-UUIDs und -Settings), es muss also KEIN erneuter
     * GET /api/devices-Abruf gemacht werden, das Mapping wird inkrementell
     * gepflegt. Andere component/event-Kombinationen (dieser Kanal ist ein
     * Broadcast fuer alle Teilnehmer) werden ignoriert.
     */
    private fun handleEventsMessage(raw: String) {
        // Any parse failure becomes null and is logged, so no exception escapes into the OkHttp
        // listener callback that calls this method.
        val root = try {
            JSONObject(raw)
        } catch (e: Throwable) {
            null
        }
        if (root == null) {
            Log.w(TAG, "Events-Nachricht konnte nicht geparst werden: $raw")
            return
        }
        // Only events named in RELEVANT_DEVICE_EVENTS pass. Example: component "devices" with
        // event "delete" is dropped, and so is any message whose component is not "devices".
        val component = root.optString("component", "")
        val event = root.optString("event", "")
        if (component != "devices" ||
            RELEVANT_DEVICE_EVENTS.none { intent -> intent == event }
        ) {
            return
        }
        // The device object must be the first element of args; a missing args array or a
        // non-object first element gives null.
        val deviceJson = root.optJSONArray("args")?.optJSONObject(0)
        if (deviceJson == null) {
            logW("Events-Nachricht component=devices event=$event" + "" + raw.take(300))
            return
        }
        // Re-serialized to a string so the same Device serializer as the HTTP fetch can decode it.
        val device = try {
            json.decodeFromString(Device.serializer(), deviceJson.toString())
        } catch (e: Throwable) {
            logW("args[0] konnte nicht als Device geparst werden: ${e.message}")
            null
        }
        if (device == null) return
        // Only the three filtered events can reach here.
        when (event) {
            "remove" -> {
                // Only the interface IDs listed in the payload are removed; mapped interfaces of
                // this device that the payload omits stay in the map.
                device.interfaces.forEach { iface -> ifaceMappings.remove(iface.id) }
                logI(
                    "Geraet remove: ${device.id} (${device.interfaces.size} " +
                        "Interfaces entfernt) - Mapping jetzt ${ifaceMappings.size} Interfaces"
                )
            }
            "update", "add" -> {
                // Interfaces, die das Geraet nicht mehr hat, aus dem Mapping nehmen.
                ifaceMappings.entries.removeAll { (id, mapping) -> mapping.first == device.id && device.interfaces.none { it.id == id } }
                // Example: the map holds A and B for device d, and an enabled update lists A and
                // C. removeAll drops B, A is overwritten and C is added, so d maps exactly {A, C}.
                if (device.enabled) {
                    device.interfaces.forEach { iface ->
                        ifaceMappings[iface.id] = device.id to iface.settings
                    }
                    logI(
                        "Geraet $event: ${device.id} (${device.interfaces.size} " +
                            "Interfaces) - Mapping jetzt ${ifaceMappings.size} Interfaces"
                    )
                } else {
                    // Deaktivierte Geraete nicht bridgen. Loest keinen /api/devices-Abruf aus.
                    device.interfaces.forEach { iface -> ifaceMappings.remove(iface.id) }
                    // Stale interfaces were already removed by removeAll above; this branch also
                    // drops the ones still listed, so a disabled device has no entries left.
                    logI(
                        "Geraet $event aber enabled=false: ${device.id} - " +
                            "Interfaces aus Mapping entfernt (jetzt ${ifaceMappings.size})"
                    )
                }
            }
        }
    }

    /**
     * Schedules a full restart (device fetch plus control-channel and
     * events-channel connect) after a fixed 15 s delay - there is no
     * multi-step backoff, every retry waits the same amount of time.
     */
    private fun scheduleRetry() {
        // No retry is scheduled after stop().
        if (!running) return
        logI("Retry in 15s...")
        // Only fetchDevicesAndConnect() calls this, on failure, so each failing attempt leaves one
        // delayed coroutine behind.
        scope.launch {
            delay(15_000)
            // A fetch that fails again calls scheduleRetry() once more, so failures repeat every
            // 15 s until one succeeds or stop() is called.
            if (running) fetchDevicesAndConnect()
        }
    }

    // Assigned by the connect methods and set to null by stop() and handleChannelDown();
    // sendInfoUpdate() sends nothing while controlWs is null.
    private var controlWs: WebSocket? = null
    private var eventsWs: WebSocket? = null

    // Schritt 2: Control-Channel
    private fun connectControlChannel() {
        // A connect that was delayed past stop() returns here.
        if (!running) return

        // The info snapshot travels as URL-safe Base64 in the query, so the JSON needs no URL
        // escaping; later changes go out through sendInfoUpdate().
        val infoBase64 = buildConnectorInfoBase64()
        val base = wsBase(backendUrl)
        val wsUrl = "$base/api/system/connector?info=$infoBase64"
        logI("WS-Verbindung zu /connector: $wsUrl ...")
        val request = Request.Builder()
            .url(wsUrl)
            .header("x-auth-token", authToken)
            .build()
        // newWebSocket returns at once; the listener callbacks run later on OkHttp threads.
        controlWs = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                logI("Control-Channel verbunden (HTTP ${response.code})")
                // Only the control channel reports the backend as connected; the events channel
                // affects this flag only through handleChannelDown().
                onBackendConnectionChanged(true)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                logI("Control-Channel wird vom Server geschlossen (code=$code, reason=$reason), bestaetige...")
                // Echoing the close completes the close handshake; onClosed follows and triggers
                // the shared reconnect.
                safeCloseEcho(webSocket, code, reason, TAG)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "Control-Channel Nachricht empfangen: $text")
                // Each message gets its own coroutine because handling suspends and may start a
                // bridge, so messages are not necessarily processed in arrival order.
                scope.launch { handleControlMessage(text) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                logW("Control-Channel getrennt (code=$code, reason=$reason)")
                onBackendConnectionChanged(false)
                // onClosed and onFailure both route here; handleChannelDown() ignores every call
                // after the first per outage.
                handleChannelDown("Control-Channel")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                logE("Control-Channel Fehler (HTTP ${response?.code}): ${t.message}", t)
                onBackendConnectionChanged(false)
                handleChannelDown("Control-Channel")
            }
        })
    }

    // Schritt 2b: Events-Channel
    /**
     * Subscribes only to device lifecycle events (add/update/remove) of the
     * devices component; these drive the incremental mapping update in
     * handleEventsMessage().
     */
    private fun connectEventsChannel() {
        if (!running) return
        // Example: this yields intents%5B%5D=add&intents%5B%5D=update&intents%5B%5D=remove,
        // because Uri.encode escapes the brackets. The components parameter is appended below
        // without encoding.
        val intentQuery = RELEVANT_DEVICE_EVENTS.joinToString("&") { "${Uri.encode("intents[]")}=${Uri.encode(it)}" }
        val base = wsBase(backendUrl)
        val wsUrl = "$base/api/system/events?$intentQuery&components[]=devices"
        logI("WS-Verbindung zu /events: $wsUrl ...")
        val request = Request.Builder()
            .url(wsUrl)
            .header("x-auth-token", authToken)
            .build()
        eventsWs = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                logI("Events-Channel verbunden (HTTP ${response.code})")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                logI("Events-Channel wird vom Server geschlossen (code=$code, reason=$reason), bestaetige...")
                safeCloseEcho(webSocket, code, reason, TAG)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "Events-Channel Nachricht empfangen: $text")
                // Handled inline on the listener thread, so events are applied in the order they
                // arrive; handleEventsMessage() does not suspend.
                handleEventsMessage(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                logW("Events-Channel getrennt (code=$code, reason=$reason)")
                handleChannelDown("Events-Channel")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                logE("Events-Channel Fehler (HTTP ${response?.code}): ${t.message}", t)
                handleChannelDown("Events-Channel")
            }
        })
    }

    /**
     * If either channel goes down, both WebSockets are closed right away
     * and everything is reconnected together after 15 s.
     */
    private fun handleChannelDown(source: String) {
        // After stop() the channels are already closed and no reconnect is wanted.
        if (!running) return
        // The synchronized block makes the check-and-set atomic across the two channels' listener
        // threads, so only the first caller continues.
        synchronized(this) {
            if (reconnecting) return
            reconnecting = true
        }

        logW("$source getrennt -> Control- UND Events-Channel werden synchron neu verbunden")
        // Closing the sibling fires its onClosed later; that call finds reconnecting set and
        // returns.
        controlWs?.close(1000, "sibling channel down")
        controlWs = null
        eventsWs?.close(1000, "sibling channel down")
        eventsWs = null
        // A failure of only the events channel does not report the backend as disconnected in its
        // listener, so that is done here for both cases.
        onBackendConnectionChanged(false)

        // The flag is cleared before reconnecting, so a failure of the new channels can start
        // another round.
        scope.launch {
            delay(15_000)
            reconnecting = false
            if (running) fetchDevicesAndConnect()
        }
    }

    /**
     * Eine Nachricht auf dem Control-Channel ist ein BridgeRequest, also {
     * type, socket, uuid, iface }. Nur type == "request" mit socket == true
     * baut eine Bridge auf.
     */
    private suspend fun handleControlMessage(raw: String) {
        // Any decode failure is logged and the message is dropped without a reply.
        val msg = try {
            json.decodeFromString(BridgeRequest.serializer(), raw)
        } catch (e: Throwable) {
            Log.w(TAG, "Control-Nachricht konnte nicht geparst werden: $raw")
            return
        }
        // Only socket requests are bridged; every other control message is logged at debug level
        // and ignored.
        if (msg.type != "request" || !msg.socket) {
            Log.d(TAG, "Control-Nachricht ignoriert (type=${msg.type}, socket=${msg.socket})")
            return
        }

        logI("Bridge-Request empfangen: iface=${msg.iface} uuid=${msg.uuid}")

        // An unknown interface gets no answer on any channel, only a log line.
        val mapping = ifaceMappings[msg.iface]
        if (mapping == null) {
            logW(
                "Unbekanntes Interface angefragt: ${msg.iface} (nicht in " +
                    "aktuellem /api/devices-Mapping, ${ifaceMappings.size} " +
                    "Interfaces bekannt)"
            )
            return
        }
        val (deviceId, settings) = mapping

        // In bare mode the allowlist is skipped for every host.
        if (bareMode) {
            logW("Bare option aktiv -> Allowlist-Pruefung uebersprungen fuer ${settings.host}")
        } else {
            // The check receives settings.host exactly as it is stored in the mapping.
            val allowed = allowlist.isAllowed(settings.host)
            if (!allowed) {
                logW("Host nicht in Allowlist, Verbindung abgelehnt: ${settings.host}")
                return
            }
        }

        // The uuid and type=response in the query tie this WebSocket to the request it answers.
        val base = wsBase(backendUrl)
        val upstreamUrl =
            "$base/api/devices/$deviceId/interfaces/${msg.iface}?socket=true&uuid=${msg.uuid}&type=response"

        logI("Baue Bridge auf: $upstreamUrl <-> ${settings.socket}://${settings.host}:${settings.port}")

        // The uuid keys the job, so stop() can cancel it through activeBridges.
        val job = scope.launch { runBridge(upstreamUrl, settings) }
        activeBridges[msg.uuid] = job
        // The info update carries the new connection count; it is sent again when the bridge ends.
        sendInfoUpdate()
        onConnectionsChanged(activeBridges.size)
        // Runs when the job completes normally, fails or is cancelled, and may run on any thread.
        job.invokeOnCompletion {
            activeBridges.remove(msg.uuid)
            sendInfoUpdate()
            onConnectionsChanged(activeBridges.size)
            logI("Bridge beendet: uuid=${msg.uuid} iface=${msg.iface}")
        }
    }

    // -----------------------------------------------------------------------
    // Schritt 3: Bridge zwischen upstream WebSocket und lokalem Socket
    // -----------------------------------------------------------------------

    /*
     * Baut den Upstream-WebSocket auf und wartet, bis er geschlossen ist oder
     * fehlschlaegt. Binaerdaten werden 1:1 zwischen WebSocket und lokalem
     * Socket weitergereicht; endet der WebSocket, wird der lokale Socket
     * geschlossen.
     */
    private suspend fun runBridge(upstreamUrl: String, settings: InterfaceSettings) {
        // Carries the same auth header as the fetch and the two channels.
        val request = Request.Builder()
            .url(upstreamUrl)
            .header("x-auth-token", authToken)
            .build()

        // The bridge functions read this channel and write each array to the local socket.
        // UNLIMITED means a trySend into it never fails for lack of capacity.
        val incoming = Channel<ByteArray>(Channel.UNLIMITED)
        // Holds the local socket of the moment, so code outside the bridge coroutine can close it
        // through closeActiveSocket().
        val activeSocket = AtomicReference<Closeable?>(null)
        // runBridge() returns only once this completes or its coroutine is cancelled.
        val done = CompletableDeferred<Unit>()

        val ws = client.newWebSocket(
            request,
            BridgeWebSocketListener(upstreamUrl, this, settings, incoming, activeSocket, done)
        )

        try {
            // Cancellation throws here, and the finally block still runs.
            done.await()
        } finally {
            // Also when stop() cancels the bridge: closing the WebSocket ends the local socket too.
            try {
                ws.close(1000, null)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Spiegelt die Daten zwischen WebSocket und lokalem TCP/UDP-Socket.
     */
    internal suspend fun bridgeToLocalSocket(
        settings: InterfaceSettings,
        incoming: Channel<ByteArray>,
        bridgeSocket: WebSocket,
        activeSocket: AtomicReference<Closeable?>
    ) {
        // Runs on the IO dispatcher because connect, read, receive and send all block.
        withContext(Dispatchers.IO) {
            // Every value other than "udp" uses TCP.
            when (settings.socket) {
                "udp" -> bridgeUdp(settings, incoming, bridgeSocket, activeSocket)
                else -> bridgeTcp(settings, incoming, bridgeSocket, activeSocket)
            }
        }
    }

    private suspend fun bridgeTcp(
        settings: InterfaceSettings,
        incoming: Channel<ByteArray>,
        ws: WebSocket,
        activeSocket: AtomicReference<Closeable?>
    ) {
        // The socket is registered before connect(), so closeActiveSocket() can also abort a
        // pending connect.
        val socket = Socket()
        activeSocket.set(socket)
        Log.i(TAG, "TCP connect zu ${settings.host}:${settings.port} ...")
        try {
            socket.keepAlive = true
            // Times out after 10 s; the resulting SocketTimeoutException is mapped to ETIMEDOUT
            // below.
            socket.connect(InetSocketAddress(settings.host, settings.port), 10_000)
            Log.i(TAG, "TCP verbunden: ${settings.host}:${settings.port}")

            // Schreiben zum Geraet
            val writer = scope.launch(Dispatchers.IO) {
                try {
                    for (bytes in incoming) {
                        Log.v(
                            TRAFFIC_TAG,
                            "TCP -> Geraet ${settings.host}:${settings.port}: ${bytes.size} bytes"
                        )
                        // Flushed after each chunk so small messages reach the device without
                        // waiting for more data.
                        socket.getOutputStream().write(bytes)
                        socket.getOutputStream().flush()
                    }
                } catch (e: IOException) {
                    // Lokaler Socket geschlossen oder abgebrochen; das Lesen beendet die Bridge.
                    Log.w(TAG, "TCP Schreibfehler ${settings.host}:${settings.port}: ${e.message}")
                }
            }

            // Lesen vom Geraet
            val buffer = ByteArray(8192)
            val input = socket.getInputStream()
            // read() blocks. Closing the socket from elsewhere makes it throw, which leaves the
            // loop through the catch below.
            while (true) {
                val read = input.read(buffer)
                if (read == -1) {
                    Log.i(TAG, "TCP EOF von Geraet ${settings.host}:${settings.port} (Verbindung vom Geraet geschlossen)")
                    break
                }
                Log.v(
                    TRAFFIC_TAG,
                    "TCP <- Geraet ${settings.host}:${settings.port}: $read bytes, weiterleiten an WS"
                )
                // Copies only the bytes read because the buffer is reused: a 100-byte read from
                // the 8192-byte buffer sends exactly 100 bytes.
                ws.send(ByteString.of(*buffer.copyOf(read)))
            }
            writer.cancelAndJoin()
            // An EOF from the device ends the upstream side with the normal code 1000.
            ws.close(1000, null)
        } catch (e: IOException) {
            Log.e(
                TAG,
                "TCP Fehler ${settings.host}:${settings.port} (${e.javaClass.simpleName}): ${e.message}",
                e
            )
            // WS-Close-Code je nach Fehlerart
            val closeCode = when {
                // Example: a device that refuses the connection raises ConnectException, so the
                // WebSocket is closed with ECONNREFUSED.
                e is ConnectException -> CloseCodes.ECONNREFUSED
                e is SocketTimeoutException -> CloseCodes.ETIMEDOUT
                e is NoRouteToHostException -> CloseCodes.EHOSTUNREACH
                else -> CloseCodes.UNKNOWN
            }
            try { ws.close(closeCode, e.message) } catch (_: Throwable) {}
        } finally {
            // The reference is cleared only if it still points at this socket; closeActiveSocket()
            // may already have taken it.
            activeSocket.compareAndSet(socket, null)
            try { socket.close() } catch (_: Throwable) {}
            Log.i(TAG, "TCP Socket geschlossen: ${settings.host}:${settings.port}")
        }
    }

    private suspend fun bridgeUdp(
        settings: InterfaceSettings,
        incoming: Channel<ByteArray>,
        ws: WebSocket,
        activeSocket: AtomicReference<Closeable?>
    ) {
        // Unbound, so it gets an ephemeral local port, and replies from the device arrive on the
        // same socket.
        val datagram = DatagramSocket()
        activeSocket.set(datagram)
        Log.i(TAG, "" + "${settings.host}:${settings.port}")

        try {
            // Resolved once per bridge. An unknown host throws an IOException, which closes the
            // WebSocket with UNKNOWN.
            val address = InetAddress.getByName(settings.host)
            val writer = scope.launch(Dispatchers.IO) {
                try {
                    for (bytes in incoming) {
                        // Each channel element goes out as exactly one datagram.
                        datagram.send(DatagramPacket(bytes, bytes.size, address, settings.port))
                    }
                } catch (e: IOException) {
                    Log.w(TAG, "UDP Sendefehler ${settings.host}:${settings.port}: ${e.message}")
                }
            }
            val buffer = ByteArray(8192)
            // receive() blocks without observing cancellation; closing the socket makes it throw
            // and ends the loop through the catch.
            while (coroutineContext.isActive) {
                val packet = DatagramPacket(buffer, buffer.size)
                datagram.receive(packet)
                // packet.length is the size of the received datagram. Datagrams longer than the
                // 8192-byte buffer arrive truncated to 8192 bytes.
                ws.send(ByteString.of(*packet.data.copyOf(packet.length)))
            }
            writer.cancelAndJoin()
        } catch (e: IOException) {
            // Unlike TCP, every UDP IOException maps to the same close code.
            try { ws.close(CloseCodes.UNKNOWN, e.message) } catch (_: Throwable) {}
        } finally {
            activeSocket.compareAndSet(datagram, null)
            try { datagram.close() } catch (_: Throwable) {}
        }
    }

    // -----------------------------------------------------------------------
    // Hilfsfunktionen
    // -----------------------------------------------------------------------

    /**
     * Info-Objekt fuer das Backend: Version, Whitelist, Hostname aus [Build],
     * Netzwerk-Interfaces und Anzahl aktiver Bridges.
     */
    private fun buildInfoJson(): JSONObject {
        // Hostname: Leerzeichen werden durch _ ersetzt
        return JSONObject().apply {
            // Fixed version string, sent both in the handshake and in every info update.
            put("version", "0.1.0")
            put("whitelist", JSONArray(whitelistEntries))
            // Example: manufacturer "Maker" and model "Model 5" give "Maker-Model_5".
            put("hostname", "${Build.MANUFACTURER}-${Build.MODEL}".replace(" ", "_"))
            put("interfaces", buildInterfacesJson())
            // The count is taken at call time; the add and remove paths of each bridge call
            // sendInfoUpdate().
            put("connections", activeBridges.size)
        }
    }

    /**
     * Listet alle aktiven (hochgefahren und nicht loopback) Netzwerkschnittstellen
     * des Geraets auf, inkl. Name, IPv4-Adresse, Subnetzmaske und MAC-Adresse.
     */
    private fun buildInterfacesJson(): JSONArray {
        // Stays empty if enumeration returns null or throws.
        val result = JSONArray()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return result
            for (nic in Collections.list(interfaces)) {
                // Loopback interfaces and interfaces that are down are skipped.
                if (nic.isLoopback || !nic.isUp) continue
                // hardwareAddress may be null or throw; both cases end up as JSON null below.
                val mac = try {
                    nic.hardwareAddress
                } catch (_: Throwable) {
                    null
                }?.joinToString(":") { byte -> "%02x".format(byte) }
                // Adds one entry per IPv4 address, so a NIC with two IPv4 addresses yields two
                // entries. IPv6 addresses are skipped.
                for (ifaceAddr in nic.interfaceAddresses) {
                    val addr = ifaceAddr.address
                    if (addr is Inet4Address) {
                        result.put(JSONObject().apply {
                            put("name", nic.name)
                            put("address", addr.hostAddress)
                            put("netmask", prefixLengthToNetmask(ifaceAddr.networkPrefixLength))
                            put("mac", mac ?: JSONObject.NULL)
                        })
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Konnte Netzwerk-Interfaces nicht auflisten", e)
        }
        return result
    }

    private fun prefixLengthToNetmask(prefixLength: Short): String {
        val bits = if (prefixLength <= 0) 0 else (-1 shl (32 - prefixLength))
        // The shifts 24, 16, 8 and 0 take the octets from high to low.
        return listOf(24, 16, 8, 0).joinToString(".") { shift ->
            ((bits ushr shift) and 0xFF).toString()
        }
    }

    // URL_SAFE replaces + and / with - and _, and NO_WRAP avoids line breaks, so the text can go
    // straight into the query string.
    private fun buildConnectorInfoBase64(): String =
        Base64.encodeToString(
            buildInfoJson().toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP
        )

    /**
     * Sendet ein "info"-Event mit dem aktuellen [buildInfoJson]-Stand ueber
     * den bereits offenen Control-Channel (dieselbe Struktur wie beim
     * initialen ?info=-Handshake in connectControlChannel, beim Verbinden
     * wird sie hingegen ueber die URL statt ueber den Kanal uebertragen).
     */
    private fun sendInfoUpdate() {
        // Does nothing while no control channel exists.
        val ws = controlWs ?: return
        val message = JSONObject().apply {
            put("event", "info")
            put("info", buildInfoJson())
        }
        // send() only enqueues the message; its Boolean result is not checked.
        ws.send(message.toString())
    }

    private fun httpBase(url: String): String {
        val u = url.trim().trimEnd()
        return when {
            u.startsWith("ws://") -> "http://" + u.removePrefix("ws://")
            u.startsWith("wss://") -> "https://" + u.removePrefix("wss://")
            else -> u
        }
    }

    /** Backend-URL ohne Schema/Pfad/Port - dient als MQTT-Broker-Fallback. */
    private fun extractHost(url: String): String {
        // Example: "backend.local:8080" has no scheme that Uri can use for a host, so host is null
        // and the fallback below returns "backend.local".
        val parsed = try {
            Uri.parse(httpBase(url)).host
        } catch (_: Throwable) {
            null
        }
        if (parsed != null) return parsed
        return url.trim().trimEnd()
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("")
            .removePrefix("")
            .substringBefore('/')
            .substringBefore(':')
    }

    // The mirror image of httpBase(): http becomes ws, https becomes wss, and ws, wss or anything
    // else stays unchanged.
    private fun wsBase(url: String): String {
        val u = url.trim().trimEnd()
        return when {
            u.startsWith("http://") -> "ws://" + u.removePrefix("http://")
            u.startsWith("https://") -> "wss://" + u.removePrefix("https://")
            else -> u
        }
    }

    /**
     * Echoet den in onClosing() empfangenen Close-Code zurueck. Reservierte
     * Close-Codes (1005, 1006, 1015), die nicht selbst gesendet werden
     * duerfen, werden dabei durch 1000 ersetzt.
     */
    internal fun safeCloseEcho(webSocket: WebSocket, code: Int, reason: String, tag: String) {
        // Example: a close reported as 1005 (no status code) is echoed as 1000, while a code such
        // as 4000 is echoed unchanged.
        val echoCode = if (code in RESERVED_CLOSE_CODES) 1000 else code
        try {
            webSocket.close(echoCode, reason)
        } catch (t: Throwable) {
            Log.w(tag, "Echo-Close fehlgeschlagen (code=$echoCode, urspruenglich=$code)", t)
        }
    }

    companion object {
        private const val TAG = "ConnectorRuntime"
        private const val TRAFFIC_TAG = "BridgeTraffic"

        // Close-Codes, die nicht selbst gesendet werden duerfen
        private val RESERVED_CLOSE_CODES = setOf(1005, 1006, 1015)

        /**
         * Schliesst den aktuell offenen lokalen Socket sofort und setzt den
         * Verweis zurueck. Von [BridgeWebSocketListener] aus in onClosing,
         * onClosed und onFailure aufgerufen.
         */
        @Suppress("UNUSED_PARAMETER")
        fun closeActiveSocket(activeSocket: AtomicReference<Closeable?>, runtime: ConnectorRuntime, reason: String) {
            // getAndSet means the socket is closed only once, even when several listener callbacks
            // race.
            val socket = activeSocket.getAndSet(null) ?: return
            Log.i(TAG, "Schliesse lokalen Socket wegen WS-Ende ($reason)")
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }

        /**
         * Used both to filter incoming events and to build the subscription query, so the two
         * always match.
         */
        private val RELEVANT_DEVICE_EVENTS = listOf("add", "update", "remove")

        /**
         * Used when the port override is null or not positive.
         */
        private const val DEFAULT_MQTT_PORT = 1883

        private const val MDNS_PORT = 5353
        private const val MDNS_GROUP = "224.0.0.251"
        private const val SSDP_PORT = 1900
        private const val SSDP_GROUP = "239.255.255.250"
    }
}
