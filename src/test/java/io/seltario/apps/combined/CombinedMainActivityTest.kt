package io.seltario.apps.combined

import android.content.Intent
import io.seltario.apps.connector.BridgeForegroundService
import io.seltario.apps.connector.SettingsStore
import io.seltario.apps.stubs.HostNetwork
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CombinedMainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun awaitStart(): Intent {
        HostNetwork.waitFor { shadowOf(app).peekNextStartedService() != null }
        // Consumes the intent, so a later nextStartedService only sees newer starts.
        return shadowOf(app).nextStartedService
    }

    private fun awaitLog(text: String) =
        HostNetwork.waitFor { ShadowLog.getLogsForTag("CombinedMainActivity").any { text in it.msg } }

    @Test
    fun serverConnectedSeedsTheAllowlistAndStartsTheBridgeOncePerConfiguration() {
        HostNetwork.connectWifi(app, address = "192.0.2.23")
        val store = SettingsStore(app)
        runBlocking {
            store.saveAllowlistText("")
            store.saveConnectorEnabled(true)
        }
        val activity = Robolectric.buildActivity(CombinedMainActivity::class.java).setup().get()
        activity.onServerConnected("http", "127.0.0.1", 9)
        val start = awaitStart()
        assertEquals(BridgeForegroundService.ACTION_START, start.action)
        assertEquals("http://127.0.0.1:9", start.getStringExtra(BridgeForegroundService.EXTRA_BACKEND_URL))
        assertEquals("192.0.2.0/24", start.getStringExtra(BridgeForegroundService.EXTRA_ALLOWLIST_TEXT))
        assertEquals("http://127.0.0.1:9", runBlocking { store.backendUrlFlow.first() })
        assertEquals("192.0.2.0/24", runBlocking { store.allowlistTextFlow.first() })

        // The service is started with the captured intent, so a bridge is running when the
        // repeated connect is checked.
        val service = Robolectric.buildService(BridgeForegroundService::class.java, start).create().startCommand(0, 1)
        try {
            activity.onServerConnected("http", "127.0.0.1", 9)
            awaitLog("Konfiguration unveraendert")
            assertNull(shadowOf(app).nextStartedService)

            activity.onAuthTokenReceived("neuer-token")
            assertEquals("neuer-token", awaitStart().getStringExtra(BridgeForegroundService.EXTRA_AUTH_TOKEN))

            runBlocking { store.saveConnectorEnabled(false) }
            activity.onServerConnected("http", "127.0.0.1", 9)
            awaitLog("Connector ist global deaktiviert")
            assertNull(shadowOf(app).nextStartedService)
        } finally {
            service.destroy()
            runBlocking { store.saveConnectorEnabled(true) }
        }
    }
}
