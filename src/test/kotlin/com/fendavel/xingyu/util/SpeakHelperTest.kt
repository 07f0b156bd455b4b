package com.fendavel.xingyu.util

import android.os.Looper
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.stub.Background
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SpeakHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aServerVoiceThatCannotPlayFallsBackAndTheQueueMovesOn() {
        TestEnv.login(app)
        SpeakHelper.stopSpeaking()
        // Robolectric's MediaPlayer can't play the stand-in's audio, so every server clip fails to start
        val answer = AtomicReference<Boolean>()
        SpeakHelper.speak(app, "小星星来报个到") { answer.set(it) }
        // the system voice takes over; no engine starts under Robolectric, so it gives up after its 5 s wait
        TestEnv.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); answer.get() != null }
        assertEquals(false, answer.get())

        val before = Background.spoken.size
        SpeakHelper.enqueueSpeak(app, "第一句先到。")
        SpeakHelper.enqueueSpeak(app, "第二句接上。")
        TestEnv.waitFor { Background.spoken.drop(before) == listOf("第一句先到。", "第二句接上。") }
    }

    @Test fun aStopWhileTheServerVoiceIsFetchedSilencesIt() {
        TestEnv.login(app)
        SpeakHelper.stopSpeaking()
        val answer = AtomicReference<Boolean>()
        SpeakHelper.speak(app, "这句话被叫停了") { answer.set(it) }
        SpeakHelper.stopSpeaking()
        // the main looper's clock stays put: a hand-over to the system voice would wait there for its engine
        TestEnv.waitFor { answer.get() != null }
        assertEquals(false, answer.get())
    }

    @Test fun eachStreamedSentenceIsHeardToItsEndBeforeTheNext() {
        TestEnv.login(app)
        SpeakHelper.stopSpeaking()
        // every clip plays for 2 s of the main looper's clock
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val before = Background.spoken.size
        SpeakHelper.enqueueSpeak(app, "第一句慢慢说。")
        SpeakHelper.enqueueSpeak(app, "第二句等着。")
        TestEnv.waitFor { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        Thread.sleep(500)
        assertEquals(listOf("第一句慢慢说。"), Background.spoken.drop(before))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        TestEnv.waitFor { Background.spoken.drop(before) == listOf("第一句慢慢说。", "第二句等着。") }
        SpeakHelper.stopSpeaking()
    }
}
