/*
 * Gives each service test Wi-Fi and an empty service log before it runs, then destroys the service
 * and shuts the backend after. The service controller is created lazily on the first start, stop
 * or command. Each command passes a fresh startId, counting up from 1.
 */
package io.seltario.apps.connector

import android.app.Application
import android.content.Intent
import io.seltario.apps.stubs.BackendStub
import io.seltario.apps.stubs.HostNetwork
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** BridgeForegroundService on Wi-Fi against the stand-in backend, driven by the app's own start intent. */
abstract class ServiceTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * start puts this token into its intent, so the backend's x-auth-token check passes.
     */
    protected val backend = BackendStub(token = "secret")
    protected val service by lazy { Robolectric.buildService(BridgeForegroundService::class.java).create() }
    private var startId = 0

    @Before
    fun connectWifi() {
        HostNetwork.connectWifi(app)
        BridgeForegroundService.clearLog()
    }

    @After
    fun tearDown() {
        service.destroy()
        backend.close()
    }

    protected fun start(
        allowlist: String = "",
        bare: Boolean = false,
        mdns: Boolean = false,
        ssdp: Boolean = false,
        mqtt: Boolean = false,
        mqttHost: String = "",
        mqttPort: Int = 1883,
    ) = command(
        BridgeForegroundService.startIntent(app, backend.url, allowlist, backend.token, bare, mdns, ssdp, mqtt, mqttHost, mqttPort)
    )

    protected fun stop() = command(Intent(app, BridgeForegroundService::class.java).setAction(BridgeForegroundService.ACTION_STOP))

    protected fun command(intent: Intent) {
        // The pre-increment gives the first command startId 1, and each later command a higher
        // one.
        service.withIntent(intent).startCommand(0, ++startId)
    }

    /**
     * Reads the flow's current value without waiting; awaitLog polls it until a line contains the
     * text.
     */
    protected fun log() = BridgeForegroundService.logEntriesFlow.value.map { it.message }

    protected fun awaitLog(text: String) = HostNetwork.waitFor { log().any { text in it } }
}
