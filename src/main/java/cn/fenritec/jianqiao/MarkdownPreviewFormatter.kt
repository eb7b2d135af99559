/*
 * Builds a one-line plain preview from Markdown chat text, a CommonMark-ready version of the same
 * text, and a yes/no answer on whether a bubble needs full width. formatPreview runs one fixed
 * chain of regex replacements. Block-level lines such as fences, tables, rules, headings, quotes
 * and lists go first, then inline markers, and finally all whitespace is collapsed.
 * normalizeForCommonMark walks the text line by line and tracks whether it is inside a fence.
 * Inside a fence lines are copied verbatim; outside, only bold spans lying between backtick code
 * spans are tidied. The compiled regexes are shared read-only fields, and the object has no
 * mutable state.
 */
package cn.fenritec.jianqiao

import kotlin.text.Regex

/**
 * 将 Markdown 转为单行气泡预览文案，避免 Compose 中出现 `*`、`|`、`#` 等裸字符。
 */
object MarkdownPreviewFormatter {

    /**
     * Matches a whole fence line, including any info string after the backticks, such as
     * "```kotlin". (?m) lets ^ and $ anchor at each line.
     */
    private val FENCE_LINE_REGEX = Regex("""(?m)^\s*```[^\n]*$""")
    private val TILDE_FENCE_LINE_REGEX = Regex("""(?m)^\s*~~~[^\n]*$""")
    /**
     * Matches a line made only of three or more of the same rule characters with optional spaces,
     * such as "***" or "- - -".
     */
    private val HR_LINE_REGEX = Regex("""(?m)^\s*(?:[-*_]\s*){3,}$""")
    /**
     * Needs at least one whitespace after the hashes, so "#tag" keeps its "#".
     */
    private val HEADING_REGEX = Regex("""(?m)^\s{0,3}#{1,6}\s+""")
    /** 同一行内跟随在标点/空白后的 `#` 标题。 */
    private val INLINE_HEADING_REGEX = Regex("""(?<=[\s：:，,。；;！!？?])#{1,6}\s+""")
    private val BLOCKQUOTE_REGEX = Regex("""(?m)^\s*(?:>\s?)+""")
    /**
     * Removes bullet or numbered markers together with their indent, so "  12. item" becomes
     * "item".
     */
    private val LIST_MARKER_REGEX = Regex("""(?m)^\s*(?:[-*+]|\d+\.)\s+""")
    private val IMAGE_LINK_REGEX = Regex("""!\[([^\]]*)]\(([^)]+)\)""")
    private val LINK_REGEX = Regex("""\[([^\]]+)]\(([^)]+)\)""")
    private val BOLD_ASTERISK_REGEX = Regex("""\*\*([^*]+?)\*\*""")
    /**
     * The lookarounds leave identifiers like foo__bar__baz untouched.
     */
    private val BOLD_UNDERSCORE_REGEX = Regex("""(?<![A-Za-z0-9_])__([^_]+?)__(?![A-Za-z0-9_])""")
    private val STRIKE_REGEX = Regex("""~~([^~]+?)~~""")
    private val INLINE_CODE_REGEX = Regex("""`([^`]+)`""")
    private val ITALIC_ASTERISK_REGEX = Regex("""(?<!\*)\*([^*\n]+?)\*(?!\*)""")
    /** 未闭合成对的 `**`（该加粗不展开时，至少去掉星号避免露出 `****`）。 */
    private val UNCLOSED_DOUBLE_ASTERISK_REGEX = Regex("""\*{2,}""")
    /** 文末未参与配对的 `*`（其后可跟省略号）。 */
    private val TRAILING_ORPHAN_ASTERISK_REGEX = Regex("""\*+(?=\s*(?:\.{3}|…)?\s*$)""")
    /**
     * Needs at least one pipe, such as "| --- | :-: |" or "---|---". A bare "---" is left to
     * HR_LINE_REGEX.
     */
    private val TABLE_SEP_LINE_REGEX = Regex("""(?m)^\s*\|?(?:\s*:?-+:?\s*\|)+\s*:?-+:?\s*\|?\s*$""")

    /**
     * Also matches newlines, so the last step of formatPreview folds everything onto one line.
     */
    private val MULTI_SPACE_REGEX = Regex("""\s+""")

    /** 含表格/代码块/分隔线/结构化选项时，整气泡需放宽宽度。 */
    @JvmStatic
    fun needsFullBubbleWidth(raw: String?): Boolean {
        // Null, empty or whitespace-only input never needs full width.
        if (raw.isNullOrBlank()) return false
        // Converts CRLF first and then any lone CR, so the multiline anchors see only \n.
        val s = raw.replace("\r\n", "\n").replace('\r', '\n')
        return TABLE_SEP_LINE_REGEX.containsMatchIn(s) ||
            FENCE_LINE_REGEX.containsMatchIn(s) ||
            TILDE_FENCE_LINE_REGEX.containsMatchIn(s) ||
            HR_LINE_REGEX.containsMatchIn(s) ||
            ChatChoiceHelper.hasChoiceBlocks(s)
    }

    /**
     * 将原文规范化为便于按 CommonMark 解析的字符串。
     *
     * 代码块与行内代码保持原样；其余部分的加粗片段去掉内侧首尾空白，
     * 若加粗内容首/尾为标点且外侧相邻字符既非空白也非标点，则插入发际线空格。
     */
    @JvmStatic
    fun normalizeForCommonMark(raw: String?): String {
        // Only null or empty input returns ""; whitespace-only input goes through the loop.
        if (raw.isNullOrEmpty()) return ""
        // Lone CR characters are not split on. Because split keeps a trailing empty element, a
        // final newline survives the rejoin.
        val all = raw.replace("\r\n", "\n").split('\n')
        val out = StringBuilder(raw.length + 16)
        var inFence = false
        var fenceChar = '`'
        var fenceLen = 0
        for ((i, line) in all.withIndex()) {
            if (i > 0) out.append('\n')
            val stripped = line.trimStart()
            if (!inFence) {
                // The fence is detected on the left-trimmed line, so any amount of indentation
                // still opens a fence.
                val startFence = detectFenceStart(stripped)
                if (startFence != null) {
                    inFence = true
                    fenceChar = startFence.first
                    fenceLen = startFence.second
                    out.append(line)
                } else {
                    out.append(normalizeLineOutsideInlineCode(line))
                }
            } else {
                // The closing fence line is copied before the state flips, so both fence lines
                // come out unchanged.
                out.append(line)
                // A closing fence needs the same character and at least the opening run length.
                // After "````", a "```" line stays inside the fence. A fence that never closes
                // runs to the end of the text.
                if (isFenceEnd(stripped, fenceChar, fenceLen)) {
                    inFence = false
                }
            }
        }
        return out.toString()
    }

    private fun detectFenceStart(trimmedStart: String): Pair<Char, Int>? {
        // For example "```kotlin" gives ('`', 3), while "``" or "~~x" gives null.
        if (trimmedStart.length < 3) return null
        val c = trimmedStart[0]
        if (c != '`' && c != '~') return null
        var len = 0
        while (len < trimmedStart.length && trimmedStart[len] == c) len++
        if (len < 3) return null
        // backtick fence: the info string may not contain further backticks
        if (c == '`' && trimmedStart.indexOf('`', len) >= 0) return null
        return c to len
    }

    private fun isFenceEnd(trimmedStart: String, fenceChar: Char, minLen: Int): Boolean {
        var len = 0
        while (len < trimmedStart.length && trimmedStart[len] == fenceChar) len++
        if (len < minLen) return false
        // Only whitespace may follow the closing run.
        return trimmedStart.substring(len).isBlank()
    }

    private fun normalizeLineOutsideInlineCode(line: String): String {
        // Lines without "**" have nothing to normalize and are returned as they are.
        if (!line.contains("**")) return line
        val len = line.length
        val out = StringBuilder(len + 8)
        var i = 0
        while (i < len) {
            // A code span opens with a run of backticks and closes at a run of exactly the same
            // length. It is copied whole; if no closing run exists, the opening run is copied as
            // literal text.
            if (line[i] == '`') {
                var ticks = 0
                while (i + ticks < len && line[i + ticks] == '`') ticks++
                val end = findClosingBackticks(line, i + ticks, ticks)
                if (end >= 0) {
                    out.append(line, i, end + ticks)
                    i = end + ticks
                } else {
                    out.append(line, i, i + ticks)
                    i += ticks
                }
            } else {
                // Text up to the next backtick is normalized as one unit, so a bold span can never
                // cross a code span.
                val j = line.indexOf('`', i).let { if (it < 0) len else it }
                out.append(normalizeBoldSegment(line.substring(i, j)))
                i = j
            }
        }
        return out.toString()
    }

    /**
     * Runs of a different length are skipped whole. For example, with n=1 on "a``b`", the "``" is
     * passed over and 4 is returned.
     */
    private fun findClosingBackticks(line: String, start: Int, n: Int): Int {
        val len = line.length
        var p = start
        while (p < len) {
            if (line[p] == '`') {
                var m = 0
                while (p + m < len && line[p + m] == '`') m++
                if (m == n) return p
                p += m
            } else p++
        }
        return -1
    }

    /**
     * The second alternative allows spaces just inside the markers, as in "** bold **", and
     * normalizeBoldSegment then trims them.
     */
    private val BOLD_SPAN_REGEX = Regex("""\*\*([^\n*](?:[^\n*]*?[^\n*])?|\s*[^\n*]+?\s*)\*\*""")

    private fun normalizeBoldSegment(segment: String): String {
        if (!segment.contains("**")) return segment
        val sb = StringBuilder(segment.length + 8)
        var last = 0
        for (m in BOLD_SPAN_REGEX.findAll(segment)) {
            val f = m.range.first
            val l = m.range.last + 1
            val inner = m.groupValues[1].trim()
            // A whitespace-only span such as "**  **" is skipped without moving last, so its
            // original text is copied by a later append.
            if (inner.isEmpty()) continue
            sb.append(segment, last, f)
            val before = if (f > 0) segment[f - 1] else null
            val afterIdx = l
            val after = if (afterIdx < segment.length) segment[afterIdx] else null
            val firstInner = inner.first()
            sb.apply {
                if (before != null) {
                    // For example "价格**：100**元": '格' is neither space nor punctuation and '：' is
                    // punctuation, so U+200A goes before the opening "**".
                    if (!before.isWhitespace() && !isUnicodePunctuation(before) && isUnicodePunctuation(firstInner)) {
                        append('\u200a')
                    }
                }
                append("**")
                append(inner)
                append("**")
                // 末尾落在标点上，则与下一字之间插发际线空格
                val lastInner = inner.last()
                if (after != null) {
                    // For example "**好！**的": the inner text ends in '！' and is followed by '的', so
                    // a hair space goes after the closing "**".
                    if (!after.isWhitespace() && !isUnicodePunctuation(after) && isUnicodePunctuation(lastInner)) {
                        append('\u200a')
                    }
                }
            }
            last = l
        }
        if (last < segment.length) {
            sb.append(segment, last, segment.length)
        }
        return sb.toString()
    }

    /** Unicode 标点或符号类别判断（含 `_`，为 Connector） */
    private fun isUnicodePunctuation(ch: Char): Boolean {
        // Character.getType yields Int while the category constants are Byte, hence the
        // conversions. Symbol categories count as well, so '+', '$' and '©' return true.
        val t = Character.getType(ch).toByte().toInt()
        return t == Character.CONNECTOR_PUNCTUATION.toInt() ||
            t == Character.DASH_PUNCTUATION.toInt() ||
            t == Character.START_PUNCTUATION.toInt() ||
            t == Character.END_PUNCTUATION.toInt() ||
            t == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
            t == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
            t == Character.OTHER_PUNCTUATION.toInt() ||
            t == Character.MATH_SYMBOL.toInt() ||
            t == Character.CURRENCY_SYMBOL.toInt() ||
            t == Character.OTHER_SYMBOL.toInt()
    }

    /**
     * The order of steps matters. Images are unwrapped before links, otherwise LINK_REGEX would
     * take "[alt](url)" and leave a stray "!". Bold goes before italic, and leftover asterisks are
     * stripped only after all pairs are unwrapped.
     */
    @JvmStatic
    fun formatPreview(raw: String?): String {
        // Null or blank input gives an empty preview.
        if (raw.isNullOrBlank()) return ""
        var s = raw.replace("\r\n", "\n").replace('\r', '\n')
        // The text passes through ChatChoiceHelper before any Markdown rule, so every rule below
        // sees its output.
        s = ChatChoiceHelper.replaceChoiceBlocksForPreview(s)
        s = FENCE_LINE_REGEX.replace(s, " ")
        s = TILDE_FENCE_LINE_REGEX.replace(s, " ")
        s = TABLE_SEP_LINE_REGEX.replace(s, " ")
        s = HR_LINE_REGEX.replace(s, " ")
        s = HEADING_REGEX.replace(s, "")
        s = INLINE_HEADING_REGEX.replace(s, " ")
        s = BLOCKQUOTE_REGEX.replace(s, "")
        s = LIST_MARKER_REGEX.replace(s, "")
        // An empty alt text becomes "[图片]", so "![](a.png)" turns into "[图片]".
        s = IMAGE_LINK_REGEX.replace(s) { m -> m.groupValues[1].trim().ifEmpty { "[图片]" } }
        s = LINK_REGEX.replace(s) { m -> m.groupValues[1] }
        s = INLINE_CODE_REGEX.replace(s) { m -> m.groupValues[1] }
        s = BOLD_ASTERISK_REGEX.replace(s) { m -> m.groupValues[1].trim() }
        s = BOLD_UNDERSCORE_REGEX.replace(s) { m -> m.groupValues[1].trim() }
        s = STRIKE_REGEX.replace(s) { m -> m.groupValues[1] }
        s = ITALIC_ASTERISK_REGEX.replace(s) { m -> m.groupValues[1] }
        // Removes runs of two or more asterisks that found no pair, so "**未闭合" becomes "未闭合".
        s = UNCLOSED_DOUBLE_ASTERISK_REGEX.replace(s, "")
        // For example "结尾*..." becomes "结尾...".
        s = TRAILING_ORPHAN_ASTERISK_REGEX.replace(s, "")
        // Pipes left over from table rows become spaces, which the next step collapses.
        s = s.replace("|", " ")
        s = MULTI_SPACE_REGEX.replace(s, " ").trim()
        return s
    }
}
