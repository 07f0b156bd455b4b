/*
 * Ignores the enabled flag and simply asks the fragment to reload momentum.
 */
package com.fendavel.xingyu.ui.fragment

/** 回调触发后重新加载组合行情（见 HomeFragment.onViewCreated）。 */
internal class MomentumSwitchRefresher(private val fragment: HomeFragment) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        fragment.loadMomentum()
    }
}
