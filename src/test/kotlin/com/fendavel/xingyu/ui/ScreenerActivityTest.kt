/*
 * Drives ScreenerActivity with two condition boxes ticked and checks the result against the stub's
 * own screen function: first over all markets, where the listed names must match in count and
 * order, then over 沪市, where nothing matches and the empty-state text must show.
 */
package com.fendavel.xingyu.ui

import android.widget.CheckBox
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenerActivityTest {
    @Test fun twoConditionsListTheMatchingStocksAndNoMatchShowsTheEmptyState() {
        TestEnv.login(RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(ScreenerActivity::class.java).setup().get()
        (a.textView("站上20日线") as CheckBox).isChecked = true
        (a.textView("今日上涨") as CheckBox).isChecked = true
        // Built from the stub with the same two condition keys and market "all", with codes mapped
        // to names.
        val expected = screen(listOf("above_ma20", "up_today"), "all").map { Market.name(it) }
        assertTrue(expected.isNotEmpty())
        a.textView("开始选股")!!.performClick()
        // Waits for the count label, 共 N 只, to carry the expected count.
        TestEnv.waitFor { a.textView("共 ${expected.size} 只") != null }
        // Only texts that are stock names are kept, and they must appear in the stub's order.
        assertEquals(expected, a.texts().filter { it in Market.stocks.values })

        // Guards the second half: this pair of conditions must match nothing in "sh" for the empty
        // state to appear.
        assertTrue(screen(listOf("above_ma20", "up_today"), "sh").isEmpty())
        a.textView("沪市")!!.performClick()
        a.textView("开始选股")!!.performClick()
        TestEnv.waitFor { a.textView("没有符合条件的股票，换个条件试试") != null }
        assertTrue(a.texts().none { it in Market.stocks.values })
    }
}
