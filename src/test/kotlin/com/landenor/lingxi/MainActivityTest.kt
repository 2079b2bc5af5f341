/*
 * Tests sign-in and sign-out on MainActivity against the stub. It covers a wrong then right
 * password, the user header, and the reset to the form. It also checks that a token the server
 * rejects clears the stored session when the activity starts.
 */
package com.landenor.lingxi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : StubTest() {
    @Test fun signInWithWrongThenRightPasswordThenSignOut() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val loginLayout = activity.findViewById<View>(R.id.loginLayout)
        val mainContent = activity.findViewById<View>(R.id.mainContent)
        val status = activity.findViewById<TextView>(R.id.loginStatus)
        assertEquals(View.VISIBLE, loginLayout.visibility)
        assertEquals(View.GONE, mainContent.visibility)
        activity.findViewById<View>(R.id.profileSettings).performClick()
        // Settings can be opened while still signed out.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<EditText>(R.id.emailInput).setText("demo@lingxi.test")
        activity.findViewById<EditText>(R.id.passwordInput).setText("wrong")
        activity.findViewById<View>(R.id.loginBtn).performClick()
        waitUntil { status.text.isNotEmpty() }
        // The stub's 401 detail appears verbatim as the status text.
        assertEquals("Incorrect email or password", status.text.toString())
        assertEquals(View.GONE, mainContent.visibility)

        activity.findViewById<EditText>(R.id.passwordInput).setText("demo123")
        activity.findViewById<View>(R.id.loginBtn).performClick()
        waitUntil { mainContent.visibility == View.VISIBLE }
        assertEquals(View.GONE, loginLayout.visibility)
        val user = activity.findViewById<TextView>(R.id.userInfoText).text.toString()
        assertTrue(user, user.contains("demo") && user.contains("demo@lingxi.test"))

        activity.findViewById<View>(R.id.logoutBtn).performClick()
        assertEquals(View.VISIBLE, loginLayout.visibility)
        assertEquals(View.GONE, mainContent.visibility)
        // A fresh ApiClient reads the stored state, proving that sign-out cleared it and not just
        // the views.
        assertFalse(ApiClient(app).isLoggedIn)
    }

    @Test fun rejectedTokenSignsOut() {
        // The stub never issued this token, so the first tab load is answered with 401. The
        // activity must end on the form with both stored values cleared.
        ApiClient(app).apply { jwtToken = "expired"; userJson = "{\"username\":\"demo\"}" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.loginLayout).visibility == View.VISIBLE }
        assertEquals(null, ApiClient(app).jwtToken)
        assertEquals(null, ApiClient(app).userJson)
    }
}
