/*
 * Runs the in-app assistant chat screen. Saved history fills a RecyclerView, and typed text, the
 * Enter key and recognized speech all go through sendText. sendText appends the user message, has
 * a worker thread insert an empty assistant placeholder, and fills that placeholder as streamed
 * deltas arrive. Each delta is also cut into sentences that are queued to SpeakHelper, and the
 * leftover tail is flushed when the stream ends. The sending flag is shared by chat, feedback and
 * voice start, while recording, keepRecording and voiceCancelled coordinate the hold-to-talk touch
 * handler with the recording thread. Welcome, watchlist and sales messages are added after
 * onCreate, each throttled by its own preferences file.
 */
package com.fendavel.xingyu.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.ChatMessage
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.util.AudioRecorder
import com.fendavel.xingyu.util.SpeakHelper
import kotlin.concurrent.thread

/**
 * 应用内与「小星星」AI 助手聊天：流式回复、边说边播、按住说话的语音输入，以及建议反馈。
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var adapter: ChatAdapter
    private lateinit var input: EditText
    /**
     * Backing list of the adapter and the list saved by persist. This class only appends to it, so
     * a streamed reply can keep its index. Every change must be followed by the matching adapter
     * notify call on the UI thread.
     */
    internal val messages = ArrayList<ChatMessage>()

    /**
     * True while a chat stream or feedback submission is in flight. While it is set, sendText
     * returns early and startVoice refuses to record. It is read and written only on the UI
     * thread.
     */
    private var sending = false

    /** 流式朗读：攒句缓冲，每次发送时新建，流结束时清空。 */
    private var streamSpeakBuffer: StringBuilder? = null
    /**
     * Sentence terminators used by findSentenceCut. Any of them that directly follows a digit is
     * skipped there.
     */
    private val SPEAK_ENDERS = charArrayOf('。','！','？','…','!','?','.')

    // ── 语音输入（按住说话） ──
    private var recording = false
    /**
     * Polled by the recording loop through the stop callback given to recordWav. It is volatile
     * because stopVoice clears it on the UI thread while the worker thread reads it.
     */
    @Volatile private var keepRecording = false
    /**
     * Written by stopVoice and read when recording ends. When true, the captured audio is dropped
     * and no retry toast is shown.
     */
    @Volatile private var voiceCancelled = false
    private var audioRecorder: android.media.AudioRecord? = null
    /**
     * Start time of the current press, used by stopVoice to measure how long the button was held.
     */
    private var recordStartMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        rv = findViewById(R.id.chat_list)
        input = findViewById(R.id.chat_input)
        val sendBtn = findViewById<TextView>(R.id.chat_send_btn)
        findViewById<View>(R.id.chat_back).setOnClickListener { finish() }
        // 语音播报开关：切换 SpeakHelper 静音状态，静音时立即停止朗读
        try {
            // The safe call and the surrounding try let the rest of setup continue if this button
            // is missing.
            val muteBtn = findViewById<TextView>(R.id.chat_mute_btn)
            muteBtn?.setOnClickListener {
                SpeakHelper.muted = !SpeakHelper.muted
                if (SpeakHelper.muted) SpeakHelper.stopSpeaking()
                muteBtn.text = if (SpeakHelper.muted) "🔇" else "🔊"
                Toast.makeText(this, if (SpeakHelper.muted) "小星星已闭麦" else "小星星开口啦", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {}

        // 从 ApiService 读历史消息
        messages.addAll(ApiService.loadChatHistory(this))
        // The adapter shares this same list instance, so later appends appear only after
        // notifyItemInserted.
        adapter = ChatAdapter(messages)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        // The empty view shows only when there is no history. Every path that adds a message calls
        // hideEmpty first or alongside.
        if (messages.isEmpty()) findViewById<View>(R.id.chat_empty).visibility = View.VISIBLE
        scrollToBottom()

        sendBtn.setOnClickListener { sendMessage() }

        // 语音输入（按住说话→识别→发送）
        setupVoice()

        // 提建议 + 查看我的建议
        val feedbackBtn = findViewById<TextView>(R.id.chat_feedback_btn)
        feedbackBtn?.setOnClickListener { showFeedbackInput() }
        findViewById<TextView>(R.id.chat_view_feedback)?.setOnClickListener { showFeedbackList() }

        // Handles both the IME send action and a hardware Enter key-down. Returning true consumes
        // the event.
        input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                sendMessage()
                true
            } else false
        }

        // 带入预设问题时自动发送
        val autoPrompt = intent.getStringExtra("extra_prompt")
        // The prompt is placed in the input box and sent 300 ms later through sendMessage, so it
        // passes the same empty check and sending guard as typed text. activeWelcome runs only
        // when no prompt was given.
        if (!autoPrompt.isNullOrBlank()) {
            input.setText(autoPrompt)
            Handler(Looper.getMainLooper()).postDelayed({ sendMessage() }, 300)
        } else {
            // 否则主动欢迎
            Handler(Looper.getMainLooper()).postDelayed({ activeWelcome() }, 260)
        }

        // 键盘弹出时列表跟随滚到最新
        val root = findViewById<View>(android.R.id.content)
        // b and oldB are the new and old bottom edges. A change, as when the keyboard resizes the
        // content view, scrolls to the latest message.
        root.addOnLayoutChangeListener { _, _, _, _, b, _, _, _, oldB -> if (b != oldB) scrollToBottom() }
    }

    /**
     * 主动欢迎：进聊天页自动开口。没有历史时自我介绍并介绍功能；有历史时打招呼并看看自选今日动态。
     * 用独立的 xh_chat_welcome prefs 防重；异常只记日志。
     */
    private fun activeWelcome() {
        try {
            val prefs = getSharedPreferences("xh_chat_welcome", MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val last = prefs.getLong("welcome_ts", 0L)
            // Example: a last welcome 90 000 ms ago gives 90 000 < 120 000, so the method returns.
            // The timestamp is saved before any message is added, so a later exception still
            // counts as a welcome.
            if (now - last < 120_000L) return  // 2 分钟内不重复开口
            prefs.edit().putLong("welcome_ts", now).apply()

            if (messages.isEmpty()) {
                // 没有历史：自我介绍 + 功能引导
                hideEmpty()
                val hello = "你好呀！我是小星星 ⭐ 星语信号管家的AI管家，像你的私人小帮手～"
                addBot(hello); speak(hello)
                // The feature list follows 700 ms after the greeting. The spoken text is a shorter
                // summary than the displayed one.
                Handler(Looper.getMainLooper()).postDelayed({
                    val modules = "这五件事我替你盯着，也教你怎么使：\n" +
                        "🔍① 体检查询——想了解的股票报给我，比如「体检 茅台」，我帮你做健康体检，看它风险与状态。\n" +
                        "⭐② 自选跟踪——常看的股票加进自选，随时翻开。说「打开我的自选」。\n" +
                        "📡③ 盯盘提醒——盘中异动、价格变化我第一时间提醒你，不用一直盯屏幕，省心。\n" +
                        "📊④ 复盘分析——帮你把行情和信号表现复盘清楚，用数据说话，心里有数。\n" +
                        "🚦⑤ 量化信号——基于历史数据回测的量化信号，仅供你参考，不构成任何买卖建议。\n\n" +
                        "开户、权限、盯盘、复盘、自选……想问哪个，直接开口问我就行～"
                    addBot(modules); speak("这五件事我替你盯着，体检查询、自选跟踪、盯盘提醒、复盘分析、量化信号，想问哪个直接问我")
                }, 700)
            } else {
                // 有历史：打招呼 + 看看自选今日动态
                hideEmpty()
                val wb = "嗨，欢迎回来 ⭐ 今天也来给账户做个健康管理吧～"
                addBot(wb); speak(wb)
                watchToday()
            }
            // 按会员状态做销售引导
            salesReach()
        } catch (e: Exception) {
            android.util.Log.w("StarYu", "主动欢迎异常: ${e.message}")
        }
    }

    /**
     * 拉用户自选/持仓，念前 3 只的现价与今日涨跌幅。
     * 失败或没有持仓时静默跳过。
     */
    private fun watchToday() {
        // The quote request runs off the UI thread. Results are applied only if the activity is
        // alive, there is no error and at least one item returned.
        thread {
            val (holdings, err) = ApiService.fetchPortfolioQuotes(this)
            runOnUiThread {
                if (isFinishing || isDestroyed || err != null || holdings.items.isEmpty()) return@runOnUiThread
                // 取前 3 只代码非空的自选/持仓，念 名称/最新价/涨跌幅
                val lines = mutableListOf<String>()
                for (h in holdings.items) {
                    if (lines.size >= 3) break
                    // Blank codes are skipped without counting toward the limit, so up to three
                    // non-blank items are listed even when earlier items are blank.
                    if (h.code.isBlank()) continue
                    // Example: changePct 1.234 prints as +1.23 and -0.5 as -0.50. The minus comes
                    // from the number itself, so only a plus sign is added.
                    val sign = if (h.changePct >= 0) "+" else ""
                    lines.add("• ${h.name} 现价 ${String.format(java.util.Locale.CHINA, "%.2f", h.price)} 元，今日 $sign${String.format(java.util.Locale.CHINA, "%.2f", h.changePct)}%")
                }
                // If every item had a blank code, no message is added.
                if (lines.isNotEmpty()) {
                    val body = "顺便帮你看了下自选的今日动态 👀\n" + lines.joinToString("\n") +
                        "\n\n以上为客观行情展示，仅供参考，不构成任何投资建议。"
                    addBot(body)
                }
            }
        }
    }

    /**
     * 销售引导：按会员状态给开场话与对应话术；到期/已过期时再拉用量数据补充。
     */
    private fun salesReach() {
        // The tier callback is moved to the UI thread because everything after it adds messages.
        com.fendavel.xingyu.sales.SalesGuide.fetchTier(this) { tier, info ->
            runOnUiThread {
                try {
                    // 每24h最多一次，避免打扰
                    val p = getSharedPreferences("xh_chat_sales", MODE_PRIVATE)
                    val now = System.currentTimeMillis()
                    // Example: a last run 23 hours ago is 82 800 000 ms, under 86 400 000, so
                    // nothing is sent. The time is saved before the messages, so an exception
                    // later still uses up the day.
                    if (now - p.getLong("last_sales_ts", 0L) < 24 * 3600_000L) return@runOnUiThread
                    p.edit().putLong("last_sales_ts", now).apply()
                    // 开场话
                    val open = com.fendavel.xingyu.sales.SalesGuide.openScript(tier, info)
                    if (open != null) addBot(open)
                    // 按会员状态给话术
                    when (tier) {
                        // Only UNSIGNED and SIGNED get a pitch here. Every tier still gets the
                        // opening script when openScript returns non-null.
                        com.fendavel.xingyu.sales.SalesTier.UNSIGNED -> addBot(com.fendavel.xingyu.sales.SalesGuide.unsignedPitch(info))
                        com.fendavel.xingyu.sales.SalesTier.SIGNED -> addBot(com.fendavel.xingyu.sales.SalesGuide.signedCare(info))
                        else -> {}
                    }
                    // 到期/已过期：异步拉用量数据；其他状态直接给邀请话术
                    if (tier == com.fendavel.xingyu.sales.SalesTier.EXPIRING || tier == com.fendavel.xingyu.sales.SalesTier.EXPIRED) {
                        // For EXPIRING and EXPIRED, the invite is added inside enrichWithUsageData
                        // after the data messages, whether or not the data call succeeds.
                        enrichWithUsageData(tier)
                    } else {
                        addBot(com.fendavel.xingyu.sales.SalesGuide.suggestInvite())
                    }
                } catch (e: Exception) {
                    android.util.Log.w("StarYu", "销售引导异常: ${e.message}")
                }
            }
        }
    }

    /** 异步拉用户用量数据，生成数据话术；失败时只给邀请话术。 */
    private fun enrichWithUsageData(tier: com.fendavel.xingyu.sales.SalesTier) {
        com.fendavel.xingyu.sales.SalesGuide.buildUsageData(this) { report, err ->
            runOnUiThread {
                // 页面已关闭时不再补消息
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The data script needs both no error and a non-null report. Otherwise only the
                // invite is added.
                if (err == null && report != null) {
                    addBot(com.fendavel.xingyu.sales.SalesGuide.dataScript(report))
                    // 有外部信号且有关注时补一句能力说明
                    if (report.hasExternalSignal && report.watchCount > 0) {
                        addBot(com.fendavel.xingyu.sales.SalesGuide.closeOutBridge())
                    }
                    addBot(com.fendavel.xingyu.sales.SalesGuide.suggestInvite())
                } else addBot(com.fendavel.xingyu.sales.SalesGuide.suggestInvite())
            }
        }
    }

    /** 弹出输入框收集建议，非空时提交。 */
    private fun showFeedbackInput() {
        // Padding is given in dp and converted to pixels by dp().
        val edit = EditText(this).apply {
            hint = "你觉得咱们工具/我的服务哪还用得不顺手？（例如：盯盘提醒太频繁 / 体检希望加个功能…）"
            minLines = 2; maxLines = 5; textSize = 16f; setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("💡 给小星星提建议")
            .setMessage("你的反馈会直接反馈给小星星的产品团队，用于持续优化。回复内容仅作产品改进，不含任何投资建议。")
            .setView(edit)
            .setNegativeButton("取消", null)
            .setPositiveButton("提交") { _, _ ->
                val text = edit.text.toString().trim()
                // A blank entry after trimming only shows a toast. The positive button still
                // dismisses the dialog, so the text is lost.
                if (text.isEmpty()) { Toast.makeText(this, "请先填写建议内容", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                postFeedback(text)
            }
            .show()
    }

    /** 把建议发给服务端并在对话里确认。 */
    private fun postFeedback(text: String) {
        // Shown and saved as a user message before the network call. sending blocks chat input
        // until the result returns; if a streamed reply already held it, only that stream's end
        // clears it.
        messages.add(ChatMessage("user", "建议：" + text))
        adapter.notifyItemInserted(messages.size - 1)
        scrollToBottom()
        persist()
        hideEmpty()
        val wasSending = sending
        sending = true
        thread {
            val ok = ApiService.submitFeedback(this, text)
            runOnUiThread {
                if (!wasSending) sending = false
                if (ok) addBot("收到你的建议啦 ⭐ 小星星已帮你记录下来并转给产品团队，谢谢你的用心，我们会参考它把大家用得更顺。")
                else addBot("抱歉，这条建议暂时没能提交上去，可能是网络问题，你稍后再试一次，或者直接跟小星星说也行～")
            }
        }
    }

    /** 查看我的建议：拉取自己提过的建议（最多 20 条）及处理状态、回复。 */
    private fun showFeedbackList() {
        // This progress message is added at once and stays in history after the result arrives.
        addBot("正在帮你把小星星收到的你提过的建议拉回来…")
        thread {
            val (items, err) = ApiService.fetchFeedbackList(this)
            runOnUiThread {
                if (err != null) { addBot("抱歉，暂时没能拉到你的建议记录：" + err); return@runOnUiThread }
                if (items.isEmpty()) { addBot("你目前还没有提交过建议，点输入框旁的「💡 提建议」就可以告诉我哪里用得不顺手～"); return@runOnUiThread }
                val sb = StringBuilder("你给小星星提过这些建议 📋")
                // Only the first 20 items are read. Numbering uses the index in that list, so an
                // item skipped for blank content leaves a gap, e.g. 1, 3.
                items.take(20).forEachIndexed { i, o ->
                    val content = o.optString("content", "")
                    if (content.isBlank()) return@forEachIndexed
                    val ts = o.optString("created_at", "")
                    val reply = o.optString("reply", "").trim()
                    // Any non-blank reply wins. Otherwise "unread" maps to recorded, and every
                    // other status, including a missing one, counts as handled.
                    val st = if (reply.isNotBlank()) "已回你" else if (o.optString("status") == "unread") "已记录" else "已处理"
                    sb.append("\n").append(i + 1).append(". ").append(content)
                    // The timestamp is cut to its first 16 characters. The status appears only
                    // together with a non-blank timestamp.
                    if (ts.isNotBlank()) sb.append("（").append(ts.take(16)).append(" · ").append(st).append("）")
                    if (reply.isNotBlank()) sb.append("\n   ↳ 回复：").append(reply)
                }
                addBot(sb.toString())
            }
        }
    }

    /**
     * Example: 14 dp at density 2.75 is 38.5, plus 0.5 gives 39.0, which truncates to 39 px. The
     * 0.5 makes truncation round to nearest.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    private fun hideEmpty() { findViewById<View>(R.id.chat_empty).visibility = View.GONE }

    /**
     * Appends, notifies, scrolls and saves. It must run on the UI thread because it touches the
     * adapter.
     */
    private fun addBot(text: String) {
        messages.add(ChatMessage("assistant", text))
        adapter.notifyItemInserted(messages.size - 1); scrollToBottom(); persist()
    }

    /** 流式：插一个空 assistant 气泡当占位，返回其下标。 */
    private fun addBotPlaceholder(): Int {
        // The empty placeholder is saved immediately. Its full text is saved only when the stream
        // ends.
        messages.add(ChatMessage("assistant", ""))
        adapter.notifyItemInserted(messages.size - 1); scrollToBottom(); persist()
        return messages.size - 1
    }

    /** 流式：把第 idx 条助手气泡更新为「累计后的全文」（仅刷新该条）。 */
    internal fun updateBotAt(idx: Int, text: String) {
        // Out-of-range indexes are ignored. It does not persist, so individual deltas are not
        // written to history.
        if (idx < 0 || idx >= messages.size) return
        messages[idx].content = text
        adapter.notifyItemChanged(idx)
        scrollToBottom()
    }

    /**
     * 本地语音朗读；语音引擎不可用时在聊天里追加一条提示，引导安装中文语音引擎。
     */
    private fun speak(text: String) {
        // The callback reports whether the speech engine worked. The hint is added only while the
        // activity is still alive.
        SpeakHelper.speak(this, text) { ok ->
            if (!ok && !isFinishing && !isDestroyed) {
                addBot("想听到我开口？请到手机设置→语言与输入法→安装中文语音引擎（如讯飞/Google语音）")
            }
        }
    }

    // 离开聊天页即停止朗读
    override fun onStop() { SpeakHelper.stopSpeaking(); super.onStop() }

    override fun onDestroy() {
        super.onDestroy()
        // 此处不停止朗读
    }

    private fun sendMessage() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) { Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show(); return }
        sendText(text)
    }

    /**
     * 统一发送（文字框 + 语音直发）：流式追加气泡，并边收边朗读。
     */
    private fun sendText(text: String) {
        // Returns silently while another request is in flight. The input is not cleared in that
        // case, so the typed text stays.
        if (sending) return
        input.setText("")
        hideEmpty()
        messages.add(ChatMessage("user", text)); adapter.notifyItemInserted(messages.size - 1)
        scrollToBottom(); persist()
        sending = true
        // 流式：占一个助手气泡占位，边流边累计渲染，同时攒句推去朗读
        streamSpeakBuffer = StringBuilder()
        thread {
            try {
                // Blocks this worker thread until the placeholder exists, so holder is valid
                // before the first delta is applied.
                val holder = insertPlaceholder()
                val full = ApiService.chatStream(this, text) { delta ->
                    runOnUiThread {
                        // Appends the delta to that bubble's current text. Runnables posted in
                        // order keep the text in order.
                        updateBotAt(holder, messages[holder].content + delta)
                        onStreamDeltaForSpeak(this, delta)   // 攒句即推
                    }
                }
                runOnUiThread {
                    sending = false
                    // For a blank reply the bubble gets the fallback text and the speak buffer is
                    // not flushed. It stays set until the next send replaces it.
                    if (full.isBlank()) {
                        updateBotAt(holder, "小星星暂时走神了，请稍后再试～")
                    } else {
                        // 流结束：完整落库 + flush 尾句朗读
                        updateBotAt(holder, full); persist()
                        flushStreamBuffer(this)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("StarYu", "客服流式异常: ${e.message}")
                // On an exception only sending is reset. The placeholder keeps whatever text had
                // arrived.
                runOnUiThread { sending = false }
            }
        }
    }

    /**
     * 流式攒句：每来一段 delta 进缓冲，按「。！？」等句界切，完整句≥4字推去顺序朗读；不足 4 字的短句跳过。
     */
    internal fun onStreamDeltaForSpeak(ctx: Context, delta: String) {
        // A null buffer means no stream is active, so the delta is not spoken.
        val buf = streamSpeakBuffer ?: return
        buf.append(delta)
        // Example: buffer "ab。c" cuts after the third character. The trimmed "ab。" has length 3,
        // below 4, so it is dropped, and "c" waits for more text.
        while (true) {
            val s = buf.toString()
            val cut = findSentenceCut(s)
            if (cut <= 0) break
            val spoken = s.substring(0, cut).trim()
            buf.delete(0, cut)
            if (spoken.length >= 4) SpeakHelper.enqueueSpeak(ctx, spoken)
        }
    }

    /** 找首个句界下标（+1）；<=0=本轮没有完整句。数字后的标点（如小数点）不算句界。 */
    private fun findSentenceCut(s: String): Int {
        for (i in s.indices) {
            if (SPEAK_ENDERS.any { s[i] == it }) {
                // 小数点（如 0.02）跳过防切残片
                if (i > 0 && s[i-1].isDigit()) continue
                return i + 1
            }
        }
        return -1
    }

    /** 流结束：flush 尾句（不足4字也播，去空白）。 */
    private fun flushStreamBuffer(ctx: Context) {
        val buf = streamSpeakBuffer ?: return
        // Clearing the buffer makes any late deltas for this stream be ignored.
        val tail = buf.toString().trim(); streamSpeakBuffer = null
        if (tail.isNotEmpty()) SpeakHelper.flushStreaming(ctx, tail)
    }

    /** 在 UI 线程插一条占位气泡并等待完成，返回下标（流式内容走 updateBotAt）。 */
    private fun insertPlaceholder(): Int {
        // Must be called off the UI thread. The latch waits for the posted runnable, which runs on
        // the UI thread.
        val latch = java.util.concurrent.CountDownLatch(1)
        val box = arrayOfNulls<Int>(1)
        runOnUiThread {
            box[0] = addBotPlaceholder()
            latch.countDown()
        }
        latch.await()
        // If the box is somehow empty, it falls back to the last index.
        return box[0] ?: (messages.size - 1)
    }

    // ──────────────────── 语音输入（按住说话）────────────────────

    private fun setupVoice() {
        try {
            val voice = findViewById<TextView>(R.id.chat_voice_btn)
            // Returning true consumes every touch, so only press, release and cancel drive
            // recording. The empty click listener keeps the view clickable.
            voice.setOnTouchListener { _, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> startVoice()
                    MotionEvent.ACTION_UP -> stopVoice(false)          // 松开=完成录音
                    MotionEvent.ACTION_CANCEL -> stopVoice(true)       // 取消
                }
                true
            }
            voice.setOnClickListener { }
        } catch (e: Exception) { android.util.Log.w("StarYu", "voice 初始化异常: ${e.message}") }
    }

    private fun startVoice() {
        // The guards run in order: already recording, reply in flight, then permission. Any of
        // them stops before a recorder is created.
        if (recording) { Toast.makeText(this, "正在录音中…", Toast.LENGTH_SHORT).show(); return }
        if (sending) { Toast.makeText(this, "小星星正在回复，稍等一下", Toast.LENGTH_SHORT).show(); return }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "先开启麦克风权限才能语音哦", Toast.LENGTH_SHORT).show()
            // The result comes back in onRequestPermissionsResult with code 1001. Recording does
            // not start after a grant, so the user must press again.
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1001)
            return
        }
        val rec = AudioRecorder.create() ?: run {
            Toast.makeText(this, "当前设备无法启动录音", Toast.LENGTH_SHORT).show(); return
        }
        audioRecorder = rec
        // 用户开口时停掉正在播的语音
        SpeakHelper.stopSpeaking()
        // The flags are set before the thread starts, so a quick release already sees recording as
        // true.
        keepRecording = true; recording = true; voiceCancelled = false; recordStartMs = System.currentTimeMillis()
        findViewById<TextView>(R.id.chat_voice_btn)?.text = "🔴 正在听…松开发送"

        thread {
            // Records until the stop callback returns true or the 30 000 ms limit is reached. Any
            // throwable is turned into null.
            val wav = try { AudioRecorder.recordWav(rec, 30_000) { !keepRecording } } catch (_: Throwable) { null }
            runOnUiThread {
                recording = false; audioRecorder = null
                findViewById<TextView>(R.id.chat_voice_btn)?.text = "🎤 按住说话，松开发送"
                // Only audio that was not cancelled goes to recognition. A null result without a
                // cancel shows the retry toast.
                if (wav != null && !voiceCancelled) recognizeAndChat(wav)
                else if (!voiceCancelled) Toast.makeText(this, "没听清，再按住说一次吧", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopVoice(cancel: Boolean) {
        // A release with no active recording, for example after a refused start, is ignored.
        if (!recording) return
        val elapsed = System.currentTimeMillis() - recordStartMs
        // A press shorter than 500 ms is treated as cancelled but shows no toast. The flag drops
        // the recording, and the "没听清" toast when no audio comes back.
        if (cancel || elapsed < 500) { voiceCancelled = true; if (cancel) Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show() }
        // Cleared in every case. The recording thread then ends, and its result handler decides by
        // voiceCancelled, e.g. a 300 ms press is dropped silently.
        keepRecording = false    // 通知录音循环结束
    }

    private fun recognizeAndChat(wav: ByteArray) {
        thread {
            // Recognition runs off the UI thread. The text then goes through sendText, which still
            // returns early if a reply started in the meantime.
            val text = ApiService.asrText(this, wav)
            runOnUiThread {
                if (text.isBlank()) Toast.makeText(this, "语音识别失败，麻烦再试或直接打字吧", Toast.LENGTH_LONG).show()
                else sendText(text)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the microphone request uses code 1001. Its result only shows a toast.
        if (requestCode == 1001) {
            val ok = grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
            Toast.makeText(this, if (ok) "已开启麦克风，按住说话吧" else "未开启麦克风，语音对话用不了", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the whole list on each call.
     */
    private fun persist() { ApiService.saveChatHistory(this, messages) }

    /**
     * Posted so the scroll runs after pending layout and adapter updates.
     */
    private fun scrollToBottom() { rv.post { rv.scrollToPosition(messages.size - 1) } }
}
