package com.fendavel.xingyu.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.SearchResult
import com.fendavel.xingyu.util.AppCoroutine

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个股体检：输入代码或名称（带联想），展示该股的健康体检报告。
 */
class HealthCheckActivity : AppCompatActivity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    lateinit var codeInput: EditText
    private lateinit var suggestBox: LinearLayout
    private lateinit var loading: ProgressBar
    private lateinit var bodyBox: LinearLayout
    private var onRetry: (() -> Unit)? = null
    private var suggestJob: Job? = null
    // 选中联想项时回填输入框，不再触发联想
    private var picking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        onRetry = doCheckRef()
        codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                suggestJob?.cancel()
                val q = s.toString().trim()
                if (picking || q.isEmpty()) { suggestBox.visibility = View.GONE; return }
                suggestJob = scope.launch { refreshSuggest(q) }
            }
        })
        codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doCheck(); true } else false
        }
        // 从个股详情带代码进来时直接体检
        val code = intent.getStringExtra("code") ?: ""
        if (code.isNotBlank()) { pick(code) }
    }

    fun renderSuggest(list: List<SearchResult>, q: String) {
        suggestBox.removeAllViews()
        if (list.isEmpty()) { suggestBox.visibility = View.GONE; return }
        for (r in list.take(8)) {
            suggestBox.addView(TextView(this).apply {
                text = "${r.name}  ${r.code}"; textSize = 15f; setTextColor(getColor(R.color.text_primary))
                setPadding(dp(14), dp(10), dp(14), dp(10))
                setOnClickListener { pick(r.code) }
            })
        }
        suggestBox.visibility = View.VISIBLE
    }

    private fun pick(code: String) {
        suggestJob?.cancel()
        picking = true; codeInput.setText(code); codeInput.setSelection(code.length); picking = false
        suggestBox.visibility = View.GONE
        doCheck()
    }

    fun doCheck() {
        if (loading.visibility == View.VISIBLE) return
        val code = codeInput.text.toString().trim()
        if (code.isEmpty()) { toast("请输入股票代码或名称"); return }
        loading.visibility = View.VISIBLE; suggestBox.visibility = View.GONE; bodyBox.removeAllViews()
        scope.launch {
            val r = withContext(Dispatchers.IO) { loadCheck(code) }
            loading.visibility = View.GONE
            render(code, r)
        }
    }

    private fun render(code: String, d: JSONObject) {
        if (d.optBoolean("_net_error")) { showError("网络异常，请稍后重试"); return }
        if (d.optBoolean("need_auth")) { showError("请先登录后再查看"); return }
        if (d.optBoolean("need_signed")) { showSignWall("个股体检为签约投顾专享，签约后即可解锁完整体检报告"); return }
        if (d.optBoolean("trial_expired")) { showError("本功能免费额度暂时用完啦，稍后再试一次"); return }
        if (!d.optBoolean("ok", false)) { showError(d.optString("error", "").ifBlank { "体检服务繁忙，请稍后重试" }); return }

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

    private fun showSignWall(msg: String) {
        bodyBox.removeAllViews()
        bodyBox.addView(card("🔒", "签约投顾专享", msg, "我知道了", getColor(R.color.brand_red_dark)))
    }

    private fun showError(msg: String) {
        bodyBox.removeAllViews()
        bodyBox.addView(card("⚠️", null, msg, "重新加载", getColor(R.color.brand_red)))
    }

    private fun card(icon: String, title: String?, msg: String, btnText: String, btnColor: Int): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(24), dp(44), dp(24), dp(24))
            addView(TextView(this@HealthCheckActivity).apply { text = icon; textSize = 40f; gravity = Gravity.CENTER })
            if (title != null) addView(TextView(this@HealthCheckActivity).apply {
                text = title; textSize = 20f; setTextColor(getColor(R.color.text_primary))
                typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(6))
            })
            addView(TextView(this@HealthCheckActivity).apply {
                text = msg; textSize = 16f; setTextColor(getColor(R.color.text_primary))
                gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(18))
            })
            addView(TextView(this@HealthCheckActivity).apply {
                text = btnText; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                background = GradientDrawable().apply { cornerRadius = dp(24).toFloat(); setColor(btnColor) }
                setPadding(dp(34), dp(12), dp(34), dp(12))
                setOnClickListener { onRetry?.invoke() }
            })
        }

    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        // 顶栏：返回｜标题
        addView(LinearLayout(this@HealthCheckActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(12), dp(16), dp(6))
            addView(TextView(this@HealthCheckActivity).apply {
                text = "‹"; textSize = 26f; setTextColor(getColor(R.color.text_secondary))
                setPadding(dp(12), 0, dp(14), 0); setOnClickListener { finish() }
            })
            addView(TextView(this@HealthCheckActivity).apply {
                text = "个股体检"; textSize = 16f; setTextColor(getColor(R.color.text_primary))
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        // 输入框 + 体检按钮
        addView(LinearLayout(this@HealthCheckActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(4))
            codeInput = EditText(this@HealthCheckActivity).apply {
                hint = "输入代码或名称，如 600519 / 茅台"; textSize = 15f; isSingleLine = true
                imeOptions = EditorInfo.IME_ACTION_SEARCH
            }
            addView(codeInput, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@HealthCheckActivity).apply {
                text = "体检"; textSize = 15f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_btn_primary)
                setPadding(dp(18), dp(8), dp(18), dp(8))
                setOnClickListener { doCheck() }
            })
        })
        suggestBox = LinearLayout(this@HealthCheckActivity).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); visibility = View.GONE
        }
        addView(suggestBox, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), 0) })
        loading = ProgressBar(this@HealthCheckActivity).apply { visibility = View.GONE }
        addView(loading, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        bodyBox = LinearLayout(this@HealthCheckActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8))
        }
        addView(ScrollView(this@HealthCheckActivity).apply { addView(bodyBox) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
