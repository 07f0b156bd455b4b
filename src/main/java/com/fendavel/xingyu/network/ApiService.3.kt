package com.fendavel.xingyu.network

import android.content.Context
import android.util.Log
import com.fendavel.xingyu.model.DailyReviewListItem
import com.fendavel.xingyu.model.DailyReviewNote
import com.fendavel.xingyu.model.ReviewV2
import com.fendavel.xingyu.model.RvBenchmark
import com.fendavel.xingyu.model.RvGuide
import com.fendavel.xingyu.model.RvOverview
import com.fendavel.xingyu.model.RvRecoverItem
import com.fendavel.xingyu.model.RvT0Detail
import com.fendavel.xingyu.model.RvT0Effect
import com.fendavel.xingyu.model.RvT0Metric
import com.fendavel.xingyu.model.RvT0Stock
import com.fendavel.xingyu.model.RvValueAccount
import com.fendavel.xingyu.model.RvWatchPoint
import com.fendavel.xingyu.model.T0Bucket
import com.fendavel.xingyu.model.T0Detail
import com.fendavel.xingyu.model.T0Record
import com.fendavel.xingyu.model.T0Summary
import com.fendavel.xingyu.model.T0WatchStock
import org.json.JSONArray
import org.json.JSONObject

class ApiService {

    fun fetchT0Record(context: Context): Pair<T0Record?, String?> {
        val json = getJson(context, "/api/t0-record")
        // This endpoint signals success with "ok", while the other endpoints in this class use
        // "success".
        if (!json.optBoolean("ok", false)) {
            return null to json.optString("error", "暂时取不到")
        }
        // Only parsing is guarded. Any exception while building the record is logged and turned
        // into a generic error, so a partial record is never returned.
        return try {
            // A missing summary block still produces a T0Summary. Here the grid default of 0.5 and
            // the fee default of 0.010 come from this code, not the server.
            val summary = json.optJSONObject("summary") ?: JSONObject()
            val details = mutableListOf<T0Detail>()
            val detailArr = json.optJSONArray("detail")
            if (detailArr != null) {
                for (i in 0 until detailArr.length()) {
                    // Entries that are not JSON objects are skipped, so detail can be shorter than
                    // the server array.
                    val d = detailArr.optJSONObject(i) ?: continue
                    details.add(T0Detail(
                        date = d.optString("date", ""),
                        time = d.optString("time", ""),
                        code = d.optString("code", ""),
                        name = d.optString("name", ""),
                        side = d.optString("side", ""),
                        p0 = d.optDouble("p0", 0.0),
                        tgt = d.optDouble("tgt", 0.0),
                        hi = d.optDouble("hi", 0.0),
                        lw = d.optDouble("lw", 0.0),
                        space = d.optDouble("space", 0.0),
                        ret = d.optDouble("ret", 0.0),
                        done = d.optBoolean("done", false)
                    ))
                }
            }
            val record = T0Record(
                watchSince = json.optString("watch_since", ""),
                watchStocks = parseT0Watch(json.optJSONArray("watch_stocks")),
                summary = T0Summary(
                    start = summary.optString("start", ""),
                    firstSignal = summary.optString("first_signal", ""),
                    lastSignal = summary.optString("last_signal", ""),
                    total = summary.optInt("total", 0),
                    done = summary.optInt("done", 0),
                    rate = summary.optDouble("rate", 0.0),
                    cum = summary.optDouble("cum", 0.0),
                    netPer = summary.optDouble("net_per", 0.0),
                    grid = summary.optDouble("grid", 0.5),
                    fee = summary.optDouble("fee", 0.010),
                    avgSpace = summary.optDouble("avg_space", 0.0)
                ),
                bySide = parseT0Buckets(json.optJSONArray("by_side")),
                byStock = parseT0Buckets(json.optJSONArray("by_stock")),
                byMonth = parseT0Buckets(json.optJSONArray("by_month")),
                detail = details,
                disclaimer = json.optString("disclaimer", "历史信号复盘，不构成投资建议")
            )
            record to null
        } catch (e: Exception) {
            Log.w("StarYu", "fetchT0Record 解析异常: ${e.message}")
            null to "数据没读出来"
        }
    }

    /**
     * A null array gives an empty list. Non-object entries are skipped, so by_side, by_stock and
     * by_month may have fewer buckets than sent.
     */
    private fun parseT0Buckets(arr: JSONArray?): List<T0Bucket> {
        val list = mutableListOf<T0Bucket>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(T0Bucket(
                    name = o.optString("name", ""),
                    n = o.optInt("n", 0),
                    done = o.optInt("done", 0),
                    rate = o.optDouble("rate", 0.0),
                    cum = o.optDouble("cum", 0.0),
                    sp = o.optDouble("sp", 0.0)
                ))
            }
        }
        return list
    }

    /**
     * Same rules as the bucket parser: a null array gives an empty list and non-object entries are
     * dropped.
     */
    private fun parseT0Watch(arr: JSONArray?): List<T0WatchStock> {
        val list = mutableListOf<T0WatchStock>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(T0WatchStock(
                    code = o.optString("code", ""),
                    name = o.optString("name", ""),
                    added = o.optString("added", "")
                ))
            }
        }
        return list
    }

    // ---------- 每日复盘笔记 /api/daily-review-note ----------
    fun fetchDailyReviewNote(context: Context): Pair<DailyReviewNote?, String?> {
        val json = getJson(context, "/api/daily-review-note")
        if (!json.optBoolean("success", false)) {
            // "message" is used only when "error" is absent, and "获取失败" only when both are absent.
            return null to json.optString("error", json.optString("message", "获取失败"))
        }
        // 未保存笔记：不算失败，返回空结果
        if (!json.optBoolean("has_note", false)) return null to null
        val note = DailyReviewNote(
            hasNote = true,
            date = json.optString("date", ""),
            title = json.optString("title", ""),
            body = json.optString("body", ""),
            source = json.optString("source", ""),
            updatedAt = json.optString("updated_at", ""),
            disclaimer = json.optString("disclaimer", "仅供参考，不构成投资建议")
        )
        return note to null
    }

    // ---------- 每日复盘历史列表 /api/daily-review-list ----------
    // days：拉最近多少天，默认 30 天
    fun fetchDailyReviewList(
        context: Context,
        days: Int = 30
    ): Pair<List<DailyReviewListItem>, String?> {
        // days goes into the query string unchanged. With the default of 30 the path is
        // "/api/daily-review-list?days=30".
        val json = getJson(context, "/api/daily-review-list?days=$days")
        if (!json.optBoolean("success", false)) {
            return emptyList<DailyReviewListItem>() to
                json.optString("error", json.optString("message", "获取失败"))
        }
        // A successful response without "items" counts as an empty list with no error, not as a
        // failure.
        val arr = json.optJSONArray("items") ?: return emptyList<DailyReviewListItem>() to null
        // Sized to the array length as an upper bound. Non-object entries are skipped, so the list
        // may end up shorter.
        val list = ArrayList<DailyReviewListItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(DailyReviewListItem(
                date = o.optString("date", ""),
                title = o.optString("title", ""),
                body = o.optString("body", ""),
                source = o.optString("source", ""),
                time = o.optString("time", ""),
                timeBasis = o.optString("time_basis", "none")
            ))
        }
        // The cast only widens the type so the pair matches the declared return type; it copies
        // nothing.
        return (list as List<DailyReviewListItem>) to null
    }

    private fun parseDoubleField(json: JSONObject?, key: String, def: Double = 0.0): Double {
        val raw = json?.opt(key)?.toString() ?: ""
        return try {
            raw.toDouble()
        } catch (e: NumberFormatException) {
            def
        }
    }

    /** 可能为 null 的数值字段：缺失、为 null 或解析失败时返回 null，不回退成 0。 */
    private fun parseDoubleOrNull(json: JSONObject?, key: String): Double? {
        // isNull is true both for an absent key and for an explicit JSON null, so both map to null
        // here.
        if (json == null || json.isNull(key)) return null
        val raw = json.opt(key)?.toString() ?: return null
        return try {
            raw.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }

    // ---------- 后台复盘 v2 /api/review/v2 ----------
    fun fetchReviewV2(context: Context): Pair<ReviewV2?, String?> {
        val json = getJson(context, "/api/review/v2")
        if (!json.optBoolean("success", false)) {
            // Unlike the other fetchers, failure here still yields a non-null ReviewV2 filled with
            // zeros and empty lists. Callers must check the error string, not null, to tell
            // failure apart.
            return ReviewV2(
                baseNote = "",
                disclaimer = "",
                overview = RvOverview(0, 0, 0.0, null, null, 0.0, 0.0),
                benchmark = null,
                valueAccount = RvValueAccount(0.0, 0.0, 0, emptyList()),
                guides = emptyList(),
                t0Effect = null
            ) to json.optString("error", json.optString("message", "获取失败"))
        }
        // 概览
        val ov = json.optJSONObject("overview") ?: JSONObject()
        val overview = RvOverview(
            stockCount = ov.optInt("stock_count", 0),
            holdingCount = ov.optInt("holding_count", 0),
            portfolioIntervalPct = parseDoubleOrNull(ov, "portfolio_interval_pct") ?: 0.0,
            benchmarkPct = parseDoubleOrNull(ov, "benchmark_pct"),
            alphaPct = parseDoubleOrNull(ov, "alpha_pct"),
            floatingTotal = parseDoubleField(ov, "floating_total"),
            lossMoney = parseDoubleField(ov, "loss_money")
        )
        // 大盘基准
        val benchRaw = json.optJSONObject("benchmark")
        // A null benchmark is passed through as null, not replaced by a placeholder.
        val benchmark = benchRaw?.let {
            RvBenchmark(
                name = it.optString("name", "大盘"),
                periodLabel = it.optString("period_label", ""),
                changePct = parseDoubleOrNull(it, "change_pct"),
                source = it.optString("source", "")
            )
        }
        // 价值账户
        val va = json.optJSONObject("value_account") ?: JSONObject()
        val recovered = mutableListOf<RvRecoverItem>()
        // A missing recovered_items array is treated as empty, so valueAccount always has a list.
        val recArr = va.optJSONArray("recovered_items") ?: JSONArray()
        for (i in 0 until recArr.length()) {
            val o = recArr.optJSONObject(i) ?: continue
            recovered.add(RvRecoverItem(
                name = o.optString("name", ""),
                money = parseDoubleField(o, "money")
            ))
        }
        val valueAccount = RvValueAccount(
            recoveredMoney = parseDoubleField(va, "recovered_money"),
            earnedMoney = parseDoubleField(va, "earned_money"),
            subFee = va.optInt("sub_fee", 0),
            recoveredItems = recovered
        )
        // 各仓指引；没有 guides 时直接返回，不再解析 t0_effect
        val guides = mutableListOf<RvGuide>()
        // When "guides" is missing this returns at once, so a "t0_effect" in the same response is
        // never read and t0Effect stays null. Only a present but empty guides array lets t0_effect
        // be parsed.
        val guArr = json.optJSONArray("guides")
            ?: return ReviewV2(
                baseNote = json.optString("base_note", ""),
                disclaimer = json.optString("disclaimer", ""),
                overview = overview,
                benchmark = benchmark,
                valueAccount = valueAccount,
                guides = emptyList(),
                t0Effect = null
            ) to null
        for (i in 0 until guArr.length()) {
            val o = guArr.optJSONObject(i) ?: continue
            val suggestRaw = o.optJSONObject("suggest")
            val wps = mutableListOf<RvWatchPoint>()
            val wpArr = o.optJSONArray("watchpoints") ?: JSONArray()
            for (j in 0 until wpArr.length()) {
                val w = wpArr.optJSONObject(j) ?: continue
                wps.add(RvWatchPoint(
                    cls = w.optString("cls", ""),
                    cond = w.optString("cond", ""),
                    state = w.optString("state", "")
                ))
            }
            // When "chart" is absent, both chart prices are null rather than 0.0.
            val chartRaw = o.optJSONObject("chart")
            guides.add(RvGuide(
                name = o.optString("name", ""),
                code = o.optString("code", ""),
                current = parseDoubleOrNull(o, "current"),
                pct = parseDoubleField(o, "pct"),
                stage = o.optString("stage", ""),
                trend = o.optString("trend", ""),
                level = o.optString("level", ""),
                levelCls = o.optString("level_cls", "safe"),
                score = o.optInt("score", 0),
                posPct = parseDoubleField(o, "pos_pct"),
                intervalPct = parseDoubleField(o, "interval_pct"),
                chartStartPrice = chartRaw?.let { parseDoubleOrNull(it, "start_price") },
                chartCur = chartRaw?.let { parseDoubleOrNull(it, "cur") },
                suggestLo = parseDoubleField(suggestRaw, "lo"),
                suggestHi = parseDoubleField(suggestRaw, "hi"),
                watchpoints = wps
            ))
        }
        // T0 省钱记录（可能为 null）
        val t0Raw = json.optJSONObject("t0_effect")
        // t0Effect is null only when the block itself is absent. Missing metric, stocks or detail
        // inside it become zero values and empty lists.
        val t0Effect = t0Raw?.let {
            val mr = it.optJSONObject("metric") ?: JSONObject()
            val metric = RvT0Metric(
                stocks = mr.optInt("stocks", 0),
                alerts = mr.optInt("alerts", 0),
                totalCostReducePct = parseDoubleField(mr, "total_cost_reduce_pct")
            )
            val stocks = mutableListOf<RvT0Stock>()
            val sArr = it.optJSONArray("stocks") ?: JSONArray()
            for (i in 0 until sArr.length()) {
                val o = sArr.optJSONObject(i) ?: continue
                val detail = mutableListOf<RvT0Detail>()
                val dArr = o.optJSONArray("detail") ?: JSONArray()
                for (k in 0 until dArr.length()) {
                    val d = dArr.optJSONObject(k) ?: continue
                    detail.add(RvT0Detail(
                        date = d.optString("date", ""),
                        triggerPrice = parseDoubleField(d, "trigger_price"),
                        signalType = d.optString("signal_type", ""),
                        t0RetPct = parseDoubleField(d, "t0_ret_pct"),
                        trades = d.optInt("trades", 0)
                    ))
                }
                stocks.add(RvT0Stock(
                    name = o.optString("name", ""),
                    code = o.optString("code", ""),
                    alerts = o.optInt("alerts", 0),
                    totalCostReducePct = parseDoubleField(o, "total_cost_reduce_pct"),
                    avgPerAlertPct = parseDoubleField(o, "avg_per_alert_pct"),
                    detail = detail
                ))
            }
            RvT0Effect(
                summary = it.optString("summary", ""),
                metric = metric,
                stocks = stocks
            )
        }
        val review = ReviewV2(
            baseNote = json.optString("base_note", ""),
            disclaimer = json.optString("disclaimer", ""),
            overview = overview,
            benchmark = benchmark,
            valueAccount = valueAccount,
            guides = guides,
            t0Effect = t0Effect
        )
        return review to null
    }
}
