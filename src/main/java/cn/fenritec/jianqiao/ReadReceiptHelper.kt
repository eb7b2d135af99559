/*
 * Decides when an admin sees read status on a chat message and builds that status from the room
 * members' read cursors, where a member has read a message once its lastReadMsgId is at least the
 * message id. Room members are split into customers, official senders (staff or admin) and AI
 * senders by trimmed, lowercased role. The assistant is tracked as a separate RoomMember. Incoming
 * receipt JSON is parsed into events and applied to the member list or to the assistant. Fresh
 * member snapshots are merged with earlier ones so read cursors never move backwards. Every update
 * returns copied RoomMember objects and leaves the caller's objects untouched.
 */
package cn.fenritec.jianqiao

import cn.fenritec.jianqiao.Models.ChatMessage
import cn.fenritec.jianqiao.Models.MessageDeletedEvent
import cn.fenritec.jianqiao.Models.ReadReceiptEvent
import cn.fenritec.jianqiao.Models.RoomMember
import java.text.Collator
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

object ReadReceiptHelper {

    /**
     * ALL is chosen whenever the read count reaches the total, and PARTIAL whenever at least one
     * but not every reader has read.
     */
    enum class ReadStatus { UNREAD, PARTIAL, ALL }

    /**
     * CUSTOMERS summaries count customer members; ASSISTANT summaries count only the assistant, so
     * their total is always 1.
     */
    enum class SummaryMode { CUSTOMERS, ASSISTANT }

    @JvmStatic
    fun isCustomerRole(role: String?): Boolean {
        // A null role becomes the empty string, which matches no role, so null or unknown roles
        // are never customer, official or AI.
        val r = role?.trim()?.lowercase() ?: ""
        return r == "customer" || r == "user"
    }

    @JvmStatic
    fun isOfficialSenderRole(role: String?): Boolean {
        val r = role?.trim()?.lowercase() ?: ""
        return r == "staff" || r == "admin"
    }

    @JvmStatic
    fun isAiSenderRole(role: String?): Boolean {
        val r = role?.trim()?.lowercase() ?: ""
        return r == "ai" || r == "assistant" || r == "bot"
    }

    @JvmStatic
    fun isOfficialOrAiSenderRole(role: String?): Boolean =
        isOfficialSenderRole(role) || isAiSenderRole(role)

    @JvmStatic
    fun extractCustomerMembers(members: List<RoomMember>?): List<RoomMember> =
        members?.filter { isCustomerRole(it.role) }.orEmpty()

    /**
     * Uses the same sender-role cases as computeMessageReadSummary, so a true result means a
     * non-empty summary is likely. Admin-only messages show status only if an assistant exists and
     * the sender is not AI. Customer messages need an assistant. Staff messages need customers or
     * an assistant. AI messages need customers. Any other role gets false.
     */
    @JvmStatic
    @JvmOverloads
    fun shouldShowMessageReadStatus(
        isAdmin: Boolean,
        msg: ChatMessage?,
        members: List<RoomMember>?,
        assistant: RoomMember? = null
    ): Boolean {
        if (!isAdmin || msg == null) return false
        // Only checked here; computeMessageReadSummary instead rejects messages whose id is not
        // positive.
        if (!msg.isServerMessage) return false
        if (msg.isSystemNotice) return false
        val hasCustomers = extractCustomerMembers(members).isNotEmpty()
        val hasAssistant = assistant != null
        return when {
            msg.isAdminOnly -> !isAiSenderRole(msg.senderRole) && hasAssistant
            isCustomerRole(msg.senderRole) -> hasAssistant
            isOfficialSenderRole(msg.senderRole) -> hasCustomers || hasAssistant
            isAiSenderRole(msg.senderRole) -> hasCustomers
            else -> false
        }
    }

    /**
     * readAt is the trimmed read time from the assistant copy, and is the empty string when none
     * was recorded.
     */
    data class AssistantReadStatus(
        val assistant: RoomMember,
        val isRead: Boolean,
        val readAt: String
    )

    data class MessageReadSummary(
        val total: Int,
        val readCount: Int,
        val unreadCount: Int,
        val status: ReadStatus,
        val label: String,
        val readMembers: List<RoomMember>,
        val unreadMembers: List<RoomMember>,
        val mode: SummaryMode = SummaryMode.CUSTOMERS,
        val assistantStatus: AssistantReadStatus? = null
    )

    /**
     * Works on a copy and fills in a default id, name and role when they are blank. A negative
     * cursor is clamped to 0. For example, with lastReadMsgId 42, message 42 counts as read and
     * message 43 does not.
     */
    private fun buildAssistantStatus(msgId: Long, assistant: RoomMember?): AssistantReadStatus? {
        if (msgId <= 0L || assistant == null) return null
        val a = cloneMember(assistant)
        a.memberId = a.memberId?.trim().orEmpty().ifEmpty { "ai:assistant" }
        a.name = a.name?.trim().orEmpty().ifEmpty { "项目助手" }
        a.role = a.role?.trim()?.lowercase().orEmpty().ifEmpty { "ai" }
        a.lastReadMsgId = max(0L, a.lastReadMsgId)
        a.readAt = a.readAt?.trim().orEmpty()
        val isRead = a.lastReadMsgId >= msgId
        return AssistantReadStatus(assistant = a, isRead = isRead, readAt = a.readAt ?: "")
    }

    private fun buildAssistantOnlySummary(
        status: AssistantReadStatus?,
        fallback: MessageReadSummary
    ): MessageReadSummary {
        // Without an assistant, the caller's fallback (the empty summary) is returned unchanged.
        if (status == null) return fallback
        val read = if (status.isRead) 1 else 0
        return MessageReadSummary(
            total = 1,
            readCount = read,
            unreadCount = 1 - read,
            status = if (read == 1) ReadStatus.ALL else ReadStatus.UNREAD,
            label = if (read == 1) "助手已读" else "助手未读",
            readMembers = if (read == 1) listOf(status.assistant) else emptyList(),
            unreadMembers = if (read == 1) emptyList() else listOf(status.assistant),
            mode = SummaryMode.ASSISTANT,
            assistantStatus = status
        )
    }

    /**
     * The order of the when branches matters. Admin-only messages are handled first. Customer
     * messages, and staff messages in a room without customers, report only the assistant. AI
     * messages without customers, and unknown sender roles, give the empty summary. Only staff or
     * AI messages with at least one customer reach the customer count.
     */
    @JvmStatic
    @JvmOverloads
    fun computeMessageReadSummary(
        msg: ChatMessage?,
        members: List<RoomMember>?,
        assistant: RoomMember? = null
    ): MessageReadSummary {
        // Total 0 and an empty label mean there is nothing to show.
        val emptySummary = MessageReadSummary(0, 0, 0, ReadStatus.UNREAD, "", emptyList(), emptyList())
        val msgId = msg?.id ?: 0L
        if (msg == null || msgId <= 0L || msg.isSystemNotice) return emptySummary

        val customers = extractCustomerMembers(members)
        val assistantStatus = buildAssistantStatus(msgId, assistant)

        return when {
            msg.isAdminOnly -> {
                if (isAiSenderRole(msg.senderRole)) return emptySummary
                buildAssistantOnlySummary(assistantStatus, emptySummary)
            }
            isCustomerRole(msg.senderRole) -> buildAssistantOnlySummary(assistantStatus, emptySummary)
            isOfficialSenderRole(msg.senderRole) && customers.isEmpty() -> buildAssistantOnlySummary(assistantStatus, emptySummary)
            isAiSenderRole(msg.senderRole) && customers.isEmpty() -> return emptySummary
            !isOfficialSenderRole(msg.senderRole) && !isAiSenderRole(msg.senderRole) -> return emptySummary
            else -> {
                val read = mutableListOf<RoomMember>()
                val unread = mutableListOf<RoomMember>()
                for (c in customers) {
                    // A customer has read the message once their cursor reaches its id. With
                    // cursor 100, message 100 is read and message 101 is unread.
                    if (c.lastReadMsgId >= msgId) read.add(c) else unread.add(c)
                }
                // Names are ordered with the Chinese-locale collation rules rather than by raw
                // code points.
                val collator = Collator.getInstance(Locale.CHINA)
                // Readers: most recent read first, then by name
                read.sortWith(Comparator { a, b ->
                    val ta = RoomMembersHelper.parseIsoTimestampMs(a.readAt)
                    val tb = RoomMembersHelper.parseIsoTimestampMs(b.readAt)
                    // Comparing tb to ta sorts readers by descending timestamp, so the larger
                    // millisecond value comes first.
                    if (tb != ta) tb.compareTo(ta) else collator.compare(a.name ?: "", b.name ?: "")
                })
                // Non-readers: online first, then by name
                unread.sortWith(Comparator { a, b ->
                    val cmp = (if (b.online) 1 else 0) - (if (a.online) 1 else 0)
                    if (cmp != 0) cmp else collator.compare(a.name ?: "", b.name ?: "")
                })

                val total = customers.size
                val readCount = read.size
                val unreadCount = unread.size
                // The else branch is only reached with at least one customer, so total is at least
                // 1. For example, 3 customers with 2 readers give PARTIAL.
                val status = when {
                    readCount >= total -> ReadStatus.ALL
                    readCount > 0 -> ReadStatus.PARTIAL
                    else -> ReadStatus.UNREAD
                }
                val label = when {
                    // A single customer gets a plain read or unread label. With several customers,
                    // 2 readers out of 3 give the count label "2/3人已读".
                    total == 1 -> if (readCount >= 1) "已读" else "未读"
                    readCount >= total -> "全部已读"
                    readCount > 0 -> "$readCount/${total}人已读"
                    else -> "未读"
                }
                MessageReadSummary(
                    total, readCount, unreadCount, status, label, read, unread,
                    mode = SummaryMode.CUSTOMERS,
                    assistantStatus = if (isOfficialSenderRole(msg.senderRole)) assistantStatus else null
                )
            }
        }
    }

    /**
     * matched is true only when an existing assistant was updated or kept. changed tells the
     * caller whether the returned member differs from the one passed in.
     */
    data class AssistantApplyResult(
        val assistant: RoomMember?,
        val matched: Boolean,
        val changed: Boolean
    )

    /**
     * A receipt applies to the assistant if its role is an AI role by RoomMembersHelper.isAiRole
     * or its member id is the fixed assistant id. Other receipts are returned untouched with
     * matched and changed both false, and are left to applyReadReceiptToMembers.
     */
    @JvmStatic
    fun applyReadReceiptToAssistant(
        assistant: RoomMember?,
        receipt: ReadReceiptEvent?
    ): AssistantApplyResult {
        if (receipt == null) return AssistantApplyResult(assistant, matched = false, changed = false)

        val memId = receipt.memberId?.trim().orEmpty()
        val role = receipt.role?.trim()?.lowercase().orEmpty()
        val isAi = RoomMembersHelper.isAiRole(role)
        /**
         * This is the same id that buildAssistantStatus uses as its default, so receipts for a
         * defaulted assistant still match.
         */
        val isAssistantId = memId == "ai:assistant"
        if (!isAi && !isAssistantId) return AssistantApplyResult(assistant, matched = false, changed = false)

        val incomingLast = max(0L, receipt.lastReadMsgId)
        var incomingReadAt = receipt.readAt?.trim().orEmpty()
        val incomingName = receipt.name?.trim().orEmpty()

        /**
         * With no assistant yet, a new one is built from the receipt. It reports matched false but
         * changed true, so callers still store it.
         */
        if (assistant == null) {
            val created = RoomMember().apply {
                memberId = memId.ifEmpty { "ai:assistant" }
                name = incomingName.ifEmpty { "项目助手" }
                this.role = role.ifEmpty { "ai" }
                online = true
                isSelf = false
                lastReadMsgId = incomingLast
                readAt = incomingReadAt
            }
            return AssistantApplyResult(created, matched = false, changed = true)
        }

        val prevLast = max(0L, assistant.lastReadMsgId)
        val prevReadAt = assistant.readAt?.trim().orEmpty()
        /**
         * Stale receipts are ignored. For example, with a stored cursor of 50 and an incoming one
         * of 48, a copy is returned with changed false.
         */
        if (incomingLast < prevLast) {
            return AssistantApplyResult(cloneMember(assistant), matched = true, changed = false)
        }

        // Keep the previous read time unless the incoming one is newer
        if (incomingLast > prevLast) {
            if (incomingReadAt.isEmpty()) incomingReadAt = prevReadAt
        } else if (incomingReadAt.isNotEmpty()) {
            val prevMs = RoomMembersHelper.parseIsoTimestampMs(prevReadAt)
            val incomingMs = RoomMembersHelper.parseIsoTimestampMs(incomingReadAt)
            // With an equal cursor, the incoming time is kept only if it parses to a later
            // positive time. If no previous time is stored, any non-empty incoming time is
            // accepted, even one that does not parse.
            if (prevReadAt.isNotEmpty() && (incomingMs <= 0L || incomingMs <= prevMs)) {
                incomingReadAt = prevReadAt
            }
        } else incomingReadAt = prevReadAt

        val nextName = incomingName.ifEmpty { assistant.name ?: "项目助手" }
        val sameName = nextName == (assistant.name ?: "")
        val sameReadAt = incomingReadAt == prevReadAt
        /**
         * A receipt that changes nothing still returns a copy, but with changed false, so callers
         * can skip a refresh.
         */
        if (incomingLast == prevLast && sameReadAt && sameName) {
            return AssistantApplyResult(cloneMember(assistant), matched = true, changed = false)
        }

        val merged = cloneMember(assistant).apply {
            name = nextName
            lastReadMsgId = incomingLast
            readAt = incomingReadAt
        }
        return AssistantApplyResult(merged, matched = true, changed = true)
    }

    /**
     * Merges a newly fetched assistant with the one held before, so the read cursor never goes
     * back. A strictly higher earlier cursor wins, together with its read time if that time is not
     * blank. With equal cursors, a blank new read time is filled from the earlier member. A null
     * next assistant gives null even if an earlier one exists.
     */
    @JvmStatic
    fun mergeAssistantReadCursor(
        prevAssistant: RoomMember?,
        nextAssistant: RoomMember?
    ): RoomMember? {
        if (nextAssistant == null) return null
        val merged = cloneMember(nextAssistant)
        if (prevAssistant == null) return merged
        val prevLast = max(0L, prevAssistant.lastReadMsgId)
        val nextLast = max(0L, merged.lastReadMsgId)
        if (prevLast > nextLast) {
            merged.lastReadMsgId = prevLast
            val prevReadAt = prevAssistant.readAt
            if (!prevReadAt.isNullOrBlank()) merged.readAt = prevReadAt.trim()
        } else if (prevLast == nextLast) {
            val nextReadAt = merged.readAt
            if (nextReadAt.isNullOrBlank()) {
                val prevReadAt = prevAssistant.readAt
                if (!prevReadAt.isNullOrBlank()) merged.readAt = prevReadAt.trim()
            }
        }
        return merged
    }

    /**
     * Needs a non-blank room_token and a positive message_id. A missing or non-numeric id falls
     * back to 0 and is rejected. Malformed JSON is caught and also gives null.
     */
    @JvmStatic
    fun parseMessageDeletedEventJson(rawBody: String?): MessageDeletedEvent? {
        if (rawBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(rawBody)
            val roomToken = json.optString("room_token", "").trim()
            val messageId = json.optLong("message_id", 0L)
            if (roomToken.isEmpty() || messageId <= 0L) null
            else MessageDeletedEvent().apply {
                this.roomToken = roomToken
                this.messageId = messageId
            }
        } catch (_: Exception) {
            null
        }
    }

    @JvmStatic
    fun parseReadReceiptEventJson(rawBody: String?): ReadReceiptEvent? {
        if (rawBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(rawBody)
            val roomToken = json.optString("room_token", "").trim()
            // The snake_case key is read first. The camelCase key is only the fallback default,
            // used when the snake_case key is absent.
            val memberId = json.optString("member_id", json.optString("memberId", "")).trim()
            if (roomToken.isEmpty() || memberId.isEmpty()) null
            else ReadReceiptEvent().apply {
                this.roomToken = roomToken
                this.memberId = memberId
                // A role key that is missing, or present but blank, both become customer.
                this.role = json.optString("role", "customer").trim().lowercase().ifEmpty { "customer" }
                this.name = json.optString("name", "").trim()
                // A negative cursor is clamped to 0, the same floor the apply functions use.
                this.lastReadMsgId = max(0L, json.optLong("last_read_msg_id", json.optLong("lastReadMsgId", 0L)))
                this.readAt = json.optString("read_at", json.optString("readAt", "")).trim()
            }
        } catch (_: Exception) {
            null
        }
    }

    data class ApplyResult(
        val members: List<RoomMember>,
        val matched: Boolean,
        val changed: Boolean
    )

    /**
     * Builds a new list in which every member is a copy. AI receipts and receipts with a blank
     * member id are rejected unchanged, because the assistant is handled by
     * applyReadReceiptToAssistant. Every entry whose trimmed id matches is updated, duplicates
     * included. An unknown id adds a new customer entry at the end.
     */
    @JvmStatic
    fun applyReadReceiptToMembers(
        members: List<RoomMember>?,
        receipt: ReadReceiptEvent?
    ): ApplyResult {
        val list = members ?: emptyList()
        if (receipt == null) return ApplyResult(list, matched = false, changed = false)

        val memberId = receipt.memberId?.trim().orEmpty()
        val role = receipt.role?.trim()?.lowercase().orEmpty().ifEmpty { "customer" }
        val name = receipt.name?.trim().orEmpty()
        val lastReadMsgId = max(0L, receipt.lastReadMsgId)
        val readAt = receipt.readAt?.trim().orEmpty()
        if (memberId.isEmpty() || RoomMembersHelper.isAiRole(role)) {
            return ApplyResult(list, matched = false, changed = false)
        }

        /**
         * One extra slot leaves room for the member that is added when no id matches.
         */
        val next = ArrayList<RoomMember>(list.size + 1)
        var matched = false
        var changed = false
        for (m in list) {
            // The receipt id is known to be non-empty here, so members with a null or blank id are
            // always copied through unchanged.
            if (m.memberId?.trim() != memberId) {
                next.add(cloneMember(m))
                continue
            }
            matched = true
            val prevLast = max(0L, m.lastReadMsgId)
            val prevReadAt = m.readAt?.trim().orEmpty()
            // A lower incoming cursor leaves this member exactly as it was and does not set
            // changed.
            if (lastReadMsgId < prevLast) {
                next.add(cloneMember(m))
                continue
            }
            // Keep the previous read time unless the incoming one is newer
            val resolvedReadAt = when {
                lastReadMsgId > prevLast -> readAt.ifEmpty { prevReadAt }
                readAt.isEmpty() -> prevReadAt
                else -> {
                    val prevMs = RoomMembersHelper.parseIsoTimestampMs(prevReadAt)
                    val incomingMs = RoomMembersHelper.parseIsoTimestampMs(readAt)
                    if (prevReadAt.isNotEmpty() && (incomingMs <= 0L || incomingMs <= prevMs)) prevReadAt else readAt
                }
            }
            val nextName = name.ifEmpty { m.name ?: "成员" }
            // A receipt that only repeats the stored cursor, read time and name leaves changed
            // false, unless another entry changes it.
            if (lastReadMsgId != prevLast || resolvedReadAt != prevReadAt || nextName != (m.name ?: "")) {
                changed = true
            }
            next.add(cloneMember(m).apply {
                this.name = nextName
                this.lastReadMsgId = lastReadMsgId
                this.readAt = resolvedReadAt
            })
        }
        if (!matched) {
            changed = true
            // The new entry is marked online, and its last-seen time is set to the receipt's read
            // time.
            next.add(RoomMember().apply {
                this.memberId = memberId
                this.name = name.ifEmpty { "客户" }
                this.role = role
                this.online = true
                this.isSelf = false
                this.lastSeenAt = readAt
                this.lastReadMsgId = lastReadMsgId
                this.readAt = readAt
            })
        }
        return ApplyResult(next, matched, changed)
    }

    /**
     * Copies the nine listed fields into a fresh RoomMember, so setting those fields on the copy
     * never touches the source.
     */
    private fun cloneMember(src: RoomMember): RoomMember = RoomMember().apply {
        memberId = src.memberId
        name = src.name
        role = src.role
        online = src.online
        isSelf = src.isSelf
        joinedAt = src.joinedAt
        lastSeenAt = src.lastSeenAt
        lastReadMsgId = src.lastReadMsgId
        readAt = src.readAt
    }

    /**
     * Matches members by trimmed id and applies the same rule as mergeAssistantReadCursor to each
     * one. The result keeps the order and membership of nextMembers, so members found only in
     * prevMembers are dropped. Members with a blank id are copied without merging.
     */
    @JvmStatic
    fun mergeRoomMembersReadCursors(
        prevMembers: List<RoomMember>?,
        nextMembers: List<RoomMember>?
    ): List<RoomMember> {
        if (nextMembers == null) return emptyList()
        // With nothing to merge against, plain copies of the next list are returned.
        if (prevMembers.isNullOrEmpty() || nextMembers.isEmpty()) {
            return nextMembers.map { cloneMember(it) }
        }
        val prevById = HashMap<String, RoomMember>(prevMembers.size).apply {
            for (m in prevMembers) {
                val id = m.memberId?.trim().orEmpty()
                // If two earlier members share an id, the later one overwrites the earlier and
                // wins.
                if (id.isNotEmpty()) put(id, m)
            }
        }
        return nextMembers.map { rawNext ->
            val next = cloneMember(rawNext)
            val id = next.memberId?.trim().orEmpty()
            val prev = if (id.isNotEmpty()) prevById[id] else null
            if (prev != null) {
                val prevLast = max(0L, prev.lastReadMsgId)
                val nextLast = max(0L, next.lastReadMsgId)
                if (prevLast > nextLast) {
                    next.lastReadMsgId = prevLast
                    val prevReadAt = prev.readAt
                    if (!prevReadAt.isNullOrBlank()) next.readAt = prevReadAt.trim()
                } else if (prevLast == nextLast) {
                    val nextReadAt = next.readAt
                    if (nextReadAt.isNullOrBlank()) {
                        val prevReadAt = prev.readAt
                        if (!prevReadAt.isNullOrBlank()) next.readAt = prevReadAt.trim()
                    }
                }
            }
            next
        }
    }

    /**
     * Passing nowMs sets the reference time used for formatting; by default it is the current
     * system time.
     */
    @JvmStatic
    @JvmOverloads
    fun formatReadAt(raw: String?, nowMs: Long = System.currentTimeMillis()): String =
        RoomMembersHelper.formatLastSeen(raw, nowMs)
}
