/*
 * Holds shared view helpers for the record pages. They cover a styled TextView, a rounded card
 * column, full-width layout params with dp margins, a fetch-then-render loader and a two-line
 * empty or error hint. loadInto clears the container, shows a centred loading row, runs fetch on
 * Dispatchers.IO in the activity's lifecycleScope, and passes the value and error to render on the
 * main thread. render has to clear the container itself, because the loading row is left in place.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fendavel.xingyu.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 复盘记录页（真实账本、复盘统计、价值账单、错过成本）共用的页面小件。

internal fun Activity.tv(text: String, sp: Float, colorRes: Int, bold: Boolean = false) = TextView(this).apply {
    // Sizes are in sp. bold swaps in a bold version of the default typeface, and otherwise the
    // TextView keeps its default.
    this.text = text; textSize = sp; setTextColor(getColor(colorRes))
    if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
}

/**
 * Vertical card with the shared bg_card background and 18dp side and 16dp top and bottom padding,
 * converted with this file's dp.
 */
internal fun Activity.card() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.bg_card); setPadding(dp(18), dp(16), dp(18), dp(16)) }

/**
 * Width is MATCH_PARENT (-1) and height WRAP_CONTENT (-2). Only the top and bottom margins are
 * set, both given in dp.
 */
internal fun Activity.mlp(top: Int, bottom: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }

/** 清空 container 放一行“正在…”，在 IO 上取数后交给 render */
internal fun <T> AppCompatActivity.loadInto(container: LinearLayout, loadingText: String, fetch: () -> Pair<T, String?>, render: (T, String?) -> Unit) {
    container.removeAllViews()
    container.addView(tv(loadingText, 14f, R.color.text_secondary).apply { gravity = Gravity.CENTER }, mlp(60, 0))
    lifecycleScope.launch {
        // fetch is a blocking call moved onto IO, and its pair is destructured so render gets the
        // value and the error text separately.
        val (v, err) = withContext(Dispatchers.IO) { fetch() }
        render(v, err)
    }
}

/** 没取到（err 非空）或还没有内容时的两行提示 */
internal fun Activity.emptyHint(container: LinearLayout, err: String?, emptyText: String, emptySub: String, errSub: String) {
    // A non-null err picks the error wording for both rows; otherwise the empty texts are used.
    // The first row sits 90dp below whatever is above it.
    container.addView(tv(if (err != null) "暂时没取到：$err" else emptyText, 16f, R.color.text_secondary).apply { gravity = Gravity.CENTER }, mlp(90, 0))
    container.addView(tv(if (err != null) errSub else emptySub, 12f, R.color.text_light).apply { gravity = Gravity.CENTER }, mlp(10, 0))
}

/**
 * File-private and truncating, so activities that call these helpers still use their own dp.
 */
private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
