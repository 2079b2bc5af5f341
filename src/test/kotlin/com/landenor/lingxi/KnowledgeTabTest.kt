/*
 * Tests the knowledge tab against the stub: searching, adding and deleting collection tasks,
 * rejecting a blank query, and triggering a collection run. Each test signs in, opens MainActivity
 * and switches to the tab. Each step then waits until the asynchronous reload has changed the
 * views it checks.
 */
package com.landenor.lingxi

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class KnowledgeTabTest : StubTest() {
    private fun openTab(): MainActivity {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tabKnowledge).performClick()
        return activity
    }

    @Test fun searchListsMatchesOrSaysNothingFound() {
        val activity = openTab()
        val results = activity.findViewById<LinearLayout>(R.id.knowledgeResults)
        activity.findViewById<EditText>(R.id.queryInput).setText("rag")
        activity.findViewById<View>(R.id.searchBtn).performClick()
        // The stub matches title or summary ignoring case, so "rag" finds both sample entries
        // containing "RAG".
        waitUntil { results.childCount > 0 }
        assertEquals(listOf("RAG 检索增强生成\n把知识库检索结果交给大模型回答问题", "向量数据库选型\n比较 RAG 场景下常用的向量索引"), texts(results))

        activity.findViewById<EditText>(R.id.queryInput).setText("no-such-topic")
        activity.findViewById<View>(R.id.searchBtn).performClick()
        // Waiting for exactly one child shows the not-found entry has replaced the two earlier
        // results.
        waitUntil { results.childCount == 1 }
        assertEquals(listOf("没有找到相关内容"), texts(results))
    }

    @Test fun tasksAreAddedDeletedAndCollected() {
        val activity = openTab()
        val tasks = activity.findViewById<LinearLayout>(R.id.taskListContainer)
        val query = activity.findViewById<EditText>(R.id.taskQueryInput)
        // Spinner index 0 sends "keyword" and index 1 sends "github", following the activity's
        // taskTypes order.
        fun add(type: Int, text: String) {
            activity.findViewById<Spinner>(R.id.taskTypeSpinner).setSelection(type)
            query.setText(text)
            activity.findViewById<View>(R.id.addTaskBtn).performClick()
        }
        add(0, "kotlin"); waitUntil { tasks.childCount == 1 }
        add(1, "rag"); waitUntil { tasks.childCount == 2 }
        // Each row contributes two texts, its label and its delete link.
        assertEquals(listOf("keyword · kotlin", "删除", "github · rag", "删除"), texts(tasks))

        (tasks.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        waitUntil { tasks.childCount == 1 }
        assertEquals(listOf("github · rag", "删除"), texts(tasks))

        // " " is trimmed to empty. The stub answers 400 with that detail, which becomes the Toast,
        // and the list is not reloaded, so one task remains.
        add(0, " ")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("query must not be blank", ShadowToast.getTextOfLatestToast())
        assertEquals(1, tasks.childCount)

        activity.findViewById<View>(R.id.collectBtn).performClick()
        // The test waits for a Toast that differs from the error, then expects the count of active
        // tasks, which is one.
        waitUntil { ShadowToast.getTextOfLatestToast() != "query must not be blank" }
        assertEquals("已启动 1 个采集任务", ShadowToast.getTextOfLatestToast())
    }
}
