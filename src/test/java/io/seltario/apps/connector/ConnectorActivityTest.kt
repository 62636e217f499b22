/*
 * Drives the connector screen under Robolectric through the Compose rule. It checks that each
 * control writes its setting to SettingsStore, that Start and Stop send the matching service
 * intents, and that the log panel shows, exports and clears the service's lines. Saves and service
 * starts happen asynchronously, so every check waits up to 5 s through awaitStored or
 * nextServiceIntent rather than reading once.
 */
package io.seltario.apps.connector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectorActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ConnectorActivity>()
    private val app get() = compose.activity.application
    /**
     * app is read through the rule's activity, and lazy defers building the store until a test
     * first uses it, when the activity already exists.
     */
    private val store by lazy { SettingsStore(app) }

    /**
     * Polls the flow's first value inside runBlocking on each check and fails once 5,000 ms pass
     * without a match.
     */
    private fun <T> awaitStored(flow: Flow<T>, value: T) =
        compose.waitUntil(5_000) { runBlocking { flow.first() } == value }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun nextServiceIntent(): Intent {
        // peekNextStartedService leaves the intent queued; nextStartedService then removes it, so
        // successive calls return the sent intents in order.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    @Test
    fun eachControlSavesItsSetting() {
        // Seeds known values so each click below flips to a predictable result; for example, mDNS
        // starts true, so one click must store false.
        runBlocking {
            store.saveConnectorEnabled(true)
            store.saveBareMode(false)
            store.saveMdnsEnabled(true)
            store.saveSsdpEnabled(true)
            store.saveMqttEnabled(false)
        }
        click("Connector aktiv")
        awaitStored(store.connectorEnabledFlow, false)
        // Switching the connector off also sends ACTION_STOP; switching it back on is checked only
        // through the stored value.
        assertEquals(BridgeForegroundService.ACTION_STOP, nextServiceIntent().action)
        click("Connector aktiv")
        awaitStored(store.connectorEnabledFlow, true)
        click("Bare-Modus (ohne Allowlist)")
        awaitStored(store.bareModeFlow, true)
        click("mDNS")
        awaitStored(store.mdnsEnabledFlow, false)
        click("SSDP")
        awaitStored(store.ssdpEnabledFlow, false)
        click("MQTT")
        awaitStored(store.mqttEnabledFlow, true)

        // The allowlist field is found by part of its label; the newline-separated text must be
        // stored exactly as typed.
        compose.onNodeWithText("Allowlist (ein Host", substring = true).performTextReplacement("hub.local\n10.0.0.0/8")
        awaitStored(store.allowlistTextFlow, "hub.local\n10.0.0.0/8")
        compose.onNodeWithText("MQTT-Port").performTextReplacement("1884")
        awaitStored(store.mqttPortFlow, 1884)
        compose.onNodeWithText("MQTT-Port").performTextReplacement("18x4")
        // Saves run in order, so once the host is stored an invalid port would have been too.
        compose.onNodeWithText("MQTT-Host").performTextReplacement("broker.lan")
        awaitStored(store.mqttHostFlow, "broker.lan")
        // The port is still 1884, so the non-numeric "18x4" was never saved.
        assertEquals(1884, runBlocking { store.mqttPortFlow.first() })
    }

    @Test
    fun startSendsTheStoredSettingsAndStopTheStopIntent() {
        runBlocking {
            store.saveConnectorEnabled(true)
            store.saveBackendUrl("http://127.0.0.1:9")
            store.saveAllowlistText("hub.local")
            store.saveAuthToken("tok")
            store.saveMqttPort(1885)
        }
        // Clicks Start only after the screen shows every seeded value, so the intent is built from
        // the loaded settings.
        for (shown in listOf("http://127.0.0.1:9", "hub.local", "1885")) {
            compose.waitUntil(5_000) { compose.onAllNodesWithText(shown, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        click("Start")
        val start = nextServiceIntent()
        assertEquals(BridgeForegroundService.ACTION_START, start.action)
        assertEquals("http://127.0.0.1:9", start.getStringExtra(BridgeForegroundService.EXTRA_BACKEND_URL))
        assertEquals("hub.local", start.getStringExtra(BridgeForegroundService.EXTRA_ALLOWLIST_TEXT))
        assertEquals("tok", start.getStringExtra(BridgeForegroundService.EXTRA_AUTH_TOKEN))
        // The default of 0 makes a missing extra fail the check instead of matching.
        assertEquals(1885, start.getIntExtra(BridgeForegroundService.EXTRA_MQTT_PORT, 0))
        click("Stop")
        assertEquals(BridgeForegroundService.ACTION_STOP, nextServiceIntent().action)
    }

    @Test
    fun logShowsServiceLinesExportsAndClears() {
        // The log lives on the service class rather than on one instance, so it is cleared first
        // to keep only this test's lines.
        BridgeForegroundService.clearLog()
        // A separate service instance is created, sent a stop command and destroyed, which writes
        // the manual-stop line the screen must then show.
        Robolectric.buildService(BridgeForegroundService::class.java).create()
            .withIntent(Intent(app, BridgeForegroundService::class.java).setAction(BridgeForegroundService.ACTION_STOP))
            .startCommand(0, 1).destroy()
        compose.onNodeWithText("Bridge gestoppt (manuell)", substring = true).assertExists()

        val document = Uri.parse("content://documents/connector-log.txt")
        val written = ByteArrayOutputStream()
        // Writes the export makes to this document URI land in written.
        shadowOf(compose.activity.contentResolver).registerOutputStream(document, written)
        click("Exportieren")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // Returning RESULT_OK with the document URI acts as the user choosing a file in the
        // picker.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        // The exported text must end with the message preceded by two spaces, and the write is
        // asynchronous, hence the wait.
        compose.waitUntil(5_000) { written.toString().endsWith("  Bridge gestoppt (manuell)") }

        click("Leeren")
        compose.onNodeWithText("Bridge gestoppt (manuell)", substring = true).assertDoesNotExist()
    }
}
