/*
 * Rounds v times density to pixels: 10dp at density 1.5 gives 15.
 */
package com.fendavel.xingyu.ui.fragment

/** 将 dp 换算为像素（见 HomeFragment.makeTodayStrategyCard）。 */
internal class DensityScaler(private val d: Float) : (Float) -> Int {
    override fun invoke(v: Float) = (v * d + 0.5f).toInt()
}
