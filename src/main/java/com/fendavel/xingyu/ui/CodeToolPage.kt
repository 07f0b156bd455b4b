package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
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

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 个股体检与网格条件单共用的页面：顶栏、代码输入（带联想）、进度条、主体区，以及签约墙 / 错误卡。
 * onAction 是页面的主动作（体检 / 测算）：按钮、键盘搜索键与点选联想项都走它。
 */
internal class CodeToolPage(
    val root: LinearLayout,
    val codeInput: EditText,
    val suggestBox: LinearLayout,
    val loading: ProgressBar,
    val bodyBox: LinearLayout,
    private val onAction: () -> Unit,
) {
    var suggestJob: Job? = null
    // 选中联想项时回填输入框，不再触发联想
    var picking = false

    fun pick(code: String) {
        suggestJob?.cancel()
        picking = true; codeInput.setText(code); codeInput.setSelection(code.length); picking = false
        suggestBox.visibility = View.GONE
        onAction()
    }
}

internal fun AppCompatActivity.codeToolPage(
    title: String, actionText: String, scope: CoroutineScope,
    refreshSuggest: suspend (String) -> Unit, onAction: () -> Unit,
): CodeToolPage {
    lateinit var codeInput: EditText
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        addView(topBar(title))
        // 输入框 + 动作按钮
        addView(LinearLayout(this@codeToolPage).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(4))
            codeInput = EditText(this@codeToolPage).apply {
                hint = "输入代码或名称，如 600519 / 茅台"; textSize = 15f; isSingleLine = true
                imeOptions = EditorInfo.IME_ACTION_SEARCH
            }
            addView(codeInput, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@codeToolPage).apply {
                text = actionText; textSize = 15f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_btn_primary)
                setPadding(dp(18), dp(8), dp(18), dp(8))
                setOnClickListener { onAction() }
            })
        })
    }
    val suggestBox = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); visibility = View.GONE
    }
    root.addView(suggestBox, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), 0) })
    val loading = ProgressBar(this).apply { visibility = View.GONE }
    root.addView(loading, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
    val bodyBox = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8))
    }
    root.addView(ScrollView(this).apply { addView(bodyBox) }, LinearLayout.LayoutParams(-1, 0, 1f))

    val page = CodeToolPage(root, codeInput, suggestBox, loading, bodyBox, onAction)
    codeInput.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            page.suggestJob?.cancel()
            val q = s.toString().trim()
            if (page.picking || q.isEmpty()) { suggestBox.visibility = View.GONE; return }
            page.suggestJob = scope.launch { refreshSuggest(q) }
        }
    })
    codeInput.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) { onAction(); true } else false
    }
    return page
}

/** 联想列表：最多 8 条，点选即回填并执行主动作 */
internal fun AppCompatActivity.showSuggest(page: CodeToolPage, list: List<SearchResult>) {
    val suggestBox = page.suggestBox
    suggestBox.removeAllViews()
    if (list.isEmpty()) { suggestBox.visibility = View.GONE; return }
    for (r in list.take(8)) {
        suggestBox.addView(TextView(this).apply {
            text = "${r.name}  ${r.code}"; textSize = 15f; setTextColor(getColor(R.color.text_primary))
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setOnClickListener { page.pick(r.code) }
        })
    }
    suggestBox.visibility = View.VISIBLE
}

/** 开始取数：已在加载时不重复；代码为空时提示；否则显示进度条、收起联想、清空主体，返回代码 */
internal fun AppCompatActivity.beginLoad(page: CodeToolPage): String? {
    if (page.loading.visibility == View.VISIBLE) return null
    val code = page.codeInput.text.toString().trim()
    if (code.isEmpty()) { Toast.makeText(this, "请输入股票代码或名称", Toast.LENGTH_SHORT).show(); return null }
    page.suggestJob?.cancel()
    page.loading.visibility = View.VISIBLE; page.suggestBox.visibility = View.GONE; page.bodyBox.removeAllViews()
    return code
}

/**
 * 服务端标记换成签约墙或错误卡（网络异常 / 未登录 / 需签约 / 免费额度用完 / 未成功），已换时返回 true。
 * signMsg 是签约墙的说明，failMsg 是服务端没给 error 时的兜底；卡上按钮都执行 onRetry。
 */
internal fun AppCompatActivity.showFlags(page: CodeToolPage, d: JSONObject, signMsg: String, failMsg: String, onRetry: () -> Unit): Boolean {
    val card = when {
        d.optBoolean("_net_error") -> errorCard("网络异常，请稍后重试", onRetry)
        d.optBoolean("need_auth") -> errorCard("请先登录后再查看", onRetry)
        d.optBoolean("need_signed") -> card("🔒", "签约投顾专享", signMsg, "我知道了", getColor(R.color.brand_red_dark), onRetry)
        d.optBoolean("trial_expired") -> errorCard("本功能免费额度暂时用完啦，稍后再试一次", onRetry)
        !d.optBoolean("ok", false) -> errorCard(d.optString("error", "").ifBlank { failMsg }, onRetry)
        else -> return false
    }
    page.bodyBox.removeAllViews()
    page.bodyBox.addView(card)
    return true
}

private fun Context.errorCard(msg: String, onRetry: () -> Unit) = card("⚠️", null, msg, "重新加载", getColor(R.color.brand_red), onRetry)

private fun Context.card(icon: String, title: String?, msg: String, btnText: String, btnColor: Int, onRetry: () -> Unit): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setPadding(dp(24), dp(44), dp(24), dp(24))
        addView(TextView(this@card).apply { text = icon; textSize = 40f; gravity = Gravity.CENTER })
        if (title != null) addView(TextView(this@card).apply {
            text = title; textSize = 20f; setTextColor(getColor(R.color.text_primary))
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(6))
        })
        addView(TextView(this@card).apply {
            text = msg; textSize = 16f; setTextColor(getColor(R.color.text_primary))
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(18))
        })
        addView(TextView(this@card).apply {
            text = btnText; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply { cornerRadius = dp(24).toFloat(); setColor(btnColor) }
            setPadding(dp(34), dp(12), dp(34), dp(12))
            setOnClickListener { onRetry() }
        })
    }

/**
 * 代码搭建页面的顶栏，样式同 PivotCondActivity：返回（关页）｜标题｜有 refreshId 时带刷新钮（点击由页面自己接）。
 */
internal fun Activity.topBar(title: String, backId: Int = View.NO_ID, refreshId: Int = View.NO_ID) =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), dp(12), dp(16), dp(6))
        addView(TextView(this@topBar).apply {
            text = "‹"; textSize = 26f; setTextColor(getColor(R.color.text_secondary))
            setPadding(dp(12), 0, dp(14), 0); id = backId; setOnClickListener { finish() }
        })
        addView(TextView(this@topBar).apply {
            text = title; textSize = 16f; setTextColor(getColor(R.color.text_primary))
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (refreshId != View.NO_ID) addView(TextView(this@topBar).apply {
            text = "⟳"; textSize = 20f; setTextColor(getColor(R.color.brand_red_dark))
            setPadding(dp(12), 0, dp(12), 0); id = refreshId
        })
    }

private fun Context.dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
