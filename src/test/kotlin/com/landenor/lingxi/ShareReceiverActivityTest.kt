/*
 * Tests ShareReceiverActivity on a shared plain-text intent that names a referrer package. A
 * confirmed share while signed in is uploaded with its text and source and raises one
 * notification. While signed out, confirming starts MainActivity. A rejected token is cleared and
 * a second dialog offers sign-in.
 */
package com.landenor.lingxi

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ShareReceiverActivityTest : StubTest() {
    /**
     * The referrer is given as an android-app URI; the dialog and the stored item show only its
     * package name.
     */
    private fun share() = Robolectric.buildActivity(ShareReceiverActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared note")
            .putExtra("android.intent.extra.REFERRER_NAME", "android-app://com.zhihu.android")).setup().get()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The button is asserted visible before use, so a hidden button fails the test instead of
     * being clicked silently.
     */
    private fun positive(dialog: AlertDialog) = dialog.getButton(DialogInterface.BUTTON_POSITIVE).also {
        assertEquals(View.VISIBLE, it.visibility)
    }

    @Test fun confirmedShareIsUploadedAndNotified() {
        signIn()
        // The permission is granted so that posting the notification is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = share()
        val dialog = latestDialog()
        assertEquals("a shared note", dialog.findViewById<TextView>(R.id.dialogPreview)!!.text.toString())
        assertEquals("com.zhihu.android", dialog.findViewById<TextView>(R.id.dialogSource)!!.text.toString())
        click(positive(dialog).also { assertEquals("发送", it.text.toString()) })
        // The activity finishing marks the end of the upload.
        waitUntil { activity.isFinishing }

        // The upload is read back through the API to check what the server stored.
        val stored = runBlocking { ApiClient(app).getCollections().getOrThrow() }.getJSONArray("items").getJSONObject(0)
        assertEquals("a shared note", stored.getString("original_text"))
        assertEquals("com.zhihu.android", stored.getString("source_app"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
    }

    @Test fun signedOutPromptStartsSignIn() {
        val activity = share()
        click(positive(latestDialog()))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test fun rejectedTokenIsClearedAndSignInOffered() {
        ApiClient(app).jwtToken = "expired"
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = share()
        val confirm = latestDialog()
        click(positive(confirm))
        // Waits for a new dialog to replace the confirmation, which happens after the 401 has been
        // handled.
        waitUntil { ShadowDialog.getLatestDialog() !== confirm }
        assertNull(ApiClient(app).jwtToken)
        // The second dialog's positive button reads "登录" and leads to MainActivity.
        click(positive(latestDialog()).also { assertEquals("登录", it.text.toString()) })
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
