/*
 * Shows one collection, passed as a JSON string extra, as a dark scrolling page built entirely in
 * code. onCreate parses the JSON and appends sections in a fixed order: a header line, the
 * original text, then either the knowledge card or a processing status, and finally an optional
 * monetization block. Small private builders return styled views. fieldRow returns null for blank
 * values so that addIfNotBlank can skip them. A missing or unparsable extra finishes the activity
 * before any content view is set.
 */
package com.landenor.lingxi

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class KnowledgeCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return is needed because finish() does not stop onCreate; without it the code below
        // would keep running on an activity that is closing.
        val rawJson = intent.getStringExtra("collection_json") ?: run {
            finish()
            return
        }

        // Malformed JSON is handled like a missing extra: the activity closes with nothing shown.
        val collection = try { JSONObject(rawJson) } catch (e: Exception) { null }
        if (collection == null) { finish(); return }

        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF0f172a.toInt())
        }
        // setPadding takes raw pixels, so this padding does not scale with density, unlike the
        // margins that go through dpToPx.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 32)
        }
        scroll.addView(root)

        val source = collection.optString("source_app", "")
        // Keeps the first 16 characters and replaces the T with a space, so an ISO-8601 value
        // shaped YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM.
        val time = collection.optString("created_at", "").take(16).replace("T", " ")
        val contentType = collection.optString("content_type", "text")
        // A missing or unknown content_type falls back to the text icon.
        val typeEmoji = when (contentType) {
            "image" -> "🖼"; "audio" -> "🎵"; "video" -> "🎬"; else -> "📝"
        }
        root.addView(headerText("$typeEmoji $source  ·  $time", 13f, "#94a3b8", 16))

        val fullContent = collection.optString("original_text_full", "")
        // The full text is preferred, and original_text is used only when the full text is blank;
        // if both are blank, the section is left out.
        val originalText = fullContent.ifBlank { collection.optString("original_text", "") }
        if (originalText.isNotBlank()) {
            root.addView(sectionLabel("原文", "#818cf8"))
            root.addView(bodyText(originalText, 20))
        }

        val card = collection.optJSONObject("knowledge_card")
        // The card is shown only when its topic is non-blank; otherwise the else branch shows the
        // processing status instead.
        if (card != null && card.has("topic") && card.optString("topic", "").isNotBlank()) {
            root.addView(divider())
            root.addView(sectionLabel("知识卡片", "#6366f1"))

            val topic = card.optString("topic", "")
            if (topic.isNotBlank()) {
                root.addView(TextView(this).apply {
                    text = topic; setTextColor(0xFFf1f5f9.toInt()); textSize = 20f
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, 8, 0, 12)
                })
            }
            addIfNotBlank(root, fieldRow("是什么", card.optString("what_is", "")))
            addIfNotBlank(root, fieldRow("能做什么", card.optString("what_for", "")))

            val advantages = card.optJSONArray("advantages_for_us")
            if (advantages != null && advantages.length() > 0) {
                root.addView(subLabel("优势"))
                // Each array element becomes one bullet from its string form.
                for (i in 0 until advantages.length()) {
                    root.addView(bulletPoint(advantages.optString(i, "")))
                }
            }
            val tags = card.optJSONArray("tags")
            if (tags != null && tags.length() > 0) {
                root.addView(subLabel("标签"))
                val tagRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 0, 0, 12)
                }
                for (i in 0 until tags.length()) {
                    tagRow.addView(TextView(this).apply {
                        text = tags.optString(i, "")
                        setTextColor(0xFFe2e8f0.toInt())
                        textSize = 12f
                        setBackgroundColor(0xFF334155.toInt())
                        setPadding(12, 4, 12, 4)
                    })
                    // A spacer view follows every tag, including the last one, to put a gap
                    // between the tag chips.
                    tagRow.addView(TextView(this).apply { text = "  " })
                }
                root.addView(tagRow)
            }
            val entities = card.optJSONArray("entities")
            if (entities != null && entities.length() > 0) {
                root.addView(subLabel("相关实体"))
                for (i in 0 until entities.length()) {
                    // Entries that are not JSON objects are skipped.
                    val e = entities.optJSONObject(i) ?: continue
                    root.addView(bulletPoint("${e.optString("name", "")} — ${e.optString("type", "")}"))
                }
            }
        } else {
            // Any status other than pending or failed adds nothing, so the page ends after the
            // original text.
            val status = collection.optString("processing_status", "")
            if (status == "pending") {
                root.addView(divider())
                root.addView(bodyText("⏳ 正在处理中…", 20, "#f59e0b"))
            } else if (status == "failed") {
                root.addView(divider())
                // error_message falls back to the unknown-error text when it is absent.
                root.addView(bodyText("❌ 处理失败: ${collection.optString("error_message", "未知错误")}", 20, "#ef4444"))
            }
        }

        val mon = collection.optJSONObject("monetization")
        // The monetization block depends on whether can_use_for_smb is present, not on its value;
        // a false value still shows the block with a no answer.
        if (mon != null && mon.has("can_use_for_smb")) {
            root.addView(divider())
            root.addView(sectionLabel("商业化分析", "#f59e0b"))
            // The value here is never blank, so fieldRow cannot return null and the non-null
            // assertion holds.
            root.addView(fieldRow("可服务SMB", if (mon.optBoolean("can_use_for_smb", false)) "✅ 是" else "❌ 否")!!)
            addIfNotBlank(root, fieldRow("价值定位", mon.optString("smb_value", "")))
            addIfNotBlank(root, fieldRow("变现方式", mon.optString("monetization_approach", "")))
            addIfNotBlank(root, fieldRow("市场预估", mon.optString("estimated_market", "")))
            addIfNotBlank(root, fieldRow("与AI Agent集成", mon.optString("integration_with_agents", "")))
            addIfNotBlank(root, fieldRow("最简可行产品", mon.optString("simplest_mvp", "")))

            val risks = mon.optJSONArray("risk_factors")
            if (risks != null && risks.length() > 0) {
                root.addView(subLabel("风险因素", "#f97316"))
                for (i in 0 until risks.length()) {
                    root.addView(bulletPoint(risks.optString(i, ""), "#f97316"))
                }
            }
            val steps = mon.optJSONArray("actionable_steps")
            if (steps != null && steps.length() > 0) {
                root.addView(subLabel("可执行步骤", "#22c55e"))
                for (i in 0 until steps.length()) {
                    root.addView(bulletPoint(steps.optString(i, ""), "#22c55e"))
                }
            }
        }

        setContentView(scroll)
    }

    /**
     * This helper pairs with fieldRow, so blank fields simply add no view.
     */
    private fun addIfNotBlank(root: LinearLayout, view: View?) {
        view?.let { root.addView(it) }
    }

    private fun sectionLabel(text: String, color: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(parseColor(color))
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 12, 0, 8)
        }
    }

    private fun subLabel(text: String, color: String = "#94a3b8"): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(parseColor(color))
            textSize = 14f
            setTypeface(null, Typeface.ITALIC)
            setPadding(0, 8, 0, 4)
        }
    }

    /**
     * bottomMargin is given in dp and converted, so spacing scales with screen density.
     */
    private fun headerText(text: String, size: Float, color: String, bottomMargin: Int = 0): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(parseColor(color))
            textSize = size
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { this.bottomMargin = dpToPx(bottomMargin) }
        }
    }

    private fun bodyText(text: String, bottomMargin: Int = 0, color: String = "#cbd5e1"): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(parseColor(color))
            textSize = 14f
            setLineSpacing(0f, 1.5f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { this.bottomMargin = dpToPx(bottomMargin) }
        }
    }

    /**
     * The label is stacked above the value. A blank value returns null so that no empty row is
     * drawn.
     */
    private fun fieldRow(label: String, value: String): LinearLayout? {
        if (value.isBlank()) return null
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 6, 0, 6)
            addView(TextView(context).apply {
                text = label
                setTextColor(parseColor("#64748b"))
                textSize = 12f
            })
            addView(TextView(context).apply {
                text = value
                setTextColor(parseColor("#e2e8f0"))
                textSize = 14f
                setLineSpacing(0f, 1.4f)
            })
        }
    }

    private fun bulletPoint(text: String, color: String = "#cbd5e1"): TextView {
        return TextView(this).apply {
            this.text = "  •  $text"
            setTextColor(parseColor(color))
            textSize = 14f
            setPadding(0, 2, 0, 2)
            setLineSpacing(0f, 1.3f)
        }
    }

    /**
     * A 1 dp horizontal rule with 12 dp of space above and below.
     */
    private fun divider(): View {
        return View(this).apply {
            setBackgroundColor(0xFF334155.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)
            ).apply {
                topMargin = dpToPx(12); bottomMargin = dpToPx(12)
            }
        }
    }

    /**
     * Only six or eight hex digits (RRGGBB or AARRGGBB) reach Color.parseColor. Any other length,
     * such as "#abc" with three digits, falls back to the light slate colour, although non-hex
     * characters of a valid length still make Color.parseColor throw.
     */
    private fun parseColor(hex: String): Int {
        val h = hex.removePrefix("#")
        return when (h.length) {
            6, 8 -> Color.parseColor("#$h")
            else -> 0xFFf1f5f9.toInt()
        }
    }

    /**
     * The result is truncated by toInt. At a density of 2.0, 12 dp gives 24 px; at a density of
     * 1.5, 1 dp gives 1.5, which becomes 1 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
        ).toInt()
    }
}
