/*
 * Splits Markdown text into an ordered list of text blocks and table blocks, and derives
 * per-column display widths and fullscreen layout settings for showing a table. parse reads the
 * lines once and tracks fenced code blocks, so pipes inside code never start a table. A table
 * begins at a pipe row that is followed by a separator row with the same cell count, and it runs
 * until a blank line, a fence or a line without an unescaped pipe. The private helpers split cells
 * while honoring escaped pipes, and computeColumnWidthsDp measures cell text after inline markers
 * are stripped.
 */
package cn.fenritec.jianqiao

import kotlin.math.roundToInt

/**
 * Markdown 表格的解析与列宽（dp）规则。
 */
object MarkdownTableParser {

    /**
     * Matches up to three leading spaces and then three or more backticks or tildes; group 1
     * captures that run so a closing fence can be compared by character and length.
     */
    private val FENCE_REGEX = Regex("^\\s{0,3}(`{3,}|~{3,}).*$")
    /**
     * Tested after spaces are removed, so it accepts dashes with an optional colon at either end,
     * such as ":--:" or "---:".
     */
    private val SEP_CELL_REGEX = Regex("^:?-{1,}:?$")

    enum class ColumnAlign { LEFT, CENTER, RIGHT }

    sealed class Block
    data class TextBlock(val markdown: String) : Block()

    /**
     * The header count fixes the column count, and parse pads or cuts every row to that length;
     * rawMarkdown joins the header, separator and body lines with "\n".
     */
    data class TableBlock(
        val headers: List<String>,
        val alignments: List<ColumnAlign>,
        val rows: List<List<String>>,
        val rawMarkdown: String,
    ) : Block() {
        val columnCount: Int get() = headers.size
        val rowCount: Int get() = rows.size
    }

    /**
     * 表格全屏展示时的界面配置。
     */
    data class TableFullscreenConfig(
        val isTableFullscreen: Boolean,
        val forceSensorLandscape: Boolean,
        val lockPortrait: Boolean,
        val immersiveSystemBars: Boolean,
        val showTopHeader: Boolean,
        val showCopyButton: Boolean,
        val showFloatingBackButton: Boolean,
        val floatingBackLabel: String,
        val floatingBackContentDesc: String,
        val contentTopClearanceDp: Int,
        val contentSidePaddingDp: Int,
    )

    @JvmStatic
    fun resolveFullscreenConfig(tableMarkdown: String?): TableFullscreenConfig {
        /**
         * Any non-blank table text selects the landscape, immersive layout with a floating back
         * button; null or blank text gives the portrait layout with a header. The copy button is
         * off in both.
         */
        if (!tableMarkdown.isNullOrBlank()) {
            return TableFullscreenConfig(
                isTableFullscreen = true,
                forceSensorLandscape = true,
                lockPortrait = false,
                immersiveSystemBars = true,
                showTopHeader = false,
                showCopyButton = false,
                showFloatingBackButton = true,
                floatingBackLabel = "← 返回",
                floatingBackContentDesc = "返回",
                contentTopClearanceDp = 52,
                contentSidePaddingDp = 12,
            )
        }
        return TableFullscreenConfig(
            isTableFullscreen = false,
            forceSensorLandscape = false,
            lockPortrait = true,
            immersiveSystemBars = false,
            showTopHeader = true,
            showCopyButton = false,
            showFloatingBackButton = false,
            floatingBackLabel = "← 返回",
            floatingBackContentDesc = "返回",
            contentTopClearanceDp = 12,
            contentSidePaddingDp = 12,
        )
    }

    @JvmStatic
    fun hasMarkdownTable(markdown: String?): Boolean {
        // Without a pipe no table can be found, so this check skips the full parse.
        if (markdown.isNullOrBlank() || !markdown.contains('|')) return false
        return parse(markdown).any { it is TableBlock }
    }

    /**
     * 解析 Markdown 文本为文本块与表格块列表。
     */
    @JvmStatic
    fun parse(markdown: String?): List<Block> {
        if (markdown.isNullOrEmpty()) return emptyList()
        // Lone CR and CRLF both become LF, so the split yields one entry per line.
        val norm = markdown.replace("\r\n", "\n").replace('\r', '\n')
        val lines = norm.split('\n')
        val out = mutableListOf<Block>()
        val textBuf = mutableListOf<String>()

        var inFence = false
        var fenceChar = '`'
        var fenceLen = 0

        // Drops leading and trailing blank lines from the buffered text, adds one TextBlock if
        // anything is left, and always clears the buffer; calling it before each table keeps
        // blocks in source order.
        fun flushText() {
            if (textBuf.isEmpty()) return
            var start = 0
            var end = textBuf.size
            while (start < end && textBuf[start].isBlank()) start++
            while (end > start && textBuf[end - 1].isBlank()) end--
            if (end > start) {
                val md = textBuf.subList(start, end).joinToString("\n")
                out.add(TextBlock(md))
            }
            textBuf.clear()
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val fm = FENCE_REGEX.matchEntire(line)
            if (fm != null) {
                val run = fm.groupValues[1]
                // A closing fence needs the opening character, a run at least as long, and a
                // trimmed line made only of that character; so "````" closes "```", but
                // "```kotlin" does not.
                if (!inFence) {
                    inFence = true
                    fenceChar = run[0]
                    fenceLen = run.length
                } else if (run[0] == fenceChar && run.length >= fenceLen) {
                    val trimmed = line.trim()
                    if (trimmed.all { it == fenceChar }) inFence = false
                }
                // Fence lines and everything between them stay in the text buffer.
                textBuf.add(line)
                i++
                continue
            }

            // A table needs a header line plus the separator line after it, so the last line can
            // never start one.
            if (!inFence && i + 1 < lines.size) {
                val headers = splitTableRowIfCandidate(line)
                val align = parseSeparatorRow(lines[i + 1])
                // For example, "| a | b |" followed by "|:-|-:|" gives headers [a, b] and
                // alignments [LEFT, RIGHT].
                if (headers != null && align != null && headers.isNotEmpty() && align.size == headers.size) {
                    flushText()
                    val tableRaw = mutableListOf<String>()
                    tableRaw.add(line)
                    tableRaw.add(lines[i + 1])
                    val rows = mutableListOf<List<String>>()
                    val columns = headers.size
                    i += 2
                    while (i < lines.size) {
                        val ln = lines[i]
                        // The line that ends the body is not consumed, so the outer loop handles
                        // it next as text, a fence or a possible new table.
                        if (ln.isBlank()) break
                        if (FENCE_REGEX.matches(ln)) break
                        val cellsRow = splitTableRowIfCandidate(ln) ?: break
                        tableRaw.add(ln)
                        rows.add(normalizeRowLength(cellsRow, columns))
                        i++
                    }
                    out.add(
                        TableBlock(
                            headers = headers,
                            alignments = align,
                            rows = rows,
                            rawMarkdown = tableRaw.joinToString("\n"),
                        ),
                    )
                    // i already points past the table, so the shared increment is skipped.
                    continue
                }
            }

            textBuf.add(line)
            i++
        }

        flushText()
        return out
    }

    /**
     * 返回每列 dp 宽度；普通与全屏各一套上下限。
     */
    @JvmStatic
    fun computeColumnWidthsDp(table: TableBlock, isFullscreen: Boolean): List<Int> {
        // Fullscreen widens both bounds, the per-unit width and the padding.
        val colMinW = if (isFullscreen) 84 else 72
        val colMaxW = if (isFullscreen) 300 else 210
        val charWidthDp = if (isFullscreen) 8.5f else 8.0f
        val paddingDp = if (isFullscreen) 28 else 24

        // CJK and wider characters count as two units
        fun visualUnits(raw: String): Int {
            val s = stripInlineMarkers(raw)
            var u = 0
            // Characters at U+2E80 or above count double, so "表格" is 4 units and "ab" is 2.
            for (c in s) u += if (c.code >= 0x2E80) 2 else 1
            return u
        }

        return (0 until table.columnCount).map { col ->
            var maxUnits = visualUnits(table.headers[col]) + 2
            for (row in table.rows) {
                if (col < row.size) {
                    val u = visualUnits(row[col])
                    if (u > maxUnits) maxUnits = u
                }
            }
            // Example, not fullscreen: 10 units gives 80 + 24 = 104 dp, which lies inside 72..210;
            // 30 units gives 264, which is clamped to 210.
            val estimated = (maxUnits * charWidthDp).roundToInt() + paddingDp
            minOf(colMaxW, maxOf(colMinW, estimated))
        }
    }

    private fun stripInlineMarkers(raw: String): String {
        var s = raw
        // Images are replaced first, with their alt text, so the link pattern never leaves a stray
        // "!"; links then keep only their label.
        s = s.replace(Regex("!\\[([^\\]]*)]\\([^)]*\\)"), "\$1")
        s = s.replace(Regex("\\[([^\\]]+)]\\([^)]*\\)"), "\$1")
        s = s.replace("**", "")
        s = s.replace("__", "")
        s = s.replace("~~", "")
        s = s.replace("`", "")
        return s.trim()
    }

    /**
     * Returns null for blank lines and for lines without an unescaped pipe. Otherwise it drops one
     * leading pipe and one trailing unescaped pipe, splits on the remaining pipes, turns an
     * escaped pipe into a literal "|" and trims each cell.
     */
    private fun splitTableRowIfCandidate(line: String): List<String>? {
        var trimmed = line.trim()
        if (trimmed.isEmpty()) return null
        if (!containsUnescapedPipe(trimmed)) return null

        val hasLeadingPipe = trimmed.startsWith("|")
        if (hasLeadingPipe) trimmed = trimmed.substring(1)
        if (endsWithUnescapedPipe(trimmed)) trimmed = trimmed.substring(0, trimmed.length - 1)

        val cells = mutableListOf<String>()
        val sb = StringBuilder()
        var idx = 0
        while (idx < trimmed.length) {
            val ch = trimmed[idx]
            if (ch == '\\' && idx + 1 < trimmed.length && trimmed[idx + 1] == '|') {
                sb.append('|')
                idx += 2
                continue
            }
            if (ch == '|') {
                cells.add(sb.toString().trim())
                sb.clear()
            } else {
                sb.append(ch)
            }
            idx++
        }
        cells.add(sb.toString().trim())
        // Without a leading pipe at least two cells are required: "a | b" gives [a, b], but "a |"
        // leaves one cell and returns null, while "| a" gives [a].
        if (cells.size < 2 && !hasLeadingPipe) return null
        return cells
    }

    private fun parseSeparatorRow(line: String): List<ColumnAlign>? {
        val cells = splitTableRowIfCandidate(line) ?: return null
        if (cells.isEmpty()) return null
        return cells.map { raw ->
            val cell = raw.replace(" ", "")
            // This return leaves parseSeparatorRow itself, because map is inline, so one invalid
            // cell rejects the whole row.
            if (!SEP_CELL_REGEX.matches(cell)) return null
            val left = cell.startsWith(":")
            val right = cell.endsWith(":")
            // A left colon only, or no colon, gives LEFT.
            when {
                left && right -> ColumnAlign.CENTER
                right -> ColumnAlign.RIGHT
                else -> ColumnAlign.LEFT
            }
        }
    }

    private fun normalizeRowLength(cells: List<String>, colCount: Int): List<String> {
        if (cells.size == colCount) return cells
        // Pads with empty strings or truncates, e.g. ["x"] with 3 columns gives ["x", "", ""].
        return MutableList(colCount) { idx -> cells.getOrElse(idx) { "" } }
    }

    private fun containsUnescapedPipe(s: String): Boolean {
        var idx = 0
        while (idx < s.length) {
            // An escaped pipe is skipped as a pair, so it never counts as a delimiter.
            if (s[idx] == '\\' && idx + 1 < s.length && s[idx + 1] == '|') {
                idx += 2
                continue
            }
            if (s[idx] == '|') return true
            idx++
        }
        return false
    }

    private fun endsWithUnescapedPipe(s: String): Boolean {
        if (!s.endsWith("|")) return false
        var backslashCount = 0
        // Counts the backslashes right before the final pipe; an even count, zero included, means
        // the pipe is a real delimiter.
        var idx = s.length - 2
        while (idx >= 0 && s[idx] == '\\') {
            backslashCount++
            idx--
        }
        return backslashCount % 2 == 0
    }
}
