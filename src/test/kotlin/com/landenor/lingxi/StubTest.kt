package com.landenor.lingxi

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs each test against the stub server from stubs/, started in-process on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<MockWebServer>()

    @Before fun pointAppAtStub() { startStub() }

    @After fun stopStubs() { servers.forEach { it.shutdown() } }

    fun sampleData() = JSONObject(File("stubs/sample-data.json").readText())

    /** Starts a stub with [data] and saves its URL as the server's, as Settings does. */
    fun startStub(data: JSONObject = sampleData()) {
        val server = MockWebServer().apply { dispatcher = StubServer(data) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        servers += server
        Config.saveServerUrl(app, "http://127.0.0.1:${server.port}")
    }

    fun signIn() = runBlocking { ApiClient(app).login("demo@lingxi.test", "demo123").getOrThrow() }

    /** Runs the main looper until [condition] holds, while the IO calls finish on their threads. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(10)
        }
    }

    /** Clicks a dialog's button; AlertDialog runs its listener from the main looper. */
    fun click(button: View) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
