/*
 * Runs the app's main screen. onCreate wires every button once, then shows the sign-in form or the
 * signed-in content, depending on the session ApiClient has stored. Each action or tab switch
 * launches a coroutine on the Main-bound scope and calls one ApiClient method that returns a
 * Result. That Result is folded into view updates or into handleFailure. The three tabs share
 * contentFrame, whose children are toggled by index, and every selection reloads that tab's data
 * from the server.
 */
package com.landenor.lingxi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's start: the sign-in form, or the three tabs (collections, knowledge, study) once
 * signed in.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var apiClient: ApiClient
    /**
     * The Main dispatcher lets fold callbacks touch views directly. SupervisorJob keeps one failed
     * launch from cancelling the others. The scope is cancelled in onDestroy, which ties these
     * calls to the activity's life.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This order must match the order of contentFrame's children, because selectTab(i) shows child
     * i and loads data for index i: 0 is collections, 1 is knowledge tasks, and any other index is
     * the study dashboard.
     */
    private val tabIds = listOf(R.id.tabCollections, R.id.tabKnowledge, R.id.tabStudy)
    /**
     * The spinner shows these strings and they are sent verbatim as task_type, so position 0 sends
     * "keyword", 1 sends "github" and 2 sends "news".
     */
    private val taskTypes = arrayOf("keyword", "github", "news")

    private lateinit var loginLayout: View
    private lateinit var mainContent: View
    private lateinit var contentFrame: FrameLayout
    private lateinit var userInfoText: TextView
    private lateinit var logoutBtn: View
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        apiClient = ApiClient(this)

        loginLayout = findViewById(R.id.loginLayout)
        mainContent = findViewById(R.id.mainContent)
        contentFrame = findViewById(R.id.contentFrame)
        userInfoText = findViewById(R.id.userInfoText)
        logoutBtn = findViewById(R.id.logoutBtn)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.profileSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        logoutBtn.setOnClickListener { signOut() }
        findViewById<Button>(R.id.loginBtn).setOnClickListener { login() }
        tabIds.forEachIndexed { i, id -> findViewById<View>(id).setOnClickListener { selectTab(i) } }

        findViewById<Button>(R.id.searchBtn).setOnClickListener { search() }
        findViewById<Spinner>(R.id.taskTypeSpinner).adapter = SpinnerAdapter(this, taskTypes)
        findViewById<Button>(R.id.addTaskBtn).setOnClickListener { addTask() }
        findViewById<Button>(R.id.collectBtn).setOnClickListener { collectNow() }
        findViewById<Button>(R.id.studyOpenWebBtn).setOnClickListener {
            startActivity(Intent(this, WebAppActivity::class.java))
        }

        // A stored session skips the form, and showMain then selects tab 0, which loads
        // collections straight away.
        if (apiClient.isLoggedIn) showMain() else showLogin()
    }

    private fun showLogin() {
        loginLayout.visibility = View.VISIBLE
        mainContent.visibility = View.GONE
        logoutBtn.visibility = View.GONE
        userInfoText.text = ""
    }

    private fun showMain() {
        loginLayout.visibility = View.GONE
        mainContent.visibility = View.VISIBLE
        logoutBtn.visibility = View.VISIBLE
        val user = apiClient.userJson?.let { JSONObject(it) }
        userInfoText.text = user?.let { "${it.optString("username")}  ${it.optString("email")}" } ?: ""
        selectTab(0)
    }

    private fun login() {
        val status = findViewById<TextView>(R.id.loginStatus)
        // The email is trimmed, but the password is sent exactly as typed, spaces included.
        val email = findViewById<EditText>(R.id.emailInput).text.toString().trim()
        val password = findViewById<EditText>(R.id.passwordInput).text.toString()
        // The status is cleared before the call so an earlier error does not linger. On failure it
        // shows the failure's message; on success the main screen replaces the form.
        status.text = ""
        scope.launch {
            apiClient.login(email, password).fold(
                onSuccess = { showMain() },
                onFailure = { status.text = it.message }
            )
        }
    }

    private fun signOut() {
        // There is no server call here: dropping both stored values is what makes isLoggedIn
        // false, which a fresh ApiClient on the same context also sees.
        apiClient.jwtToken = null
        apiClient.userJson = null
        showLogin()
    }

    /**
     * An expired session signs out, as ShareReceiverActivity does; other failures show as a Toast.
     */
    private fun handleFailure(e: Throwable) {
        // The message is compared by exact text. Any other failure becomes a Toast, with empty
        // text when the message is null.
        if (e.message == "AUTH_EXPIRED") signOut()
        else Toast.makeText(this, e.message ?: "", Toast.LENGTH_SHORT).show()
    }

    private fun selectTab(index: Int) {
        // Every child except the one at index is hidden, so an index past the last child leaves
        // all of them hidden.
        for (i in 0 until contentFrame.childCount) {
            contentFrame.getChildAt(i).visibility = if (i == index) View.VISIBLE else View.GONE
        }
        tabIds.forEachIndexed { i, id ->
            findViewById<TextView>(id).setTextColor(
                ContextCompat.getColor(this, if (i == index) R.color.primary else R.color.text_muted))
        }
        // Every selection fetches fresh data, even re-selecting the current tab, because nothing
        // is cached between loads.
        when (index) {
            0 -> loadCollections()
            1 -> loadTasks()
            else -> loadDashboard()
        }
    }

    // ── Collections tab ──

    private fun loadCollections() {
        scope.launch {
            // The adapter is replaced on each load. Tapping an item opens KnowledgeCardActivity
            // with the whole item serialised as collection_json. The list and emptyText swap
            // visibility so exactly one of them shows.
            apiClient.getCollections().fold(
                onSuccess = { body ->
                    val items = objects(body.optJSONArray("items"))
                    recyclerView.adapter = CollectionAdapter(items) { item ->
                        startActivity(Intent(this@MainActivity, KnowledgeCardActivity::class.java)
                            .putExtra("collection_json", item.toString()))
                    }
                    recyclerView.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                    findViewById<View>(R.id.emptyText).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                },
                onFailure = { handleFailure(it) }
            )
        }
    }

    // ── Knowledge tab ──

    private fun search() {
        // The trimmed query is sent even when it is empty; what it matches is then up to the
        // server.
        val q = findViewById<EditText>(R.id.queryInput).text.toString().trim()
        val results = findViewById<LinearLayout>(R.id.knowledgeResults)
        scope.launch {
            // Old results are cleared only on success, so a failed search leaves the previous list
            // on screen. With no matches, a single not-found entry is shown instead.
            apiClient.searchKnowledge(q).fold(
                onSuccess = { body ->
                    results.removeAllViews()
                    val items = objects(body.optJSONArray("items"))
                    if (items.isEmpty()) results.addView(entry("没有找到相关内容", ""))
                    items.forEach { results.addView(entry(it.optString("title"), it.optString("summary"))) }
                },
                onFailure = { handleFailure(it) }
            )
        }
    }

    private fun loadTasks() {
        // The whole list is rebuilt on each call. Each row has a label such as "keyword · kotlin",
        // which takes the spare width (width 0, weight 1), followed by a delete link at its right
        // end.
        val container = findViewById<LinearLayout>(R.id.taskListContainer)
        scope.launch {
            apiClient.listTasks().fold(
                onSuccess = { body ->
                    container.removeAllViews()
                    objects(body.optJSONArray("items")).forEach { task ->
                        val row = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
                        row.addView(entry("${task.optString("task_type")} · ${task.optString("query")}", "").apply {
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        })
                        row.addView(TextView(this@MainActivity).apply {
                            text = "删除"
                            setTextColor(ContextCompat.getColor(context, R.color.error))
                            setPadding(24, 16, 24, 16)
                            // A task without an id sends 0, because optInt returns 0 for a missing
                            // key.
                            setOnClickListener { deleteTask(task.optInt("id")) }
                        })
                        container.addView(row)
                    }
                },
                onFailure = { handleFailure(it) }
            )
        }
    }

    private fun addTask() {
        // The spinner's items are the taskTypes strings, so this cast holds.
        val type = findViewById<Spinner>(R.id.taskTypeSpinner).selectedItem as String
        val queryInput = findViewById<EditText>(R.id.taskQueryInput)
        scope.launch {
            apiClient.createTask(type, queryInput.text.toString().trim()).fold(
                onSuccess = { queryInput.setText(""); loadTasks() },
                onFailure = { handleFailure(it) }
            )
        }
    }

    private fun deleteTask(id: Int) {
        scope.launch {
            // The entire list is reloaded rather than just the one row being removed.
            apiClient.deleteTask(id).fold(onSuccess = { loadTasks() }, onFailure = { handleFailure(it) })
        }
    }

    private fun collectNow() {
        scope.launch {
            apiClient.triggerCollect().fold(
                onSuccess = { Toast.makeText(this@MainActivity, it.optString("message"), Toast.LENGTH_SHORT).show() },
                onFailure = { handleFailure(it) }
            )
        }
    }

    // ── Study tab ──

    private fun loadDashboard() {
        scope.launch {
            // Each of the three lists updates its count label and its container together through
            // fillList. A missing array gives a count of 0 and an empty container.
            apiClient.getDashboard().fold(
                onSuccess = { body ->
                    findViewById<TextView>(R.id.studyDate).text = body.optString("date")
                    findViewById<TextView>(R.id.studyTotalCollections).text = "收藏 ${body.optInt("total_collections")}"
                    fillList(body.optJSONArray("ai_hot"), R.id.studyTotalHot, "AI热点", R.id.studyAiHotContainer)
                    fillList(body.optJSONArray("github_trending"), R.id.studyTotalGH, "GitHub", R.id.studyGitHubContainer)
                    fillList(body.optJSONArray("gitee_trending"), R.id.studyTotalGitee, "Gitee", R.id.studyGiteeContainer)
                },
                onFailure = { handleFailure(it) }
            )
        }
    }

    private fun fillList(array: JSONArray?, countId: Int, label: String, containerId: Int) {
        val items = objects(array)
        findViewById<TextView>(countId).text = "$label ${items.size}"
        val container = findViewById<LinearLayout>(containerId)
        container.removeAllViews()
        items.forEach { item ->
            container.addView(entry(item.optString("title", item.optString("name")),
                item.optString("summary", item.optString("description"))).apply {
                setOnClickListener {
                    // The current token travels with the url; it is null when no session is
                    // stored.
                    startActivity(Intent(this@MainActivity, WebViewActivity::class.java)
                        .putExtra("url", item.optString("url"))
                        .putExtra("token", apiClient.jwtToken))
                }
            })
        }
    }

    private fun entry(title: String, detail: String) = TextView(this).apply {
        // A blank detail gives the title alone with no trailing newline; otherwise title and
        // detail sit on two lines.
        text = if (detail.isBlank()) title else "$title\n$detail"
        setTextColor(ContextCompat.getColor(context, R.color.on_surface))
        setPadding(0, 16, 0, 16)
    }

    /**
     * A null array gives an empty list. Elements that are not JSON objects are skipped, so result
     * indices can differ from those of the source array.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
