/*
 * Exercises the chat screen end to end against the test backend. It covers a typed question whose
 * reply fills a second bubble, goes to the TTS endpoint and reloads from history in a new
 * activity. It covers the feedback dialog, which refuses a blank entry and lists a sent one back
 * into the chat. It covers push-to-talk recording fed by a scripted AudioRecord source. Before
 * each test the user logs in, the greeting is marked as just given and speech is stopped, so
 * nothing from an earlier test leaks into the messages or the speech queue; chatReply gives the
 * expected answer for any question.
 */
package com.fendavel.xingyu.ui

import android.Manifest
import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.stub.chatReply
import com.fendavel.xingyu.util.SpeakHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @Before fun fresh() {
        val ctx = RuntimeEnvironment.getApplication()
        TestEnv.login(ctx)
        // the greeting was just given (it waits 2 minutes), so only the test's messages appear
        ctx.getSharedPreferences("xh_chat_welcome", 0).edit().putLong("welcome_ts", System.currentTimeMillis()).commit()
        // what leaving the chat page does: no reading aloud left over from an earlier test
        SpeakHelper.stopSpeaking()
    }

    /**
     * Builds the activity through create, start and resume, so its views and first loads are in
     * place before a test touches them.
     */
    private fun open() = Robolectric.buildActivity(ChatActivity::class.java).setup()

    /** The text of the bubble at [pos], as the RecyclerView shows it after a layout pass. */
    private fun ChatActivity.bubble(pos: Int): String {
        val rv = findViewById<RecyclerView>(R.id.chat_list)
        // The forced exact measure and layout make the list bind holders for its positions;
        // without a bound holder findViewHolderForAdapterPosition gives null and the cast below
        // fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return ((rv.findViewHolderForAdapterPosition(pos) as ChatAdapter.Holder).bubble).text.toString()
    }


    @Test fun replyStreamsIntoOneBubbleIsSpokenAndKeptInHistory() {
        val ask = "贵州茅台今天怎么样"
        val act = open().get()
        act.findViewById<EditText>(R.id.chat_input).setText(ask)
        act.findViewById<View>(R.id.chat_send_btn).performClick()
        val reply = chatReply(ask)
        // Waits on the saved history rather than on the bubbles, so the check runs only once both
        // the question and the whole reply are stored.
        TestEnv.waitFor { ApiService.loadChatHistory(act).map { it.content } == listOf(ask, reply) }
        assertEquals(ask, act.bubble(0))
        assertEquals(reply, act.bubble(1))
        // the reply's sentences go to the speech queue, which fetches them from the TTS service
        TestEnv.waitFor { backend.log.any { it == "POST /api/tts" } }

        // A second activity must rebuild the same two messages, with roles, from history and hide
        // the empty-state view.
        val again = open().get()
        assertEquals(listOf("user" to ask, "assistant" to reply), again.messages.map { it.role to it.content })
        assertEquals(reply, again.bubble(1))
        assertEquals(View.GONE, again.findViewById<View>(R.id.chat_empty).visibility)
    }

    @Test fun feedbackIsSentThenListedAndABlankOneIsNot() {
        val act = open().get()
        act.findViewById<View>(R.id.chat_feedback_btn).performClick()
        var dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Confirming with nothing typed must only show the toast and add no message.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == "请先填写建议内容" }
        assertTrue(act.messages.isEmpty())

        act.findViewById<View>(R.id.chat_feedback_btn).performClick()
        dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dlg).view as EditText).setText("盯盘提醒太频繁")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestEnv.waitFor { act.messages.last().content.startsWith("收到你的建议啦") }
        // The sent entry appears first, prefixed with 建议：, and across both presses the backend
        // gets exactly one feedback POST.
        assertEquals("建议：盯盘提醒太频繁", act.messages[0].content)
        assertEquals(1, backend.log.count { it == "POST /api/feedback" })

        act.findViewById<View>(R.id.chat_view_feedback).performClick()
        TestEnv.waitFor { act.messages.last().content.startsWith("你给小星星提过这些建议") }
        val list = act.messages.last().content
        // The listed entry is numbered from 1, and the listing ends with the bracket closing on ·
        // 已记录）.
        assertTrue(list, list.contains("\n1. 盯盘提醒太频繁（") && list.endsWith(" · 已记录）"))
    }

    @Test fun recordedVoiceIsRecognisedAndSentAsTheMessageUnlessThePressIsCancelled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the microphone gives 1.5 s of 16 kHz 16-bit audio, then waits until the button is released
        var fed = AtomicInteger(); var released = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // Once all 48 000 bytes are handed out, the read blocks on the latch so the
                // recorder stays busy until the press ends, and then yields no more audio.
                if (fed.get() >= 48_000) { released.await(); return 0 }
                // Each read gives at most what is left: with 40 000 already fed and a request of
                // 16 000, 8 000 is returned.
                return minOf(size, 48_000 - fed.get()).also { fed.addAndGet(it) }
            }
        })
        try {
            val act = open().get()
            val voice = act.findViewById<TextView>(R.id.chat_voice_btn)
            fun press(end: Int) {
                // Fresh counters per press, so the second press again feeds 48 000 bytes from
                // zero.
                fed = AtomicInteger(); released = CountDownLatch(1)
                voice.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
                TestEnv.waitFor { fed.get() >= 48_000 }
                assertEquals("🔴 正在听…松开发送", voice.text.toString())
                Thread.sleep(600)   // a press under 0.5 s counts as cancelled
                voice.dispatchTouchEvent(touch(end))
                // The latch opens only after the end event is dispatched, so the blocked read
                // returns once the press is over.
                released.countDown()
            }
            press(MotionEvent.ACTION_CANCEL)
            TestEnv.waitFor { voice.text.toString() == "🎤 按住说话，松开发送" }
            // The pause, then a wait that passes at once, gives the cancelled recording time to
            // wind down before the toast and backend log are checked.
            Thread.sleep(300); TestEnv.waitFor { true }
            assertEquals("已取消", ShadowToast.getTextOfLatestToast())
            assertTrue(act.messages.isEmpty() && backend.log.none { it == "POST /api/asr" })

            press(MotionEvent.ACTION_UP)
            TestEnv.waitFor { act.messages.size == 2 && act.messages[1].content.isNotEmpty() }
            // The recognised text for 1.5 s of audio is 录音 1.5 秒; it is sent as the user message
            // and answered like a typed one.
            assertEquals("user" to "录音 1.5 秒", act.messages[0].let { it.role to it.content })
            assertEquals(chatReply("录音 1.5 秒"), act.messages[1].content)
        } finally { ShadowAudioRecord.clearSource() }
    }

    /**
     * A touch at (5, 5) inside the button, with down time and event time both set to now.
     */
    private fun touch(action: Int) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0)
}
