/*
 * Searches stocks by code or name as the user types, and either adds the tapped stock to the
 * watchlist or, when the intent carries select_mode=true, returns its code and name to the caller.
 * Each text change cancels the previous search job and starts a new one that waits 300 ms before
 * querying on IO. Only the last pause in typing reaches the network. Work runs in an
 * activity-owned main-thread scope that is cancelled in onDestroy.
 */
package com.fendavel.xingyu.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.SearchResult
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.WatchlistRepo
import com.fendavel.xingyu.util.AppCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 搜索股票（代码或名称）：点一只加入自选；select_mode=true 时点一只即带回 result_code / result_name。
 */
class SearchActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps a failed search or add from cancelling later ones, and
     * AppCoroutine.handler receives uncaught exceptions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppCoroutine.handler)
    private lateinit var input: EditText
    private lateinit var hintView: TextView
    private lateinit var listBox: LinearLayout
    /**
     * Holds the latest debounced search, so the next keystroke can cancel it before it renders
     * stale results.
     */
    private var searchJob: Job? = null
    /**
     * Read lazily from the launching intent. buildUi uses it for the title during onCreate, when
     * the intent is already set.
     */
    private val selectMode by lazy { intent.getBooleanExtra("select_mode", false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s.toString().trim()
                // Cancelling interrupts the pending delay. If "6005" is typed quickly, four jobs
                // start but only the one for "6005" lives past 300 ms.
                searchJob?.cancel()
                searchJob = scope.launch {
                    // 防抖
                    delay(300)
                    // An empty query clears the list and restores the example hint without calling
                    // the network.
                    if (q.isEmpty()) { render(emptyList(), null, q); return@launch }
                    val (list, err) = withContext(Dispatchers.IO) { ApiService.search(this@SearchActivity, q) }
                    render(list, err, q)
                }
            }
        })
    }

    private fun render(list: List<SearchResult>, err: String?, q: String) {
        listBox.removeAllViews()
        // The hint shows the example for an empty query. For a query with no results it shows the
        // error or a not-found message, and it is blank when results are shown.
        hintView.text = when {
            q.isEmpty() -> "输入股票代码或名称，如 600519 / 茅台"
            list.isEmpty() -> err ?: "没有找到「$q」相关的股票"
            else -> ""
        }
        list.forEach { r ->
            val action = TextView(this).apply {
                text = if (selectMode) "选择" else "＋ 自选"; textSize = 14f
                setTextColor(getColor(R.color.brand_red_dark)); setPadding(dp(12), dp(6), dp(4), dp(6))
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_card); setPadding(dp(14), dp(10), dp(14), dp(10))
                addView(TextView(this@SearchActivity).apply {
                    // Falls back to the code when the name is blank.
                    text = r.name.ifBlank { r.code }; textSize = 15f; setTextColor(getColor(R.color.text_primary))
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(this@SearchActivity).apply {
                    text = r.code; textSize = 13f; setTextColor(getColor(R.color.text_secondary)); setPadding(dp(8), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(action)
                // The whole row is clickable. The action label is passed along so pick can mark it
                // once the add succeeds.
                setOnClickListener { pick(r, action) }
            }
            listBox.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
    }

    private fun pick(r: SearchResult, action: TextView) {
        if (selectMode) {
            // Returns the picked code and name under result_code and result_name with
            // RESULT_PICKED, then closes without touching the watchlist.
            setResult(RESULT_PICKED, Intent().putExtra("result_code", r.code).putExtra("result_name", r.name))
            finish()
            return
        }
        scope.launch {
            // The outcome is a success flag and an optional message. On failure the toast shows
            // the message, or "添加失败" when none is given.
            val (ok, msg) = withContext(Dispatchers.IO) { WatchlistRepo.add(this@SearchActivity, r.code, r.name, 0.0, 0.0) }
            toast(if (ok) "已加入自选：${r.name.ifBlank { r.code }}" else msg ?: "添加失败")
            // Only the label changes. The row stays clickable, so another tap sends another add
            // request.
            if (ok) action.text = "已添加"
        }
    }

    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        // 顶栏：返回｜标题
        addView(topBar(if (selectMode) "选择股票" else "添加自选"))
        input = EditText(this@SearchActivity).apply {
            hint = "代码或名称"; isSingleLine = true; textSize = 15f
        }
        addView(input, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(4), dp(16), dp(4)) })
        hintView = TextView(this@SearchActivity).apply {
            text = "输入股票代码或名称，如 600519 / 茅台"; textSize = 13f; setTextColor(getColor(R.color.text_light))
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        addView(hintView)
        listBox = LinearLayout(this@SearchActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8))
        }
        addView(ScrollView(this@SearchActivity).apply { addView(listBox) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    /**
     * The value 2001 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell a
     * pick from a plain back press.
     */
    companion object {
        /** AlertFragment 只认这个结果码 */
        private const val RESULT_PICKED = 2001
    }
}
