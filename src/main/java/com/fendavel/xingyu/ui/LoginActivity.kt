/*
 * Drives phone-number login in two steps: request an SMS code, then submit the phone and code
 * either to log in or, in register mode, to register with an optional invite code. onCreate must
 * call buildUi before wiring the listeners, because every lateinit view field is assigned only
 * while the views are built. Both network calls run on Dispatchers.IO inside lifecycleScope, so
 * they stop when the activity is destroyed. After a successful submit the session is stored and
 * the cached access tier is dropped. The agreement is then recorded and reported, push tokens are
 * re-reported and the monitor service is started, before MainActivity replaces this screen.
 */
package com.fendavel.xingyu.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.fendavel.xingyu.R
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.sales.SalesGuide
import com.fendavel.xingyu.service.HmsPushService
import com.fendavel.xingyu.service.JiguangReporter
import com.fendavel.xingyu.service.SignalMonitorService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录页：手机号 → 发验证码 → 验证码登录；新用户注册可填邀请码（选填）。
 * 登录成功保存会话、记录协议同意，补报推送 Token 并启动盯盘，进入主页。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * These internal lateinit views are set only inside buildUi, and reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var phoneInput: EditText
    internal lateinit var codeInput: EditText
    internal lateinit var inviteInput: EditText
    internal lateinit var sendBtn: TextView
    internal lateinit var submitBtn: TextView
    internal lateinit var modeSwitch: TextView
    internal lateinit var agreeBox: CheckBox
    /**
     * Decides whether doSubmit calls registerWithInvite or loginWithCode. Change it only through
     * setRegisterMode so the invite field and both labels stay in step.
     */
    private var registerMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        sendBtn.setOnClickListener { doSendCode() }
        submitBtn.setOnClickListener { doSubmit() }
        modeSwitch.setOnClickListener { setRegisterMode(!registerMode) }
        // buildUi leaves the texts of submitBtn and modeSwitch empty, so this first call is what
        // gives them their login-mode labels and hides the invite field.
        setRegisterMode(false)
    }

    private fun setRegisterMode(on: Boolean) {
        registerMode = on
        inviteInput.visibility = if (on) View.VISIBLE else View.GONE
        submitBtn.text = if (on) "注册并登录" else "登录"
        modeSwitch.text = if (on) "已有账号？直接登录" else "新用户？注册（可填邀请码）"
    }

    /**
     * The send button is disabled before the request so repeated taps cannot send several codes.
     * It is re-enabled only on failure or after the countdown ends.
     */
    private fun doSendCode() {
        val phone = phoneInput.text.toString().trim()
        if (phone.isEmpty()) { toast("请输入手机号"); return }
        sendBtn.isEnabled = false
        lifecycleScope.launch {
            val (ok, err) = withContext(Dispatchers.IO) { sendSmsCode(phone) }
            // sendSmsCode yields an ok flag and an optional message. A failure with no message
            // falls back to the generic retry text.
            if (!ok) { sendBtn.isEnabled = true; toast(err ?: "发送失败，请稍后重试"); return@launch }
            toast("验证码已发送")
            codeInput.requestFocus()
            // 60 秒后可重发
            for (s in 60 downTo 1) { sendBtn.text = "${s}s 后重发"; delay(1000) }
            sendBtn.text = "获取验证码"; sendBtn.isEnabled = true
        }
    }

    /**
     * Checks run in order: phone, then code, then the agreement box. The first missing item shows
     * its toast and returns before any network call or button change.
     */
    private fun doSubmit() {
        val phone = phoneInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        if (phone.isEmpty()) { toast("请输入手机号"); return }
        if (code.isEmpty()) { toast("请输入验证码"); return }
        if (!agreeBox.isChecked) { toast("请先阅读并同意《用户协议》和《隐私政策》"); return }
        submitBtn.isEnabled = false
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                if (registerMode) registerWithInvite(phone, code) else loginWithCode(phone, code)
            }
            // A reply marked successful but carrying a blank token is treated as a failure, so an
            // empty session is never saved and the button comes back for another try.
            if (!r.success || r.token.isBlank()) {
                submitBtn.isEnabled = true
                toast(r.error ?: "登录失败"); return@launch
            }
            // The new token and phone are saved first, so every later step in this block runs with
            // the new session already stored.
            TokenStore.save(this@LoginActivity, r.token, r.phone)
            // 换了会话：丢掉登录前缓存的会员档位
            AccessGate.invalidate()
            TokenStore.markAgreed(this@LoginActivity)
            // The agreement report is awaited on IO before the push reports and navigation.
            withContext(Dispatchers.IO) { reportAgreementQuietly(r.phone) }
            // 登录后补报推送 Token，并启动盯盘
            JiguangReporter.forceNow(this@LoginActivity)
            HmsPushService.reportCurrentToken(this@LoginActivity)
            SignalMonitorService.start(this@LoginActivity)
            // finish() takes the login screen off the back stack, so pressing back from the main
            // page does not return here.
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Builds a card holding the fields, send button, agreement box, submit button and mode switch.
     * It sits inside a padded body with title, greeting and footer, all wrapped in a ScrollView so
     * the form can scroll when the keyboard covers it.
     */
    private fun buildUi(): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_login_card)
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        // Prefills the phone number stored by TokenStore, or leaves the field empty when none is
        // stored.
        phoneInput = input("手机号", InputType.TYPE_CLASS_PHONE).apply { setText(TokenStore.phone(this@LoginActivity).orEmpty()) }
        card.addView(phoneInput, LinearLayout.LayoutParams(-1, dp(48)))
        // 验证码行：输入框 + 获取验证码
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_login_field)
            // Clearing the code field's own background lets the row's bg_login_field draw one
            // outline around both the code input and the send button.
            codeInput = input("短信验证码", InputType.TYPE_CLASS_NUMBER).apply { background = null }
            addView(codeInput, LinearLayout.LayoutParams(0, dp(48), 1f))
            sendBtn = TextView(this@LoginActivity).apply {
                text = "获取验证码"; textSize = 14f; setTextColor(getColor(R.color.brand_red))
                gravity = Gravity.CENTER; setPadding(dp(14), 0, dp(14), 0)
            }
            addView(sendBtn, LinearLayout.LayoutParams(-2, dp(48)))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        inviteInput = input("邀请码（选填）", InputType.TYPE_CLASS_TEXT)
        card.addView(inviteInput, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        agreeBox = CheckBox(this).apply {
            text = "我已阅读并同意《用户协议》和《隐私政策》"; textSize = 12f
            setTextColor(getColor(R.color.text_secondary))
            // The box starts checked only when an agreement time is already recorded on this
            // device.
            isChecked = TokenStore.agreedAt(this@LoginActivity) != null
        }
        card.addView(agreeBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        submitBtn = TextView(this).apply {
            textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_login_btn_selector)
        }
        card.addView(submitBtn, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(14) })
        modeSwitch = TextView(this).apply {
            textSize = 14f; setTextColor(getColor(R.color.text_secondary)); gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(4))
        }
        card.addView(modeSwitch)

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(56), dp(24), dp(24))
            addView(TextView(this@LoginActivity).apply {
                text = "星语·信号管家"; textSize = 26f; setTextColor(getColor(R.color.text_primary))
                setTypeface(typeface, Typeface.BOLD)
            })
            // 小星星开场：回访客（本机登录过）与新客各一组话术
            addView(TextView(this@LoginActivity).apply {
                // loginBubble gets true when a phone is stored on this device (a returning
                // visitor) and false otherwise.
                text = SalesGuide.loginBubble(TokenStore.phone(this@LoginActivity) != null)
                textSize = 14f; setTextColor(getColor(R.color.text_secondary)); setLineSpacing(0f, 1.2f)
                setPadding(0, dp(8), 0, dp(24))
            })
            addView(card)
            addView(TextView(this@LoginActivity).apply {
                text = "行情与信号为客观数据，仅供参考，不构成投资建议"; textSize = 12f
                setTextColor(getColor(R.color.text_light)); gravity = Gravity.CENTER
                setPadding(0, dp(18), 0, 0)
            })
        }
        return ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.bg_app)); isFillViewport = true
            addView(body)
        }
    }

    // 输入框：聚焦时描红边
    private fun input(hintText: String, type: Int) = EditText(this).apply {
        hint = hintText; inputType = type; textSize = 15f; isSingleLine = true
        setTextColor(getColor(R.color.text_primary)); setHintTextColor(getColor(R.color.text_light))
        // States are matched in the order added. The focused drawable must come first, because the
        // empty state set matches every state and would otherwise always win.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), getDrawable(R.drawable.bg_login_input_focus))
            addState(intArrayOf(), getDrawable(R.drawable.bg_login_input))
        }
        setPadding(dp(14), 0, dp(14), 0)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels rounded to nearest. For example, 48dp at density 2.75 gives 132 + 0.5
     * = 132.5, which truncates to 132.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
