/*
 * Robolectric tests of the collections tab and the knowledge card, run against the in-process stub
 * server set up by StubTest. The first test signs in, waits for the empty state, then uploads two
 * shares through a separate ApiClient. It reloads the tab and checks that rows come newest first
 * with app labels and a pending status, and that tapping a row opens the card with that item's
 * JSON. The second test renders cards from hand-built JSON, one processed and one failed.
 */
package com.landenor.lingxi

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CollectionsTabTest : StubTest() {
    @Test fun listsSharesNewestFirstAndOpensOneAsCard() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val emptyText = activity.findViewById<View>(R.id.emptyText)
        // A fresh user has no collections, so the empty text appearing shows the first load has
        // finished before the uploads begin.
        waitUntil { emptyText.visibility == View.VISIBLE }

        val api = ApiClient(app)
        runBlocking {
            api.uploadShare("text", "first note", null, "com.tencent.mm").getOrThrow()
            api.uploadShare("text", "second note", null, "com.zhihu.android").getOrThrow()
        }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list does not refresh by itself after the uploads; clicking the tab reruns the load.
        activity.findViewById<View>(R.id.tabCollections).performClick()
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(View.GONE, emptyText.visibility)
        // A manual measure and layout make the RecyclerView create its row views, so getChildAt
        // returns rows to read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val newest = texts(list.getChildAt(0))
        // The stub inserts each new collection at the front, so "second note" from the zhihu
        // package comes first and is shown with its app label.
        assertTrue(newest.toString(), newest.containsAll(listOf("知乎", "second note", "⏸️ 待处理")))
        assertTrue(texts(list.getChildAt(1)).containsAll(listOf("微信", "first note")))

        list.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(KnowledgeCardActivity::class.java.name, started.component!!.className)
        // The extra carries the full item, so its original_text survives the trip to the card.
        assertEquals("second note", JSONObject(started.getStringExtra("collection_json")!!).getString("original_text"))
    }

    /**
     * Builds a card activity from the collection and returns every text in its window, in view
     * order.
     */
    private fun cardTexts(collection: JSONObject): List<String> {
        val intent = Intent(app, KnowledgeCardActivity::class.java).putExtra("collection_json", collection.toString())
        val activity = Robolectric.buildActivity(KnowledgeCardActivity::class.java, intent).setup().get()
        return texts(activity.window.decorView)
    }

    @Test fun knowledgeCardShowsProcessedSectionsOrTheFailure() {
        val processed = JSONObject().put("source_app", "com.zhihu.android").put("original_text", "原始内容")
            .put("processing_status", "done")
            .put("knowledge_card", JSONObject().put("topic", "向量检索").put("what_is", "按相似度查找")
                .put("tags", JSONArray(listOf("RAG", "索引")))
                .put("entities", JSONArray().put(JSONObject().put("name", "FAISS").put("type", "library"))))
            .put("monetization", JSONObject().put("can_use_for_smb", true).put("smb_value", "降低客服成本"))
        val shown = cardTexts(processed)
        assertTrue(shown.toString(), shown.containsAll(listOf("原文", "原始内容", "知识卡片", "向量检索", "按相似度查找",
            "RAG", "索引", "  •  FAISS — library", "商业化分析", "✅ 是", "降低客服成本")))

        // A failed item must show its error message and no knowledge-card section.
        val failed = JSONObject().put("original_text", "x").put("processing_status", "failed").put("error_message", "超时")
        val failedShown = cardTexts(failed)
        assertTrue(failedShown.contains("❌ 处理失败: 超时"))
        assertFalse(failedShown.contains("知识卡片"))
    }
}
