/*
 * Callable object that, when invoked, starts ScreenerActivity through the given HomeFragment and
 * its context.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent

/** 从首页打开 ScreenerActivity。 */
internal class ScreenerLauncher(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivity(Intent(fragment.requireContext(),
            com.fendavel.xingyu.ui.ScreenerActivity::class.java))
    }
}
