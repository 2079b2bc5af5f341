/*
 * Asks the server for the latest release from Settings: a failed request shows a toast, a
 * latest_version that is not newer shows the installed version, and otherwise a dialog offers to
 * download that version's APK through the same ApiClient.
 */
package com.landenor.lingxi

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

// ── Update check for Settings ──

private val VERSION = BuildConfig.VERSION_NAME

internal suspend fun checkForUpdate(activity: SettingsActivity) {
    val client = ApiClient(activity)
    val result = client.checkUpdate()
    if (result.isFailure) {
        Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show()
        return
    }
    // A successful result with a null body ends the check without any message.
    val body: JSONObject = result.getOrNull() ?: return
    val latestVersion = body.optString("latest_version", "")
    val updateMsg = body.optString("update_message", "")

    if (!isNewerVersion(latestVersion, VERSION)) {
        Toast.makeText(activity, "已是最新版本 v$VERSION", Toast.LENGTH_SHORT).show()
        return
    }

    AlertDialog.Builder(activity).apply {
        setTitle("发现新版本 v$latestVersion")
        setMessage(updateMsg)
        setPositiveButton("下载") { _, _ -> client.downloadApk(activity, latestVersion) }
        setNegativeButton("取消", null)
    }.show()
}
