/*
 * Keeps Items as one JSON array string in a private SharedPreferences file. add and remove each
 * read the list, change it and write it back through save. These methods are synchronized so that
 * the read, change and write steps don't interleave within one process.
 */
package com.zalrino.doc2mp3

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the last [MAX] entries, most recent first, persisted in SharedPreferences. */
object History {
    private const val KEY = "history"
    private const val MAX = 30

    data class Item(
        val uri: Uri,
        val title: String,
        val seconds: Long,
        val location: String,
        val time: Long = System.currentTimeMillis(),
        val skipped: Int = 0
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE)

    @Synchronized
    fun list(ctx: Context): List<Item> = try {
        val arr = JSONArray(prefs(ctx).getString(KEY, "[]"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Item(
                Uri.parse(o.getString("uri")), o.getString("title"), o.getLong("seconds"),
                o.optString("location"), o.optLong("time"), o.optInt("skipped")
            )
        }
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Puts the item first and drops any older entry with the same uri, so adding an item again
     * moves it to the front.
     */
    @Synchronized
    fun add(ctx: Context, item: Item) = save(ctx, listOf(item) + list(ctx).filter { it.uri != item.uri })

    @Synchronized
    fun remove(ctx: Context, uri: Uri) = save(ctx, list(ctx).filter { it.uri != uri })

    private fun save(ctx: Context, items: List<Item>) {
        val arr = JSONArray()
        // Caps storage at MAX. For example, 30 stored entries plus one added gives 31, and the
        // oldest is dropped.
        items.take(MAX).forEach {
            arr.put(
                JSONObject()
                    .put("uri", it.uri.toString())
                    .put("title", it.title)
                    .put("seconds", it.seconds)
                    .put("location", it.location)
                    .put("time", it.time)
                    .put("skipped", it.skipped)
            )
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
