/*
 * Runs a stock screen built from ticked conditions and one market choice. buildUi creates one
 * checkbox per condition and one radio button per market in list order, and checks the first
 * market. runScreen turns the ticked boxes into condition keys and the checked radio into a market
 * key. It fetches matching rows on IO and fills resultBox with an error, an empty note, or a count
 * followed by one row per stock. The spinner's visibility acts as an in-flight flag so a second
 * tap during a search is ignored.
 */
package com.fendavel.xingyu.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.ScreenerRow
import com.fendavel.xingyu.network.ApiService

import org.json.JSONArray

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 条件选股：勾选条件、选市场，列出同时满足的股票。
 */
class ScreenerActivity : AppCompatActivity() {

    /**
     * Pairs of request key and label. runScreen maps checkbox i to conditions[i], so this order
     * must match the order the boxes are created in buildUi.
     */
    private val conditions = listOf(
        "ma_bull" to "均线多头排列", "above_ma20" to "站上20日线", "vol_up" to "今日放量",
        "buy_signal" to "最近信号为买点", "up_today" to "今日上涨"
    )
    /**
     * Pairs of market key and label. The radio buttons are added in this order, and runScreen maps
     * the checked button's child index back to a key.
     */
    private val markets = listOf("all" to "全部", "sh" to "沪市", "sz" to "深市", "cyb" to "创业板")
    /**
     * Filled in buildUi, one box per condition in the same order.
     */
    private val checks = ArrayList<CheckBox>()
    private lateinit var marketGroup: RadioGroup
    private lateinit var loading: ProgressBar
    private lateinit var resultBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    private fun runScreen() {
        // A visible spinner means a request is already running, so the tap does nothing.
        if (loading.visibility == View.VISIBLE) return
        val conds = JSONArray()
        // With nothing ticked, an empty JSON array is sent.
        checks.forEachIndexed { i, cb -> if (cb.isChecked) conds.put(conditions[i].first) }
        // buildUi checks the first button, and radio buttons in a group cannot be unticked by
        // tapping, so a checked button is there to look up.
        val market = markets[marketGroup.indexOfChild(findViewById(marketGroup.checkedRadioButtonId))].first
        loading.visibility = View.VISIBLE; resultBox.removeAllViews()
        lifecycleScope.launch {
            val (rows, err) = withContext(Dispatchers.IO) { ApiService.fetchScreener(this@ScreenerActivity, conds, market) }
            loading.visibility = View.GONE
            // An error wins over an empty list. Only a successful, non-empty result shows "共 N 只"
            // followed by the rows.
            when {
                err != null -> resultBox.addView(note(err))
                rows.isEmpty() -> resultBox.addView(note("没有符合条件的股票，换个条件试试"))
                else -> {
                    resultBox.addView(note("共 ${rows.size} 只"))
                    rows.forEach { resultBox.addView(rowView(it), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }) }
                }
            }
        }
    }

    private fun rowView(r: ScreenerRow): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.WHITE) }
        addView(LinearLayout(this@ScreenerActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ScreenerActivity).apply {
                text = r.name; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.text_primary))
            })
            addView(TextView(this@ScreenerActivity).apply {
                // Blank parts are dropped before joining, so a row with only a code shows the code
                // without stray separators.
                text = listOf(r.code, r.signalType, r.latestSignal).filter { it.isNotBlank() }.joinToString(" · ")
                textSize = 12f; setTextColor(getColor(R.color.text_light))
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(LinearLayout(this@ScreenerActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            val chg = r.changePct
            addView(TextView(this@ScreenerActivity).apply {
                // Price 12.5 with change 3.456 shows "12.50  +3.46%". A null change shows the
                // price alone.
                text = "%.2f".format(r.price) + (chg?.let { "  %+.2f%%".format(it) } ?: "")
                // A null change is treated as 0 and, like any non-negative change, uses the red
                // shade. Negative changes use green.
                textSize = 15f; setTextColor(Color.parseColor(if ((chg ?: 0.0) >= 0) "#C0392B" else "#1E8449"))
            })
            addView(TextView(this@ScreenerActivity).apply {
                // A missing score or grade is left out, while the volume ratio is always shown.
                // For example, null score, null grade and volume ratio 1.234 give "量比 1.23".
                text = listOfNotNull(r.score?.let { "评分 %.0f".format(it) }, r.signalGrade, "量比 %.2f".format(r.volumeRatio))
                    .joinToString(" · ")
                textSize = 12f; setTextColor(getColor(R.color.text_secondary))
            })
        })
    }

    private fun note(msg: String) = TextView(this).apply {
        text = msg; textSize = 14f; setTextColor(getColor(R.color.text_light)); gravity = Gravity.CENTER
        setPadding(0, dp(16), 0, dp(8))
    }

    private fun buildUi(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg_app))
        addView(topBar("条件选股"))
        val box = LinearLayout(this@ScreenerActivity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8))
        }
        for ((_, label) in conditions) {
            box.addView(CheckBox(this@ScreenerActivity).apply {
                text = label; textSize = 15f; setTextColor(getColor(R.color.text_primary))
            }.also { checks.add(it) })
        }
        marketGroup = RadioGroup(this@ScreenerActivity).apply { orientation = RadioGroup.HORIZONTAL }
        for ((_, label) in markets) marketGroup.addView(RadioButton(this@ScreenerActivity).apply {
            // Each button needs its own id, because check() and checkedRadioButtonId work by id.
            id = View.generateViewId(); text = label; textSize = 14f
        })
        // Starts with the first market, "all", selected.
        marketGroup.check(marketGroup.getChildAt(0).id)
        box.addView(marketGroup)
        box.addView(TextView(this@ScreenerActivity).apply {
            text = "开始选股"; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD); setBackgroundResource(R.drawable.bg_btn_primary)
            setPadding(0, dp(12), 0, dp(12))
            setOnClickListener { runScreen() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        loading = ProgressBar(this@ScreenerActivity).apply { visibility = View.GONE }
        box.addView(loading)
        resultBox = LinearLayout(this@ScreenerActivity).apply { orientation = LinearLayout.VERTICAL }
        box.addView(resultBox)
        addView(ScrollView(this@ScreenerActivity).apply { addView(box) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
