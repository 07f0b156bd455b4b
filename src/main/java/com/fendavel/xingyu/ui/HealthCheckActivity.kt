package com.fendavel.xingyu.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.SearchResult
import com.fendavel.xingyu.util.AppCoroutine

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个股体检：输入代码或名称（带联想），展示该股的健康体检报告。
 */
class HealthCheckActivity : AppCompatActivity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private lateinit var page: CodeToolPage
    val codeInput: EditText get() = page.codeInput
    private val bodyBox: LinearLayout get() = page.bodyBox
    private var onRetry: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = codeToolPage("个股体检", "体检", scope, { refreshSuggest(it) }) { doCheck() }
        setContentView(page.root)
        onRetry = doCheckRef()
        // 从个股详情带代码进来时直接体检
        val code = intent.getStringExtra("code") ?: ""
        if (code.isNotBlank()) { page.pick(code) }
    }

    fun renderSuggest(list: List<SearchResult>, q: String) = showSuggest(page, list)

    fun doCheck() {
        val code = beginLoad(page) ?: return
        scope.launch {
            val r = withContext(Dispatchers.IO) { loadCheck(code) }
            page.loading.visibility = View.GONE
            render(code, r)
        }
    }

    private fun render(code: String, d: JSONObject) {
        if (showFlags(page, d, "个股体检为签约投顾专享，签约后即可解锁完整体检报告", "体检服务繁忙，请稍后重试") { onRetry?.invoke() }) return

        val name = d.optString("name").ifBlank { code }
        bodyBox.addView(TextView(this).apply {
            text = "$name（${d.optString("code").ifBlank { code }}）"; textSize = 16f
            setTextColor(getColor(R.color.text_primary)); gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        })
        val chg = d.optDouble("change_pct", 0.0)
        bodyBox.addView(TextView(this).apply {
            text = "现价 %.2f  %+.2f%%".format(d.optDouble("price", 0.0), chg); textSize = 14f
            setTextColor(Color.parseColor(if (chg >= 0) "#C0392B" else "#1E8449")); gravity = Gravity.CENTER
        })
        bodyBox.addView(TextView(this).apply {
            text = d.optInt("score").toString(); textSize = 48f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.brand_gold_text)); gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0)
        })
        bodyBox.addView(TextView(this).apply {
            text = "体检分 · ${d.optString("grade")}"; textSize = 14f
            setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(12))
        })
        val items = d.optJSONArray("items")
        for (i in 0 until (items?.length() ?: 0)) {
            val it = items!!.optJSONObject(i) ?: continue
            val tone = when (it.optString("level")) { "good" -> "#1E8449"; "bad" -> "#C0392B"; else -> "#8A6D1A" }
            bodyBox.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(8), dp(14), dp(8))
                background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.WHITE) }
                addView(TextView(this@HealthCheckActivity).apply {
                    text = it.optString("name"); textSize = 14f; setTextColor(getColor(R.color.text_secondary))
                }, LinearLayout.LayoutParams(dp(72), -2))
                addView(TextView(this@HealthCheckActivity).apply {
                    text = it.optString("value"); textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.parseColor(tone))
                }, LinearLayout.LayoutParams(dp(84), -2))
                addView(TextView(this@HealthCheckActivity).apply {
                    text = it.optString("note"); textSize = 12f; setTextColor(getColor(R.color.text_light))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }
        bodyBox.addView(TextView(this).apply {
            text = d.optString("disclaimer", "").ifBlank { "体检结果为客观指标换算，不构成投资建议。" }
            textSize = 12f; setTextColor(getColor(R.color.text_light)); gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(6))
        })
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
