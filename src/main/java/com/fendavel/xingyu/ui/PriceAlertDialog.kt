/*
 * Shows a dialog that lists the price alerts for one stock code, with a delete action on each row
 * and an add action that opens a second dialog to create a new alert. show builds an empty
 * vertical container, and renderList fills it asynchronously on the caller's scope from
 * ApiService. Each delete, each successful create and each dismissal of the dialog reloads the
 * list, and deletes and creates also call onChanged. An alert's kind is stored as a direction
 * ("above" or "below") plus a note that may contain "T0解套", and both the list labels and the add
 * dialog's spinner depend on that mapping.
 */
package com.fendavel.xingyu.ui

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fendavel.xingyu.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 到价提醒对话框。
 * 方向三选一：T0解套(回到/突破解套成本) / 突破(above) / 跌破(below)。
 */
object PriceAlertDialog {

    fun show(
        context: Context,
        scope: CoroutineScope,
        code: String,
        name: String,
        onChanged: () -> Unit = {},
    ) {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // A blank name falls back to the code, so name "" with code "600000" gives "600000 ·
        // 到价提醒".
        val title = "${if (name.isBlank()) code else name} · 到价提醒"
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(list)
            .setNegativeButton("关闭", null)
            .setOnDismissListener { renderList(list, scope, context, code, name, onChanged) }
            .show()
        // The dialog appears empty, and its rows are added only when this fetch completes.
        renderList(list, scope, context, code, name, onChanged)
    }

    private fun renderList(
        list: LinearLayout,
        scope: CoroutineScope,
        context: Context,
        code: String,
        name: String,
        onChanged: () -> Unit,
    ) {
        // The old rows are cleared at once, and new rows are added only when the fetch returns.
        // They are cleared again then, so overlapping reloads do not each add their rows.
        list.removeAllViews()
        scope.launch {
            // res.first holds alerts for every code, so they are filtered to this code below,
            // while res.second is not read here.
            val res = withContext(Dispatchers.IO) { ApiService.fetchPriceAlerts(context) }
            list.removeAllViews()
            val alerts = res.first.filter { it.code == code }
            // The placeholder does not return early, so the add button at the end is still
            // appended.
            if (alerts.isEmpty()) {
                val empty = TextView(context).apply {
                    text = "这只股票还没设到价提醒"
                    setTextColor(0xFF8A93A0.toInt())
                    textSize = 14f
                    setPadding(8, 8, 8, 12)
                }
                list.addView(empty)
            }
            for (a in alerts) {
                // The note check comes first because the add dialog stores T0解套 alerts with
                // direction "below", and without it they would be labelled 跌破. Any direction other
                // than "above" without that note is shown as 跌破.
                val tag = when {
                    a.note.contains("T0解套") -> "T0解套"
                    a.direction == "above" -> "突破"
                    else -> "跌破"
                }
                val hint = when (tag) {
                    "T0解套" -> "回到/突破解套成本"
                    "突破" -> "股价涨过目标价"
                    else -> "股价跌破目标价"
                }
                val row = TextView(context).apply {
                    // fmt turns a target of 10.0 into "10" and a target of 10.5 into "10.50".
                    text = "$tag  ·  目标价 ${fmt(a.targetPrice)}  ·  $hint"
                    textSize = 14f
                    setTextColor(0xFF1F2A3D.toInt())
                    val p = 12
                    setPadding(p, 10, p, 10)
                }
                val card = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundResource(com.fendavel.xingyu.R.drawable.bg_card)
                    val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                    lp.bottomMargin = dp(context, 6)
                    layoutParams = lp
                    // Zero width with weight 1 lets the label take the remaining width, which
                    // pushes the delete button to the right edge.
                    addView(row, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                val del = TextView(context).apply {
                    text = "删除"
                    textSize = 14f
                    setTextColor(0xFFE64545.toInt())
                    val p = dp(context, 16)
                    setPadding(p, dp(context, 6), dp(context, 6), dp(context, 6))
                    setOnClickListener {
                        scope.launch {
                            // The delete is sent by alert id, and r.first is the success flag
                            // while r.second is an optional server message.
                            val r = withContext(Dispatchers.IO) { ApiService.deletePriceAlert(context, a.id) }
                            val msg = if (r.first) "已删除" else r.second ?: "删除失败"
                            toast(context, msg)
                            // The list is reloaded and onChanged is called whether or not the
                            // delete succeeded.
                            renderList(list, scope, context, code, name, onChanged)
                            onChanged()
                        }
                    }
                }
                card.addView(del)
                list.addView(card)
            }
            val add = TextView(context).apply {
                text = "＋ 新增到价提醒"
                textSize = 14f
                setTextColor(0xFFD32F2F.toInt())
                val p = 12
                setPadding(p, 8, p, 4)
                // onDone runs only after a successful create, and it reloads this list and then
                // notifies the caller.
                setOnClickListener { showAddDialog(context, scope, code, name) { renderList(list, scope, context, code, name, onChanged); onChanged() } }
            }
            list.addView(add)
        }
    }

    private fun showAddDialog(
        context: Context,
        scope: CoroutineScope,
        code: String,
        name: String,
        onDone: () -> Unit,
    ) {
        val spinner = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                listOf("T0解套（回到/突破解套成本）", "突破（涨过目标价）", "跌破（跌破目标价）"))
        }
        val priceEt = EditText(context).apply {
            hint = "目标价，如 10.50"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val wrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val m = 48
            setPadding(m, 20, m, 0)
            addView(spinner)
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 14)) })
            addView(priceEt)
        }
        AlertDialog.Builder(context)
            .setTitle("新增到价提醒 · ${if (name.isBlank()) code else name}")
            .setView(wrap)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val price = priceEt.text.toString().trim().toDoubleOrNull()
                // Empty, non-numeric, zero and negative input all show the same toast, and nothing
                // is sent.
                if (price == null || price <= 0) { toast(context, "请输入有效目标价"); return@setPositiveButton }
                val sel = spinner.selectedItemPosition
                // Position 0 (T0解套) becomes "below" plus the note, position 1 becomes "above", and
                // position 2 becomes "below" with an empty note. renderList's tag logic relies on
                // this mapping.
                val direction = if (sel == 1) "above" else "below"
                val note = if (sel == 0) "T0解套" else ""
                scope.launch {
                    hideKeyboard(context)
                    val r = withContext(Dispatchers.IO) { ApiService.createPriceAlert(context, code, name, price, direction, note) }
                    val msg = if (r.first) "已保存，盘中到价会提醒你" else r.second ?: "设置失败"
                    toast(context, msg)
                    if (r.first) onDone()
                }
            }
            .show()
    }

    /** 收起软键盘 */
    private fun hideKeyboard(context: Context) {
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The window token comes from the focused view of an Activity context, and any other
            // context gives a null token. Exceptions are ignored, so hiding the keyboard never
            // blocks the save.
            imm.hideSoftInputFromWindow((context as? Activity)?.currentFocus?.windowToken, 0)
        } catch (_: Exception) {}
    }

    /**
     * Whole values print without decimals, and other values round to two places, so 10.456 prints
     * as "10.46". The "%.2f" form uses the default locale's decimal separator.
     */
    private fun fmt(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)

    /**
     * The 0.5f added before truncation rounds to the nearest pixel, so 6 dp at density 2.75 gives
     * 16.5 + 0.5, which is 17 px.
     */
    private fun dp(context: Context, v: Int): Int =
        (v * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun toast(context: Context, s: String) {
        android.widget.Toast.makeText(context, s, android.widget.Toast.LENGTH_SHORT).show()
    }
}
