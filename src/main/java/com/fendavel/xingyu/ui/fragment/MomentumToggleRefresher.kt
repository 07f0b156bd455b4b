/*
 * Ignores the expanded flag; every invocation just reloads momentum through the fragment.
 */
package com.fendavel.xingyu.ui.fragment

/** 回调触发后重新加载组合行情（见 HomeFragment.onViewCreated）。 */
internal class MomentumToggleRefresher(private val fragment: HomeFragment) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        fragment.loadMomentum()
    }
}
