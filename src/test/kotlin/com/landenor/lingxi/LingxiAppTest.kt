package com.landenor.lingxi

import android.app.NotificationManager
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LingxiAppTest {
    @Test fun startCreatesChannelAndLogsUncaughtThrowables() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is LingxiApp)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("lingxi_collections"))

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val log = File(app.getExternalFilesDir(null), "crash.log").readText()
        assertTrue(log, log.contains("IllegalStateException: boom"))
    }
}
