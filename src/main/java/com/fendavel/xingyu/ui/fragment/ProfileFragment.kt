/*
 * Builds the profile screen from fragment_profile. onViewCreated fills the account and version
 * labels, wires each row to an activity, dialog or helper, and inserts the tier, trial, invite and
 * member blocks. Two background threads, started by refreshWealthGate and refreshXyState, fetch
 * server state and post label updates back through the host activity's runOnUiThread, so those
 * labels keep their layout text until the responses arrive. The battery, test-alert and logout
 * actions depend on the host being MainActivity.
 */
package com.fendavel.xingyu.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.TokenStore
import com.fendavel.xingyu.ui.MainActivity
import com.fendavel.xingyu.util.BatteryOptimization

class ProfileFragment : Fragment() {

    /**
     * Only inflates here; all binding waits for onViewCreated, once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is null when the host is not MainActivity, and then test-alert and logout do
        // nothing while the battery row falls back to the direct system request.
        val activity = this.activity as? MainActivity

        // 账号 + 版本号（真 versionName）+ 点版本号手动检查更新
        val phone = TokenStore.phone(requireContext())
        // getPackageInfo can throw and versionName can be null; either case yields an empty
        // string, so both labels then read just "v".
        val version = runCatching {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        }.getOrNull().orEmpty()
        view.findViewById<TextView>(R.id.profile_version)?.text = "星语·信号管家 v$version  ·  点这里检查更新"
        view.findViewById<TextView>(R.id.profile_version_short)?.text = "v$version"
        // The listener goes on the same profile_version view whose text invites a tap;
        // UpgradeChecker reports its outcome through the callback, which shows it as a long toast.
        view.findViewById<View>(R.id.profile_version)?.setOnClickListener {
            com.fendavel.xingyu.util.UpgradeChecker.checkManually(requireContext()) { msg ->
                android.widget.Toast.makeText(requireContext(), msg, android.widget.Toast.LENGTH_LONG).show()
            }
        }
        // A null or blank phone from TokenStore shows the "--" placeholder; unlike the version
        // lookups, this one has no null-safe call, so the layout must contain profile_phone.
        view.findViewById<TextView>(R.id.profile_phone).text =
            if (phone.isNullOrBlank()) "账号 --" else "账号 $phone"

        // 联系我们 + 意见反馈：都复用聊天入口
        view.findViewById<View>(R.id.profile_chat_row).setOnClickListener {
            startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.ChatActivity::class.java))
        }
        view.findViewById<View>(R.id.profile_feedback_row).setOnClickListener {
            startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.ChatActivity::class.java))
        }
        // 持仓点评入口
        view.findViewById<TextView>(R.id.profile_pos_review).setOnClickListener {
            // The review entry passes its own TextView, looked up again by id, as the anchor
            // argument.
            com.fendavel.xingyu.ui.PosReviewLight.showAppetizer(requireContext(),
                view.findViewById(R.id.profile_pos_review))
        }
        // 财富顾问入口：由 WealthGateDialog 决定是否放行
        view.findViewById<View>(R.id.profile_wealth_row).setOnClickListener {
            val st = view.findViewById<TextView>(R.id.profile_wealth_state)
            // The gate gets the state label and the row, the same two views that refreshWealthGate
            // updates.
            com.fendavel.xingyu.ui.WealthGateDialog.tryOpenAdvisor(
                requireContext(), st, view.findViewById(R.id.profile_wealth_row))
        }
        // Starts the membership fetch; the row's text and alpha change only when that thread's
        // result reaches the UI thread.
        refreshWealthGate(view)

        // ==== 成交复盘统计入口 ====
        view.findViewById<View>(R.id.profile_review_card).setOnClickListener {
            startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.ReviewStatsActivity::class.java))
        }
        // ==== 价值账单 ====
        view.findViewById<View>(R.id.profile_value_bill).setOnClickListener {
            startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.ValueBillActivity::class.java))
        }
        // ==== 我的错过成本 ====
        view.findViewById<View>(R.id.profile_missed_cost).setOnClickListener {
            startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.MyMissedCostActivity::class.java))
        }

        // ==== 当前会员档位块：插在容器的 index 1 ====
        view.findViewById<LinearLayout>(R.id.profile_container)?.let { root ->
            root.addView(
                com.fendavel.xingyu.ui.TierViews.makeAndBind(requireContext()).root,
                1
            )
        }
        // ==== 试用期入口 ====
        view.findViewById<LinearLayout>(R.id.profile_trial_host)?.let {
            com.fendavel.xingyu.ui.GrowthEntrance.bindTrial(requireContext(), it)
        }
        // 邀请码入口
        view.findViewById<LinearLayout>(R.id.profile_invite_host)?.let {
            com.fendavel.xingyu.ui.GrowthEntrance.bindInvite(requireContext(), it)
        }
        // ==== 购买/续费会员入口 ====
        view.findViewById<LinearLayout>(R.id.profile_member_host)?.let {
            com.fendavel.xingyu.ui.GrowthEntrance.bindMember(requireContext(), it)
        }

        // 持仓看板：先过顾问权限门再打开
        view.findViewById<View>(R.id.profile_portfolio).setOnClickListener {
            // Unlike the other activity rows, the portfolio launch runs inside AccessGate's
            // callback, so requireAdvisor decides whether and when it opens.
            com.fendavel.xingyu.access.AccessGate.requireAdvisor(requireContext()) {
                startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.PortfolioBoardActivity::class.java))
            }
        }

        // XY 账号绑定
        view.findViewById<android.view.View>(R.id.profile_xy_account).setOnClickListener {
            startActivity(Intent(requireContext(), com.fendavel.xingyu.ui.XyBindActivity::class.java))
        }
        // The row is already clickable before the bind status loads, because its listener is set
        // first.
        refreshXyState(view)

        // 省电白名单：有 activity 走主容器引导，没有就直弹系统授权
        view.findViewById<View>(R.id.profile_battery).setOnClickListener {
            if (activity != null) {
                // Because activity is a local val, the null check smart-casts it to MainActivity
                // here.
                activity.guideBatteryOptimization()
            } else {
                BatteryOptimization.requestIgnoreBatteryOptimizations(this.requireActivity())
            }
        }

        view.findViewById<View>(R.id.profile_test_alert).setOnClickListener {
            activity?.fireTestAlert()
        }

        view.findViewById<View>(R.id.profile_logout).setOnClickListener {
            // Cancel has no listener and only dismisses; confirming calls logout on MainActivity,
            // and it does nothing when the host is another activity.
            AlertDialog.Builder(requireContext())
                .setTitle("退出登录")
                .setMessage("退出后将停止后台盯盘服务，确定退出？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出") { _, _ ->
                    activity?.logout()
                }
                .show()
        }
    }

    /**
     * “我的”页 XY 卡片的状态和副标题按后端返回的真实状态显示，不靠本地标记。
     */
    private fun refreshXyState(root: View) {
        val state = root.findViewById<TextView>(R.id.profile_xy_state)
        val sub = root.findViewById<TextView>(R.id.profile_xy_sub)
        // The fetch runs on a plain thread and views are only touched inside runOnUiThread; if the
        // fragment has no activity by then, the update is skipped.
        Thread {
            val s = com.fendavel.xingyu.network.ApiService.fetchXyStatus(requireContext())
            activity?.runOnUiThread {
                if (!s.ok) {
                    // 拿不到真状态：不冒充"已开通"，如实说还没绑
                    state?.text = "待绑定"
                    sub?.text = "绑了能看个股深度报告 · 额度走你自己的，不额外收费"
                } else if (s.bound) {
                    // Among bound states, only status "ok" reads as connected; any other status
                    // shows the pending-verification text.
                    state?.text = if (s.status == "ok") "已连接" else "待校验"
                    // A blank masked value falls back to the generic bound wording before the
                    // shared suffix.
                    sub?.text = "${s.masked.takeIf { it.isNotBlank() } ?: "已绑定"} · 报告走你自己的额度，不额外收费"
                } else {
                    state?.text = "待绑定"
                    // canUseDefault picks which unbound wording is shown: currently on the
                    // platform account, or unable to generate reports until bound.
                    sub?.text = if (s.canUseDefault) "现在用平台账号 · 绑了能看个股深度报告，不额外收费"
                                else "绑了才能生成个股深度报告 · 不额外收费"
                }
            }
        }.start()
    }

    /** 财富顾问入口行尾：已开通显示 ✓ 并全亮，未开通显示锁定文案并略降透明度。 */
    private fun refreshWealthGate(root: View) {
        val st = root.findViewById<TextView>(R.id.profile_wealth_state)
        val row = root.findViewById<View>(R.id.profile_wealth_row)
        Thread {
            // Destructuring keeps only the first component of the fetch result, which is the
            // membership info read below.
            val (info) = com.fendavel.xingyu.network.ApiService.fetchMembership(requireContext())
            activity?.runOnUiThread {
                if (info.hasMembership) {
                    st.text = "已开通 ✓"
                    row.alpha = 1f
                } else {
                    // The locked text comes from the gate_wealth_locked string resource, resolved
                    // through the label's own context.
                    st.text = st.context.getString(R.string.gate_wealth_locked)
                    row.alpha = 0.92f
                }
            }
        }.start()
    }
}
