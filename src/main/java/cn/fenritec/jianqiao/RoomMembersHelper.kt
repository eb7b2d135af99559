/*
 * Parses room member lists and presence events from server JSON, turns client-type tokens into
 * display labels, splits members into ordered online and offline lists, and formats last-seen
 * times. parseMembersJson builds each member through parseSingleMember, which normalizes client
 * types so that resolveMemberClientTypeLabels can later map them straight to labels for admins.
 * groupAndSortMembers and formatLastSeen both rely on parseIsoTimestampMs, which returns 0 for
 * anything it cannot read. The object holds no mutable state; its only shared data are the
 * constant client-type tables.
 */
package cn.fenritec.jianqiao

import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object RoomMembersHelper {
    const val CLIENT_TYPE_HEADER = "X-Jianqiao-Client"
    const val CLIENT_TYPE_ANDROID = "android"

    /**
     * Fixes the output order of normalizeClientTypes whatever the input order; a token accepted by
     * the label map but missing here would be dropped from those lists.
     */
    private val CLIENT_TYPE_ORDER = listOf("desktop", "android", "web_pc", "web_mobile")
    /**
     * Its keys are the only tokens normalizeClientType accepts, and its values are the labels
     * returned to callers.
     */
    private val CLIENT_TYPE_LABELS = linkedMapOf(
        "desktop" to "PC EXE",
        "android" to "安卓端",
        "web_pc" to "PC 网页",
        "web_mobile" to "手机网页",
    )

    @JvmStatic
    fun normalizeClientType(raw: String?): String {
        // Example: " Android " becomes "android"; null becomes the empty string.
        val token = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // An unknown token yields the empty string, which every caller here treats as absent.
        return if (CLIENT_TYPE_LABELS.containsKey(token)) token else ""
    }

    @JvmStatic
    fun normalizeClientTypes(rawList: Collection<String?>?): List<String> {
        if (rawList.isNullOrEmpty()) return emptyList()
        // The set collapses duplicates, and the filter below restores the fixed order, e.g.
        // ["WEB_PC", "desktop", "web_pc"] gives ["desktop", "web_pc"].
        val picked = HashSet<String>()
        rawList.forEach { raw ->
            val token = normalizeClientType(raw)
            if (token.isNotEmpty()) picked.add(token)
        }
        return CLIENT_TYPE_ORDER.filter { picked.contains(it) }
    }

    @JvmStatic
    fun clientTypeLabel(clientType: String?): String {
        val token = normalizeClientType(clientType)
        return if (token.isEmpty()) "" else (CLIENT_TYPE_LABELS[token] ?: "")
    }

    @JvmStatic
    fun resolveMemberClientTypeLabels(member: Models.RoomMember?, isAdmin: Boolean): List<String> {
        // Only admins get labels; a null member or an AI-role member yields an empty list.
        if (!isAdmin || member == null || isAiRole(member.role)) return emptyList()

        val tokens = if (member.online) {
            // An online member shows all current client types, falling back to the last known type
            // when that list normalizes to nothing.
            normalizeClientTypes(member.onlineClientTypes).ifEmpty {
                normalizeClientType(member.lastClientType)
                    .takeIf { it.isNotEmpty() }
                    ?.let { listOf(it) }
                    ?: emptyList()
            }
        } else {
            // An offline member shows at most its last known client type.
            normalizeClientType(member.lastClientType)
                .takeIf { it.isNotEmpty() }
                ?.let { listOf(it) }
                ?: emptyList()
        }
        // Tokens are already normalized, so each is a key of the label map.
        return tokens.mapNotNull { CLIENT_TYPE_LABELS[it] }
    }

    @JvmStatic
    fun appendClientTypeQuery(url: String?, clientType: String?): String {
        val base = url?.trim().orEmpty()
        val token = normalizeClientType(clientType)
        // A blank URL or an unknown client type returns the trimmed URL unchanged.
        if (base.isEmpty() || token.isEmpty()) return base

        val q = base.indexOf('?')
        if (q < 0) return "$base?client=$token"

        val path = base.substring(0, q)
        val query = base.substring(q + 1)
        val kept = ArrayList<String>()
        // Existing client parameters are removed regardless of key case and empty segments are
        // dropped, so "a=1&Client=web&&b=2" becomes "a=1&b=2&client=android".
        query.takeIf { it.isNotEmpty() }?.split('&')?.forEach { part ->
            if (part.isEmpty()) return@forEach
            val key = part.substringBefore('=').lowercase(Locale.ROOT)
            if (key != "client") kept.add(part)
        }
        kept.add("client=$token")
        return "$path?${kept.joinToString("&")}"
    }

    @JvmStatic
    fun isAiRole(role: String?): Boolean {
        // Roles are compared trimmed and lowercased, so " Bot " counts as AI.
        val r = role?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return r == "ai" || r == "assistant" || r == "bot"
    }

    @JvmStatic
    fun isOfficialRole(role: String?): Boolean {
        val r = role?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return r == "staff" || r == "admin"
    }

    @JvmStatic
    fun formatRoomTitleWithCount(title: String?, totalCount: Int): String {
        // A blank title becomes "会话", and the count is appended only when positive: "Room" with 3
        // gives "Room (3)", with 0 just "Room".
        val base = title?.trim().orEmpty().ifEmpty { "会话" }
        return if (totalCount > 0) "$base ($totalCount)" else base
    }

    @JvmStatic
    fun parseMembersJson(rawBody: String?): Models.RoomMembersResult {
        val result = Models.RoomMembersResult()
        // A blank body yields a result marked not ok and otherwise left at the defaults of
        // RoomMembersResult.
        if (rawBody.isNullOrBlank()) {
            result.ok = false
            return result
        }
        try {
            val root = JSONObject(rawBody)
            // A body without an "ok" key counts as successful.
            result.ok = root.optBoolean("ok", true)
            result.roomToken = root.optString("room_token", "").trim()
            val memberSet = HashSet<String>()
            val rows = root.optJSONArray("members")
            if (rows != null) {
                for (i in 0 until rows.length()) {
                    // Rows are skipped when they are not objects or have neither id nor name, and
                    // AI-role rows are skipped because the assistant is read separately; on a
                    // duplicate member id the first row wins.
                    val obj = rows.optJSONObject(i) ?: continue
                    val member = parseSingleMember(obj)
                    if (member == null) continue
                    if (isAiRole(member.role)) continue
                    if (!memberSet.add(member.memberId)) continue
                    result.members.add(member)
                }
            }
            val assistantObj = root.optJSONObject("assistant")
            if (assistantObj != null) {
                val assistant = Models.RoomMember().apply {
                    // Each assistant field falls back to its default both when the key is missing
                    // and when the value is blank.
                    memberId = assistantObj.optString("member_id", "ai:assistant").trim().ifEmpty { "ai:assistant" }
                    name = assistantObj.optString("name", "项目助手").trim().ifEmpty { "项目助手" }
                    role = assistantObj.optString("role", "ai").trim().lowercase(Locale.ROOT).ifEmpty { "ai" }
                    online = assistantObj.optBoolean("online", true)
                    isSelf = false
                    // The snake_case key is read first, with the camelCase key as fallback;
                    // negative ids clamp to 0.
                    lastReadMsgId = maxOf(
                        0L,
                        assistantObj.optLong("last_read_msg_id", assistantObj.optLong("lastReadMsgId", 0L)),
                    )
                    readAt = assistantObj.optString("read_at", assistantObj.optString("readAt", "")).trim()
                }
                result.assistant = assistant
            }
            // The fallbacks count only kept members, so AI rows and duplicates are excluded.
            val fallbackTotal = result.members.size
            val fallbackOnline = result.members.count { it.online }
            // A count key sent by the server takes precedence over the parsed list, floored at 0.
            result.totalCount = if (root.has("total_count")) {
                maxOf(0, root.optInt("total_count", fallbackTotal))
            } else {
                fallbackTotal
            }
            result.onlineCount = if (root.has("online_count")) {
                maxOf(0, root.optInt("online_count", fallbackOnline))
            } else {
                fallbackOnline
            }
            result.offlineCount = if (root.has("offline_count")) {
                // Derived offline is total minus online floored at 0, e.g. total 5 and online 7
                // give 0.
                maxOf(0, root.optInt("offline_count", maxOf(0, result.totalCount - result.onlineCount)))
            } else {
                maxOf(0, result.totalCount - result.onlineCount)
            }
        } catch (_: Exception) {
            // Fields filled before a parsing error stay in the result even though it is marked not
            // ok.
            result.ok = false
        }
        return result
    }

    private fun parseSingleMember(obj: JSONObject): Models.RoomMember? {
        // The id comes from member_id, else id; the name from name, else nickname.
        val memberId = obj.optString("member_id", obj.optString("id", "")).trim()
        val name = obj.optString("name", obj.optString("nickname", "")).trim()
        val role = obj.optString("role", "customer").trim().lowercase(Locale.ROOT).ifEmpty { "customer" }
        if (memberId.isEmpty() && name.isEmpty()) return null
        return Models.RoomMember().apply {
            // A missing id is built from role and name, e.g. "customer:Li", so two id-less rows
            // with the same role and name collapse to one in parseMembersJson.
            this.memberId = if (memberId.isNotEmpty()) memberId else "$role:$name"
            this.name = if (name.isNotEmpty()) name else "成员"
            this.role = role
            online = obj.optBoolean("online", false)
            isSelf = obj.optBoolean("is_self", false)
            joinedAt = obj.optString("joined_at", "").trim()
            lastSeenAt = obj.optString("last_seen_at", "").trim()
            lastReadMsgId = maxOf(0L, obj.optLong("last_read_msg_id", obj.optLong("lastReadMsgId", 0L)))
            readAt = obj.optString("read_at", obj.optString("readAt", "")).trim()
            onlineClientTypes.clear()
            onlineClientTypes.addAll(
                normalizeClientTypes(
                    buildList {
                        // The snake_case array is preferred; its entries are normalized, so
                        // unknown values vanish and the list takes the fixed client order.
                        val arr = obj.optJSONArray("online_client_types") ?: obj.optJSONArray("onlineClientTypes")
                        if (arr != null) {
                            for (i in 0 until arr.length()) add(arr.optString(i, ""))
                        }
                    },
                ),
            )
            lastClientType = normalizeClientType(
                obj.optString("last_client_type", obj.optString("lastClientType", "")),
            )
        }
    }

    @JvmStatic
    fun parsePresenceEventJson(rawBody: String?): Models.PresenceEvent? {
        if (rawBody.isNullOrBlank()) return null
        try {
            val root = JSONObject(rawBody)
            val roomToken = root.optString("room_token", "").trim()
            // An event without a room token, or without total, member or online count, yields
            // null; offline_count alone is not enough.
            if (roomToken.isEmpty()) return null
            val hasCount = root.has("total_count") || root.has("member_count") || root.has("online_count")
            if (!hasCount) return null

            // The total comes from total_count when present, else member_count, else 0, floored at
            // 0.
            val totalCount = maxOf(
                0,
                if (root.has("total_count")) root.optInt("total_count", 0) else root.optInt("member_count", 0),
            )
            // A missing online count reads as 0, so the derived offline count then equals the
            // total.
            val onlineCount = maxOf(0, root.optInt("online_count", 0))
            val offlineCount = if (root.has("offline_count")) {
                maxOf(0, root.optInt("offline_count", maxOf(0, totalCount - onlineCount)))
            } else {
                maxOf(0, totalCount - onlineCount)
            }
            return Models.PresenceEvent().apply {
                this.roomToken = roomToken
                this.totalCount = totalCount
                this.onlineCount = onlineCount
                this.offlineCount = offlineCount
            }
        } catch (_: Exception) {
            return null
        }
    }

    data class GroupedMembers(
        val onlineMembers: List<Models.RoomMember>,
        val offlineMembers: List<Models.RoomMember>,
    )

    @JvmStatic
    fun groupAndSortMembers(members: List<Models.RoomMember>?): GroupedMembers {
        /**
         * Null or empty input yields two empty lists; AI-role members are left out of both lists
         * below.
         */
        if (members.isNullOrEmpty()) return GroupedMembers(emptyList(), emptyList())
        val onlines = ArrayList<Models.RoomMember>()
        val offlines = ArrayList<Models.RoomMember>()
        members.forEach { member ->
            if (isAiRole(member.role)) return@forEach
            if (member.online) onlines.add(member) else offlines.add(member)
        }
        fun compareByName(a: Models.RoomMember?, b: Models.RoomMember?): Int {
            // Names are ordered by a Chinese-locale Collator, fetched afresh for each comparison;
            // a null name compares as empty.
            return Collator.getInstance(Locale.CHINA).compare(a?.name ?: "", b?.name ?: "")
        }
        onlines.sortWith { a, b ->
            val roleDelta = (if (isOfficialRole(b?.role)) 1 else 0) - (if (isOfficialRole(a?.role)) 1 else 0)
            if (roleDelta != 0) return@sortWith roleDelta
            val selfDelta = (if (b?.isSelf == true) 1 else 0) - (if (a?.isSelf == true) 1 else 0)
            if (selfDelta != 0) return@sortWith selfDelta
            compareByName(a, b)
        }
        offlines.sortWith { a, b ->
            val ta = parseIsoTimestampMs(a.lastSeenAt)
            val tb = parseIsoTimestampMs(b.lastSeenAt)
            if (tb != ta) return@sortWith tb.compareTo(ta)
            val roleDelta = (if (isOfficialRole(b?.role)) 1 else 0) - (if (isOfficialRole(a?.role)) 1 else 0)
            if (roleDelta != 0) return@sortWith roleDelta
            compareByName(a, b)
        }
        return GroupedMembers(onlines, offlines)
    }

    @JvmStatic
    fun parseIsoTimestampMs(raw: String?): Long {
        var text = raw?.trim().orEmpty()
        if (text.isEmpty()) return 0L
        // Replacing T lets "yyyy-MM-ddTHH:mm:ss" and the space-separated form share one pattern.
        text = text.replace("T", " ")
        var zone = TimeZone.getDefault()
        when {
            // A trailing Z means UTC; text with no recognized offset is read in the device's
            // default zone.
            text.endsWith("Z", ignoreCase = true) -> {
                text = text.dropLast(1).trim()
                zone = TimeZone.getTimeZone("UTC")
            }
            else -> {
                // A sign past the date-time part marks an offset such as +08:00 or +0800
                val plus = text.lastIndexOf('+')
                val minus = text.lastIndexOf('-')
                val split = maxOf(plus, minus)
                // Index 16 is the first position after "yyyy-MM-dd HH:mm", so the hyphens inside
                // the date never count as an offset sign.
                if (split >= 16) {
                    val tail = text.substring(split).trim()
                    // "+08:00" is used as is and "+0800" gets a colon inserted; a tail of any
                    // other length leaves both text and zone unchanged.
                    if (tail.length == 6 && tail[3] == ':') {
                        zone = TimeZone.getTimeZone("GMT$tail")
                        text = text.substring(0, split).trim()
                    } else if (tail.length == 5) {
                        val withColon = tail.substring(0, 3) + ":" + tail.substring(3)
                        zone = TimeZone.getTimeZone("GMT$withColon")
                        text = text.substring(0, split).trim()
                    }
                }
            }
        }
        val dotIdx = text.indexOf('.')
        // Fractional seconds are cut off, so the result never carries sub-second precision.
        val noFraction = if (dotIdx > 0) text.substring(0, dotIdx) else text
        val pattern = when {
            // Pattern choice goes by length: 19 or more characters include seconds, 16 to 18 stop
            // at minutes, and anything shorter returns 0.
            noFraction.length >= 19 -> "yyyy-MM-dd HH:mm:ss"
            noFraction.length >= 16 -> "yyyy-MM-dd HH:mm"
            else -> return 0L
        }
        return try {
            val sdf = SimpleDateFormat(pattern, Locale.ROOT)
            // Strict parsing rejects out-of-range fields such as month 13, and any failure returns
            // 0.
            sdf.isLenient = false
            sdf.timeZone = zone
            sdf.parse(noFraction)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    @JvmStatic
    @JvmOverloads
    fun formatLastSeen(raw: String?, nowMs: Long = System.currentTimeMillis()): String {
        val ts = parseIsoTimestampMs(raw)
        // Unreadable or non-positive timestamps produce an empty string rather than a label.
        if (ts <= 0L) return ""
        // Future timestamps clamp to a zero delta and show as "刚刚".
        val delta = maxOf(0L, nowMs - ts)
        val sec = delta / 1000L
        if (sec < 60L) return "刚刚"
        val min = sec / 60L
        // Example: 150 seconds ago gives 2 minutes, so "2分钟前".
        if (min < 60L) return "${min}分钟前"
        // Both calendars use the default zone, so "today" and "yesterday" follow local day
        // boundaries.
        val then = Calendar.getInstance().apply { timeInMillis = ts }
        val now = Calendar.getInstance().apply { timeInMillis = nowMs }
        val hm = String.format(Locale.ROOT, "%02d:%02d", then.get(Calendar.HOUR_OF_DAY), then.get(Calendar.MINUTE))
        val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        val sameDay = sameYear && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        // Stepping back one day from now also handles the turn of the year, which comparing
        // day-of-year numbers alone would miss.
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        val isYesterday = then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        if (sameDay) return "今天 $hm"
        if (isYesterday) return "昨天 $hm"
        // Older times show month, day and time without the year; the month is offset by 1 because
        // Calendar months start at 0.
        return String.format(
            Locale.ROOT,
            "%02d-%02d %s",
            then.get(Calendar.MONTH) + 1,
            then.get(Calendar.DAY_OF_MONTH),
            hm,
        )
    }
}
