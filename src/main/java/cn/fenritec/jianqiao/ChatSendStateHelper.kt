/*
 * Builds and reconciles the chat message list around optimistic sending. The create methods
 * produce sendState 1 placeholders tagged with a generated localId. The merge and reconcile
 * methods later swap those placeholders for server messages, matched by server id or by localId,
 * room, role and content. Every server message passing through a merge is first marked sent by
 * copyAsSentServerMessage, which changes the caller's object rather than a copy. Merges return
 * fresh lists, whereas downgradeSendingToFailed edits the messages themselves, so callers holding
 * the same objects see the change.
 */
package cn.fenritec.jianqiao

import java.util.Locale
import java.util.UUID

/**
 * 发送乐观 UI 纯逻辑助手：本地消息构造、发送回执对账、历史合并、状态降级。
 * sendState：0 = 已发送，1 = 发送中，2 = 发送失败。
 */
object ChatSendStateHelper {
    /**
     * Outcome of mergeIncomingServerMessage; matchedLocalId and matchedLocalAttachmentPath are
     * non-null only when an optimistic placeholder was replaced, and updatedExisting is false only
     * when the message was appended.
     */
    data class MergeIncomingResult(
        val messages: List<Models.ChatMessage>,
        val matchedLocalId: String?,
        val matchedLocalAttachmentPath: String?,
        val updatedExisting: Boolean,
    )

    /**
     * Produces "local_" followed by the 32 hex digits of a random UUID with its dashes removed, so
     * locally generated ids carry a fixed prefix.
     */
    @JvmStatic
    fun generateLocalId(): String = "local_${UUID.randomUUID().toString().replace("-", "")}"

    /**
     * Returns a placeholder with id 0 and sendState 1; the caller must keep its localId, since
     * reconcileSendSuccess and matchesSendingOptimistic look the placeholder up by it.
     */
    @JvmStatic
    @JvmOverloads
    fun createOptimisticTextMessage(
        roomToken: String,
        content: String,
        auth: Models.AuthState,
        createdAtIso: String,
        localId: String = generateLocalId(),
    ): Models.ChatMessage {
        return Models.ChatMessage().apply {
            id = 0L
            this.localId = localId
            sendState = Models.ChatMessage.STATE_SENDING
            this.roomToken = roomToken
            msgType = "text"
            this.content = content
            createdAt = createdAtIso
            failReason = ""
            applySenderIdentity(this, auth)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun createOptimisticAttachmentMessage(
        roomToken: String,
        fileName: String,
        mimeType: String,
        fileSize: Long,
        localAttachmentPath: String,
        auth: Models.AuthState,
        createdAtIso: String,
        localId: String = generateLocalId(),
    ): Models.ChatMessage {
        // A blank mimeType is resolved from the file name, falling back to
        // application/octet-stream.
        val mime = mimeType.trim().ifEmpty { AppState.resolveMimeType(fileName, "application/octet-stream") }
        return Models.ChatMessage().apply {
            id = 0L
            this.localId = localId
            sendState = Models.ChatMessage.STATE_SENDING
            this.roomToken = roomToken
            // Lowercasing makes "IMAGE/PNG" count as an image; anything else, including the
            // fallback type, becomes a file message. Negative sizes are clamped to 0 below, which
            // matchesSendingOptimistic treats as an unknown size.
            msgType = if (mime.lowercase(Locale.ROOT).startsWith("image/")) "image" else "file"
            content = ""
            attachmentName = fileName.trim().ifEmpty { "附件文件" }
            attachmentMime = mime
            attachmentSize = fileSize.coerceAtLeast(0L)
            this.localAttachmentPath = localAttachmentPath
            createdAt = createdAtIso
            failReason = ""
            applySenderIdentity(this, auth)
        }
    }

    /**
     * Admins post as staff with an empty senderId; customers fall back from nickname to masked
     * phone to a fixed default name, and senderId is the trimmed userId or empty.
     */
    private fun applySenderIdentity(msg: Models.ChatMessage, auth: Models.AuthState) {
        if (auth.isAdmin) {
            msg.senderRole = "staff"
            msg.senderName = auth.staffName?.trim()?.takeIf { it.isNotEmpty() } ?: "阿明"
            msg.senderId = ""
        } else {
            msg.senderRole = "customer"
            var nick = auth.nickname?.trim() ?: ""
            val phone = auth.phoneMasked?.trim() ?: ""
            if (nick.isEmpty()) nick = if (phone.isNotEmpty()) phone else "我"
            msg.senderName = nick
            msg.senderId = auth.userId?.trim() ?: ""
        }
    }

    /**
     * Output keeps the order of current; the server message takes the slot of the first element
     * matching by localId or by server id, later matches are dropped, and it is appended when
     * nothing matched. Example: [A(localId x), B(id 5), C] with localId x and server id 5 gives
     * [server, C].
     */
    @JvmStatic
    fun reconcileSendSuccess(
        current: List<Models.ChatMessage>,
        localId: String,
        serverMsg: Models.ChatMessage,
    ): List<Models.ChatMessage> {
        val serverCopy = copyAsSentServerMessage(serverMsg)
        val next = ArrayList<Models.ChatMessage>(current.size + 1)
        var replaced = false
        for (m in current) {
            // An empty localId never matches, so only the server id can identify the entry.
            if (localId.isNotEmpty() && m.localId == localId) {
                if (!replaced) {
                    next.add(serverCopy)
                    replaced = true
                }
                continue
            }
            if (serverCopy.id > 0 && m.id == serverCopy.id) {
                if (!replaced) {
                    next.add(serverCopy)
                    replaced = true
                }
                continue
            }
            next.add(m)
        }
        // Appending keeps the acknowledgement in the list even when no placeholder or same-id
        // entry was present.
        if (!replaced) next.add(serverCopy)
        return next
    }

    /**
     * 收到服务端消息时的对账策略。
     */
    @JvmStatic
    fun mergeIncomingServerMessage(
        current: List<Models.ChatMessage>,
        incoming: Models.ChatMessage,
        isMine: Boolean,
    ): MergeIncomingResult {
        // An existing entry with the same positive server id is checked first, so a repeated
        // delivery replaces in place instead of duplicating.
        val serverCopy = copyAsSentServerMessage(incoming)
        val next = ArrayList<Models.ChatMessage>(current.size + 1)

        if (serverCopy.id > 0) {
            val serverIdx = current.indexOfFirst { it.id == serverCopy.id }
            if (serverIdx >= 0) {
                for (i in current.indices) {
                    next.add(if (i == serverIdx) serverCopy else current[i])
                }
                return MergeIncomingResult(next, null, null, true)
            }
        }

        // Only the user's own messages may consume a placeholder; other messages go straight to
        // being appended. The returned localId and attachment path let the caller act on the
        // replaced placeholder's local data.
        if (isMine) {
            val optimisticIdx = current.indexOfFirst { matchesSendingOptimistic(it, serverCopy) }
            if (optimisticIdx >= 0) {
                val matched = current[optimisticIdx]
                val matchedLocalId = matched.localId?.takeIf { it.isNotEmpty() }
                val matchedPath = matched.localAttachmentPath?.takeIf { it.isNotEmpty() }
                for (i in current.indices) {
                    next.add(if (i == optimisticIdx) serverCopy else current[i])
                }
                return MergeIncomingResult(next, matchedLocalId, matchedPath, true)
            }
        }

        // With no match the message goes to the end of the list, without reordering by id.
        next.addAll(current)
        next.add(serverCopy)
        return MergeIncomingResult(next, null, null, false)
    }

    /**
     * Only sendState 1 placeholders with a non-empty localId qualify, so failed messages are never
     * matched. Room tokens are compared only when both are non-empty, and roles are compared by
     * category, so "user" matches "customer".
     */
    @JvmStatic
    fun matchesSendingOptimistic(local: Models.ChatMessage, server: Models.ChatMessage): Boolean {
        if (local.sendState != Models.ChatMessage.STATE_SENDING) return false
        local.localId?.takeIf { it.isNotEmpty() } ?: return false
        if (local.roomToken.isNotEmpty() && server.roomToken.isNotEmpty() && local.roomToken != server.roomToken) {
            return false
        }
        if (roleCategory(local.senderRole) != roleCategory(server.senderRole)) return false
        val localHasAtt = local.hasAttachment()
        val serverHasAtt = server.hasAttachment()
        // Attachment messages match only other attachment messages, by trimmed name ignoring case;
        // sizes are compared only when both are positive, so a size of 0 on either side is
        // ignored.
        if (localHasAtt || serverHasAtt) {
            if (!localHasAtt || !serverHasAtt) return false
            val localName = local.attachmentName?.trim() ?: ""
            val serverName = server.attachmentName?.trim() ?: ""
            if (localName.isEmpty() || !localName.equals(serverName, ignoreCase = true)) return false
            if (local.attachmentSize > 0 && server.attachmentSize > 0 && local.attachmentSize != server.attachmentSize) {
                return false
            }
            return true
        }
        // Text must be equal after trimming and non-empty: "hi " matches "hi", but two empty texts
        // do not.
        val localText = local.content?.trim() ?: ""
        val serverText = server.content?.trim() ?: ""
        return localText.isNotEmpty() && localText == serverText
    }

    /**
     * Unknown roles are returned trimmed and lowercased, so they match only the same spelling;
     * null gives "".
     */
    private fun roleCategory(role: String?): String {
        return when (role?.trim()?.lowercase(Locale.ROOT) ?: "") {
            "customer", "user" -> "customer"
            "staff", "admin" -> "staff"
            else -> role?.trim()?.lowercase(Locale.ROOT) ?: ""
        }
    }

    /**
     * Server messages are keyed by id so incoming ones overwrite held ones; output is all server
     * messages sorted by ascending id, followed by local pending or failed messages in their
     * original order. Current entries that are neither flagged local nor have a positive id are
     * dropped, and incoming entries without a positive id are ignored.
     */
    @JvmStatic
    fun mergeServerMessagesPreservingLocal(
        current: List<Models.ChatMessage>,
        incomingServerMessages: List<Models.ChatMessage>,
    ): List<Models.ChatMessage> {
        val updatedServer = LinkedHashMap<Long, Models.ChatMessage>()
        val localOnly = ArrayList<Models.ChatMessage>()

        for (m in current) {
            if (m.isLocalPendingOrFailed) localOnly.add(m)
            else if (m.id > 0) updatedServer[m.id] = m
        }

        for (m in incomingServerMessages) {
            if (m.id > 0) {
                val serverCopy = copyAsSentServerMessage(m)
                updatedServer[serverCopy.id] = serverCopy
                // Each incoming message removes at most one matching placeholder, so two identical
                // pending texts need two server messages to be cleared.
                val it = localOnly.iterator()
                while (it.hasNext()) {
                    val local = it.next()
                    if (matchesSendingOptimistic(local, serverCopy)) {
                        it.remove()
                        break
                    }
                }
            }
        }

        val sorted = updatedServer.values.sortedBy { it.id }
        val out = ArrayList<Models.ChatMessage>(sorted.size + localOnly.size)
        out.addAll(sorted)
        out.addAll(localOnly)
        return out
    }

    /**
     * Turns every sendState 1 message into 2, keeping an existing non-blank failReason; other
     * states pass through untouched.
     */
    @JvmStatic
    @JvmOverloads
    fun downgradeSendingToFailed(
        messages: List<Models.ChatMessage>,
        reason: String = "发送中断，请点击重试",
    ): List<Models.ChatMessage> {
        val out = ArrayList<Models.ChatMessage>(messages.size)
        for (m in messages) {
            if (m.sendState == Models.ChatMessage.STATE_SENDING) {
                m.sendState = Models.ChatMessage.STATE_FAILED
                if (m.failReason.isNullOrBlank()) m.failReason = reason
            }
            out.add(m)
        }
        return out
    }

    /**
     * Only isServerMessage entries count; with none the result is 0 instead of Long.MAX_VALUE.
     * Example: ids 12, 7, 30 give 7.
     */
    @JvmStatic
    fun extractOldestServerId(messages: List<Models.ChatMessage>): Long {
        var oldest = Long.MAX_VALUE
        for (m in messages) {
            if (m.isServerMessage && m.id < oldest) oldest = m.id
        }
        return if (oldest == Long.MAX_VALUE) 0L else oldest
    }

    /**
     * Returns 0 when no server message has a positive id.
     */
    @JvmStatic
    fun extractLatestServerId(messages: List<Models.ChatMessage>): Long {
        var latest = 0L
        for (m in messages) {
            if (m.isServerMessage && m.id > latest) latest = m.id
        }
        return latest
    }

    /**
     * Null or blank input gives a generic retry message; otherwise the lowercased text is checked
     * against substring groups in order.
     */
    @JvmStatic
    fun sanitizeFailReason(rawError: String?): String {
        val raw = rawError?.trim() ?: ""
        if (raw.isEmpty()) return "发送失败，请重试"
        val lower = raw.lowercase(Locale.ROOT)
        // The first matching group wins, so "failed to connect: timeout" is reported as a timeout
        // rather than a connection failure.
        return when {
            listOf("unable to resolve host", "unknownhost", "no address associated", "network is unreachable", "enetunreach")
                .any { lower.contains(it) } -> "网络未连接，请检查网络"
            listOf("timeout", "timed out").any { lower.contains(it) } -> "网络请求超时，请稍后重试"
            listOf("failed to connect", "econnrefused", "connection reset", "broken pipe", "unexpected end of stream")
                .any { lower.contains(it) } -> "服务器连接失败，请稍后重试"
            listOf("ssl", "handshake").any { lower.contains(it) } -> "安全连接中断，请重试"
            // Unrecognised errors longer than 64 characters are cut to the first 64 plus "...", so
            // a 100-character message becomes 67 characters.
            raw.length > 64 -> raw.substring(0, 64) + "..."
            else -> raw
        }
    }

    // Marks the given message as sent in place and returns it.
    private fun copyAsSentServerMessage(src: Models.ChatMessage): Models.ChatMessage {
        // Clearing failReason together with setting sendState 0 means a message that had been
        // marked failed keeps no leftover reason once sent.
        return src.apply {
            sendState = Models.ChatMessage.STATE_SENT
            failReason = ""
        }
    }
}
