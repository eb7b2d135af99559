/*
 * Decides which message notifications a silent sync should clear. Room tokens map to stable
 * notification ids by hash. Room lists yield either tokens to cancel or a cancel-all verdict, and
 * a realtime read event yields at most one token. Posted notifications are classified by id and
 * channel, so the foreground notification is always kept.
 */
package cn.fenritec.jianqiao

import org.json.JSONObject

/**
 * 首页静默同步时，判断哪些「消息类系统通知」应随未读清零而取消。
 */
object NotificationSyncHelper {

    const val CHANNEL_SERVICE = "webchat_service_v2"
    const val CHANNEL_MESSAGES = "webchat_messages"
    const val FOREGROUND_NOTIF_ID = 1001

    /** token 为空时返回的无效通知 id */
    const val INVALID_NOTIF_ID = -1

    const val MESSAGE_NOTIF_ID_MIN = 2000
    const val MESSAGE_NOTIF_ID_SPAN = 100_000

    /** 由 token 的 hashCode 映射到 [MESSAGE_NOTIF_ID_MIN] 起、跨度 [MESSAGE_NOTIF_ID_SPAN] 的通知 id */
    @JvmStatic
    fun notificationIdForRoom(roomToken: String?): Int {
        val token = roomToken?.trim().orEmpty()
        if (token.isEmpty()) return INVALID_NOTIF_ID
        // Masking the sign bit keeps the hash non-negative, so ids fall in 2000..101999. Example:
        // hashCode -5 becomes 2147483643, mod 100000 gives 83643, plus 2000 gives 85643. Distinct
        // tokens may share an id.
        return (token.hashCode() and 0x7FFFFFFF) % MESSAGE_NOTIF_ID_SPAN + MESSAGE_NOTIF_ID_MIN
    }

    @JvmStatic
    fun isMessageNotification(id: Int, channelId: String?): Boolean {
        // The foreground id and the service channel are checked before the messages channel, so
        // they are never counted as messages. A blank or unknown channel falls back to the id
        // range, which also covers every room id.
        if (id == FOREGROUND_NOTIF_ID) return false
        val ch = channelId?.trim().orEmpty()
        if (ch == CHANNEL_SERVICE) return false
        if (ch == CHANNEL_MESSAGES) return true
        return id >= MESSAGE_NOTIF_ID_MIN
    }

    /**
     * 需按 room hash 取消的房间 id：已归档或未读已清零。
     */
    @JvmStatic
    fun roomsToCancelOnSync(rooms: List<Models.RoomInfo?>?): List<String> {
        if (rooms.isNullOrEmpty()) return emptyList()
        // An insertion-ordered set drops duplicate tokens while keeping list order. Tokens are
        // trimmed before they are compared.
        val tokens = linkedSetOf<String>()
        for (r in rooms) {
            if (r == null) continue
            val token = r.token?.trim().orEmpty()
            if (token.isEmpty()) continue
            if (r.archived || r.unreadCount <= 0) {
                tokens.add(token)
            }
        }
        return tokens.toList()
    }

    /**
     * 房间列表中至少有一个非空房间，且没有任何「未归档且有未读」的房间时返回 true。
     */
    @JvmStatic
    fun shouldCancelAllMessageNotifications(rooms: List<Models.RoomInfo?>?): Boolean {
        if (rooms.isNullOrEmpty()) return false
        var sawRoom = false
        for (r in rooms) {
            if (r == null) continue
            // One unarchived room with unread messages stops the scan. A list holding only nulls
            // leaves sawRoom false, so it returns false as well.
            if (!r.archived && r.unreadCount > 0) return false
            sawRoom = true
        }
        return sawRoom
    }

    /**
     * `read_receipt` 事件或带 `member_id` 的回执不取消通知；
     * `read` 事件或带 `last_read_msg_id` 且无 `message` 的事件，在未读为零时返回其 `room_token`。
     */
    @JvmStatic
    fun parseReadEventRoomToCancel(eventType: String?, rawJson: String?): String {
        if (rawJson.isNullOrBlank()) return ""
        return try {
            val j = JSONObject(rawJson)
            val et = eventType?.trim().orEmpty()
            // The receipt check runs before the room-read check, so a payload with member_id is
            // ignored even when it also looks like a room read. A missing room_token or malformed
            // JSON gives an empty result.
            val isReadReceipt = et.equals("read_receipt", true) || j.has("member_id")
            val isRoomRead = et.equals("read", true) ||
                (!j.has("message") && j.has("last_read_msg_id"))
            val room = j.optString("room_token", "").trim()
            if (room.isEmpty()) return ""

            if (isReadReceipt) return ""
            if (isRoomRead) {
                // unread_count takes precedence over unread. If neither key is present the count
                // is 0, so a room read without a count returns the token.
                val unread = if (j.has("unread_count")) j.optInt("unread_count", 0) else j.optInt("unread", 0)
                if (unread > 0) return ""
                return room
            }
            ""
        } catch (e: Exception) {
            ""
        }
    }
}
