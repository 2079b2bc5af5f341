/*
 * Checks that starting LingxiApp creates the "lingxi_collections" notification channel. It also
 * checks that the app installs an uncaught-exception handler that appends the throwable to
 * crash.log in external files and then passes it to the handler that was installed before it.
 */
package com.landenor.lingxi

import android.app.NotificationManager
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LingxiAppTest {
    @Test fun startCreatesChannelAndLogsUncaughtThrowablesThenHandsThemOn() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is LingxiApp)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("lingxi_collections"))

        var handedOn: Throwable? = null
        // This handler is set before onCreate runs again, so the app's handler captures it as the
        // one to hand on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        (app as LingxiApp).onCreate()
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        val log = File(app.getExternalFilesDir(null), "crash.log").readText()
        assertTrue(log, log.contains("IllegalStateException: boom"))
        assertSame(boom, handedOn)
    }
}
