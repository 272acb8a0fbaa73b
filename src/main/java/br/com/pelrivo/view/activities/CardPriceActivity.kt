/*
 * Opens a card-price web page inside a WebView, titled with the source name. newIntent packs the
 * URL and SOURCE extras. onCreate shows a progress indicator, sets the title and configures the
 * WebView, which then loads the URL if a connected network is present. The inner WebViewClient
 * hides the indicator when a page finishes or an SSL error is reported.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslError
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import br.com.pelrivo.R

import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.BaseViewModel

class CardPriceActivity : BaseActivity() {

    private lateinit var viewModel: BaseViewModel
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        verifyInternetAndLoadView {
            setContentView(R.layout.activity_card_price)
            setupCloseButton()
            // The indicator stays up until CustomWebViewClient reports a finished page or an SSL
            // error.
            setProgressDialogStatus(true)
            val extras = intent.extras
            title = extras?.getString(SOURCE)
            configureWebView()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("CardPrice", "CardPriceActivity")
    }

    private fun configureWebView() {
        findViewById<WebView>(R.id.webview).webViewClient = CustomWebViewClient(this)
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(true)
        // Cached resources are used whenever available, even if expired, and the network only
        // otherwise.
        findViewById<WebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webview).settings.builtInZoomControls = false

        loadWebsite()
    }

    private fun loadWebsite() {
        // Checks the active network first; if there is none, or it is not connected, no URL is
        // loaded.
        val connectivityManager = this.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        if (activeNetworkInfo != null) {
            val isConnected = activeNetworkInfo.isConnected
            if (isConnected) {
                val extras = intent.extras
                findViewById<WebView>(R.id.webview).loadUrl(extras?.getString(URL))
            }
        }
    }

    /**
     * As an inner class, its calls to setProgressDialogStatus go to the enclosing activity.
     */
    inner class CustomWebViewClient(val activity: CardPriceActivity) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            setProgressDialogStatus(false)
            super.onPageFinished(view, url)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            setProgressDialogStatus(false)
            // The error is handed to the default WebViewClient handling after the indicator is
            // hidden.
            super.onReceivedSslError(view, handler, error)
        }
    }

    companion object {
        const val SOURCE = "source"
        const val URL = "url"

        fun newIntent(context: Context, url: String, source: String): Intent {
            val intent = Intent(context, CardPriceActivity::class.java)
            intent.putExtra(SOURCE, source)
            intent.putExtra(URL, url)
            return intent
        }
    }
}
