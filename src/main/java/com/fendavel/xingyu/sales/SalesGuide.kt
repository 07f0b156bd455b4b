/*
 * Sorts a customer into a sales tier from login state and membership data, then returns fixed
 * Chinese sales and guidance text for that tier and for login prompts. fetchTier and
 * buildUsageData each start a new thread for their ApiService calls and invoke their callbacks on
 * that thread, so callers must move any UI work back themselves. classify relies on daysLeft to
 * split active members into EXPIRING or SIGNED. buildUsageData fills a UsageReport, which
 * dataScript turns into a summary that can be passed as dataLine to expiringPitch or expiredPitch.
 */
package com.fendavel.xingyu.sales

import android.content.Context
import com.fendavel.xingyu.access.AccessGate
import com.fendavel.xingyu.model.MembershipInfo
import com.fendavel.xingyu.network.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.concurrent.thread

/**
 * 销售AI管家（小星星）的导购话术与档次判定。
 *
 * 档次：游客 / 注册未签约 / 已签约 / 即将到期 / 已到期，各档对应不同的开场与导购话术，
 * 话术均带合规声明（仅供参考，不构成投资建议）。
 */
object SalesGuide {

    /**
     * Inclusive threshold: three or fewer days left counts as expiring. expiringPitch prints this
     * constant, but the openScript text states the number literally, so a change here must be
     * matched there.
     */
    private const val EXPIRING_DAY = 3

    /** vip_until 距今天数；无法解析则 null。 */
    fun daysLeft(vipUntil: String): Int? {
        // A blank date gives null, which classify treats as not expiring.
        if (vipUntil.isBlank()) return null
        return try {
            // A fresh formatter per call keeps one SimpleDateFormat, which is not thread-safe,
            // from being shared across the threads that fetchTier starts.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            // parse(String) reads from the start of the text and ignores anything after the date,
            // so a value with a trailing time still yields its day.
            val end = fmt.parse(vipUntil) ?: return null
            // Formatting and reparsing now truncates today to midnight, so the difference is whole
            // days. An end two days ahead gives 172,800,000 / 86,400,000 = 2, and a past end gives
            // a negative number.
            val today = fmt.parse(fmt.format(Date())) ?: return null
            ((end.time - today.time) / 86_400_000L).toInt()
        } catch (_: Exception) { null }
    }

    /**
     * 根据登录态 + 会员信息判定档次：未登录=游客；已签约或会员有效时按剩余天数分为即将到期/已签约；
     * 无任何会员记录=未签约；其余=已到期。
     */
    fun classify(info: MembershipInfo, loggedIn: Boolean): SalesTier =
        when {
            // Login is checked first, so a logged-out user is GUEST whatever the membership data
            // says.
            !loggedIn -> SalesTier.GUEST
            // An unparseable end date falls through to SIGNED. A date already passed while a flag
            // is still set gives a negative count and so EXPIRING.
            info.isSigned || info.vipActive -> {
                val d = daysLeft(info.vipUntil)
                if (d != null && d <= EXPIRING_DAY) SalesTier.EXPIRING else SalesTier.SIGNED
            }
            // UNSIGNED requires both plan and date to be blank. Any leftover plan or date without
            // an active flag gives EXPIRED.
            info.vipPlan.isBlank() && info.vipUntil.isBlank() -> SalesTier.UNSIGNED
            // 有过会员记录但已失效
            else -> SalesTier.EXPIRED
        }

    /** 后台线程拉取会员信息并判定档次，完成后回调。 */
    fun fetchTier(context: Context, onResult: (SalesTier, MembershipInfo) -> Unit) {
        // The fetch error is discarded, and the returned info is classified as is.
        thread {
            val (info, _) = ApiService.fetchMembership(context)
            val tier = classify(info, AccessGate.loggedIn(context))
            onResult(tier, info)
        }
    }

    /**
     * 客户打开客服后的开场导购，按档次分档；游客无开场词（返回 null）。
     */
    fun openScript(tier: SalesTier, info: MembershipInfo): String? = when (tier) {
        // Callers must handle null, meaning no opening message for guests.
        SalesTier.GUEST -> null
        SalesTier.UNSIGNED ->
            "你好，我是小星星 ⭐ 星语信号管家的AI管家。还没开通付费功能，你可以先免费试用这几件事：" +
                "🔍 信号 / 👀 盯盘 / 🏥 体检 / 🆘 SOS解套。想让我先帮你盯哪只票，或者先用体检给你常看的票做个健康检查，都随时开口～（客观分析仅供参考，不构成投资建议）"
        SalesTier.SIGNED ->
            "嗨，欢迎回来 ⭐ 你的服务还处于有效期内。想看看最近盯盘、复盘的数据，或者体检下账户状态吗？" +
                "用得顺手的地方欢迎告诉我，不顺手的地方也直接说，我记下来给产品团队～"
        // The plan falls back to a generic label, while vipUntil is shown unformatted.
        SalesTier.EXPIRING ->
            "提醒你一下 ⭐ 你的服务将在 ${info.vipPlan.ifBlank { "当前档" }} 到期（${info.vipUntil}），还有不到 3 天，为避免断档，记得及时续费。" +
                "需要我帮你把这段时间盯到的情况整理成一份数据小结吗？（续费信息仅供参考，不构成任何投资建议）"
        SalesTier.EXPIRED ->
            "嗨 ⭐ 你的服务已到期了。之前你已经用过的体检、盯盘、复盘记录我都有保存，续费后可以继续使用并接上最新数据。" +
                "如果你觉得这里还有帮得上忙的地方，告诉我，我给你看看有什么续费方案～"
    }

    // ── 登录弹窗话术池：新客 / 回访客各一组，随机取一条 ──
    private val newGuestBubblePool = listOf(
        "咦，来了个新朋友～我是小星星，星语的AI管家。手机号输进来就能免费试，先体验下体检和信号，顺心了我再慢慢带你。",
        "你好呀，新朋友～我是小星星。这里能体检你想研究的票、给你盯盘提醒。先把手机号填进来，免费体验一把，觉得顺手我们再深入。",
        "嗨，第一次见面～我是星语的小星星。别怕功能多复杂，先注册个免费号，我用最顺手的几样带你上手。",
        "欢迎呀～我是小星星，你的AI小管家。给我个手机号，就能免费试信号、盯盘、体检。来，试一把，不用它也知道顺不顺手。",
    )
    private val newGuestVoicePool = listOf(
        "你好，我是小星星，星语管家的AI管家。把手机号输进来就能免费试用，先体验体验，顺心了我再慢慢带你。",
        "欢迎新朋友，我是小星星。这里可以给股票做体检、帮你盯盘提醒，先注册个免费号体验一下吧。",
        "嗨，我是星语的小星星。别紧张，填个手机号就能免费体验，我用最顺手的几个功能带你入门。",
    )
    private val returnBubblePool = listOf(
        "回来啦～我还记得你。上次的票还盯着吧？输个验证码就接着聊，想让我看哪只都行。",
        "老熟人回来了～一进来就有老地方的感觉。验证码一填就能进，这一版又加了些新东西等你发现。",
        "好久不见～我知道你是老客户了。直接输验证码进来吧，有什么想看的票，我还在这等你。",
        "嗨，又见面啦～你的号我记着。填一下验证码就进，这次登录页也给你换了点不一样的。",
    )
    private val returnVoicePool = listOf(
        "欢迎回来，老朋友。输入验证码就能进来，你的票和数据我都还记着呢。",
        "你好呀，又见面了。老客户了，直接输验证码登录吧，有什么想看的随时找我。",
        "回来就好，我一直都在。填个验证码就能接着上次的继续看。",
    )
    /**
     * Each call picks uniformly from the pool for returning or new users, so repeated calls can
     * return the same line.
     */
    fun loginBubble(returning: Boolean): String =
        if (returning) returnBubblePool[random.nextInt(returnBubblePool.size)]
        else newGuestBubblePool[random.nextInt(newGuestBubblePool.size)]

    fun loginVoice(returning: Boolean): String =
        if (returning) returnVoicePool[random.nextInt(returnVoicePool.size)]
        else newGuestVoicePool[random.nextInt(newGuestVoicePool.size)]
    /**
     * Declared after its users but initialised with the object, before any function can run.
     * java.util.Random is safe to call from several threads.
     */
    private val random = Random()

    /**
     * 游客介绍：AI管家自我介绍，列出四项服务（量化信号/盯盘/体检/SOS解套），
     * 说明注册即可免费试用，最后引导点「注册/登录」开始。
     */
    fun guestIntro(): String =
        "你好呀，我是小星星 ⭐ 星语信号管家的AI管家，像你的私人小帮手。\n" +
            "我主要帮你做这几件事：\n" +
            "🔍 ① 量化信号 —— 基于历史数据回测，帮你标记可能的机会（仅供你参考，不构成买卖建议）\n" +
            "👀 ② 盯盘提醒 —— 盘中异动、到价第一时间提醒你，不用一直盯屏幕\n" +
            "🏥 ③ 健康体检 —— 你想研究的股票报给我，我帮它做个体检，看风险与状态\n" +
            "④ SOS解套 —— 被套的票可以问我思路，给数据参考\n\n" +
            "注册就能免费试用，先免费感受，觉得顺心再考虑要不要解锁更多。点「注册/登录」就能开始～"

    /** 未签约：引导先体验免费功能，并介绍可解锁的付费档位。 */
    fun unsignedPitch(info: MembershipInfo): String =
        "注册未签约，我先带你体验核心能力。你想偏好短线还是中长线？告诉我，我优先帮你盯相关的。\n\n" +
            "① 现在就可以试：把一只股票代码发我，我先给你「体检」；或者添加进自选，我给你做「信号 + 盯盘提醒」。\n" +
            "② 用顺心了你再考虑要不要解锁更多：\n" +
            "   · 星语直达 199 / 星语全包 399 来电提醒档：重要的到价/触发信号不漏接。\n" +
            "   · 财富星签约投顾档：解锁选股 / 目标价 / 仓位 / 策略买卖参考 / 持仓诊断（按天约 16.67/天）。\n" +
            "不着急，你先用免费功能体验感受，觉得顺心、需要时随时叫我～（以上仅为服务档位说明，不构成收益承诺与投资建议）"

    /** 已签约：感谢开通，说明已解锁的能力并收集反馈。 */
    fun signedCare(info: MembershipInfo): String {
        // The end date is inserted as stored, even if blank.
        val plan = info.vipPlan.ifBlank { "星语服务" }
        val until = info.vipUntil
        return "感谢你开通${plan}（有效期至 $until）。这段时间你已解锁：到价/触发信号提醒、更完整复盘、体检与持仓诊断。" +
            "用着还顺心吗？如果有什么功能没吃透，问我；如果哪里用得不顺手，也直接说，我记下来反馈给产品团队去优化。"
    }

    /**
     * 即将到期：提醒剩余天数并建议提前续费；[dataLine] 非空时附在提醒之后。
     */
    fun expiringPitch(info: MembershipInfo, dataLine: String = ""): String = buildString {
        val plan = info.vipPlan.ifBlank { "星语服务" }
        append("小星星帮你算了下，你的${plan}有效期至 ${info.vipUntil}，只剩不到 ${EXPIRING_DAY} 天。" +
            "为避免续费断档、漏掉临期提醒，建议提前续费。")
        // dataLine is expected to be output such as dataScript's, and it is dropped when blank.
        if (dataLine.isNotBlank()) append("\n\n$dataLine")
        append("\n\n续费与否不影响免费功能使用，上述仅为服务到期提醒，不构成任何投资建议。")
    }

    /** 已到期：回顾用过的能力并引导续费；[dataLine] 非空时附在说明之后。 */
    fun expiredPitch(info: MembershipInfo, dataLine: String = ""): String = buildString {
        append("嗨，你的服务已经到期了。之前你已经在用这些能力：体检、信号、盯盘、复盘记录，" +
            "这些都是客观的历史数据。续费后可继续使用并接上最新盯盘。")
        if (dataLine.isNotBlank()) append("\n\n$dataLine")
        append("\n\n如果想续用，点「续费」即可；不着急也可以先继续用免费功能。以上为服务说明，不构成投资建议。")
    }

    // ── 用户使用数据汇总 ──

    /** 用户使用数据汇总（自选 + 信号 + 复盘）。 */
    class UsageReport {
        var watchCount = 0
        var signalTotal = 0
        /**
         * A linked map keeps insertion order, so dataScript lists signal types in the order they
         * were first seen.
         */
        val typeCount = linkedMapOf<String, Int>()
        var reviewTracked = 0
        var reviewTotal = 0
        var hasExternalSignal = false   // 自选里是否有票记录到信号
    }

    /**
     * 拉取自选、前 8 只自选票近 30 天的信号与复盘统计并汇总。
     * 后台线程执行，完成后回调（成功 UsageReport，失败 errMsg）。
     */
    fun buildUsageData(context: Context, onResult: (UsageReport?, String?) -> Unit) {
        thread {
            try {
                val r = UsageReport()
                val (wl, wlErr) = ApiService.fetchWatchlist(context)
                // A watchlist failure passes its error to the callback, and return@thread stops
                // the rest of the work.
                if (wlErr != null) { onResult(null, wlErr); return@thread }
                r.watchCount = wl.size
                var hasSig = false
                // Only the first eight watchlist entries are queried, while watchCount counts all
                // of them. Errors from the signal fetch are ignored and leave that entry
                // contributing nothing.
                for (item in wl.take(8)) {
                    val (sigs, _) = ApiService.fetchSignals(context, item.code, 30)
                    if (sigs.isNotEmpty()) {
                        hasSig = true
                        for (s in sigs) {
                            r.signalTotal++
                            val t = s.signalType.ifBlank { s.strategy ?: "信号" }
                            r.typeCount[t] = (r.typeCount[t] ?: 0) + 1
                        }
                    }
                }
                r.hasExternalSignal = hasSig
                // The error from the review-stats fetch is ignored, and its overall counters are
                // copied as returned.
                val (stats, _) = ApiService.fetchReviewStats(context)
                r.reviewTracked = stats.overall.tracked
                r.reviewTotal = stats.overall.total
                onResult(r, null)
            } catch (_: Exception) {
                // Any exception thrown in the block ends with a null report and this fixed
                // message.
                onResult(null, "数据汇总异常，请稍后再试")
            }
        }
    }

    /** 用客观口径整理使用数据；无自选或无信号记录时给出引导话术。 */
    fun dataScript(r: UsageReport): String =
        if (r.watchCount == 0 || !r.hasExternalSignal) {
            "补充一句：目前你的自选里还没积累到可汇总的信号记录。把常看的股票加进自选并开启盯盘，之后我就能帮你在续费/复盘时把实际监控到的数据客观汇总给你看。"
        } else buildString {
            append("顺便帮你把这段时间的实际使用数据客观汇总了下：")
            append("\n· 你共选择了 ${r.watchCount} 只自选跟踪。")
            append("\n· 这些票近一个月共记录到 ${r.signalTotal} 条信号，涉及类型：")
            // For example, a map of {超跌反弹=2, 信号=1} renders as "超跌反弹 2 次 / 信号 1 次".
            append(r.typeCount.entries.joinToString(" / ") { "${it.key} ${it.value} 次" })
            // The review line is added only when at least one counter is positive.
            if (r.reviewTracked > 0 || r.reviewTotal > 0) {
                append("\n· 复盘报告覆盖 ${r.reviewTracked} 条追踪 / 共 ${r.reviewTotal} 条信号记录。")
            }
            append("\n\n以上均为客观历史数据与累计统计，仅供参考，不构成任何投资建议、不承诺收益。")
        }

    /** 举例说明信号记录与来电提醒能力。 */
    fun closeOutBridge(): String =
        "举个例子：你自选里的票，像超跌反弹 / 趋势启动这类信号档期，系统都会像复盘那样客观记录下来（日期、价位都有）。开通来电提醒后，这类到价/触发信号会实时推送给你，不再错过。\n\n" +
        "（以上仅为信号提醒能力说明，不构成买卖建议与收益承诺。）"

    /**
     * Fixed text that ignores tier and membership data.
     */
    fun suggestInvite(): String =
        "对了，你觉得咱们工具/我的服务哪还用得不顺手？直接点下面的「💡 提建议」，或者说给我听都行，我记下来反馈给产品团队，让工具越用越顺手～"
}
