/*
 * Holds the server base URL together with the preference keys and endpoint paths that are joined
 * to it. serverUrl starts as a built-in default, and loadServerUrl replaces it from private
 * SharedPreferences, so that call must run before anything reads serverUrl. saveServerUrl updates
 * both memory and storage.
 */
package com.landenor.lingxi

import android.content.Context

object Config {
    /**
     * This is mutable and shared across the whole process; the endpoint constants are paths that
     * are appended to it.
     */
    var serverUrl: String = "https://server.example"

    const val PREFS_NAME = "lingxi_prefs"
    const val TOKEN_KEY = "jwt_token"
    const val USER_KEY = "user_json"
    const val SERVER_URL_KEY = "server_url"
    const val REGISTER_ENDPOINT = "/auth/register"
    const val LOGIN_ENDPOINT = "/auth/login"
    const val COLLECT_ENDPOINT = "/api/v1/collect"

    fun loadServerUrl(ctx: Context) {
        val saved = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(SERVER_URL_KEY, null)
        // A null or blank stored value leaves the current URL unchanged.
        if (!saved.isNullOrBlank()) serverUrl = saved
    }

    fun saveServerUrl(ctx: Context, url: String) {
        // The in-memory value changes at once, while apply() writes the preference asynchronously.
        serverUrl = url
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(SERVER_URL_KEY, url).apply()
    }
    const val COLLECT_TRIGGER_ENDPOINT = "/api/v1/intelligence/collect"
    const val COLLECTIONS_ENDPOINT = "/api/v1/collections"

    // AI热点精选
    const val AIHOT_ENDPOINT = "/api/v1/curation/aihot"

    // 仪表盘
    const val DASHBOARD_ENDPOINT = "/api/v1/curation/dashboard"

    // GitHub热门
    const val GITHUB_ENDPOINT = "/api/v1/curation/github-trending"

    // 版本升级
    const val VERSION_ENDPOINT = "/api/v1/apk/version"
    const val APK_DOWNLOAD_ENDPOINT = "/static/apk/lingxi-2.0.8.apk"

    // Task API
    const val TASKS_ENDPOINT = "/api/v1/intelligence/tasks"

    // 情报
    const val INTELLIGENCE_ENDPOINT = "/api/v1/intelligence"
}
