/*
 * Binds a watchlist of WatchItem rows into RecyclerView cards, joining each item by its code with
 * a quote snapshot and with a set of codes that have price alerts. The list, the snapshot map and
 * the alert set are each replaced wholesale through submit, updateBoard and setAlertSet, and each
 * call triggers notifyDataSetChanged so every card is rebound. onBindViewHolder reads all three at
 * bind time, so a card shows placeholders until a snapshot containing its code arrives. Taps,
 * long-press menu choices and the bell hand the bound item back to the constructor callbacks.
 */
package com.fendavel.xingyu.ui.fragment

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.WatchBoardItem
import com.fendavel.xingyu.model.WatchItem

/**
 * 「行情」列表——每只票一张卡，分三区：
 *   ① 头：名称 + 代码；右侧此刻价 + 涨跌幅
 *   ② 四块核心数据：PE（市盈率）PB（市净率）ROE（净资产收益率）年内涨幅
 *   ③ AI 区：标签 + 短评（缺一就整区不显示）
 * 点卡→onClick；长按→菜单（看技术位置/改成本/删除）；🔔→onBell。
 */
class QuoteAdapter(
    private var items: List<WatchItem>,
    private val onClick: (WatchItem) -> Unit,
    private val onDelete: (WatchItem) -> Unit,
    private val onEditCost: (WatchItem) -> Unit,
    private val onBell: (WatchItem) -> Unit,
    private val onTech: (WatchItem) -> Unit,
) : RecyclerView.Adapter<QuoteAdapter.VH>() {

    /**
     * Snapshot keyed by item code; only updateBoard fills it, and a code absent from the latest
     * snapshot falls back to the loading placeholders.
     */
    private val boards = HashMap<String, WatchBoardItem>()
    /**
     * Only membership is used, checked per card at bind time.
     */
    private var alertSet: Set<String> = emptySet()

    /**
     * Looks up every child view once per inflated card, so rebinding recycled cards does not
     * repeat findViewById.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.quote_name)
        val code: TextView = v.findViewById(R.id.quote_code)
        val price: TextView = v.findViewById(R.id.quote_price)
        val chg: TextView = v.findViewById(R.id.quote_chg)
        val ma: TextView = v.findViewById(R.id.quote_ma)
        val bell: TextView = v.findViewById(R.id.quote_bell)
        val row: View = v.findViewById(R.id.quote_row)
        // 四块核心数据 + AI 区
        val pe: TextView = v.findViewById(R.id.quote_pe)
        val pb: TextView = v.findViewById(R.id.quote_pb)
        val roe: TextView = v.findViewById(R.id.quote_roe)
        val ytd: TextView = v.findViewById(R.id.quote_ytd)
        val aiBox: View = v.findViewById(R.id.quote_ai_box)
        val aiTag: TextView = v.findViewById(R.id.quote_ai_tag)
        val aiText: TextView = v.findViewById(R.id.quote_ai_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_quote_card, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val item = items[pos]
        val ctx = holder.itemView.context
        // A blank name falls back to the code, so the title is never empty while the code is set.
        holder.title.text = item.name.ifBlank { item.code }
        holder.code.text = item.code

        val b = boards[item.code]
        // A price of zero or less is treated as missing and shows the loading state, while the
        // fundamentals below still read b if present.
        if (b != null && b.price > 0) {
            holder.price.text = String.format("%.2f", b.price)
            // A ±0.005 dead band: changePct 0.004 shows 持平, while 0.006 counts as up and prints
            // "+0.01%".
            val up = b.changePct > 0.005
            val dn = b.changePct < -0.005
            val gainColor = when {
                up -> ContextCompat.getColor(ctx, R.color.color_up)
                dn -> ContextCompat.getColor(ctx, R.color.color_down)
                else -> ContextCompat.getColor(ctx, R.color.text_primary)
            }
            holder.price.setTextColor(gainColor)
            holder.chg.text = if (up || dn) String.format("%+.2f%%", b.changePct) else "持平"
            // Only a real move keeps gainColor; a flat quote shows the price in text_primary but
            // greys the change text.
            holder.chg.setTextColor(gainColor.takeIf { up || dn } ?: ContextCompat.getColor(ctx, R.color.color_flat))

            // 位置说明：距 20 日线的百分比 + 量比，都没有就显示暂无
            val parts = ArrayList<String>(2)
            val distMa20 = b.distMa20
            if (distMa20 != null) {
                // %.1f already prints a minus sign, so only positives get an explicit plus: 2.34
                // gives "+2.3%", -1.26 gives "-1.3%", and 0 gives "0.0%".
                val dis = if (distMa20 > 0) String.format("+%.1f%%", distMa20) else String.format("%.1f%%", distMa20)
                parts.add("距20日线 $dis")
            }
            if (b.volumeRatio != null) {
                parts.add(String.format("量比 %.2f", b.volumeRatio))
            }
            if (parts.isEmpty()) {
                holder.ma.text = "位置数据暂无"
                holder.ma.setTextColor(ContextCompat.getColor(ctx, R.color.color_flat))
            } else {
                holder.ma.text = parts.joinToString(" · ")
                holder.ma.setTextColor(
                    when {
                        // Colour follows distMa20 alone; zero counts as up, and a card with only a
                        // volume ratio stays flat-coloured.
                        distMa20 != null && distMa20 >= 0 -> ContextCompat.getColor(ctx, R.color.color_up)
                        distMa20 != null -> ContextCompat.getColor(ctx, R.color.color_down)
                        else -> ContextCompat.getColor(ctx, R.color.color_flat)
                    }
                )
            }
        } else {
            // Holders are recycled, so this branch resets every text the priced branch sets,
            // otherwise another stock's price would linger.
            holder.price.text = "--"; holder.price.setTextColor(ContextCompat.getColor(ctx, R.color.color_flat))
            holder.chg.text = ""
            holder.ma.text = "行情加载中…"; holder.ma.setTextColor(ContextCompat.getColor(ctx, R.color.color_flat))
        }

        // ── ② 四块核心数据（缩写 + 括号全称；没有数据显示 --）──
        holder.pe.text = if (b?.peTtm != null) String.format("PE（市盈率）%.1f", b.peTtm) else "PE（市盈率）--"
        // Each metric falls back to "--" on its own, and a missing snapshot makes all of them
        // "--".
        holder.pb.text = if (b?.pb != null) String.format("PB（市净率）%.2f", b.pb) else "PB（市净率）--"
        holder.roe.text = if (b?.roe != null) String.format("ROE（净资产收益率）%.1f%%", b.roe) else "ROE（净资产收益率）--"
        if (b?.chgYtd != null) {
            holder.ytd.text = String.format("年内涨幅 %+.1f%%", b.chgYtd)
            holder.ytd.setTextColor(when {
                // A wider ±0.05 band than the price: chgYtd 0.03 prints "+0.0%" in the neutral
                // colour.
                b.chgYtd > 0.05 -> ContextCompat.getColor(ctx, R.color.color_up)
                b.chgYtd < -0.05 -> ContextCompat.getColor(ctx, R.color.color_down)
                else -> ContextCompat.getColor(ctx, R.color.text_secondary)
            })
        } else {
            holder.ytd.text = "年内涨幅 --"; holder.ytd.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
        }

        // ── ③ AI 区：标签和短评都有才显示，整块一起──
        val aiLabel = b?.aiLabel.orEmpty()
        val aiText = b?.aiText.orEmpty()
        // Both label and commentary must be non-blank; otherwise the whole box is hidden, which
        // also hides stale content on a recycled card.
        if (aiLabel.isNotBlank() && aiText.isNotBlank()) {
            holder.aiBox.visibility = View.VISIBLE
            holder.aiTag.text = aiLabel
            // 标签底色：看多用涨色 / 谨慎用跌色 / 其余金色
            holder.aiTag.background = GradientDrawable().apply {
                // Converts 4dp to pixels, e.g. 12px at density 3; a new drawable is built on every
                // bind.
                cornerRadius = 4f * ctx.resources.displayMetrics.density
                // Labels are matched by exact string, so any other wording gets the gold
                // background.
                setColor(when (aiLabel) {
                    "看多" -> ContextCompat.getColor(ctx, R.color.color_up)
                    "谨慎" -> ContextCompat.getColor(ctx, R.color.color_down)
                    else -> ContextCompat.getColor(ctx, R.color.dc_gold)
                })
            }
            holder.aiText.text = aiText
        } else {
            holder.aiBox.visibility = View.GONE
        }

        // 🔔 提醒
        val hasAlert = alertSet.contains(item.code)
        holder.bell.text = "🔔"
        holder.bell.setTextColor(if (hasAlert) ContextCompat.getColor(ctx, R.color.dc_gold) else ContextCompat.getColor(ctx, R.color.color_flat))
        // Dims the bell when no alert is set rather than hiding it, so it stays tappable.
        holder.bell.alpha = if (hasAlert) 1.0f else 0.26f
        holder.bell.contentDescription = if (hasAlert) "${item.name}已设到价提醒，点此修改" else "给${item.name}设到价提醒"
        // Listeners are reattached on every bind so that a recycled card reports its current item,
        // not the one it showed before.
        holder.bell.setOnClickListener { onBell(item) }

        holder.row.setOnClickListener { onClick(item) }
        // Returning true consumes the long press, so the click callback does not also fire.
        holder.row.setOnLongClickListener {
            PopupMenu(holder.row.context, holder.row).also { m ->
                m.menu.add("看技术位置").setOnMenuItemClickListener { onTech(item); true }
                m.menu.add("改成本/仓位").setOnMenuItemClickListener { onEditCost(item); true }
                m.menu.add("删除自选").setOnMenuItemClickListener { onDelete(item); true }
                m.show()
            }; true
        }
    }

    /**
     * Full rebind with no diffing, so the whole list redraws on every call.
     */
    fun submit(list: List<WatchItem>) { items = list; notifyDataSetChanged() }
    fun setAlertSet(set: Set<String>) { alertSet = set; notifyDataSetChanged() }

    /** 接收行情快照，替换全部数据后全量刷新 */
    fun updateBoard(m: Map<String, WatchBoardItem>) {
        // Clearing first drops codes missing from the new snapshot instead of merging with old
        // quotes.
        boards.clear(); boards.putAll(m)
        notifyDataSetChanged()
    }
}
