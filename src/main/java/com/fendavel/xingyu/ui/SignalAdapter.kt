/*
 * Shows a fixed list of Signal records as RecyclerView cards. onCreateViewHolder inflates the card
 * layout, and VH looks up its text views once, so onBindViewHolder only sets text, colours and the
 * click listener. Bind colours the type chip by direction using isBull, and colours the gain by
 * its sign. isBull is in the companion so other screens can colour signals with the same keyword
 * rule.
 */
package com.fendavel.xingyu.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.Signal

/**
 * 信号卡片：名称 + 代码 + 类型标签（多红空绿）；信号日与信号价；N 日后表现；策略提示。点卡→onClick。
 */
class SignalAdapter(
    private val items: List<Signal>,
    private val onClick: (Signal) -> Unit,
) : RecyclerView.Adapter<SignalAdapter.VH>() {

    /**
     * Caches the card's view lookups so that a recycled holder does not run findViewById again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.signal_name)
        val code: TextView = v.findViewById(R.id.signal_code)
        val chip: TextView = v.findViewById(R.id.signal_type_chip)
        val date: TextView = v.findViewById(R.id.signal_date)
        val price: TextView = v.findViewById(R.id.signal_price)
        val outcome: TextView = v.findViewById(R.id.signal_outcome)
        val gain: TextView = v.findViewById(R.id.signal_gain)
        val hint: TextView = v.findViewById(R.id.signal_hint)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_signal_card, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val s = items[pos]
        val ctx = holder.itemView.context
        fun color(id: Int) = ContextCompat.getColor(ctx, id)
        // A blank name falls back to the code, so the title line is never empty.
        holder.name.text = s.name.ifBlank { s.code }
        holder.code.text = s.code
        // The label falls back in order: signalType, then strategy, then the literal "信号".
        holder.chip.text = s.signalType.ifBlank { s.strategy ?: "信号" }
        holder.chip.setBackgroundResource(R.drawable.bg_signal_chip)
        // isBull uses the same blank-type fallback to strategy as the label above, so the chip
        // colour always matches the chip text.
        holder.chip.setTextColor(color(if (isBull(s.signalType, s.strategy)) R.color.color_up else R.color.color_down))
        holder.date.text = s.signalDate
        holder.price.text = String.format("信号价 %.2f", s.signalPrice)
        // 收益按信号方向计：正为兑现，负为失效；尚未满 N 日则无
        val g = s.gain
        // %+.2f always prints a sign: 3.456 shows "+3.46%" and -1.2 shows "-1.20%". A null gain
        // means the signal is not settled yet and shows "--".
        holder.gain.text = if (g != null) String.format("%+.2f%%", g) else "--"
        // A gain of exactly zero uses the up colour; only null gets the flat colour.
        holder.gain.setTextColor(color(when { g == null -> R.color.color_flat; g >= 0 -> R.color.color_up; else -> R.color.color_down }))
        // A null or blank outcome shows as tracking. With days=5 and outcome "兑现" the text is "5日后
        // 兑现". Without days only the outcome is shown.
        holder.outcome.text = when {
            s.outcome.isNullOrBlank() -> "跟踪中"
            s.days != null -> "${s.days}日后 ${s.outcome}"
            else -> s.outcome
        }
        // listOfNotNull drops a missing strategy or grade, and the disclaimer is always last. For
        // example, strategy null and grade "A" give "评级 A · 历史信号·非投资建议".
        holder.hint.text = listOfNotNull(s.strategy?.let { "策略：$it" }, s.qualityGrade?.let { "评级 $it" }, "历史信号·非投资建议")
            .joinToString(" · ")
        // The listener is set again on every bind, so a recycled holder reports the signal at its
        // current position.
        holder.itemView.setOnClickListener { onClick(s) }
    }

    companion object {
        /**
         * Matching uses contains, so the single character "买" already covers every word here that
         * includes it.
         */
        private val buyKw = listOf("启动", "反弹", "反转", "买点", "买入", "低吸", "加仓", "买", "多头")
        private val sellKw = listOf("止损", "止盈", "卖出", "卖点", "高抛", "减仓", "离场", "卖")

        /**
         * 与 SignalFragment 的方向判断同一规则：类型为空时看策略；买入词优先，
         * 两类词都不含的（如 S0 / T0 / GRID 等代码类型）记为多。
         */
        fun isBull(signalType: String, strategy: String?): Boolean {
            val t = signalType.ifBlank { strategy ?: "" }
            // A buy word wins even when a sell word is also present: "止损后买回" contains "买" and
            // counts as bull. Only text with sell words and no buy words is bear. Blank type with
            // null strategy becomes "", which matches nothing and so counts as bull.
            return buyKw.any { t.contains(it) } || sellKw.none { t.contains(it) }
        }
    }
}
