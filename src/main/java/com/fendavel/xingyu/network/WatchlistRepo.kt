package com.fendavel.xingyu.network

import android.content.Context
import com.fendavel.xingyu.model.WatchItem
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Application-level watchlist cache.
 *
 * - Holds the last watchlist fetched from the server;
 * - Keeps the cached values when a refresh fails;
 * - Mutation operations (add / remove / cost basis) refresh the cache on success.
 */
object WatchlistRepo {

    @Volatile private var cache: List<WatchItem> = emptyList()
    /**
     * Set only when a fetch has replaced the cache; a failed first refresh leaves it false.
     */
    @Volatile private var loadedOnce = false
    @Volatile private var lastError: String? = null

    fun cached(): List<WatchItem> = cache
    fun lastError(): String? = lastError
    fun hasLoaded(): Boolean = loadedOnce

    /** Change notification listeners, invoked after each successful refresh. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Duplicates are ignored; unregister needs the same lambda instance that was registered.
     */
    fun register(l: () -> Unit) { if (!listeners.contains(l)) listeners.add(l) }
    fun unregister(l: () -> Unit) { listeners.remove(l) }
    /**
     * A throwing listener is skipped so the rest still run and refresh still returns.
     */
    private fun broadcast() { listeners.forEach { runCatching { it() } } }

    /** Silently updates the cache from the server. Returns true if fetch succeeded and cache was replaced. */
    fun refresh(context: Context): Boolean {
        return try {
            val (fresh, err) = ApiService.fetchWatchlist(context)
            // Keep existing cache on failure (avoid overwriting good data with empty list)
            if (fresh.isEmpty() && err != null) {
                lastError = err
                false
            } else {
                // Reached when the list is non-empty or no error was given: a non-empty list
                // replaces the cache even with err set, and an empty list without err clears it.
                cache = fresh
                lastError = err
                loadedOnce = true
                broadcast()
                true
            }
        } catch (e: Exception) {
            lastError = e.message
            false
        }
    }

    /** Adds a stock. Returns (ok, message). Refreshes cache on success. */
    fun add(context: Context, code: String, name: String, costPrice: Double, positionPct: Double): Pair<Boolean, String?> {
        val (ok, msg) = ApiService.addWatchlist(context, code, name, costPrice, positionPct)
        // The refresh result is ignored, so ok reports the server change even if the cache stays
        // stale.
        if (ok) refresh(context)
        return ok to msg
    }

    /** Removes the stock. Refreshes cache on success. */
    fun remove(context: Context, code: String): Pair<Boolean, String?> {
        val (ok, msg) = ApiService.removeWatchlist(context, code)
        if (ok) refresh(context)
        return ok to msg
    }

    /**
     * Updates cost price/position.
     * Refreshes cache on success.
     */
    fun updateCost(
        context: Context,
        code: String,
        costPrice: Double?,
        positionPct: Double?,
    ): Pair<Boolean, String?> {
        val (ok, msg) = ApiService.updateWatchlistCost(context, code, costPrice, positionPct)
        if (ok) refresh(context)
        return ok to msg
    }
}
