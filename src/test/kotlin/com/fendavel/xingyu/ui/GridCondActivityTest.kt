/*
 * Opens the grid condition screen on 600519 and checks what reaches its chart. For a signed user,
 * the GridGraphView's data object must carry the stub's grid levels and 60 daily bars matching
 * Market.bars. The curve figures fetched through ApiService must also appear as text. A free user
 * instead gets the sign wall and no chart.
 */
package com.fendavel.xingyu.ui

import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.gridLevels
import com.fendavel.xingyu.ui.charts.GridGraphView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GridCondActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Setting the code and calling doLoad starts the load for 600519 right after setup.
     */
    private fun open() = Robolectric.buildActivity(GridCondActivity::class.java).setup().get()
        .apply { codeInput.setText("600519"); doLoad() }

    @Test fun levelsAndKlineReachTheChartAndTheCurveFiguresShow() {
        TestEnv.login(ctx); backend.setSigned(TestEnv.PHONE, true)
        val a = open()
        TestEnv.waitFor { a.views().any { it is GridGraphView } }
        // The chart's data is read by reflection from its field named data.
        val d = a.views().first { it is GridGraphView }.field("data") as JSONObject

        val levels = d.getJSONArray("grid_prices")
        assertEquals(gridLevels("600519").third, (0 until levels.length()).map { levels.getDouble(it) })
        val k = d.getJSONArray("klines")
        val bars = Market.bars("600519", 60)
        assertEquals(60, k.length())
        // Comparing the first and last bars fixes both the order and the span of the 60.
        for (i in listOf(0, 59)) {
            val o = k.getJSONObject(i); val b = bars[i]
            assertEquals(listOf(b.date, b.open, b.high, b.low, b.close),
                listOf(o.getString("date"), o.getDouble("open"), o.getDouble("high"), o.getDouble("low"), o.getDouble("close")))
        }
        // The same curve is fetched directly to get the expected figures, which the screen shows
        // at two decimals with a percent sign.
        val curve = ApiService.fetchGridCurve(ctx, "600519").first!!
        assertTrue(a.texts().containsAll(listOf("网格收益", "%.2f%%".format(curve.totalReturnPct),
            "最大回撤", "%.2f%%".format(curve.maxDrawdownPct), curve.pairCount.toString())))
    }

    @Test fun aFreeUserGetsTheSignWall() {
        TestEnv.login(ctx)
        val a = open()
        TestEnv.waitFor { a.textView("签约投顾专享") != null }
        assertTrue(a.views().none { it is GridGraphView })
    }
}
