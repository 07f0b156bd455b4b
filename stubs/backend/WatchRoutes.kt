// Stand-in backend: the user's watchlist and price alerts.
package com.fendavel.xingyu.stub

import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger

private val alertIds = AtomicInteger(1)

internal fun StandInBackend.watchRoutes() {
    get("/api/watchlist") { c ->
        c.authed { u ->
            json("watchlist" to arr(u.watchlist.map {
                json("code" to it.code, "name" to it.name, "cost_price" to it.costPrice,
                    "position_pct" to it.positionPct, "added_at" to it.addedAt)
            }))
        }
    }
    post("/api/watchlist/add") { c ->
        c.authed { u ->
            val code = c.body.optString("code")
            if (code.isBlank()) return@authed fail("缺少股票代码")
            if (u.watchlist.none { it.code == code }) u.watchlist.add(WatchRow(code,
                c.body.optString("name").ifBlank { Market.name(code) }, c.body.optDouble("cost_price", 0.0),
                c.body.optDouble("position_pct", 0.0), LocalDateTime.now().toString()))
            json("success" to true)
        }
    }
    post("/api/watchlist/remove") { c ->
        c.authed { u ->
            if (u.watchlist.removeIf { it.code == c.body.optString("code") }) json("success" to true)
            else fail("不在自选中")
        }
    }
    post("/api/watchlist/update-cost") { c ->
        c.authed { u ->
            val row = u.watchlist.firstOrNull { it.code == c.body.optString("code") } ?: return@authed fail("不在自选中")
            if (c.body.has("cost_price")) row.costPrice = c.body.optDouble("cost_price")
            if (c.body.has("position_pct")) row.positionPct = c.body.optDouble("position_pct")
            json("success" to true)
        }
    }
    get("/api/price-alerts") { c -> c.authed { u -> json("ok" to true, "alerts" to arr(u.alerts)) } }
    post("/api/price-alerts") { c ->
        c.authed { u ->
            val b = c.body
            val price = b.optDouble("target_price", 0.0)
            if (b.optString("stock_code").isBlank() || price <= 0) return@authed fail("请填写股票和目标价")
            u.alerts.add(json("id" to alertIds.getAndIncrement(), "stock_code" to b.optString("stock_code"),
                "stock_name" to b.optString("stock_name"), "target_price" to price,
                "direction" to b.optString("direction", "below"), "note" to b.optString("note", ""),
                "active" to true, "created_at" to LocalDateTime.now().toString()))
            json("ok" to true)
        }
    }
    delete("/api/price-alerts/") { c ->
        c.authed { u ->
            val id = c.path.substringAfterLast('/').toIntOrNull()
            if (u.alerts.removeIf { it.optInt("id") == id }) json("ok" to true) else fail("提醒不存在")
        }
    }
}
