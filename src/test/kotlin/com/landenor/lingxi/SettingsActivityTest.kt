/*
 * Tests the settings screen. It checks that the saved server URL is shown, can be edited through a
 * dialog, is used by later calls and is reloaded when the app starts. It also covers the update
 * check in three cases: a newer version offered and downloaded, already current, and server
 * unreachable.
 */
package com.landenor.lingxi

import android.app.DownloadManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : StubTest() {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Depth-first search for the first EditText in a view tree, used to reach the dialog's input.
     */
    private fun findEdit(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    @Test fun savedServerUrlIsUsedAndReloadedAtStart() {
        // This is the running stub's URL, saved by StubTest before each test.
        val stubUrl = Config.serverUrl
        // Port 1 on localhost is used as an address nothing answers, so only the restored URL can
        // reach the stub.
        Config.saveServerUrl(app, "http://127.0.0.1:1")
        val activity = open()
        val row = activity.findViewById<TextView>(R.id.settingsServerUrl)
        assertEquals("http://127.0.0.1:1", row.text.toString())
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(dialog.window!!.decorView)!!.setText(stubUrl)
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(stubUrl, row.text.toString())
        // Signing in works only if the URL saved through the dialog is the one ApiClient now uses.
        assertEquals("demo", signIn().username)

        // The in-memory value is overwritten so that calling the app's onCreate proves the saved
        // URL is reloaded.
        Config.serverUrl = "https://server.example"
        (app as LingxiApp).onCreate()
        assertEquals(stubUrl, Config.serverUrl)
    }

    @Test fun updateCheckOffersNewerVersionOrSaysUpToDateOrFails() {
        // A fresh stub, now the saved server, advertises 2.1.0, which is newer than the v2.0.8 the
        // screen shows.
        startStub(sampleData().put("latest_version", "2.1.0").put("update_message", "新功能"))
        val activity = open()
        assertEquals("v2.0.8", activity.findViewById<TextView>(R.id.settingsVersion).text.toString())
        activity.findViewById<View>(R.id.settingsCheckUpdate).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("新功能"))
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The download URL is built from the server URL and the offered version.
        assertEquals("${Config.serverUrl}/static/apk/lingxi-2.1.0.apk", shadowOf(downloads.getRequest(0)).uri.toString())

        // This stub serves the unchanged sample data, and the check must then report being up to
        // date.
        startStub()
        activity.findViewById<View>(R.id.settingsCheckUpdate).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已是最新版本 v2.0.8", ShadowToast.getTextOfLatestToast())

        // With an unreachable server the check must end in the failure Toast.
        Config.saveServerUrl(app, "http://127.0.0.1:1")
        activity.findViewById<View>(R.id.settingsCheckUpdate).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "检查更新失败" }
    }
}
