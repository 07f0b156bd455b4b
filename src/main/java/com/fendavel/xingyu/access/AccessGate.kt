/*
 * Decides a user's access tier from login state and membership info, and gates actions on that
 * tier. Membership info comes from ApiService and is kept for two minutes in two shared volatile
 * fields. refresh serves or refills that cache, and invalidate empties it. requireAdvisor and
 * requireRing call refresh on a new background thread and map the result to a Tier. They then pass
 * through ui to run the granted callback or open a login or upgrade dialog.
 */
package com.fendavel.xingyu.access

import android.app.Activity
import android.content.Context
import com.fendavel.xingyu.model.MembershipInfo
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.ui.WealthGateDialog
import kotlin.concurrent.thread

/**
 * 统一权限入口。
 *
 *  - requireAdvisor: 需签约级权限
 *  - requireRing:    需来电提醒或签约级权限
 *  - requireLogin:   只要求登录
 */
object AccessGate {

    private const val CACHE_TTL_MS = 120_000L
    @Volatile private var cachedAt = 0L
    @Volatile private var cachedInfo: MembershipInfo? = null

    fun loggedIn(context: Context): Boolean =
        !TokenStore.token(context).isNullOrBlank()

    /**
     * Branches are checked in order, so isSigned beats vipActive. With both false, a non-blank
     * vipPlan or vipUntil gives EXPIRED.
     */
    fun tier(info: MembershipInfo, isLoggedIn: Boolean): Tier = when {
        !isLoggedIn -> Tier.GUEST
        info.isSigned -> Tier.SIGNED
        info.vipActive -> Tier.RING
        info.vipPlan.isNotBlank() || info.vipUntil.isNotBlank() -> Tier.EXPIRED
        else -> Tier.FREE
    }

    /** 不触发网络的当前档位快照 */
    fun currentTier(context: Context): Tier =
        tier(cachedInfo ?: MembershipInfo(), loggedIn(context))

    /** 拉取会员信息，缓存有效期内直接返回缓存 */
    fun refresh(context: Context): MembershipInfo {
        val now = System.currentTimeMillis()
        // The cache is used only while it is younger than the TTL: if it was cached at 0, a call
        // at 119,999 ms reuses it and a call at 120,000 refetches.
        cachedInfo?.let { if (now - cachedAt < CACHE_TTL_MS) return it }
        val (info, _) = ApiService.fetchMembership(context)
        cachedInfo = info
        cachedAt = now
        return info
    }

    /** 清除缓存的会员信息 */
    fun invalidate() {
        cachedInfo = null
        cachedAt = 0L
    }

    /** 需签约级权限：未登录弹登录；已登录非签约弹签约升级面板 */
    fun requireAdvisor(context: Context, granted: () -> Unit) {
        // refresh may block on the network, so it runs off the caller's thread.
        thread {
            val info = refresh(context)
            val t = tier(info, loggedIn(context))
            ui(context) {
                when (t) {
                    Tier.GUEST -> WealthGateDialog.showLoginPrompt(context)
                    Tier.SIGNED -> granted()
                    else -> WealthGateDialog.showSignUpgrade(context, t)
                }
            }
        }
    }

    /** 需来电提醒服务：未登录弹登录；非 RING/SIGNED 用户弹来电升级面板 */
    fun requireRing(context: Context, granted: () -> Unit) {
        thread {
            val info = refresh(context)
            val t = tier(info, loggedIn(context))
            ui(context) {
                when (t) {
                    Tier.GUEST -> WealthGateDialog.showLoginPrompt(context)
                    Tier.SIGNED, Tier.RING -> granted()
                    else -> WealthGateDialog.showRingUpgrade(context, t)
                }
            }
        }
    }

    /** 仅要求登录（不触网） */
    fun requireLogin(context: Context, granted: () -> Unit) {
        ui(context) {
            if (loggedIn(context)) granted() else WealthGateDialog.showLoginPrompt(context)
        }
    }

    /**
     * Without an Activity the block runs on the calling thread, which for requireAdvisor and
     * requireRing is the background thread.
     */
    internal fun ui(context: Context, block: () -> Unit) {
        (context as? Activity)?.runOnUiThread(block) ?: block()
    }
}
