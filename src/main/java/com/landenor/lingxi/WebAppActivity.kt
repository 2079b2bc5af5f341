/*
 * Hosts a server web app in one WebView with a native bottom tab bar. onCreate reads the stored
 * token from shared preferences, sets it as a cookie for the server URL, builds the WebView and
 * one TextView per entry in tabs, then opens the second tab. selectTab recolours every tab, loads
 * the server URL plus that tab's path, and sends the token as an Authorization header only on the
 * first load, so later loads rely on the cookie. Back presses walk the WebView history before
 * leaving the activity.
 */
package com.landenor.lingxi

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class WebAppActivity : AppCompatActivity() {
    private val baseUrl = Config.serverUrl
    private lateinit var webView: WebView
    private lateinit var tabBar: LinearLayout
    /**
     * Stays empty when no token is stored, in which case the cookie and header carry "Bearer "
     * with nothing after it.
     */
    private var token = ""
    /**
     * Lets selectTab attach the Authorization header to the first loadUrl call only.
     */
    private var firstLoad = true

    private data class Tab(val label: String, val path: String)

    /**
     * A tab's position here is also its child index in tabBar and the index passed to selectTab.
     */
    private val tabs = listOf(
        Tab("我的", "/mine"),
        Tab("三味书屋", "/study"),
        Tab("知识库", "/intelligence"),
        Tab("设置", "/settings")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("lingxi_prefs", MODE_PRIVATE)
        token = prefs.getString("jwt_token", "") ?: ""

        // Set the auth cookie for the server URL
        try {
            // Set before any page loads so the first request already carries the cookie. flush
            // writes it to storage. Any exception is ignored so the activity still opens.
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setCookie(baseUrl, "access_token=Bearer $token")
                flush()
            }
        } catch (e: Exception) { }

        // Root layout
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#0f172a"))
        }

        // WebView
        webView = WebView(this).apply {
            // Height 0 with weight 1 gives the WebView all the height the 56dp tab bar leaves.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning false keeps every navigation inside this WebView instead of
                    // handing links to another app.
                    return false
                }
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    Toast.makeText(this@WebAppActivity, "页面加载失败，请检查网络", Toast.LENGTH_SHORT).show()
                }
            }
            webChromeClient = WebChromeClient()
        }

        // Bottom tab bar
        tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)
            )
            setBackgroundColor(Color.parseColor("#1e293b"))
        }

        root.addView(webView)
        root.addView(tabBar)
        setContentView(root)

        // Build tab buttons
        tabs.forEachIndexed { i, tab ->
            tabBar.addView(TextView(this).apply {
                text = tab.label
                textSize = 13f
                // Index 1 starts highlighted to match the selectTab(1) call at the end of
                // onCreate.
                setTextColor(Color.parseColor(if (i == 1) "#818cf8" else "#94a3b8"))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                setOnClickListener { selectTab(i) }
            })
        }

        // Load default tab
        selectTab(1) // 三味书屋 default
    }

    private fun selectTab(i: Int) {
        // Highlight active tab
        for (j in 0 until tabBar.childCount) {
            (tabBar.getChildAt(j) as TextView).setTextColor(
                Color.parseColor(if (j == i) "#818cf8" else "#94a3b8")
            )
        }
        val url = "$baseUrl${tabs[i].path}"
        val headers = if (firstLoad) mapOf("Authorization" to "Bearer $token") else emptyMap()
        firstLoad = false
        webView.loadUrl(url, headers)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /**
     * Converts dp to pixels, truncating any fraction; for example, 56 at density 2.75 gives 154.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
