/*
 * Records microphone audio as 16 kHz mono 16-bit PCM and returns it as a WAV file in memory.
 * create builds the AudioRecord. recordWav then drains it until told to stop or a byte cap is hit,
 * and finally adds a RIFF header. recordWav releases the recorder it is given, so each recording
 * needs a fresh create call.
 */
package com.fendavel.xingyu.util

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/** 按住说话的录音：16k 单声道 PCM，录完封成 WAV 交给语音识别。 */
object AudioRecorder {
    private const val RATE = 16_000

    /** 建一个麦克风录音器；设备不支持或初始化失败返回 null（调用方需已获 RECORD_AUDIO 权限）。 */
    @SuppressLint("MissingPermission")
    fun create(): AudioRecord? {
        // getMinBufferSize returns a negative error code when this rate and format are
        // unsupported, which leads to the null return below.
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        return try {
            // The buffer is twice the minimum, which gives headroom between reads. A recorder that
            // fails to initialize is released at once, so the microphone isn't held.
            val rec = AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2)
            if (rec.state == AudioRecord.STATE_INITIALIZED) rec else { rec.release(); null }
        } catch (e: Exception) { null }
    }

    /**
     * 录到 shouldStop() 为真或满 maxMs 为止，返回 WAV 字节；一点声音都没录到返回 null。
     * 无论结果如何都会释放 rec。
     */
    fun recordWav(rec: AudioRecord, maxMs: Int, shouldStop: () -> Boolean): ByteArray? {
        // Uses the recorder's actual rate, so the cap and the WAV header both match the captured
        // data.
        val rate = rec.sampleRate
        val pcm = ByteArrayOutputStream()
        try {
            rec.startRecording()
            // 时长按已录字节数算：16 位单声道每秒 rate*2 字节
            val maxBytes = rate.toLong() * 2 * maxMs / 1000
            val buf = ByteArray(2048)
            while (!shouldStop() && pcm.size() < maxBytes) {
                // Each read asks for no more than the bytes left under the cap, so the total never
                // exceeds maxBytes. A negative count is an AudioRecord error code and ends the
                // loop.
                val n = rec.read(buf, 0, minOf(buf.size.toLong(), maxBytes - pcm.size()).toInt())
                if (n < 0) break
                pcm.write(buf, 0, n)
            }
        } finally {
            // stop can throw if recording never started, so it is wrapped. release still runs
            // either way.
            runCatching { rec.stop() }
            rec.release()
        }
        if (pcm.size() == 0) return null
        return wav(pcm.toByteArray(), rate)
    }

    /** 44 字节 RIFF 头 + PCM 数据。 */
    private fun wav(pcm: ByteArray, rate: Int): ByteArray {
        val out = ByteArrayOutputStream(44 + pcm.size)
        fun str(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        // Writes the value little-endian, lowest byte first, as the RIFF format requires.
        fun int(v: Int) { for (i in 0 until 4) out.write(v shr (8 * i) and 0xff) }
        fun short(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        // The RIFF size counts everything after this field: 36 header bytes plus the PCM length.
        str("RIFF"); int(36 + pcm.size); str("WAVE")
        // The fmt chunk holds: size 16, format 1 (PCM), 1 channel, sample rate, byte rate rate*2,
        // block align 2 and 16 bits per sample.
        str("fmt "); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        str("data"); int(pcm.size)
        out.write(pcm)
        return out.toByteArray()
    }
}
