/*
 * Keeps the pinned-room order: read from its JSON (or the legacy unordered set), written back as
 * JSON, toggled by token, and applied to a room list, pinned rooms first in pin order and the rest
 * in their given order. Search matches the same fields as Models.filterRoomsForTab.
 */
package cn.fenritec.jianqiao

import org.json.JSONArray
import java.util.Locale

object RoomListSortHelper {

    data class TogglePinResult(val order: List<String>, val pinned: Boolean)

    @JvmStatic
    fun deserializePinOrderJson(json: String?, legacyPinned: Set<String>?): MutableList<String> {
        val out = ArrayList<String>()
        val raw = json?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    addToken(out, arr.optString(i, ""))
                }
                return out
            } catch (_: Exception) {
                out.clear()
            }
        }
        // The legacy set has no order; sorting keeps the result the same on every read.
        legacyPinned?.sorted()?.forEach { addToken(out, it) }
        return out
    }

    @JvmStatic
    fun serializePinOrderJson(order: List<String>?): String = JSONArray(order.orEmpty()).toString()

    /** A pinned token is removed; any other is pinned last. */
    @JvmStatic
    fun togglePin(order: List<String>?, token: String): TogglePinResult {
        val key = token.trim()
        val next = ArrayList(order.orEmpty())
        val pinned = !next.remove(key)
        if (pinned) next.add(key)
        return TogglePinResult(next, pinned)
    }

    @JvmStatic
    fun isPinned(order: List<String>?, token: String?): Boolean =
        token != null && order.orEmpty().contains(token.trim())

    @JvmStatic
    fun filterAndSortRooms(
        rooms: List<Models.RoomInfo>?,
        order: List<String>?,
        query: String?
    ): List<Models.RoomInfo> {
        val q = query?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val pins = order.orEmpty()
        val matched = rooms.orEmpty().filterNotNull().filter { room ->
            q.isEmpty() || (room.displayName() + " " + room.customerName + " " +
                room.customerPhone + " " + room.displayPreview()).lowercase(Locale.ROOT).contains(q)
        }
        val pinned = matched.filter { pins.contains(it.token) }.sortedBy { pins.indexOf(it.token) }
        return pinned + matched.filter { !pins.contains(it.token) }
    }

    private fun addToken(out: MutableList<String>, raw: String?) {
        val token = raw?.trim().orEmpty()
        if (token.isNotEmpty() && !out.contains(token)) out.add(token)
    }
}
