/*
 * Exposes one JavaScript-callable method that passes each token string unchanged to
 * onTokenChanged.
 */
package io.seltario.apps.android

import android.webkit.JavascriptInterface

class AuthTokenWebInterface(private val onTokenChanged: (String) -> Unit) {
    @JavascriptInterface
    fun onAuthTokenChanged(token: String) {
        onTokenChanged(token)
    }
}
