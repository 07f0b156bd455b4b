/*
 * Screen for binding an XY account, built in code. The backend status decides which box is
 * visible: bindBox with the account and password fields, or boundBox with verify and unbind.
 * refresh fetches the status and calls render. act wraps bind, verify and unbind: it runs the call
 * on IO, toasts the result, clears the password on success, then calls refresh whatever the
 * outcome. Work runs on lifecycleScope, so it is cancelled with the activity, and the progress
 * bar's visibility serves as the busy flag for act.
 */
package com.fendavel.xingyu.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.XyStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 星耀（XY）账号：绑定自己的账号后，个股深度报告走自己的额度。
 * 状态以后端 /api/xy/status 为准；绑定、校验、解绑后都重新拉一次。
 */
class XyBindActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned inside buildUi, which must run before refresh or render
     * touches them.
     */
    private lateinit var loading: ProgressBar
    private lateinit var stateView: TextView
    private lateinit var subView: TextView
    private lateinit var bindBox: LinearLayout
    private lateinit var boundBox: LinearLayout
    private lateinit var userInput: EditText
    private lateinit var pwdInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        refresh()
    }

    private fun refresh() {
        // refresh does not check the busy flag; it only shows the bar, so act stays blocked until
        // the status arrives.
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val s = withContext(Dispatchers.IO) { ApiService.fetchXyStatus(this@XyBindActivity) }
            loading.visibility = View.GONE
            render(s)
        }
    }

    private fun render(s: XyStatus) {
        // A failed status fetch shows as unbound with the error text, and the bind form stays
        // visible because bound below also needs ok.
        if (!s.ok) {
            stateView.text = "待绑定"
            subView.text = s.error ?: "暂时拿不到绑定状态，稍后再试"
        } else if (s.bound) {
            // Only the exact status "ok" counts as connected; any other value, blank included,
            // shows as waiting for verification.
            stateView.text = if (s.status == "ok") "已连接" else "待校验"
            subView.text = buildString {
                append(s.masked.ifBlank { "已绑定" })
                if (s.lastMsg.isNotBlank()) append("\n最近一次：").append(s.lastMsg)
                if (s.lastOkAt.isNotBlank()) append("\n上次可用：").append(s.lastOkAt)
                // Unlimited takes priority. A negative quotaLeft hides the quota line, and 3 left
                // of 10 shows "剩 3/10 次".
                if (s.quotaUnlimited) append("\n今日额度：不限")
                else if (s.quotaLeft >= 0) append("\n今日额度：剩 ${s.quotaLeft}/${s.quotaDaily} 次")
            }
        } else {
            stateView.text = "待绑定"
            // The hint depends on canUseDefault, that is, on whether a platform account is already
            // in use.
            subView.text = if (s.canUseDefault) "现在用平台账号 · 绑了能看个股深度报告，不额外收费"
                           else "绑了才能生成个股深度报告 · 不额外收费"
        }
        // Exactly one of the two boxes is visible, and the bound box needs both a successful fetch
        // and a bound account.
        val bound = s.ok && s.bound
        bindBox.visibility = if (bound) View.GONE else View.VISIBLE
        boundBox.visibility = if (bound) View.VISIBLE else View.GONE
    }

    /** 绑定 / 校验 / 解绑共用：后台跑请求，提示结果，再按后端状态重画。 */
    private fun act(call: () -> Pair<Boolean, String?>) {
        // Ignores taps while any request is running, including a refresh.
        if (loading.visibility == View.VISIBLE) return
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val (ok, msg) = withContext(Dispatchers.IO) { call() }
            loading.visibility = View.GONE
            // The server message comes first; otherwise the text is a generic success or failure
            // message based on ok.
            Toast.makeText(this@XyBindActivity, msg ?: if (ok) "好了" else "没成功，稍后再试", Toast.LENGTH_SHORT).show()
            // The password is cleared only on success, so a failed bind can be retried without
            // typing it again.
            if (ok) pwdInput.setText("")
            // The page is always redrawn from the backend status rather than from the ok flag of
            // this call.
            refresh()
        }
    }

    private fun onBind() {
        // Only the account is trimmed, so spaces at the ends of a password are kept.
        val user = userInput.text.toString().trim()
        val pwd = pwdInput.text.toString()
        if (user.isEmpty() || pwd.isEmpty()) { Toast.makeText(this, "请填写星耀账号和密码", Toast.LENGTH_SHORT).show(); return }
        act { ApiService.bindXy(this, user, pwd) }
    }

    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        // 顶栏：返回｜标题
        addView(topBar("星耀账号"))
        loading = ProgressBar(this@XyBindActivity)
        addView(loading, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        // Hidden after it is added, so the first refresh can show it and act's busy check starts
        // clear.
        loading.visibility = View.GONE

        val body = LinearLayout(this@XyBindActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8))
        }
        // 状态卡
        body.addView(LinearLayout(this@XyBindActivity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            stateView = TextView(this@XyBindActivity).apply {
                text = "…"; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(getColor(R.color.brand_gold_text))
            }
            addView(stateView)
            subView = TextView(this@XyBindActivity).apply {
                textSize = 14f; setTextColor(getColor(R.color.text_secondary)); setPadding(0, dp(6), 0, 0)
            }
            addView(subView)
        }, LinearLayout.LayoutParams(-1, -2))

        // 未绑定：账号 + 密码 + 绑定
        bindBox = LinearLayout(this@XyBindActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(16), 0, 0)
            userInput = field("星耀账号", InputType.TYPE_CLASS_TEXT)
            addView(userInput)
            // The password variation masks the typed characters.
            pwdInput = field("星耀密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            addView(pwdInput)
            addView(button("绑定并连接") { onBind() })
            addView(note("账号只用来替你生成个股深度报告，额度走你自己的，不额外收费。"))
        }
        body.addView(bindBox)

        // 已绑定：校验 + 解绑
        boundBox = LinearLayout(this@XyBindActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(16), 0, 0)
            addView(button("校验连接") { act { ApiService.verifyXy(this@XyBindActivity) } })
            addView(button("解除绑定") { act { ApiService.unbindXy(this@XyBindActivity) } })
            // Hidden until render decides which box applies.
            visibility = View.GONE
        }
        body.addView(boundBox)
        addView(ScrollView(this@XyBindActivity).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun field(hintText: String, type: Int) = EditText(this).apply {
        // setSingleLine keeps Enter from adding a new line to the field.
        hint = hintText; inputType = type; textSize = 16f; setSingleLine()
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    private fun button(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 16f; gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.white))
        setBackgroundResource(R.drawable.bg_btn_primary)
        setPadding(0, dp(12), 0, dp(12))
        // The button sets its own layout params, and addView without params keeps them, so each
        // button gets a 12dp top margin.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
        setOnClickListener { onClick() }
    }

    private fun note(text: String) = TextView(this).apply {
        this.text = text; textSize = 12f; setTextColor(getColor(R.color.text_light)); setPadding(0, dp(10), 0, 0)
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.625, dp(4) is 10.5 + 0.5 =
     * 11.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
