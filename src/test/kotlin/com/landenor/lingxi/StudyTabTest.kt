/*
 * Tests the study tab. It checks the dashboard counts and entries from the stub's sample data, and
 * that an entry opens WebViewActivity with its url and token. It also checks that the web-app
 * button opens WebAppActivity. That activity loads /study with a bearer header and no mixed
 * content, and its tab bar switches the page.
 */
package com.landenor.lingxi

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StudyTabTest : StubTest() {
    /**
     * The content's first child is either the WebView itself or a container whose first child is
     * the WebView.
     */
    private fun <T : Activity> webViewOf(type: Class<T>, intent: Intent): WebView {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        return content as? WebView ?: (content as ViewGroup).getChildAt(0) as WebView
    }

    @Test fun dashboardShowsCountsAndEntriesWhichOpenInWebViews() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tabStudy).performClick()
        val date = activity.findViewById<TextView>(R.id.studyDate)
        waitUntil { date.text.isNotEmpty() }
        // The stub reports today's date, so this compares against the date when the test runs.
        assertEquals(LocalDate.now().toString(), date.text.toString())
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // No shares are made in this test, so collections read 0; the other counts are the sizes
        // of the sample lists.
        assertEquals(listOf("收藏 0", "AI热点 2", "GitHub 3", "Gitee 2"),
            listOf(text(R.id.studyTotalCollections), text(R.id.studyTotalHot), text(R.id.studyTotalGH), text(R.id.studyTotalGitee)))
        val hot = activity.findViewById<LinearLayout>(R.id.studyAiHotContainer)
        assertEquals("多模态模型新进展\n图文音统一建模", texts(hot)[0])
        // The second GitHub entry shows title and summary joined by a newline.
        assertEquals("acme/fast-rag\nSmall RAG pipeline", texts(activity.findViewById(R.id.studyGitHubContainer))[1])
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.studyGiteeContainer).childCount)

        hot.getChildAt(1).performClick()
        val entry = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, entry.component!!.className)
        assertEquals("http://127.0.0.1:8765/hot/2", entry.getStringExtra("url"))
        assertEquals(ApiClient(app).jwtToken, entry.getStringExtra("token"))
        // Robolectric only records the loaded URL, so the sample's fixed port need not be
        // listening.
        assertEquals("http://127.0.0.1:8765/hot/2", shadowOf(webViewOf(WebViewActivity::class.java, entry)).lastLoadedUrl)

        activity.findViewById<TextView>(R.id.studyOpenWebBtn).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebAppActivity::class.java.name, web.component!!.className)
        val webView = webViewOf(WebAppActivity::class.java, web)
        assertEquals("${Config.serverUrl}/study", shadowOf(webView).lastLoadedUrl)
        assertEquals("Bearer ${ApiClient(app).jwtToken}", shadowOf(webView).lastAdditionalHttpHeaders["Authorization"])
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // The tab bar is the second child of the WebView's parent, and its third tab loads
        // /intelligence.
        val tabBar = (webView.parent as ViewGroup).getChildAt(1) as ViewGroup
        tabBar.getChildAt(2).performClick()
        assertEquals("${Config.serverUrl}/intelligence", shadowOf(webView).lastLoadedUrl)
    }
}
