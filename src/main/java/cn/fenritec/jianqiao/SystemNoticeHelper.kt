/*
 * Classifies chat messages as system notices, gives each message a stable key, and decides whether
 * a notice's text should be collapsed behind an expand toggle. A caller checks isSystemSender and
 * keys the message with noticeKey. Before layout it can use the text heuristic, and after layout
 * it uses the measured line and ellipsis counts in shouldShowToggle. toggleExpanded flips that key
 * in a set of expanded keys that the caller owns and keeps between binds.
 */
package cn.fenritec.jianqiao

import kotlin.math.max

object SystemNoticeHelper {
    const val SYSTEM_NOTICE_SENDER_NAME = "系统通知"
    const val COLLAPSED_MAX_LINES = 3
    const val EXPAND_LABEL = "展开全文 ▾"
    const val COLLAPSE_LABEL = "收起 ▴"

    /**
     * Rough number of width units per line. estimateVisualUnits counts ASCII as half a unit, so a
     * line holds about 21 non-ASCII or 42 ASCII characters.
     */
    private const val ESTIMATED_CHARS_PER_LINE = 21

    /**
     * 仅识别显式系统消息（msg_type=system / sender_role=system，忽略大小写）。
     */
    @JvmStatic
    fun isSystemNotice(senderRole: String?, msgType: String?): Boolean {
        val role = senderRole?.trim().orEmpty()
        val type = msgType?.trim().orEmpty()
        return role.equals("system", ignoreCase = true) ||
            type.equals("system", ignoreCase = true)
    }

    /**
     * 统一判定入口：既走 role/type 判定，也兼容仅有 senderName 的场景。
     */
    @JvmStatic
    fun isSystemSender(senderRole: String?, msgType: String?, senderName: String?): Boolean {
        // A sender name equal to SYSTEM_NOTICE_SENDER_NAME after trimming is only consulted when
        // role and type do not match.
        if (isSystemNotice(senderRole, msgType)) return true
        val name = senderName?.trim().orEmpty()
        return name == SYSTEM_NOTICE_SENDER_NAME
    }

    @JvmStatic
    fun noticeKey(msg: Models.ChatMessage?, fallbackPosition: Int): String {
        // A positive id wins. Otherwise the key mixes list position, creation time and content
        // hash, so it changes if the message moves in the list.
        if (msg != null && msg.id > 0L) return "id:" + msg.id
        val created = msg?.createdAt?.trim().orEmpty()
        val content = msg?.content.orEmpty()
        return "pos:$fallbackPosition:$created:${content.hashCode()}"
    }

    @JvmStatic
    fun needsCollapseByTextHeuristic(rawContent: String?, maxLines: Int = COLLAPSED_MAX_LINES): Boolean {
        val raw = rawContent
            ?.replace("\r\n", "\n")
            ?.replace('\r', '\n')
            ?.trim()
            .orEmpty()
        // Line endings are normalised first so "\r\n" counts as one break; a non-positive maxLines
        // never collapses.
        if (raw.isEmpty() || maxLines <= 0) return false

        val lines = raw.split('\n')
        if (lines.size > maxLines) return true

        var estimatedVisualLines = 0
        for (line in lines) {
            val formatted = MarkdownPreviewFormatter.formatPreview(line)
            // A line that formats to nothing still takes one row.
            if (formatted.isEmpty()) {
                estimatedVisualLines += 1
                if (estimatedVisualLines > maxLines) return true
                continue
            }
            val weightedLength = estimateVisualUnits(formatted)
            // Ceiling division, at least one row: 43 units gives (43 + 20) / 21 = 3 rows.
            val wrappedLines = max(1, (weightedLength + ESTIMATED_CHARS_PER_LINE - 1) / ESTIMATED_CHARS_PER_LINE)
            estimatedVisualLines += wrappedLines
            if (estimatedVisualLines > maxLines) return true
        }
        return false
    }

    @JvmStatic
    fun toggleExpanded(expandedKeys: MutableSet<String>, key: String): Boolean {
        return if (expandedKeys.contains(key)) {
            expandedKeys.remove(key)
            false
        } else {
            expandedKeys.add(key)
            true
        }
    }

    @JvmStatic
    fun extractSingleLineSummary(rawContent: String?): String {
        return MarkdownPreviewFormatter.formatPreview(rawContent)
    }

    private fun estimateVisualUnits(text: String): Int {
        var units = 0
        for (ch in text) {
            units += if (ch.code in 0..127) 1 else 2
        }
        // Halved with round-up: "ab中" gives 1 + 1 + 2 = 4, then (4 + 1) / 2 = 2.
        return (units + 1) / 2
    }

    @JvmStatic
    fun shouldShowToggle(isExpanded: Boolean, measuredLineCount: Int, ellipsisCountOnLastVisibleLine: Int, maxLines: Int = COLLAPSED_MAX_LINES): Boolean {
        // An expanded notice always keeps the toggle so it can be collapsed again; a collapsed one
        // shows it only on overflow or ellipsis.
        if (isExpanded) return true
        if (measuredLineCount > maxLines) return true
        return ellipsisCountOnLastVisibleLine > 0
    }
}
