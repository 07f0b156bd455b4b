/*
 * Pairs a name with a money amount; data class equality compares both fields.
 */
package com.fendavel.xingyu.model

data class RvRecoverItem(val name: String, val money: Double)
