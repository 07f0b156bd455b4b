/*
 * Stores two home-guide flags in a private SharedPreferences file; writes use apply, so they are
 * saved to disk asynchronously.
 */
package com.fendavel.xingyu.ui.pair

import android.content.Context

/** 首页新手引导的本地状态：是否已看过引导、引导语音开关。 */
object HomePair {
    private const val PREFS = "home_pair"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads false until markGuideDone has run at least once for this prefs file.
     */
    fun isGuideDone(ctx: Context): Boolean = prefs(ctx).getBoolean("guide_done", false)

    fun markGuideDone(ctx: Context) { prefs(ctx).edit().putBoolean("guide_done", true).apply() }

    fun setVoiceOn(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("voice_on", on).apply() }
}
