/*
 * A stand-in for the app's server, for running and testing the app here. It serves the calls
 * that ApiClient makes (shared/SERVER-API.md) on 127.0.0.1, from memory, for the users, knowledge
 * items and curated lists of the JSON data file it is started with. Collections and tasks are kept
 * per user until it stops; nothing is processed, so every collection stays "pending".
 *
 * Run: main(port, dataFile); port 0 picks a free one. The tests start it in-process.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val data: JSONObject) : Dispatcher() {

    private val tokens = mutableMapOf<String, Int>()
    private val collections = mutableMapOf<Int, MutableList<JSONObject>>()
    private val tasks = mutableMapOf<Int, MutableList<JSONObject>>()
    private var nextId = 1

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val route = "${request.method} ${url.encodedPath}"
        if (route == "POST /auth/login") return login(request)
        if (route == "GET /api/v1/apk/version") {
            return json(200, JSONObject().put("latest_version", data.optString("latest_version"))
                .put("update_message", data.optString("update_message")))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: return error(401, "Not authenticated")
        val userCollections = collections.getOrPut(user) { mutableListOf() }
        val userTasks = tasks.getOrPut(user) { mutableListOf() }
        return when {
            route == "POST /api/v1/collect" -> collect(request, userCollections)
            route == "GET /api/v1/collections" -> {
                val type = url.queryParameter("content_type")
                val matching = userCollections.filter { type == null || it.optString("content_type") == type }
                val size = url.queryParameter("page_size")?.toInt() ?: 20
                val page = url.queryParameter("page")?.toInt() ?: 0
                list(matching.drop(page * size).take(size), matching.size)
            }
            route == "GET /api/v1/intelligence" -> {
                val q = url.queryParameter("q") ?: ""
                val matching = objects(data.optJSONArray("knowledge")).filter {
                    it.optString("title").contains(q, ignoreCase = true) ||
                        it.optString("summary").contains(q, ignoreCase = true)
                }
                list(matching.take(url.queryParameter("limit")?.toInt() ?: 30), matching.size)
            }
            route == "POST /api/v1/intelligence/collect" -> {
                val active = userTasks.count { it.optBoolean("active") }
                json(200, JSONObject().put("message", "已启动 $active 个采集任务").put("task_count", active))
            }
            route == "GET /api/v1/intelligence/tasks" -> list(userTasks)
            route == "POST /api/v1/intelligence/tasks" -> {
                val body = JSONObject(request.body.readUtf8())
                if (body.optString("query").isBlank()) return error(400, "query must not be blank")
                val task = JSONObject().put("id", nextId++).put("task_type", body.optString("task_type"))
                    .put("query", body.optString("query")).put("direction", body.optString("direction"))
                    .put("frequency", body.optString("frequency")).put("active", body.optBoolean("active", true))
                    .put("created_at", now())
                userTasks.add(task)
                json(200, task)
            }
            request.method == "DELETE" && url.encodedPath.startsWith("/api/v1/intelligence/tasks/") -> {
                val id = url.pathSegments.last().toIntOrNull()
                if (!userTasks.removeIf { it.optInt("id") == id }) return error(404, "Task not found")
                json(200, JSONObject().put("ok", true))
            }
            route == "GET /api/v1/curation/dashboard" -> json(200, JSONObject()
                .put("date", LocalDate.now().toString())
                .put("total_collections", userCollections.size)
                .put("ai_hot", data.optJSONArray("ai_hot") ?: JSONArray())
                .put("github_trending", data.optJSONArray("github_trending") ?: JSONArray())
                .put("gitee_trending", data.optJSONArray("gitee_trending") ?: JSONArray()))
            else -> error(404, "Not found")
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val user = objects(data.optJSONArray("users")).firstOrNull {
            it.optString("email") == form["email"] && it.optString("password") == form["password"]
        } ?: return error(401, "Incorrect email or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.optInt("user_id")
        return json(200, JSONObject().put("access_token", token).put("user",
            JSONObject().put("user_id", user.optInt("user_id")).put("email", user.optString("email"))
                .put("username", user.optString("username"))))
    }

    private fun collect(request: RecordedRequest, userCollections: MutableList<JSONObject>): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return error(400, "multipart form expected")
        val fields = mutableMapOf<String, String>()
        var fileName: String? = null
        var fileMime = ""
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                if (name == "file") {
                    fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                    fileMime = part.headers["Content-Type"] ?: "application/octet-stream"
                    part.body.readByteArray()
                } else {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val text = fields["text"] ?: ""
        if (text.isBlank() && fileName == null) return error(400, "Nothing to collect: send text or a file")
        val item = JSONObject().put("id", nextId++)
            .put("content_type", fields["content_type"] ?: "text").put("source_app", fields["source_app"] ?: "")
            .put("original_text", text).put("file_name", fileName ?: "").put("file_mime", fileMime)
            .put("processing_status", "pending").put("created_at", now())
        userCollections.add(0, item)
        return json(200, item)
    }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }

    private fun list(items: List<JSONObject>, total: Int = items.size) =
        json(200, JSONObject().put("items", JSONArray(items)).put("total", total))

    private fun error(code: Int, detail: String) = json(code, JSONObject().put("detail", detail))

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

/** Starts the stand-in: `<port> <data file>`, on 127.0.0.1; port 0 picks a free one. */
fun main(args: Array<String>) {
    val server = MockWebServer()
    server.dispatcher = StubServer(JSONObject(File(args[1]).readText()))
    server.start(InetAddress.getByName("127.0.0.1"), args[0].toInt())
    println("Stub server listening on http://127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
