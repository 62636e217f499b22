/*
 * Runs a launcher screen that searches the local network for DNS-SD "_http._tcp" services, lists
 * each resolved one and shows the chosen server's web app in a WebView. Found services go from the
 * NsdManager listeners through resolve() onto the UI thread and into the ServiceAdapter. A tap on
 * a row, the add-server dialog, quick connect and the cloud button all end in connect(), which
 * loads the URL, saves it in SharedPreferences and calls the open hook. showDiscovery() and load()
 * switch between the two views. Subclasses extend the activity through three open hooks: extra
 * menu actions, a connect callback and an auth-token callback.
 */
package io.seltario.apps.android

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * App-Shell: sucht per NSD nach Servern im LAN, verbindet sich mit einem davon
 * und zeigt dessen Web-App in einer WebView.
 */
open class MainActivity : ComponentActivity() {

    /**
     * All lateinit views and the NsdManager are assigned in onCreate, so touching them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var discoveryContainer: View
    private lateinit var statusText: TextView
    private lateinit var retryButton: Button
    private lateinit var quickConnectButton: Button
    private lateinit var serviceAdapter: ServiceAdapter
    private lateinit var nsdManager: NsdManager
    /**
     * Holds the listener of the search in progress, or null when none runs; stopDiscovery() needs
     * this same instance to stop it.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /** URL, deren Laden zuletzt fehlschlug - der Retry-Button laedt sie erneut. */
    private var failedUrl: String? = null

    /**
     * Lazy because the activity has no usable context while its fields are initialised; the first
     * access happens in onCreate or later.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /**
     * Posted with a delay by startDiscovery(). It only replaces the status text while the list is
     * still empty, so a "found" count is never overwritten.
     */
    private val noServerFound = Runnable {
        if (serviceAdapter.itemCount == 0) statusText.text = "Keine Server gefunden"
    }

    /** Zusaetzliche Menue-Eintraege (Text, Aktion) fuer abgeleitete Activities. */
    open fun extraMenuActions(): List<Pair<String, () -> Unit>> = emptyList()

    /** Wird aufgerufen, sobald die WebView einen Server laedt. */
    open fun onServerConnected(scheme: String, host: String, port: Int) {}

    /** Wird mit jedem Auth-Token aufgerufen, den die Web-App meldet. */
    open fun onAuthTokenReceived(token: String) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        discoveryContainer = findViewById(R.id.discoveryContainer)
        statusText = findViewById(R.id.statusText)
        retryButton = findViewById(R.id.retryButton)
        quickConnectButton = findViewById(R.id.quickConnectButton)
        nsdManager = getSystemService(NsdManager::class.java)

        serviceAdapter = ServiceAdapter { connect(it.scheme, it.host, it.port) }
        findViewById<RecyclerView>(R.id.serviceList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = serviceAdapter
        }

        // JavaScript must be on for the page to call the two interfaces registered below, which it
        // sees as the globals Android and AndroidAuth.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        // Tokens that the page reports are forwarded to the open onAuthTokenReceived hook, which
        // does nothing in this base class.
        webView.addJavascriptInterface(AuthTokenWebInterface { onAuthTokenReceived(it) }, "AndroidAuth")
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failure of the top-level document switches back to the discovery view; a
                // failing image or script leaves the page on screen.
                if (!request.isForMainFrame) return
                Log.w(TAG, "Laden fehlgeschlagen: ${request.url} (${error.description})")
                failedUrl = request.url.toString()
                // showDiscovery() hides the retry button, so it must run before the button is made
                // visible again below.
                showDiscovery()
                statusText.text = "Fehler beim Laden: ${error.description}"
                retryButton.visibility = View.VISIBLE
            }
        }

        // Retry reloads the exact failed URL without going through connect(), so neither the saved
        // last server nor onServerConnected is touched again.
        retryButton.setOnClickListener { failedUrl?.let { load(it) } }
        // The saved URL is parsed again by connectTo(), and its boolean result is ignored here.
        // showDiscovery() only shows this button when a URL is saved.
        quickConnectButton.setOnClickListener { prefs.getString(KEY_LAST_SERVER, null)?.let { connectTo(it) } }
        findViewById<Button>(R.id.cloudConnectButton).setOnClickListener {
            // A URL stored under KEY_CLOUD_URL takes precedence over the built-in CLOUD_URL.
            connectTo(prefs.getString(KEY_CLOUD_URL, null) ?: CLOUD_URL)
        }
        findViewById<Button>(R.id.menuButton).apply {
            setOnClickListener { showMenu(it) }
            // A long press opens the about dialog; returning true consumes the event, so no click
            // follows it.
            setOnLongClickListener { showAboutDialog(); true }
        }

        // Ohne diese Berechtigung postet WebAppInterface keine Benachrichtigungen.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asked only on first creation, not after a recreation such as rotation, and only from
            // API 33, where this runtime permission exists.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // A search starts on every create; onDestroy pairs with it by stopping the search.
        showDiscovery()
        startDiscovery()
    }

    override fun onDestroy() {
        // Stops the NSD search before the activity goes away; stopDiscovery() does nothing when no
        // search runs.
        stopDiscovery()
        super.onDestroy()
    }

    private fun startDiscovery() {
        statusText.text = "Suche nach Servern im Netzwerk..."
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "Suche gestartet: $serviceType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "Dienst gefunden: ${serviceInfo.serviceName}")
                // Each found service is resolved on its own. Lost services are only logged and
                // stay in the list until a rescan clears it.
                resolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "Dienst verschwunden: ${serviceInfo.serviceName}")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "Suche beendet: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Suche konnte nicht starten (Fehler $errorCode)")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Suche konnte nicht beendet werden (Fehler $errorCode)")
            }
        }
        // Stored before discoverServices is called, so stopDiscovery() can reach this listener
        // even if the start later fails.
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        // Removing any pending check first means a rescan restarts the timer instead of leaving
        // two checks queued.
        statusText.removeCallbacks(noServerFound)
        statusText.postDelayed(noServerFound, NO_SERVER_DELAY_MS)
    }

    private fun stopDiscovery() {
        // Clearing the field before stopping makes repeated calls stop each listener at most once.
        val listener = discoveryListener ?: return
        discoveryListener = null
        // NsdManager throws if the listener is not registered, for instance after a failed start;
        // the error is logged instead of propagated.
        runCatching { nsdManager.stopServiceDiscovery(listener) }
            .onFailure { Log.w(TAG, "Suche konnte nicht beendet werden", it) }
    }

    /**
     * The deprecated single-shot resolveService is used on every API level; only the deprecation
     * warning is suppressed.
     */
    @Suppress("DEPRECATION")
    private fun resolve(info: NsdServiceInfo) {
        nsdManager.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "Aufloesen fehlgeschlagen: ${serviceInfo.serviceName} (Fehler $errorCode)")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // A resolved service without a host address is dropped without a message.
                val address = serviceInfo.host?.hostAddress ?: return
                // NsdServiceInfo.hostname exists only from API 35; on older devices the service is
                // stored without a hostname.
                val hostname = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) serviceInfo.hostname else null
                val service = DiscoveredService(serviceInfo.serviceName, address, serviceInfo.port, hostname = hostname)
                // The adapter and the status text are changed only on the UI thread, whichever
                // thread delivers the resolution.
                runOnUiThread {
                    // addIfAbsent reports whether the service was new; a duplicate leaves the
                    // count text unchanged.
                    if (serviceAdapter.addIfAbsent(service)) {
                        statusText.text = "${serviceAdapter.itemCount} Server gefunden"
                    }
                }
            }
        })
    }

    /**
     * Each call also decides whether quick connect is offered, based on the currently saved last
     * server.
     */
    private fun showDiscovery() {
        webView.visibility = View.GONE
        retryButton.visibility = View.GONE
        discoveryContainer.visibility = View.VISIBLE
        quickConnectButton.visibility =
            if (prefs.getString(KEY_LAST_SERVER, null) != null) View.VISIBLE else View.GONE
    }

    /**
     * Serves both new connections and retries. It stores nothing and does not call any hook.
     */
    private fun load(url: String) {
        discoveryContainer.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    private fun connect(scheme: String, host: String, port: Int) {
        val url = "$scheme://$host:$port"
        Log.i(TAG, "Verbinde mit $url")
        load(url)
        // The URL is saved before the hook runs, so quick connect offers the last requested server
        // even if loading it fails later.
        prefs.edit().putString(KEY_LAST_SERVER, url).apply()
        onServerConnected(scheme, host, port)
    }

    /**
     * Verbindet mit einer eingegebenen Adresse: ohne Schema gilt http, ohne Port
     * der Standard-Port des Schemas. Liefert false, wenn die Adresse nicht lesbar ist.
     */
    private fun connectTo(address: String): Boolean {
        val text = address.trim()
        val uri = Uri.parse(if (text.contains("://")) text else "http://$text")
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        if ((scheme != "http" && scheme != "https") || host.isNullOrBlank()) return false
        val port = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80
        connect(scheme, host, port)
        return true
    }

    private fun showMenu(anchor: View) {
        val content = layoutInflater.inflate(R.layout.menu_dropdown, null)
        // Focusable, so the popup takes key input and Back dismisses it.
        val popup = PopupWindow(this, null, 0, R.style.PopupMenuTheme).apply {
            contentView = content
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isFocusable = true
        }
        // Every entry closes the popup before its action runs, so an action that opens a dialog or
        // an activity does not leave the menu showing.
        fun entry(view: View, action: () -> Unit) = view.setOnClickListener {
            popup.dismiss()
            action()
        }
        entry(content.findViewById(R.id.menuAddServer)) { showAddServerDialog() }
        entry(content.findViewById(R.id.menuRescan)) {
            // Rescan order: stop the old listener, empty the list, show the list view, then start
            // a fresh search with its own no-server timer.
            stopDiscovery()
            serviceAdapter.clear()
            showDiscovery()
            startDiscovery()
        }
        entry(content.findViewById(R.id.menuClearCache)) {
            // true also deletes cached files on disk, not only in memory; the reload then fetches
            // the current page again.
            webView.clearCache(true)
            webView.reload()
        }
        val container = content.findViewById<LinearLayout>(R.id.menuContainer)
        // Subclass entries are added after the built-in ones, in list order, each inflated into
        // the menu container.
        for ((label, action) in extraMenuActions()) {
            val item = layoutInflater.inflate(R.layout.menu_dropdown_item, container, false) as TextView
            item.text = label
            entry(item, action)
            container.addView(item)
        }
        popup.showAsDropDown(anchor)
    }

    private fun showAddServerDialog() {
        val input = EditText(this).apply {
            hint = "Adresse, z.B. server.local:8080"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        AlertDialog.Builder(this)
            .setTitle("Server hinzufuegen")
            .setView(input)
            .setPositiveButton("Verbinden") { _, _ ->
                if (!connectTo(input.text.toString())) {
                    Toast.makeText(this, "Ungueltige Adresse", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun showAboutDialog() {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        Dialog(this, R.style.LongPressMenuDialogTheme).apply {
            setContentView(R.layout.dialog_about)
            findViewById<TextView>(R.id.aboutAppName).setText(R.string.app_name)
            findViewById<TextView>(R.id.aboutVersion).text = "Version $version"
            findViewById<TextView>(R.id.aboutText).text =
                "Findet Server im lokalen Netzwerk und zeigt ihre Web-App an."
        }.show()
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val SERVICE_TYPE = "_http._tcp"
        private const val NO_SERVER_DELAY_MS = 10_000L
        /**
         * Also read by showDiscovery() to decide whether quick connect is offered.
         */
        private const val KEY_LAST_SERVER = "last_server_url"

        /** SharedPreferences der App-Shell. */
        const val PREFS_NAME = "app_shell"

        /** Ersetzt in [PREFS_NAME] die Cloud-Adresse [CLOUD_URL]. */
        const val KEY_CLOUD_URL = "cloud_url"
        const val CLOUD_URL = "https://cloud.example.com"
    }
}
