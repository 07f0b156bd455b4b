/*
 * Turns text into sound by trying three routes in turn: an MP3 from a speech server, cached in
 * cacheDir under the MD5 of the text; then the platform TextToSpeech engine; then a false result,
 * so the caller shows the card from buildBubble(). Server work runs on daemon threads, and the
 * shared speakGen counter cancels it: every speak, stop or streaming step bumps the counter, and a
 * worker whose captured value no longer matches gives up. The engine is created lazily, and a
 * request that arrives before the engine is ready waits in pending until onInit or a main-thread
 * timeout resolves it through finish().
 */
package com.fendavel.xingyu.util

import android.content.Context
import android.graphics.Typeface
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiClient
import java.util.Locale

/**
 * 「小星星开口了」—— 让小星用"声音"回应用户。
 *
 * 朗读顺序：
 *   1. 优先服务端 TTS：按文本 MD5 缓存音频，命中直接用 MediaPlayer 播放，否则先下载再播放。
 *   2. 服务端失败则降级系统 TTS（TextToSpeech），引擎首次使用时初始化，超时判失败。
 *   3. 仍失败则回调 false，由调用方改为文字气泡显示。
 *   另提供 buildBubble()：构造一张醒目的星星气泡卡。
 */
object SpeakHelper {

    // 温柔的文案，给别的页面/调用方做一致的提示语
    const val GUIDE_HINT =
        "想听到我开口？请到手机设置→语言与输入法→安装中文语音引擎（如讯飞/Google语音）"

    /** 静音开关：为 true 时 speak() 直接回调 false，流式朗读不再入队 */
    @Volatile
    var muted: Boolean = false

    // 单例 TTS：懒加载，首次需要时才初始化以节省启动开销
    private var tts: TextToSpeech? = null
    /**
     * True only after onInit reported SUCCESS and the Chinese locale was accepted. It is the
     * single gate for the engine path in localSpeak and doSpeak.
     */
    private var ready: Boolean = false
    /**
     * Once true it stays true, so a failed init is never retried and localSpeak fails at once from
     * then on.
     */
    private var initDone: Boolean = false   // onInit 是否已回调（无论 SUCCESS/ERROR），区分"未初始化/失败"
    /**
     * Bound to the main looper, so pending timeouts fire on the main thread whichever thread
     * queued them.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 系统 TTS 还没准备好时挂起的朗读请求：初始化完成后执行，或超时判失败
    private class Pending(val clean: String, val callback: (Boolean) -> Unit, val timeout: Runnable)
    /**
     * Holds at most one waiting request; a newer request fails the older one (see localSpeak).
     */
    private var pending: Pending? = null

    // 服务端 TTS（高质量）：播放句柄 + 取消令牌
    @Volatile private var speakGen: Int = 0
    /**
     * The player currently owned. releaseActiveMp() frees it, and every caller runs it before
     * starting a new clip, so a new clip replaces the one playing.
     */
    private var activeMp: android.media.MediaPlayer? = null
    private var lastCtx: Context? = null

    // 提前初始化系统 TTS 引擎，避免第一次需要时才初始化。
    // 用 application ctx 起引擎；已初始化或正在初始化时不重复。
    fun prewarm(ctx: Context) {
        // Both checks skip the call once an engine exists or init has already ended.
        if (initDone || tts != null) return
        startInit(ctx.applicationContext)
    }

    /**
     * A pending request that onInit has not resolved within 5000 ms is failed with false.
     */
    private const val TIMEOUT_MS = 5000L   // 等待系统 TTS 初始化的超时

    /**
     * 统一朗读入口（高质量优先）。
     * @param ctx 上下文
     * @param text 要朗读的话
     * @param onResult 回调：true=已发出声音；false=应降级为星星气泡文字显示
     */
    fun speak(ctx: Context, text: String, onResult: (Boolean) -> Unit = {}) {
        // When muted, report false at once so the caller falls back to the bubble.
        if (muted) { runCatching { onResult(false) }; return }
        val s = cleanText(text)
        // Text made only of listed symbols or whitespace, e.g. "⭐✨", cleans to empty and is
        // reported false without touching either engine.
        if (s.isBlank()) { onResult(false); return }

        lastCtx = ctx.applicationContext
        // The generation that speakViaServer claims below. Once a stop, a newer speak or a
        // streaming step has moved speakGen past it, this request is superseded.
        val gen = speakGen + 1
        // ① 优先走服务端 TTS（声效自然）；② 失败降级系统 TTS；③ 再失败降级气泡
        speakViaServer(ctx.applicationContext, text) { ok ->
            if (ok) { onResult(true); return@speakViaServer }
            // A superseded request reports false but is not handed to the system engine, so a
            // stop silences it.
            if (gen != speakGen) { onResult(false); return@speakViaServer }
            // The cleaned text goes to the system engine only when the server route fails. The
            // server route receives the raw text, so its cache key matches the one prefetchText
            // computes. localSpeak runs on the main thread, where onInit also runs, so pending and
            // the engine are touched from one thread only.
            handler.post { localSpeak(ctx.applicationContext, s, onResult) }
        }
    }

    /** 系统 TTS 朗读；引擎未就绪时挂起请求并启动初始化，超时判失败 */
    internal fun localSpeak(ctx: Context, clean: String, onResult: (Boolean) -> Unit) {
        // The engine is ready, so speak now and report whether the engine accepted the utterance.
        if (ready) { runCatching { onResult(doSpeak(clean, ctx)) }; return }
        // Init has finished but is not ready (error status or unsupported language), so fail
        // without waiting.
        if (initDone) { onResult(false); return }
        var ph: Pending? = null
        // The Runnable reads ph only when it fires, and by then ph holds the Pending built on the
        // next line. The two refer to each other, so one has to be created first.
        val timeout = Runnable { finish(ph, false) }
        ph = Pending(clean, onResult, timeout)
        // 旧的挂起请求直接判失败
        pending?.let { old ->
            handler.removeCallbacks(old.timeout)
            runCatching { old.callback(false) }
        }
        pending = ph
        handler.postDelayed(timeout, TIMEOUT_MS)
        // startInit returns early when an engine already exists, so calls made while waiting only
        // replace pending and restart the timeout.
        startInit(ctx)
    }

    
    // ── 服务端 TTS（自然音色）：按文本 MD5 缓存到本地，MediaPlayer 直接播放 ──
    // 同一文本第二次朗读直接播放缓存，不再请求服务器
    private fun md5Hex(s: String): String {
        return try {
            // Digests the UTF-8 bytes and prints each byte as two lowercase hex digits, giving a
            // 32-character name.
            val md = java.security.MessageDigest.getInstance("MD5")
            val d = md.digest(s.toByteArray(Charsets.UTF_8))
            d.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { "x" + s.hashCode() }
    }

    /**
     * Gives one cache file per distinct text, e.g. xingyu_tts_ followed by 32 hex digits and .mp3.
     * speak, prefetchText and the streaming path all build the path this way.
     */
    private fun ttsCacheFile(ctx: Context, clean: String): java.io.File =
        java.io.File(ctx.cacheDir, "xingyu_tts_${md5Hex(clean)}.mp3")

    /** 下载 TTS 并落地到 dest（先写 .tmp 再改名），返回文件或 null */
    private fun downloadTts(ctx: Context, clean: String, dest: java.io.File): java.io.File? {
        var conn: java.net.HttpURLConnection? = null
        return try {
            val u = java.net.URL(ApiClient.url("https://tts-server.example/api/tts"))
            conn = (u.openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 12_000
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            // Builds the JSON string by hand. Double quotes, backslashes and newlines become
            // spaces so they cannot close the literal; e.g. say "hi" is sent as say  hi with
            // spaces in place of the quotes.
            val body = "{\"text\":\"" + clean.replace('"', ' ').replace('\\', ' ').replace('\n', ' ') + "\"}"
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Any status other than 200 gives null, which every caller treats as failure.
            if (conn.responseCode != 200) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            // Bodies of 1000 bytes or fewer are rejected; cache hits use the same threshold.
            if (bytes.size < 1000) return null
            val tmp = java.io.File(ctx.cacheDir, dest.name + ".tmp")
            tmp.writeBytes(bytes)
            // Writing to .tmp and then renaming means dest only ever appears whole, so a cache
            // check never picks up a half-written file.
            if (tmp.exists() && tmp.length() > 1000 && tmp.renameTo(dest)) dest else null
        } catch (e: Exception) { null }
        finally { runCatching { conn?.disconnect() } }
    }

    /**
     * 播放本地文件 (MediaPlayer)；开始播放即回调 true，失败回调 false 并返回 false。
     * onDone runs when a started clip ends, by completing or by a playback error.
     */
    private fun playLocalFile(ctx: Context, f: java.io.File, gen: Int, onResult: (Boolean) -> Unit, onDone: () -> Unit = {}): Boolean {
        return try {
            val mp = android.media.MediaPlayer()
            // Recorded as active before prepare(), so a releaseActiveMp() from another call can
            // reach it.
            activeMp = mp
            mp.setDataSource(f.absolutePath)
            // prepare() blocks until the file is ready, which is why every caller runs this on a
            // worker thread.
            mp.prepare()
            // A stop or a newer request may have bumped speakGen during prepare(). If so, this
            // player is released, cleared from activeMp only if it is still the current one, and
            // false is reported.
            if (gen != speakGen) { runCatching { mp.release() }; if (activeMp === mp) activeMp = null; runCatching { onResult(false) }; return false }
            mp.setOnCompletionListener { releaseActiveMp(); onDone() }
            // An error after start ends the clip the way completion does; onResult already had
            // true. Returning true marks the error as handled, so the completion listener does not
            // also run.
            mp.setOnErrorListener { _, _, _ -> releaseActiveMp(); onDone(); true }
            mp.start()
            android.util.Log.d("XingYuTTS", "本地TTS播放: ${f.name}")
            // true means playback has started, not that it has finished.
            onResult(true); true
        } catch (e: Exception) { android.util.Log.w("XingYuTTS", "播放失败: ${e.message}"); runCatching { onResult(false) }; false }
    }

    /** 服务端 TTS：cache-first 本地播放，miss 则下载再播，失败 onResult(false) 走本地 TTS */
    private fun speakViaServer(ctx: Context, text: String, onResult: (Boolean) -> Unit) {
        // Claims a new generation; any older worker that checks after this sees a mismatch and
        // stops.
        val gen = ++speakGen
        Thread {
            try {
                val f = ttsCacheFile(ctx, text)
                // On a cache hit, a file over 1000 bytes plays directly with no network request.
                if (f.exists() && f.length() > 1000) {
                    if (gen != speakGen) { runCatching { onResult(false) }; return@Thread }
                    releaseActiveMp(); playLocalFile(ctx, f, gen, onResult); return@Thread
                }
                val dl = downloadTts(ctx, text, f)
                if (dl == null) { runCatching { onResult(false) }; return@Thread }
                // Checked again after the download, because a stop or a newer speak may have
                // arrived meanwhile; the downloaded file stays cached either way.
                if (gen != speakGen) { runCatching { onResult(false) }; return@Thread }
                releaseActiveMp(); playLocalFile(ctx, dl, gen, onResult)
            } catch (e: Exception) {
                android.util.Log.w("XingYuTTS", "服务端TTS失败: ${e.message}"); runCatching { onResult(false) }
            }
        }.apply { isDaemon = true }.start()
    }

    // ── 预读：提前把音频下载到缓存 ──
    /** 提前下载该文本的音频，之后 speak() 可直接播放缓存。静默进行，失败不影响 speak。 */
    fun prefetchText(ctx: Context, text: String) {
        // Uses the same blank check as speak, but the file key comes from the raw text, matching
        // speak's server path.
        if (cleanText(text).isBlank()) return
        val f = ttsCacheFile(ctx, text)
        if (f.exists() && f.length() > 1000) return
        // The result is ignored, so a failure only means speak will download the audio itself
        // later.
        Thread { downloadTts(ctx.applicationContext, text, f) }.apply { isDaemon = true }.start()
    }

        /**
         * Releases and forgets the current player; does nothing when there is none.
         */
        private fun releaseActiveMp() {
        activeMp?.let { runCatching { it.release() } }
        activeMp = null
    }

    /** 停止朗读（取消在途服务端合成 + 释放播放） */
    fun stopSpeaking() {
        // Bumping the generation makes every in-flight server or streaming worker discard its
        // result at its next check.
        speakGen++
        runCatching { releaseActiveMp() }
        runCatching { tts?.stop() }
        // Clearing the queue and the playing flag lets the next enqueueSpeak start a fresh stream.
        streamingQueue.clear()
        streamingPlaying = false
    }

    // ── 流式朗读：按句入队，逐句播放 ─────────────────────────────────
    // SpeakHelper 用一个简单的队列 + 逐句播放
    @Volatile private var streamingPlaying: Boolean = false
    /**
     * A concurrent queue, because callers and playback callbacks on worker threads both touch it.
     */
    private val streamingQueue: java.util.concurrent.ConcurrentLinkedQueue<String> =
        java.util.concurrent.ConcurrentLinkedQueue()

    /** 按句入队并尝试开始播放。和 speak() 不同，enqueue 立即返回（非阻塞） */
    fun enqueueSpeak(ctx: Context, sentence: String) {
        val s = sentence.trim()
        // Muted or blank sentences are dropped rather than queued.
        if (s.isBlank() || muted) return
        streamingQueue.offer(s)
        pumpStreaming(ctx)
    }

    /** 流式结束：把尾部不足一句的文本（比如半句没标点）补进队列 */
    fun flushStreaming(ctx: Context, tail: String) {
        val s = tail.trim()
        if (s.isBlank() || muted) return
        // The tail queues behind any sentences still waiting, the same way enqueueSpeak does.
        streamingQueue.offer(s)
        pumpStreaming(ctx)
    }

    /**
     * Synchronized so that checking streamingPlaying and polling happen as one step, and two
     * callers cannot both start a clip.
     */
    @Synchronized
    private fun pumpStreaming(ctx: Context) {
        // A clip is already being fetched or played, and its callback will call back in here.
        if (streamingPlaying) return
        val next = streamingQueue.poll() ?: return
        streamingPlaying = true
        // 复用服务端 TTS（缓存优先）；播完、未能开播、下载失败或出错后置 streamingPlaying=false 并取下一句
        val gen = ++speakGen
        val moveOn = { streamingPlaying = false; pumpStreaming(ctx) }
        Thread {
            try {
                val f = ttsCacheFile(ctx, next)
                if (f.exists() && f.length() > 1000) {
                    if (gen != speakGen) { streamingPlaying = false; return@Thread }
                    releaseActiveMp()
                    // A clip that could not start moves on at once; one that started moves on when
                    // it ends, so each sentence is heard whole.
                    playLocalFile(ctx, f, gen, { ok -> if (!ok) moveOn() }, moveOn)
                    return@Thread
                }
                val dl = downloadTts(ctx, next, f)
                // A failed download skips this sentence and moves on to the next one.
                if (dl == null) { streamingPlaying = false; pumpStreaming(ctx); return@Thread }
                // When superseded, the flag is cleared and the step stops without pumping.
                if (gen != speakGen) { streamingPlaying = false; return@Thread }
                releaseActiveMp()
                playLocalFile(ctx, dl, gen, { ok -> if (!ok) moveOn() }, moveOn)
            } catch (e: Exception) {
                // An exception also clears the flag and moves on, so one bad sentence does not
                // stall the queue.
                android.util.Log.w("XingYuTTS", "增量播报失败: ${e.message}")
                streamingPlaying = false
                pumpStreaming(ctx)
            }
        }.apply { isDaemon = true }.start()
    }

/**
 * Creates the engine only once; onInit runs later, and only then are ready and initDone set.
 */
private fun startInit(ctx: Context) {
        if (tts != null) return
        try {
                tts = TextToSpeech(ctx) { status ->
                    initDone = true
                    // initDone is set whatever the status, so localSpeak can tell a failed init
                    // from one still starting.
                    val useOk = status == TextToSpeech.SUCCESS
                    if (useOk) {
                        runCatching {
                            tts?.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                            )
                        }
                        val langResult = tts?.setLanguage(Locale.CHINA)
                        val langOk = (langResult == TextToSpeech.LANG_COUNTRY_AVAILABLE
                                || langResult == TextToSpeech.LANG_AVAILABLE)
                        // Only LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE count as ready.
                        // LANG_MISSING_DATA or LANG_NOT_SUPPORTED leave ready false, and every
                        // later engine request then fails.
                        ready = langOk
                    } else {
                        ready = false
                    }
                    val p = pending ?: return@TextToSpeech
                    // A waiting request is spoken now if possible, and finish() cancels its
                    // timeout. If the timeout has already fired, pending is null and nothing is
                    // spoken.
                    finish(p, ready && doSpeak(p.clean, ctx))
                }
        } catch (t: Throwable) {
            // TTS 构造本身失败：直接标记 done、走降级，不能让 app 崩
            initDone = true
            ready = false
            // Fails any waiting request right away instead of leaving it to the timeout.
            pending?.let { finish(it, false) }
        }
    }

    private fun finish(p: Pending?, ok: Boolean) {
        if (p == null) return
        // An identity check, so a replaced request's timeout cannot clear the newer pending.
        if (pending === p) pending = null
        handler.removeCallbacks(p.timeout)
        // runCatching keeps a throwing callback from escaping into onInit or the handler.
        runCatching { p.callback(ok) }
    }

    private fun doSpeak(clean: String, ctx: Context): Boolean {
        val t = tts ?: return false
        if (!ready) return false
        return try {
                val id = "xv_speak_" + System.nanoTime()
                // 请求短暂音频焦点：只为这一句，它说完、出错或被打断时归还。An utterance that
                // QUEUE_FLUSH cuts off reports to the newer listener, whose id check keeps the
                // newer utterance's focus.
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
                val release = { u: String -> if (u == id) am?.abandonAudioFocus(null) }
                // Besides giving focus back, the listener only logs; the returned value says whether
                // the engine queued the utterance, not whether it was heard.
                t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {}
                    override fun onDone(utteranceId: String) {
                        release(utteranceId)
                        android.util.Log.d("XingYuTTS", "said ok: $utteranceId")
                    }
                    override fun onError(utteranceId: String) {
                        release(utteranceId)
                        android.util.Log.w("XingYuTTS", "say err: $utteranceId")
                    }
                    override fun onStop(utteranceId: String, interrupted: Boolean) { release(utteranceId) }
                })
                // Requests transient focus on the music stream, with no focus-change listener.
                am?.requestAudioFocus(null, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                // QUEUE_FLUSH drops anything the engine was still saying.
                val rc = t.speak(clean, TextToSpeech.QUEUE_FLUSH, null, id)
                if (rc != TextToSpeech.SUCCESS) release(id)
                rc == TextToSpeech.SUCCESS   // rc != SUCCESS 立刻判失败，由调用方降级
        } catch (t: Throwable) {
            // speak 本身崩（引擎异常/无权限等）——直接 false，走降级成星星气泡
            false
        }
    }

    // 把表情、换行等不该"念出来"的符号清理掉
    private fun cleanText(text: String): String =
        text
            .replace(Regex("""[⭐✨👀😊👍⚠️🔊📊📈📉🔔①-⑤]"""), " ")
            .replace("\n", "，")
            .trim()

    /**
     * "星星开口气泡"卡片。
     * 这是一个用 LinearLayout 快速构造的简易卡片，样式对齐 bg_card / 品牌红。
     */
    fun buildBubble(ctx: Context, message: String, title: String = "小星星开口了"): View {
        // A horizontal card holding a fixed 46dp star badge, then a text column.
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(ctx, 8) }
        }

        // 左侧星星圆徽
        val star = TextView(ctx).apply {
            text = "⭐"
            textSize = 20f
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_star_bubble)
            val size = dp(ctx, 46)
            layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(ctx, 12) }
        }
        card.addView(star)

        // 右侧文字列：标题 + 回复内容 + 开口引导小字
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Width 0 with weight 1 makes the column fill whatever the badge (46dp plus a 12dp
            // margin) leaves.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        val titleTv = TextView(ctx).apply {
            text = title
            textSize = 16f
            setTextColor(ctx.getColor(R.color.brand_red_dark))
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        col.addView(titleTv)

        val contentTv = TextView(ctx).apply {
            text = message
            textSize = 16f
            setTextColor(ctx.getColor(R.color.text_primary))
            setLineSpacing(dp(ctx, 3).toFloat(), 1f)
            setPadding(0, dp(ctx, 6), 0, 0)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        col.addView(contentTv)

        // 温柔的开口引导小字（GUIDE_HINT）
        val hint = TextView(ctx).apply {
            // The install hint always appears, whatever message is passed.
            text = GUIDE_HINT
            textSize = 14f
            setTextColor(ctx.getColor(R.color.text_light))
            setPadding(0, dp(ctx, 8), 0, 0)
            setLineSpacing(dp(ctx, 2).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        col.addView(hint)

        card.addView(col)
        return card
    }

    /**
     * Converts dp to pixels by screen density and truncates; e.g. 14dp at density 2.625 is 36.75,
     * which becomes 36px.
     */
    private fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()
}
