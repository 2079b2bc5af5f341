/*
 * Shows one page, given by the launching intent's "url" extra, in a full-screen WebView, and
 * closes at once if that extra is blank. A non-blank "token" extra is stored as an access_token
 * cookie before the page loads.
 */
package com.landenor.lingxi

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url") ?: ""
        val token = intent.getStringExtra("token") ?: ""
        if (url.isBlank()) { finish(); return }

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
        }
        setContentView(webView)

        // Pass the token as an auth cookie
        if (token.isNotBlank()) {
            CookieManager.getInstance().setAcceptCookie(true)
            // The cookie is set for this fixed host rather than the host of url, so only requests
            // to this host carry it.
            CookieManager.getInstance().setCookie("https://portal.example", "access_token=Bearer $token")
            CookieManager.getInstance().flush()
        }

        webView.loadUrl(url)
    }
}
