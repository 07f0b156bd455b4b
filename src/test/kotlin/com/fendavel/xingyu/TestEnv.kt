package com.fendavel.xingyu

import android.content.Context
import android.os.Looper
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.stub.StandInBackend
import com.fendavel.xingyu.stub.StandInKeyStore
import org.robolectric.Shadows.shadowOf

/** The stand-in backend and keystore, and the setting pointed at them, for every test. */
object TestEnv {
    const val PHONE = "13800000001"

    val backend: StandInBackend by lazy {
        StandInKeyStore.install()
        StandInBackend().also { System.setProperty("xingyu.base_url", it.baseUrl) }
    }

    /** A fresh backend state and a logged-in [phone] (the session kept as LoginActivity keeps it). */
    fun login(ctx: Context, phone: String = PHONE): String {
        backend.reset()
        return backend.issueToken(phone).also { TokenStore.save(ctx, it, phone) }
    }

    /** Runs the main looper until [cond] holds; background work runs on real threads meanwhile. */
    fun waitFor(timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
