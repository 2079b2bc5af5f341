/*
 * Keeps a login token and a user record in private SharedPreferences and uses one OkHttp client to
 * call a single server, whose base URL comes from Config.serverUrl. Calling login first stores the
 * token. Every authenticated call then reads the token back from jwtToken and fails without
 * touching the network when it is empty. Each suspend call switches to Dispatchers.IO, runs its
 * request synchronously, and returns a Result; any exception is logged and turned into a failure.
 * On authenticated calls an HTTP 401 becomes an IOException with the message AUTH_EXPIRED, which
 * lets callers tell an expired session apart from other errors.
 */
package com.landenor.lingxi

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The constructor's context serves three uses: it opens the preferences, gives the content
 * resolver used for shared files, and is the source of the file names.
 */
class ApiClient(private val context: Context) {

    /**
     * Built only by login, from response fields or from fallbacks when those fields are missing.
     */
    data class UserInfo(val id: Int, val email: String, val username: String)

    /**
     * The token and the user record live in this file, so they survive process restarts and are
     * shared by every ApiClient built from the same app.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("lingxi_prefs", Context.MODE_PRIVATE)

    /**
     * The write timeout is four times the connect and read timeouts, which gives multipart uploads
     * that carry a whole file more time to send.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the bare token without a Bearer prefix, because each request adds that prefix itself.
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    var jwtToken: String?
        get() = prefs.getString("jwt_token", null)
        set(value) = prefs.edit().putString("jwt_token", value).apply()

    var userJson: String?
        get() = prefs.getString("user_json", null)
        set(value) = prefs.edit().putString("user_json", value).apply()

    /**
     * An empty string counts as logged out, which covers a login whose response lacked
     * access_token.
     */
    val isLoggedIn: Boolean get() = !jwtToken.isNullOrEmpty()

    suspend fun login(email: String, password: String): Result<UserInfo> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .build()
            val req = Request.Builder().url("${Config.serverUrl}/auth/login")
                .post(formBody).addHeader("Accept", "application/json").build()
            val resp = client.newCall(req).execute()
            // A missing body becomes an empty string, so the error branch below falls back to the
            // fixed message.
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // Uses the server's detail field when the body is JSON; otherwise it uses a fixed
                // message.
                val errMsg = try { JSONObject(body).optString("detail", "登录失败") } catch (_: Exception) { "登录失败" }
                return@withContext Result.failure(IOException(errMsg))
            }
            val json = JSONObject(body)
            // For example, "Bearer abc" is stored as "abc", and a bare "abc" is stored unchanged.
            val token = json.optString("access_token", "").removePrefix("Bearer ")
            // Accepts user fields either nested under "user" or at the top level of the response.
            val userObj = json.optJSONObject("user") ?: json
            val user = UserInfo(
                id = userObj.optInt("user_id", 0),
                email = userObj.optString("email", email),
                username = userObj.optString("username", email.split("@")[0])
            )
            // The token is saved even when empty, which leaves isLoggedIn false.
            jwtToken = token
            // The user is re-serialized with fixed keys so later readers see one shape whatever
            // form the server sent.
            userJson = JSONObject().apply {
                put("user_id", user.id); put("email", user.email); put("username", user.username)
            }.toString()
            Result.success(user)
        } catch (e: Exception) {
            Log.e("ApiClient", "Login failed", e)
            Result.failure(e)
        }
    }

    /**
     * Sends a multipart form with the content type and source app, plus optional text and an
     * optional file.
     */
    suspend fun uploadShare(
        contentType: String, text: String?, fileUri: Uri?, sourceApp: String
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content_type", contentType).addFormDataPart("source_app", sourceApp)
            // Null or whitespace-only text is left out of the form entirely.
            if (!text.isNullOrBlank()) builder.addFormDataPart("text", text)
            if (fileUri != null) {
                // The whole file is read into memory. If the resolver returns no stream, the
                // upload still goes ahead without a file part.
                context.contentResolver.openInputStream(fileUri)?.use { input ->
                    val bytes = input.readBytes()
                    val fn = getFileName(fileUri)
                    // An unknown MIME type falls back to a generic binary type.
                    val mt = context.contentResolver.getType(fileUri) ?: "application/octet-stream"
                    builder.addFormDataPart("file", fn, bytes.toRequestBody(mt.toMediaType()))
                }
            }
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/collect")
                .post(builder.build()).addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            // A missing body defaults to "{}", so a success with no body yields an empty JSON
            // object rather than a parse error.
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) {
                // The 401 check runs before the detail parse, so an expired session always reports
                // AUTH_EXPIRED.
                if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED"))
                val m = try { JSONObject(body).optString("detail", "上传失败") } catch (_: Exception) { "上传失败" }
                return@withContext Result.failure(IOException(m))
            }
            Result.success(JSONObject(body))
        } catch (e: Exception) {
            Log.e("ApiClient", "Upload failed", e); Result.failure(e)
        }
    }

    suspend fun getCollections(page: Int = 0, type: String? = null): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            // The page size is fixed at 20; only the page number varies.
            var url = "${Config.serverUrl}/api/v1/collections?page=$page&page_size=20"
            // The content_type filter is added only when type is non-null and is appended without
            // URL encoding.
            if (type != null) url += "&content_type=$type"
            val req = Request.Builder().url(url).get().addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); return@withContext Result.failure(IOException("获取失败")) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "getCollections failed", e); Result.failure(e) }
    }

    suspend fun getDashboard(): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/curation/dashboard").get().addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); return@withContext Result.failure(IOException("获取失败")) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "getDashboard failed", e); Result.failure(e) }
    }

    suspend fun searchKnowledge(q: String, limit: Int = 30): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            // The query is form-encoded as UTF-8, so "a b" is sent as "a+b".
            val url = "${Config.serverUrl}/api/v1/intelligence?q=${URLEncoder.encode(q, "UTF-8")}&limit=$limit"
            val req = Request.Builder().url(url).get().addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); return@withContext Result.failure(IOException("搜索失败")) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "searchKnowledge failed", e); Result.failure(e) }
    }

    suspend fun triggerCollect(): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            // OkHttp's post() needs a body, so an empty JSON-typed body is sent.
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/intelligence/collect")
                .post("".toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); return@withContext Result.failure(IOException("采集触发失败")) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "triggerCollect failed", e); Result.failure(e) }
    }

    suspend fun listTasks(): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/intelligence/tasks").get().addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); return@withContext Result.failure(IOException("获取失败")) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "listTasks failed", e); Result.failure(e) }
    }

    suspend fun createTask(taskType: String, query: String, direction: String = "", frequency: String = "daily"): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            // Every new task is created with active set to true; direction defaults to an empty
            // string and frequency to "daily".
            val payload = JSONObject().apply {
                put("task_type", taskType)
                put("query", query)
                put("direction", direction)
                put("frequency", frequency)
                put("active", true)
            }
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/intelligence/tasks")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer $token").addHeader("Content-Type", "application/json").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            // As in login, the server's detail text is preferred over the fixed message when the
            // body parses.
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); val m = try { JSONObject(body).optString("detail", "添加失败") } catch (_: Exception) { "添加失败" }; return@withContext Result.failure(IOException(m)) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "createTask failed", e); Result.failure(e) }
    }

    suspend fun deleteTask(taskId: Int): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val token = jwtToken
            if (token.isNullOrEmpty()) return@withContext Result.failure(IOException("未登录"))
            // The task id goes into the path, so the request targets that one task.
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/intelligence/tasks/$taskId").delete().addHeader("Authorization", "Bearer $token").build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) { if (resp.code == 401) return@withContext Result.failure(IOException("AUTH_EXPIRED")); return@withContext Result.failure(IOException("删除失败")) }
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "deleteTask failed", e); Result.failure(e) }
    }

    /**
     * Sends no Authorization header and maps no 401, so it works whether or not anyone is logged
     * in.
     */
    suspend fun checkUpdate(): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${Config.serverUrl}/api/v1/apk/version").get().build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) return@withContext Result.failure(IOException("获取失败"))
            Result.success(JSONObject(body))
        } catch (e: Exception) { Log.e("ApiClient", "checkUpdate failed", e); Result.failure(e) }
    }

    /**
     * Not a suspend call: enqueue hands the download to the system DownloadManager, which shows a
     * notification when it finishes. The returned download id is discarded.
     */
    fun downloadApk(activity: Activity, version: String) {
        // The version string picks both the server file and the local file name under public
        // Downloads.
        val url = "${Config.serverUrl}/static/apk/lingxi-$version.apk"
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(DownloadManager.Request(Uri.parse(url))
            .setTitle("灵犀 APK").setDescription("正在下载 v$version")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "lingxi-$version.apk"))
    }

    /**
     * Takes DISPLAY_NAME from the first row of the resolver query when that column exists.
     */
    private fun getFileName(uri: Uri): String {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) { val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0) return c.getString(i) }
        }
        // Falls back to "share_" followed by the current epoch milliseconds when the query returns
        // nothing or lacks the column.
        return "share_${System.currentTimeMillis()}"
    }
}
