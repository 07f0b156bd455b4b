/*
 * Click action forwarding to MarketStrategyActivity.launch with the context it was built with; it
 * adds no extras itself.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import com.fendavel.xingyu.ui.MarketStrategyActivity

/** 点击后调用 [MarketStrategyActivity.launch] 打开大盘策略页（见 HomeFragment.makeTodayStrategyCard）。 */
internal class OpenMarketStrategyAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        MarketStrategyActivity.launch(context)
    }
}
