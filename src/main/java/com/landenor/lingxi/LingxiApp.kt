/*
 * Application subclass that starts before the other components. It publishes itself as a static
 * instance, installs crash logging, registers the notification channel and loads the server URL,
 * in that order. saveCrash appends a timestamped stack trace to crash.log in the app's external
 * files directory and swallows any failure. Because it reads instance, it only writes anything
 * once onCreate has set it.
 */
package com.landenor.lingxi

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class LingxiApp : Application() {
    companion object {
        lateinit var instance: LingxiApp
            private set
        const val CHANNEL_ID = "lingxi_collections"
        /**
         * Called before onCreate, reading the lateinit instance throws, the catch absorbs it, and
         * nothing is logged.
         */
        fun saveCrash(t: Throwable) {
            try {
                // getExternalFilesDir returns null when external storage is unavailable, and then
                // nothing is written.
                val dir = instance.getExternalFilesDir(null) ?: return
                val f = java.io.File(dir, "crash.log")
                f.appendText("=== ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(java.util.Date())} ===\n")
                f.appendText(android.util.Log.getStackTraceString(t) + "\n\n")
            } catch (_: Exception) {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This must come before the handler is installed, because saveCrash reads instance.
        instance = this
        // Wraps the default handler. Every uncaught throwable on any thread is appended to
        // crash.log, then handed on to the previous handler, which ends the process.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> saveCrash(e); previous?.uncaughtException(t, e) }
        createNotificationChannel()
        Config.loadServerUrl(this)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions this step is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "灵犀收藏",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "收藏处理完成通知"
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }
}
