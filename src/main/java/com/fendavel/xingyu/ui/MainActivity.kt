/*
 * Hosts the logged-in shell: it sends users without a token to login, then swaps five
 * bottom-navigation pages inside one container. Pages live in a map keyed by navigation item id
 * and are added with that id as their tag, so after recreation they are matched back to the map
 * and the visible one is resumed. onResume throttles a delayed upgrade check. Logout and the test
 * alert are public so other pages can call them.
 */
package com.fendavel.xingyu.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.service.SignalMonitorService
import com.fendavel.xingyu.ui.fragment.HomeFragment
import com.fendavel.xingyu.ui.fragment.ProfileFragment
import com.fendavel.xingyu.ui.fragment.ReviewFragment
import com.fendavel.xingyu.ui.fragment.SignalFragment
import com.fendavel.xingyu.ui.fragment.WatchFragment
import com.fendavel.xingyu.util.BatteryOptimization
import com.fendavel.xingyu.util.UpgradeChecker
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.HashMap

class MainActivity : AppCompatActivity() {

    // 底部导航：首页/信号/关注/复盘/我的，按需创建、show/hide 切换，页面状态保留
    private val fragments = HashMap<Int, Fragment>()
    /**
     * Id of the page currently visible; 0 means none yet, and fragments[0] is always null, so the
     * first switch hides nothing.
     */
    private var shownId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 未登录拦截
        if (TokenStore.token(this).isNullOrBlank()) {
            // finish() plus return stops setContentView from running without a token.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // 先收起压在容器上的到价提醒页（关注页打开的），再切 Tab
        fun onSelect(id: Int): Boolean { supportFragmentManager.popBackStack(); switchTo(id); return true }
        nav.setOnNavigationItemSelectedListener { onSelect(it.itemId) }
        // 重建时接回系统恢复的页面（tag 为导航项 id），停在原来那页，不再叠加新页
        for (f in supportFragmentManager.fragments) f.tag?.toIntOrNull()?.let { fragments[it] = f; if (!f.isHidden) shownId = it }
        // Still 0 only when no restored page was visible, so only a fresh start selects home.
        if (shownId == 0) nav.selectedItemId = R.id.nav_home
        // Skipped when a page was restored or the listener already switched to home.
        if (shownId == 0) switchTo(R.id.nav_home)
        // 登录后延迟引导一次"不被杀后台"
        Handler(Looper.getMainLooper()).postDelayed({ guideBatteryOptimization() }, 600)
    }

    /**
     * Per-instance field, so a recreated activity checks again immediately.
     */
    private var lastUpgradeCheckMs = 0L
    override fun onResume() {
        super.onResume()
        // 回前台/启动：
        // 1) 检查版本（去重 5 秒；延迟 2s 执行）
        val now = System.currentTimeMillis()
        // Example: a check at 7000 ms and a resume at 10000 ms differ by 3000, so it is skipped.
        if (now - lastUpgradeCheckMs >= 5000) {
            lastUpgradeCheckMs = now
            Handler(Looper.getMainLooper()).postDelayed({
                UpgradeChecker.check(this)
                // 2) 处理待安装的新版
                UpgradeChecker.handlePendingInstall(this)
            }, 2000)
        }
    }

    /** 底部导航切换：show/hide 保留页面状态。新页不存在才创建。 */
    private fun switchTo(id: Int) {
        // 同页重复点击不重建
        if (id == shownId && fragments.containsKey(id)) return
        val tx = supportFragmentManager.beginTransaction()
        // Hides the old page instead of removing it, which keeps its view and scroll state.
        fragments[shownId]?.let { tx.hide(it) }
        val existing = fragments[id]
        // Any id not listed falls through to ProfileFragment.
        val frag = existing ?: when (id) {
            R.id.nav_home -> HomeFragment()
            R.id.nav_signal -> SignalFragment()
            R.id.nav_watch -> WatchFragment()
            R.id.nav_review -> ReviewFragment()
            else -> ProfileFragment()
        }.also { fragments[id] = it; tx.add(R.id.main_container, it, "$id") }
        // A newly added fragment starts visible, so only a reused, hidden one needs show.
        if (existing != null) tx.show(frag)
        // 用 commitAllowingStateLoss 避免状态保存后提交抛 IllegalStateException
        tx.commitAllowingStateLoss()
        // 兜底：立即执行 pending 事务并强制新页可见。
        try {
            // Runs the commit synchronously so frag.view exists before it is forced visible.
            supportFragmentManager.executePendingTransactions()
            frag.view?.apply { alpha = 1f; visibility = android.view.View.VISIBLE }
        } catch (e: Throwable) { android.util.Log.e("XingyuNav", "switchTo 兜底可见失败", e) }
        // Updated even if the fallback block threw, because the transaction was already committed.
        shownId = id
    }

    /** 供"我的"页触发：本地合成一条测试预警。 */
    fun fireTestAlert() {
        // 构造一条模拟预警，绕过后端走本地链路
        val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
            .format(java.util.Date())
        try {
            AlertFullScreenActivity.launch(this, "测试·平安银行", "000001.SZ",
                "突破压力", 11.97, ts)
            android.widget.Toast.makeText(this, "测试预警已触发，请锁屏听响铃", android.widget.Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "测试预警启动失败：${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /** 引导"不被杀"：申请忽略电池优化。 */
    fun guideBatteryOptimization() {
        try { BatteryOptimization.requestIgnoreBatteryOptimizations(this) } catch (_: Exception) { /* 兜底：不影响主流程 */ }
    }

    /** 供"我的"页触发：退出登录 */
    fun logout() {
        // Clearing the token first means any later MainActivity start is sent back to login.
        TokenStore.clear(this)
        SignalMonitorService.stop(this)
        startActivity(Intent(this, LoginActivity::class.java))
        // Closes every activity below this one in the task, so Back cannot return to logged-in
        // pages.
        finishAffinity()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
