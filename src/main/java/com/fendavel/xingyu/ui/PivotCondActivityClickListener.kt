package com.fendavel.xingyu.ui

import android.view.View

import org.json.JSONObject

/** Forwards view clicks to the activity together with the captured values. */
class PivotCondActivityClickListener(
    private val activity: PivotCondActivity,
    private val json: JSONObject,
    private val code: String,
    private val name: String,
    private val buyPrice: Double,
    private val sellPrice: Double,
    private val qty: Int
) : View.OnClickListener {
    /**
     * Captured values are fixed at construction, so a changed value needs a new listener instance.
     */
    override fun onClick(v: View) {
        PivotCondActivity.handleClick(activity, json, code, name, buyPrice, sellPrice, qty, v)
    }
}
