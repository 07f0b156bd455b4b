/*
 * Drives the full-screen alert activity under Robolectric against the test backend that TestEnv
 * logs in to. One test seeds a watchlist row for the alerted code. It checks that the screen shows
 * the live quote from the Market stub, the row's cost and the row's position. The other test hooks
 * the shadow media player's creation and source lookup to capture the audio usage the ringtone is
 * prepared with, and checks that it ends up playing.
 */
package com.fendavel.xingyu.ui

import android.content.Intent
import android.media.AudioAttributes
import android.widget.TextView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.stub.Market
import com.fendavel.xingyu.stub.WatchRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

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
        // The cost shows up only after the screen has loaded the watchlist, so the test waits for
        // it before reading the other fields.
        TestEnv.waitFor { text(R.id.dc_holding_cost) == "12.34" }
        assertEquals("%.2f".format(Market.quote("600036").price), text(R.id.dc_price))
        // The row's position of 30.0 is shown with one decimal and a percent sign.
        assertEquals("30.0%", text(R.id.dc_holding_pos))
    }

    @Test fun ringtoneIsPreparedWithTheAlarmUsage() {
        val app = RuntimeEnvironment.getApplication()
        TestEnv.login(app)
        var player: ShadowMediaPlayer? = null; var usage = -1
        // The create listener hands over the shadow of the player the activity makes, and the
        // provider below reads its attributes through it.
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        // the source is set right before prepare: the usage seen then is the one the player is prepared with
        ShadowMediaPlayer.setMediaInfoProvider { usage = player?.audioAttributes?.usage ?: 0; ShadowMediaPlayer.MediaInfo() }
        val intent = Intent(app, AlertFullScreenActivity::class.java).putExtra(AlertFullScreenActivity.EXTRA_CODE, "600036")
        Robolectric.buildActivity(AlertFullScreenActivity::class.java, intent).setup()
        assertEquals(AudioAttributes.USAGE_ALARM, usage)
        assertTrue(player!!.isReallyPlaying)
    }
}
