/*
 * Gathers membership, signing and price fields, all with defaults, so MembershipInfo() builds an
 * instance without arguments; prices and dates stay strings.
 */
package com.fendavel.xingyu.model

data class MembershipInfo(
    val vipPlan: String = "",
    val vipUntil: String = "",
    val hasMembership: Boolean = false,
    val isSigned: Boolean = false,
    val vipActive: Boolean = false,
    val signedDate: String = "",
    val wealthMonthlyPrice: String = "",
    val wealthDailyPrice: String = ""
)
