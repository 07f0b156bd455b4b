package com.fendavel.xingyu.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavel.xingyu.R
import com.fendavel.xingyu.model.ChatMessage

/**
 * 聊天气泡：用户靠右（bg_chat_me），小星星靠左（bg_chat_bot）。
 * 流式回复时助手气泡先是空的，随 notifyItemChanged 逐段长出来。
 */
class ChatAdapter(private val items: List<ChatMessage>) : RecyclerView.Adapter<ChatAdapter.Holder>() {

    class Holder(val row: LinearLayout, val bubble: TextView) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val ctx = parent.context
        val bubble = TextView(ctx).apply {
            textSize = 16f
            setLineSpacing(0f, 1.2f)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            // 空气泡也保留个头，流式开始前就能看见
            minWidth = dp(ctx, 48); minHeight = dp(ctx, 40)
            maxWidth = (ctx.resources.displayMetrics.widthPixels * 0.78f).toInt()
        }
        val row = LinearLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
            addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return Holder(row, bubble)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val m = items[position]
        val me = m.role == "user"
        h.row.gravity = if (me) Gravity.END else Gravity.START
        h.bubble.setBackgroundResource(if (me) R.drawable.bg_chat_me else R.drawable.bg_chat_bot)
        h.bubble.setTextColor(h.bubble.context.getColor(if (me) R.color.white else R.color.text_primary))
        h.bubble.text = m.content
    }

    override fun getItemCount() = items.size

    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
