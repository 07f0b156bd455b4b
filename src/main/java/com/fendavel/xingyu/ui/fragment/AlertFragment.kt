/*
 * Lists the stocks that have price alerts and lets the user open one stock's alerts in a dialog,
 * add new ones and delete existing ones. Every alert is fetched through ApiService on the IO
 * dispatcher, and StockAdapter groups the alerts by stock code. Tapping a row, or picking a stock
 * from SearchActivity, opens showStockDialog. There, renderList refetches the full alert list,
 * keeps only that stock's entries and rebuilds the dialog rows. Each delete or successful add
 * reruns both renderList and refresh, so the dialog and the main list stay in step, and all
 * coroutines share one main-thread scope that is cancelled in onDestroy.
 */
package com.fendavel.xingyu.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.network.ApiService
import com.fendavel.xingyu.ui.SearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 到价提醒 */
class AlertFragment : Fragment() {

    /**
     * Main-dispatched scope with a SupervisorJob, so one failed launch does not cancel its sibling
     * loads; it lives until onDestroy rather than ending with the view, which is why view lookups
     * below go through view?.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Assigned in onViewCreated before the first refresh, so refresh must not run earlier or this
     * lateinit access throws.
     */
    private lateinit var stockAdapter: StockAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_alert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens SearchActivity in select mode; the chosen stock comes back through
        // onActivityResult under REQ_PICK_STOCK.
        view.findViewById<View>(R.id.alert_add_stock).setOnClickListener {
            startActivityForResult(
                Intent(requireContext(), SearchActivity::class.java).putExtra("select_mode", true),
                REQ_PICK_STOCK
            )
        }

        // Tapping a stock row opens that stock's alert dialog with the row's code and name.
        stockAdapter = StockAdapter { code, name -> showStockDialog(code, name) }
        view.findViewById<RecyclerView>(R.id.alert_stock_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = stockAdapter
        }
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pick is accepted only when both the request code and the result code equal
        // REQ_PICK_STOCK (2001); a blank code is ignored and a blank name falls back to the code.
        if (requestCode == REQ_PICK_STOCK && resultCode == REQ_PICK_STOCK) {
            val code = data?.getStringExtra("result_code").orEmpty()
            val name = data?.getStringExtra("result_name").orEmpty()
            if (code.isNotBlank()) showStockDialog(code, name.ifBlank { code })
        }
    }

    private fun refresh() {
        scope.launch {
            // fetchPriceAlerts returns a list plus an optional error message; the error is shown
            // only when nothing came back, so a non-empty list that arrives with an error is still
            // displayed.
            val (list, error) = withContext(Dispatchers.IO) { ApiService.fetchPriceAlerts(requireContext()) }
            if (list.isEmpty() && error != null) {
                toast(error)
                return@launch
            }
            stockAdapter.submit(list)
            // The empty-state text shows when the list is empty and there is no error, for example
            // when the user has set no alerts yet.
            view?.findViewById<TextView>(R.id.alert_empty)?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun showStockDialog(code: String, name: String) {
        val context = requireContext()
        val title = buildString {
            append(name.ifBlank { code })
            append(" · 到价提醒")
        }

        // The dialog opens with this box empty, and renderList fills it once its fetch completes.
        val itemsBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(itemsBox)
            .setNegativeButton("关闭", null)
            .setOnDismissListener { renderList(itemsBox, this, context, code, name) }
            .show()

        // First fill of the box; the dismiss listener above runs renderList again when the dialog
        // closes.
        renderList(itemsBox, this, context, code, name)
    }

    private fun renderList(
        itemsBox: LinearLayout,
        fragment: AlertFragment,
        context: Context,
        code: String,
        name: String
    ) {
        // Takes the fragment explicitly and reaches its scope, dp, fmt, toast and refresh through
        // it; every call refetches all alerts instead of reusing the adapter's copy.
        fragment.scope.launch {
            // A failed fetch shows its error in place of the "no alerts" line.
            val (list, error) = withContext(Dispatchers.IO) { ApiService.fetchPriceAlerts(context) }
            // Cleared only once the answer is in, so overlapping renders don't both append rows.
            itemsBox.removeAllViews()
            // Only alerts for this stock code are listed; with none, a single grey line appears
            // instead, holding the fetch error when there was one.
            val stockAlerts = list.filter { it.code == code }
            if (stockAlerts.isEmpty()) {
                itemsBox.addView(TextView(context).apply {
                    text = error ?: "这只股票还没设到价提醒"
                    setTextColor(0xFF8A93A0.toInt())
                    textSize = 14f
                    setPadding(8, 8, 8, 12)
                })
            }
            stockAlerts.forEach { alert ->
                val typeText = when {
                    alert.note.contains("T0解套") -> "T0解套"
                    alert.direction == "above" -> "突破"
                    else -> "跌破"
                }
                val hint = when (typeText) {
                    "T0解套" -> "回到/突破解套成本"
                    "突破" -> "股价涨过目标价"
                    else -> "股价跌破目标价"
                }
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundResource(R.drawable.bg_card)
                    // The bottom margin spaces the cards apart; at density 3, dp(6) is 6*3 + 0.5 =
                    // 18.5, truncated to 18 px.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = fragment.dp(6) }
                }
                // Zero width with weight 1 lets the description take all the remaining width and
                // pushes the delete label to the right edge.
                row.addView(TextView(context).apply {
                    text = "$typeText  ·  目标价 ${fragment.fmt(alert.targetPrice)}  ·  $hint"
                    textSize = 14f
                    setTextColor(0xFF1F2A3D.toInt())
                    setPadding(12, 10, 12, 10)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(TextView(context).apply {
                    text = "删除"
                    textSize = 14f
                    setTextColor(0xFFE64545.toInt())
                    setPadding(fragment.dp(16), fragment.dp(6), fragment.dp(6), fragment.dp(6))
                    setOnClickListener {
                        // After the delete call, the dialog list and the main stock list are both
                        // reloaded, whether or not the delete succeeded.
                        fragment.scope.launch {
                            val (ok, message) = withContext(Dispatchers.IO) {
                                ApiService.deletePriceAlert(context, alert.id)
                            }
                            fragment.toast(if (ok) "已删除" else (message ?: "删除失败"))
                            renderList(itemsBox, fragment, context, code, name)
                            fragment.refresh()
                        }
                    }
                })
                itemsBox.addView(row)
            }
            itemsBox.addView(TextView(context).apply {
                text = "＋ 新增到价提醒"
                textSize = 14f
                setTextColor(0xFFD32F2F.toInt())
                setPadding(12, 8, 12, 4)
                // onDone runs only after a successful save, and re-renders this box and the main
                // list.
                setOnClickListener { fragment.showAddDialog(code, name) { renderList(itemsBox, fragment, context, code, name); fragment.refresh() } }
            })
        }
    }

    private fun showAddDialog(code: String, name: String, onDone: () -> Unit) {
        val context = requireContext()
        // Item order matters: the save handler reads positions 0, 1 and 2 back to choose the
        // direction and the note.
        val typeSpinner = Spinner(context).apply {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(
                    "T0解套（回到/突破解套成本）",
                    "突破（涨过目标价）",
                    "跌破（跌破目标价）"
                )
            )
        }
        val priceInput = EditText(context).apply {
            hint = "目标价，如 10.50"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 20, 48, 0)
            addView(typeSpinner)
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(14)) })
            addView(priceInput)
        }
        AlertDialog.Builder(context)
            .setTitle("新增到价提醒 · ${name.ifBlank { code }}")
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val price = priceInput.text.toString().trim().toDoubleOrNull()
                // Empty, non-numeric, zero and negative prices stop here; the dialog still closes,
                // because a positive button dismisses its AlertDialog.
                if (price == null || price <= 0) {
                    toast("请输入有效目标价")
                    return@setPositiveButton
                }
                // Position 1 gives above; positions 0 and 2 both give below, and only position 0
                // adds the T0解套 note that renderList uses for its label.
                val direction = if (typeSpinner.selectedItemPosition == 1) "above" else "below"
                val note = if (typeSpinner.selectedItemPosition == 0) "T0解套" else ""
                scope.launch {
                    hideKeyboard()
                    val (ok, message) = withContext(Dispatchers.IO) {
                        ApiService.createPriceAlert(context, code, name, price, direction, note)
                    }
                    toast(if (ok) "已保存，盘中到价会提醒你" else (message ?: "设置失败"))
                    if (ok) onDone()
                }
            }
            .show()
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the fragment view's window token, which is null once the view is gone.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Whole values print with no decimals and others with two: 10.0 gives 10, 10.5 gives 10.50,
     * and 10.456 gives 10.46.
     */
    private fun fmt(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)
    /**
     * Converts dp to pixels and rounds half up: at density 2.75, dp(14) is 38.5 + 0.5 = 39.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    /**
     * Cancelling the scope stops any fetch, delete or save that has not finished yet.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    /** 股票列表适配器（每只股票一项，显示该股到价提醒条数） */
    private class StockAdapter(private val onClick: (String, String) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each entry pairs a code with the name from its first alert, kept in first-seen order.
         */
        private val items = ArrayList<Pair<String, String>>()
        private val counts = HashMap<String, Int>() // code -> 提醒条数

        /**
         * Rebuilds both collections from scratch. Example: alerts for A, B, A give items A then B
         * with counts A=2 and B=1; a different name on a later alert for A is ignored.
         */
        fun submit(list: List<ApiService.PriceAlert>) {
            items.clear(); counts.clear()
            val seen = LinkedHashMap<String, String>() // 用有序 Map 保证顺序稳定
            list.forEach { a ->
                if (!seen.containsKey(a.code)) seen[a.code] = a.name
                counts[a.code] = (counts[a.code] ?: 0) + 1
            }
            seen.forEach { items.add(it.key to it.value) }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_alert_stock, parent, false)
            // An anonymous holder is enough because onBindViewHolder looks up its views on every
            // bind.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (code, name) = items[position]
            holder.itemView.findViewById<TextView>(R.id.stock_title).text = name.ifBlank { code }
            // Every code in items also has a count from submit, so the fallback of 0 is not hit
            // after a normal submit.
            val n = counts[code] ?: 0
            holder.itemView.findViewById<TextView>(R.id.stock_sub).text = "$code  ·  $n 条到价提醒"
            holder.itemView.setOnClickListener { onClick(code, name) }
        }
    }

    companion object {
        /**
         * Used both as the request code and as the result code that onActivityResult expects back.
         */
        private const val REQ_PICK_STOCK = 2001
    }
}
