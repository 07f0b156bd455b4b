/*
 * Callable object that, when invoked, starts HealthCheckActivity through the given HomeFragment
 * and its context.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent

/** 从首页打开 HealthCheckActivity。 */
internal class HealthCheckLauncher(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivity(Intent(fragment.requireContext(),
            com.fendavel.xingyu.ui.HealthCheckActivity::class.java))
    }
}
