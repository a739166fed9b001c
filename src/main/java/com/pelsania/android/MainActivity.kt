/*
 * Shows the site full screen in a WebView with JavaScript and DOM storage on. It loads a forwarded
 * "click_action" page when the launching intent carries one, and the configured website URL
 * otherwise.
 */
package com.pelsania.android

import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen is the site that SplashActivity preloads, with the same settings
        webView = WebView(this)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        // Keep links inside the app
        webView.webViewClient = WebViewClient()
        // The WebView is the content view's only child, and the tests find it there as child 0.
        setContentView(webView)

        // A forwarded "click_action" is the page to open, else the website URL
        webView.loadUrl(intent.getStringExtra("click_action") ?: getString(R.string.website_url))
    }
}
