package com.fendavel.xingyu.ui

import android.content.Intent
import android.widget.TextView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlertFullScreenActivityTest {
    @Test fun showsLivePriceAndTheUsersCostAndPosition() {
        val app = RuntimeEnvironment.getApplication()
        TestEnv.login(app)
        TestEnv.backend.user(TestEnv.PHONE).watchlist.add(WatchRow("600036", "招商银行", 12.34, 30.0, ""))
        val intent = Intent(app, AlertFullScreenActivity::class.java)
            .putExtra(AlertFullScreenActivity.EXTRA_CODE, "600036").putExtra(AlertFullScreenActivity.EXTRA_PRICE, 1.0)
        val a = Robolectric.buildActivity(AlertFullScreenActivity::class.java, intent).setup().get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        TestEnv.waitFor { text(R.id.dc_holding_cost) == "12.34" }
        assertEquals("%.2f".format(Market.quote("600036").price), text(R.id.dc_price))
        assertEquals("30.0%", text(R.id.dc_holding_pos))
    }
}
