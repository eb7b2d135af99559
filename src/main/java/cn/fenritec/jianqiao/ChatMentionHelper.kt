/*
 * Finds, suggests and inserts @-mentions in chat text, and detects which mentions point at the
 * current user. While typing, buildMentionCandidates makes a ranked list of names without
 * duplicates, and findActiveMentionQuery finds the @token under the cursor. filterCandidates
 * narrows the list, and applyMentionSelection splices the chosen name in. When reading,
 * computeRawExclusions marks code, URL and email spans, and findMentionRanges scans for @names
 * outside them, preferring known names. mentionsCurrentUser chains those two. The object keeps no
 * mutable state; only the two compiled regexes are shared.
 */
package cn.fenritec.jianqiao

object ChatMentionHelper {

    /**
     * The same cap applies to candidate names, to the query being typed and to the fallback name
     * scan, so a name longer than this can never be suggested or matched.
     */
    const val MAX_MENTION_QUERY_LEN = 24
    const val DEFAULT_BOT_NAME = "项目助手"
    const val OFFICIAL_STAFF_NAME = "小旭"

    enum class MentionRole(val badgeLabel: String) {
        AI("AI"),
        OFFICIAL("官方"),
        MEMBER("成员")
    }

    data class MentionCandidate(
        val name: String,
        val role: MentionRole,
        val senderRoleRaw: String
    )

    /**
     * mentionStart is the index of the @ sign, and query is the text between it and cursorPos.
     */
    data class ActiveMentionQuery(
        val mentionStart: Int,
        val cursorPos: Int,
        val query: String
    )

    data class MentionReplacement(
        val text: String,
        val cursorPos: Int
    )

    /**
     * start is the index of the @ sign and end is exclusive just after the name, so the
     * highlighted span includes the @.
     */
    data class MentionRange(
        val start: Int,
        val end: Int,
        val name: String,
        val isSelf: Boolean
    )

    @JvmStatic
    fun buildMentionCandidates(botName: String?, messages: List<Models.ChatMessage?>?): List<MentionCandidate> {
        val out = mutableListOf<MentionCandidate>()
        /**
         * Keys are lowercased, so the first spelling added wins and later case variants are
         * dropped.
         */
        val seenLower = HashSet<String>()

        fun addIfNew(name: String?, role: MentionRole, senderRoleRaw: String) {
            val trimmed = name?.trim().orEmpty()
            if (trimmed.isEmpty() || trimmed.length > MAX_MENTION_QUERY_LEN) return
            val key = trimmed.lowercase()
            if (seenLower.add(key)) {
                out.add(MentionCandidate(trimmed, role, senderRoleRaw))
            }
        }

        /**
         * A null or blank bot name falls back to the default. The bot and the official staff name
         * are added before any history, so they always lead the list.
         */
        addIfNew(botName?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_BOT_NAME, MentionRole.AI, "ai")
        addIfNew(OFFICIAL_STAFF_NAME, MentionRole.OFFICIAL, "staff")

        val rows = messages ?: return out
        /**
         * History is walked from the end so that the most recent senders are ranked ahead of older
         * ones.
         */
        for (i in rows.indices.reversed()) {
            val m = rows[i] ?: continue
            // System notices never become mention targets.
            if (SystemNoticeHelper.isSystemSender(m.senderRole, m.msgType, m.senderName)) continue
            val name = m.senderName?.trim().orEmpty()
            if (name.isEmpty()) continue
            val role = when {
                m.isAssistantRole -> MentionRole.AI
                m.isOfficialStaffRole || name == OFFICIAL_STAFF_NAME -> MentionRole.OFFICIAL
                else -> MentionRole.MEMBER
            }
            val senderRaw = when (role) {
                MentionRole.AI -> "ai"
                MentionRole.OFFICIAL -> "staff"
                // For members, the raw sender role is kept, with "user" as the fallback when it is
                // missing or blank.
                MentionRole.MEMBER -> m.senderRole?.trim()?.takeIf { it.isNotEmpty() } ?: "user"
            }
            addIfNew(name, role, senderRaw)
        }
        return out
    }

    @JvmStatic
    fun findActiveMentionQuery(text: CharSequence?, cursorPos: Int): ActiveMentionQuery? {
        // A cursor at 0 has nothing before it, so there is no query.
        if (text.isNullOrEmpty() || cursorPos <= 0) return null
        val cursor = cursorPos.coerceAtMost(text.length)
        var i = cursor - 1
        while (i >= 0) {
            val ch = text[i]
            // Whitespace before reaching an @ means no mention is being typed. For "hi @bo" with
            // the cursor at 6, the scan stops at index 3 and the query is "bo". For "hi bo" the
            // space ends the scan and the result is null.
            if (ch.isWhitespace()) return null
            if (ch == '@' || ch == '＠') {
                // An @ glued to a letter, digit or email punctuation, as in "a@b", is treated as
                // part of an address.
                if (i > 0 && !isValidMentionPrefix(text[i - 1])) return null
                val query = text.subSequence(i + 1, cursor).toString()
                if (query.length > MAX_MENTION_QUERY_LEN) return null
                return ActiveMentionQuery(i, cursor, query)
            }
            i--
        }
        return null
    }

    @JvmStatic
    fun filterCandidates(candidates: List<MentionCandidate>?, query: String?): List<MentionCandidate> {
        val list = candidates?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val q = query?.trim()?.lowercase().orEmpty()
        // An empty query returns a copy of every candidate, so callers can mutate the result.
        if (q.isEmpty()) return ArrayList(list)
        val prefix = mutableListOf<MentionCandidate>()
        val contains = mutableListOf<MentionCandidate>()
        for (item in list) {
            val name = item.name.lowercase()
            when {
                // Prefix hits come before substring hits, and source order is kept within each
                // group. For query "ab", "Abc" is placed before "xab".
                name.startsWith(q) -> prefix.add(item)
                name.contains(q) -> contains.add(item)
            }
        }
        prefix.addAll(contains)
        return prefix
    }

    @JvmStatic
    fun applyMentionSelection(
        text: String?,
        mentionStart: Int,
        cursorPos: Int,
        candidateName: String
    ): MentionReplacement {
        val body = text ?: ""
        // The indices are clamped so that start ≤ end ≤ length. For "hi @bo" with start 3, cursor
        // 6 and name "Bob", the result is "hi @Bob " with the cursor at 8, just past the trailing
        // space.
        val start = mentionStart.coerceIn(0, body.length)
        val end = cursorPos.coerceIn(start, body.length)
        val mention = "@${candidateName.trim()} "
        val before = body.substring(0, start)
        val after = body.substring(end)
        val newText = before + mention + after
        return MentionReplacement(newText, start + mention.length)
    }

    @JvmStatic
    fun findMentionRanges(text: CharSequence?): List<MentionRange> {
        // The shorter overloads all delegate with empty exclusions, so only URLs and emails found
        // here are skipped.
        return findMentionRanges(text, null, null, emptyList())
    }

    @JvmStatic
    fun findMentionRanges(text: CharSequence?, knownNames: Collection<String>?): List<MentionRange> {
        return findMentionRanges(text, knownNames, null, emptyList())
    }

    @JvmStatic
    fun findMentionRanges(
        text: CharSequence?,
        knownNames: Collection<String>?,
        selfNames: Collection<String>?
    ): List<MentionRange> {
        return findMentionRanges(text, knownNames, selfNames, emptyList())
    }

    /**
     * @param excludedRanges 已排除的区间（含首尾）；链接/代码中的 @ 不应视为提及。
     */
    @JvmStatic
    fun findMentionRanges(
        text: CharSequence?,
        knownNames: Collection<String>?,
        selfNames: Collection<String>?,
        excludedRanges: List<IntRange>
    ): List<MentionRange> {
        if (text.isNullOrEmpty()) return emptyList()
        val s = text.toString()
        val n = s.length
        val excluded = ArrayList<IntRange>(excludedRanges.size + 4)
        excluded.addAll(excludedRanges)
        // mentionsCurrentUser passes ranges that already contain URLs and emails, so duplicates
        // can appear; they only slow the containment checks.
        for (match in URL_REGEX.findAll(s)) { excluded.add(match.range) }
        for (match in EMAIL_REGEX.findAll(s)) { excluded.add(match.range) }

        val namePool = mutableListOf<String>()
        val namePoolKeys = HashSet<String>()
        knownNames?.forEach { raw ->
            val t = raw.trim()
            if (t.isNotEmpty() && t.length <= MAX_MENTION_QUERY_LEN) {
                val k = t.lowercase()
                if (namePoolKeys.add(k)) namePool.add(t)
            }
        }
        // Self names join the pool after the known names and share the same deduplication and
        // length cap.
        selfNames?.forEach { raw ->
            val t = raw.trim()
            if (t.isNotEmpty() && t.length <= MAX_MENTION_QUERY_LEN) {
                val k = t.lowercase()
                if (namePoolKeys.add(k)) namePool.add(t)
            }
        }
        // Longest first, so "张三丰" is tried before "张三" and a shorter name cannot claim a prefix of
        // a longer one.
        namePool.sortByDescending { it.length }

        // Self keys are not length-capped; they only decide the isSelf flag.
        val selfKeyLower = HashSet<String>()
        selfNames?.forEach { raw ->
            val t = raw.trim()
            if (t.isNotEmpty()) selfKeyLower.add(t.lowercase())
        }

        val ranges = mutableListOf<MentionRange>()
        var i = 0
        while (i < n) {
            val ch = s[i]
            if (ch != '@' && ch != '＠') {
                i++
                continue
            }
            if (isInsideAny(i, excluded)) {
                i++
                continue
            }
            // The same prefix rule as while typing rejects an @ inside words and addresses.
            if (i > 0 && !isValidMentionPrefix(s[i - 1])) {
                i++
                continue
            }
            val nameStart = i + 1
            if (nameStart >= n) {
                i++
                continue
            }

            // 已知成员列表优先整段匹配（最长优先），避免被更长的单段文本「吃掉」。
            var matchedName: String? = null
            var nameEnd = nameStart
            for (candidate in namePool) {
                val candEnd = nameStart + candidate.length
                if (candEnd > n) continue
                if (!s.regionMatches(nameStart, candidate, 0, candidate.length, ignoreCase = true)) continue
                // A candidate must end at a boundary: "@Bob" does not match inside "@Bobby",
                // because the next character is a name character.
                if (candEnd != n && isMentionBodyChar(s[candEnd])) continue
                // The span from the @ through the name must not touch an excluded region.
                if (overlapsAny(i, candEnd, excluded)) continue
                matchedName = s.substring(nameStart, candEnd)
                nameEnd = candEnd
                break
            }

            if (matchedName == null) {
                var pos = nameStart
                // The fallback takes name characters up to the cap. In "@李四 你好" it stops at the
                // space and yields "李四".
                while (pos < n && pos - nameStart < MAX_MENTION_QUERY_LEN && isMentionBodyChar(s[pos])) {
                    pos++
                }
                nameEnd = pos
                if (nameEnd > nameStart && !overlapsAny(i, nameEnd, excluded)) {
                    // 名称后紧跟「.字母」时形似域名，不视为提及。
                    if (nameEnd < n && s[nameEnd] == '.' && nameEnd + 1 < n && s[nameEnd + 1].isLetter()) {
                        i++
                        continue
                    }
                    matchedName = s.substring(nameStart, nameEnd)
                }
            }

            if (matchedName != null && nameEnd > nameStart) {
                val key = matchedName.lowercase()
                // The name is the text as written in the message, not the pool spelling. isSelf
                // compares it case-insensitively.
                ranges.add(MentionRange(i, nameEnd, matchedName, selfKeyLower.contains(key)))
                // Jumping past the name keeps an @ inside it from being scanned again.
                i = nameEnd
            } else {
                i++
            }
        }
        return ranges
    }

    @JvmStatic
    fun mentionsCurrentUser(content: CharSequence?, selfNames: Collection<String>?): Boolean {
        return mentionsCurrentUser(content, selfNames, null)
    }

    @JvmStatic
    fun mentionsCurrentUser(
        content: CharSequence?,
        selfNames: Collection<String>?,
        knownNames: Collection<String>?
    ): Boolean {
        // Blank content or no self names returns false without scanning.
        if (content.isNullOrBlank() || selfNames.isNullOrEmpty()) return false
        return findMentionRanges(content, knownNames, selfNames, computeRawExclusions(content)).any { it.isSelf }
    }

    /**
     * Whitespace allows a mention, and ASCII letters, digits and address punctuation reject it.
     * Any other character, such as a CJK character or "：", also allows one, so "你好@小旭" counts.
     */
    internal fun isValidMentionPrefix(ch: Char): Boolean {
        if (ch.isWhitespace()) return true
        if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9') return false
        return ch != '_' && ch != '.' && ch != '-' && ch != '+' && ch != '%' && ch != '/' &&
            ch != '@' && ch != '＠'
    }

    /**
     * A URL runs until whitespace, an angle bracket, a quote, or a closing parenthesis or bracket.
     */
    private val URL_REGEX = Regex("https?://[^\\s<>\"'\\)\\]]+", RegexOption.IGNORE_CASE)
    private val EMAIL_REGEX = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    private fun isInsideAny(index: Int, ranges: List<IntRange>): Boolean {
        for (r in ranges) {
            if (index in r.first..r.last) return true
        }
        return false
    }

    /**
     * Compares the half-open span [start, endExclusive) with inclusive ranges. Empty ranges are
     * ignored because they cover nothing.
     */
    private fun overlapsAny(start: Int, endExclusive: Int, ranges: List<IntRange>): Boolean {
        val endIncl = endExclusive - 1
        for (r in ranges) {
            if (r.isEmpty()) continue
            if (start <= r.last && endIncl >= r.first) return true
        }
        return false
    }

    private fun isMentionBodyChar(ch: Char): Boolean {
        // This is the basic CJK unified ideograph block. "." is not a name character, so "@a.b"
        // yields the name "a".
        if (ch in '\u4e00'..'\u9fa5') return true
        if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9') return true
        return ch == '_' || ch == '·' || ch == '-'
    }

    /**
     * 计算不应被 [@] 解析为提及的区间：Markdown fenced 代码块、行内 `` `code` ``、URL、邮箱。
     */
    @JvmStatic
    fun computeRawExclusions(text: CharSequence?): List<IntRange> {
        if (text.isNullOrEmpty()) return emptyList()
        val s = text.toString()
        val n = s.length
        val ranges = mutableListOf<IntRange>()

        var i = 0
        while (i < n) {
            val lineEnd = s.indexOf('\n', i).let { if (it < 0) n else it }
            // Leading whitespace is trimmed, so indented fences are recognised too.
            val line = s.substring(i, lineEnd).trimStart()
            val fenceChar = when {
                line.startsWith("```") -> '`'
                line.startsWith("~~~") -> '~'
                else -> null
            }
            if (fenceChar != null) {
                var markerLen = 0
                // The closing line must be made only of the same fence character, at least as many
                // as the opening run. For a "````" opener, a "```" line does not close it.
                while (markerLen < line.length && line[markerLen] == fenceChar) markerLen++
                var j = if (lineEnd < n) lineEnd + 1 else n
                val start = i
                var closed = false
                while (j < n) {
                    val closeEnd = s.indexOf('\n', j).let { if (it < 0) n else it }
                    val closeLine = s.substring(j, closeEnd).trim()
                    if (closeLine.length >= markerLen && closeLine.all { it == fenceChar }) {
                        // The range runs from the opening line's start to the end of the closing
                        // line, excluding its newline. An unclosed fence excludes everything to
                        // the end of the text.
                        ranges.add(start until closeEnd)
                        i = if (closeEnd < n) closeEnd + 1 else n
                        closed = true
                        break
                    }
                    j = if (closeEnd < n) closeEnd + 1 else n
                }
                if (!closed) {
                    ranges.add(start until n)
                    i = n
                }
                continue
            }
            i = if (lineEnd < n) lineEnd + 1 else n
        }

        var k = 0
        while (k < n) {
            // Inline code is searched only outside fenced blocks.
            if (isInsideAny(k, ranges) || s[k] != '`') {
                k++
                continue
            }
            var ticksLen = 0
            while (k + ticksLen < n && s[k + ticksLen] == '`') ticksLen++
            val closeIdx = s.indexOf("`".repeat(ticksLen), startIndex = k + ticksLen)
            // Content must not be empty. In "a `x` b" the range is 2..4, while a lone "``" with no
            // matching pair is skipped as a whole run.
            if (closeIdx > k + ticksLen) {
                ranges.add(k until closeIdx + ticksLen)
                k = closeIdx + ticksLen
            } else {
                k += ticksLen
            }
        }

        // URL and email ranges are added last and may overlap code ranges; the callers only test
        // membership, so overlap does no harm.
        for (match in URL_REGEX.findAll(s)) {
            ranges.add(match.range)
        }
        for (match in EMAIL_REGEX.findAll(s)) {
            ranges.add(match.range)
        }
        return ranges
    }
}
