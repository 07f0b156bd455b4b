/*
 * Click action starting PortfolioBoardActivity with an explicit intent; requireContext throws if
 * the fragment is detached when invoked.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Intent
import com.fendavel.xingyu.ui.PortfolioBoardActivity

/** 点击后启动 [PortfolioBoardActivity]（见 HomeFragment.onViewCreated）。 */
internal class OpenPortfolioBoardAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivity(
            Intent(fragment.requireContext(), PortfolioBoardActivity::class.java)
        )
    }
}
