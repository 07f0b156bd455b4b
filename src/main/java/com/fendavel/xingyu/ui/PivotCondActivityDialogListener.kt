/*
 * Holds the values captured when the listener was built and, when a dialog button is pressed,
 * passes them with the dialog to PivotCondActivity.handleDialogClick.
 */
package com.fendavel.xingyu.ui

import android.content.DialogInterface

import org.json.JSONObject

class PivotCondActivityDialogListener(
    private val activity: PivotCondActivity,
    private val json: JSONObject,
    private val code: String,
    private val name: String,
    private val buyPrice: Double,
    private val sellPrice: Double,
    private val qty: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // `which` identifies the pressed button or list item and is passed on unchanged.
        PivotCondActivity.handleDialogClick(activity, json, code, name, buyPrice, sellPrice, qty, dialog, which)
    }
}
