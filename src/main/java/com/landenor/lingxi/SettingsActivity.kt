/*
 * Shows the settings screen: the stored server URL, the app version and an update-check row.
 * Tapping the URL opens an edit dialog that saves through Config and then redisplays whatever
 * Config holds. isNewerVersion compares two dotted version strings segment by segment as numbers.
 */
package com.landenor.lingxi

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Runs on the main thread with a SupervisorJob, so one failed launch does not cancel the
     * others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<TextView>(R.id.settingsBackBtn).setOnClickListener { finish() }
        val serverUrl = findViewById<TextView>(R.id.settingsServerUrl)
        serverUrl.text = Config.serverUrl
        serverUrl.setOnClickListener { editServerUrl(serverUrl) }
        findViewById<TextView>(R.id.settingsVersion).text = "v${BuildConfig.VERSION_NAME}"
        findViewById<TextView>(R.id.settingsCheckUpdate).setOnClickListener {
            // Launched in the activity scope, so the update check is cancelled if the screen is
            // destroyed first.
            scope.launch { checkForUpdate(this@SettingsActivity) }
        }
    }

    private fun editServerUrl(row: TextView) {
        val input = EditText(this).apply { setText(Config.serverUrl); setHint(R.string.server_url_hint) }
        AlertDialog.Builder(this).setTitle(R.string.server_url_hint).setView(input)
            .setPositiveButton(R.string.save_btn) { _, _ ->
                Config.saveServerUrl(this, input.text.toString().trim())
                // Reads back Config.serverUrl instead of the typed text, so the row shows what
                // Config actually stored after trimming.
                row.text = Config.serverUrl
            }
            .setNegativeButton(R.string.cancel_btn, null).show()
    }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}

/**
 * Non-digit characters are dropped from each segment, an empty segment counts as 0, and the
 * shorter list is padded with zeros. For example, "1.10" against "1.9.3" gives 1=1 and then 10>9,
 * so true; "v1.2" against "1.2.0" is equal throughout, so false.
 */
internal fun isNewerVersion(latest: String, current: String): Boolean {
    if (latest.isBlank()) return false
    val latestParts = latest.split('.').map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
    val currentParts = current.split('.').map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
        val lv = latestParts.getOrElse(i) { 0 }
        val cv = currentParts.getOrElse(i) { 0 }
        if (lv != cv) return lv > cv
    }
    return false
}
