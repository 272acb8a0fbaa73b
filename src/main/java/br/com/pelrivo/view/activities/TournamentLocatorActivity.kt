/*
 * Shows a tournament locator web page inside a WebView, once an internet check passes. onCreate
 * hands verifyInternetAndLoadView a block that inflates the layout, opens a progress dialog and
 * configures the WebView. Configuration attaches the page and chrome clients and applies settings,
 * then starts the load. The page client closes the dialog when loading ends, and the chrome client
 * answers location prompts.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity

class TournamentLocatorActivity : BaseMenuActivity() {
    /**
     * Closes the progress dialog that onCreate opens, once the page has finished loading.
     */
    inner class CustomWebViewClient(val activity: TournamentLocatorActivity) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            setProgressDialogStatus(false)
            super.onPageFinished(view, url)
        }

        // Leave certificate errors to the platform's default handling
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            setProgressDialogStatus(false)
            super.onReceivedSslError(view, handler, error)
        }
    }

    /**
     * Grants geolocation only to the locator's own https page, and refuses any other origin the
     * WebView is led to. The final false keeps WebView from remembering the answer, so each
     * request comes back here.
     */
    private class MyChrome : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            val isLocatorPage = Uri.parse(origin ?: "").let { it.scheme == "https" && it.host == "locator.wizards.com" }
            callback?.invoke(origin, isLocatorPage, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_tournament_locator)

        verifyInternetAndLoadView {
            // The layout must be inflated first, because configureWebView looks the WebView up by
            // id.
            setContentView(R.layout.activity_tournament_locator)

            // The dialog stays open until CustomWebViewClient closes it.
            setProgressDialogStatus(true)

            configureWebView()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("TournamentLocator", "TournamentLocatorActivity")
    }

    private fun configureWebView() {
        this.findViewById<WebView>(R.id.webview).webViewClient = CustomWebViewClient(this)

        this.findViewById<WebView>(R.id.webview).settings.apply {
            setGeolocationEnabled(true)
            setDatabaseEnabled(true)
            setDomStorageEnabled(true)
            setJavaScriptEnabled(true)
            setJavaScriptCanOpenWindowsAutomatically(true)
            setAllowFileAccess(true)
            setUseWideViewPort(true)
            setAppCacheEnabled(true)
            // A cached copy is used even when stale, and the network is used only when nothing is
            // cached.
            setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
            setUseWideViewPort(true)
            setBuiltInZoomControls(false)
        }

        this.findViewById<WebView>(R.id.webview).webChromeClient = MyChrome()
        // Loading comes last, so the clients and settings are already in place for the first
        // request.
        loadWebsite()
    }

    private fun loadWebsite() {
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()

        // getActiveNetworkInfo gives null when no network is active, and then no URL is loaded.
        if(networkInfo != null && networkInfo.isConnected ){
            this.findViewById<WebView>(R.id.webview).loadUrl("https://locator.wizards.com")
        }
    }
}
