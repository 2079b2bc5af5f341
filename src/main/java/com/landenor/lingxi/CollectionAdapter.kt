/*
 * Shows a list of JSON collection records in a RecyclerView, one inflated item_collection row per
 * record, and passes the tapped record to the caller's callback. Each field is read with optString
 * and a default, so missing keys show fixed fallback labels instead of throwing.
 */
package com.landenor.lingxi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class CollectionAdapter(
    private val items: List<JSONObject>,
    private val onItemClick: (JSONObject) -> Unit
) : RecyclerView.Adapter<CollectionAdapter.ViewHolder>() {

    companion object {
        /**
         * Maps a source package name to a display label; the lookup is an exact string match.
         */
        private val SOURCE_MAP = mapOf(
            "com.landenor.lingxi" to "灵犀一指",
            "com.android.browser" to "浏览器",
            "com.android.chrome" to "Chrome",
            "com.tencent.mm" to "微信",
            "com.ss.android.article.news" to "今日头条",
            "com.ss.android.article.video" to "西瓜视频",
            "com.ss.android.ugc.aweme" to "抖音",
            "com.smile.gifshow" to "快手",
            "com.tencent.qqlive" to "腾讯视频",
            "com.youku.phone" to "优酷",
            "com.baidu.searchbox" to "百度",
            "com.baidu.tieba" to "百度贴吧",
            "com.sina.weibo" to "微博",
            "com.zhihu.android" to "知乎",
            "com.xingin.xhs" to "小红书",
            "com.taobao.taobao" to "淘宝",
            "com.eg.android.AlipayGphone" to "支付宝",
        )
        /**
         * Unknown package names are shown unchanged, and a missing source_app shows as an empty
         * string.
         */
        private fun mapSource(raw: String) = SOURCE_MAP[raw] ?: raw
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val typeIcon: TextView = view.findViewById(R.id.colTypeIcon)
        val sourceApp: TextView = view.findViewById(R.id.colSourceApp)
        val preview: TextView = view.findViewById(R.id.colPreview)
        val status: TextView = view.findViewById(R.id.colStatus)
        val time: TextView = view.findViewById(R.id.colTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_collection, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val obj = items[position]
        // The listener is set again on every bind, so a recycled row reports the record now bound
        // to it rather than the earlier one.
        holder.itemView.setOnClickListener { onItemClick(obj) }

        // A missing content_type counts as text, and any value other than image, audio or video
        // gets the note icon.
        val contentType = obj.optString("content_type", "text")
        holder.typeIcon.text = when (contentType) {
            "image" -> "🖼"
            "audio" -> "🎵"
            "video" -> "🎬"
            else -> "📝"
        }
        holder.sourceApp.text = mapSource(obj.optString("source_app", ""))
        // The text is cut to 80 characters before newlines become spaces, so the preview stays on
        // one line and its length never exceeds 80.
        val text = obj.optString("original_text", "").take(80).replace("\n", " ")
        // When the preview is empty or whitespace only, file_mime is shown instead, or the content
        // type if that key is absent too.
        holder.preview.text = text.ifBlank { obj.optString("file_mime", contentType) }
        // A missing or unrecognised status shows the pending label.
        val st = obj.optString("processing_status", "pending")
        holder.status.text = when (st) {
            "done" -> "✅ 已完成"
            "processing" -> "⏳ 处理中"
            "failed" -> "❌ 失败"
            else -> "⏸️ 待处理"
        }
        // This keeps the first 16 characters of an ISO-style timestamp (date, hour and minute) and
        // turns the T separator into a space; other formats are simply cut at 16 characters.
        holder.time.text = obj.optString("created_at", "").take(16).replace("T", " ")
    }

    override fun getItemCount() = items.size
}
