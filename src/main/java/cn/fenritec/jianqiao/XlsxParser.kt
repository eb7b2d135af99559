/*
 * Turns an .xlsx archive or a CSV file into a bounded, string-only preview of its sheets. For
 * xlsx, parseXlsx first unzips the workbook, relationships, shared-strings, styles and worksheet
 * entries into memory, under a per-entry byte cap and a total byte cap. It then parses those
 * metadata parts before any worksheet, because each worksheet needs the shared-string table, the
 * style-to-format-kind list and the 1904 date flag. Worksheets are taken in workbook order through
 * relationship ids, with a fallback to worksheet paths sorted by number, and each is streamed into
 * a grid capped at maxRows by maxCols with its merges clipped to that grid. CSV bytes are decoded
 * by BOM, then strict UTF-8, then GB18030, split by a quote-aware state machine and cut to the
 * same kind of grid. Every XML part is read through a ParserFactory, whose default uses the
 * platform pull parser or a DOM-backed replacement.
 */
package cn.fenritec.jianqiao

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.roundToLong
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xmlpull.v1.XmlPullParser

object XlsxParser {

    /**
     * Cap used by parseCsvFile. Bytes past it are dropped rather than rejected, so a larger CSV is
     * previewed from its first 10 MiB, and the last field or multi-byte character may be cut at
     * that boundary.
     */
    const val MAX_CSV_BYTES = 10 * 1024 * 1024
    /**
     * Default preview height. totalRows still reports the full extent, and truncatedRows records
     * that rows were cut.
     */
    const val MAX_PREVIEW_ROWS = 500
    const val MAX_PREVIEW_COLS = 64
    /**
     * Limits how many sheets are parsed per workbook. Sheets beyond this count are skipped without
     * an error.
     */
    const val MAX_SHEETS = 32
    /**
     * Default per-entry limit for parseXlsx. Unlike the CSV cap, exceeding it throws instead of
     * truncating.
     */
    const val MAX_XML_ENTRY_BYTES = 20 * 1024 * 1024
    /**
     * Counts only entries that are kept. Skipped entries are passed over by closeEntry and never
     * buffered.
     */
    const val MAX_TOTAL_UNZIP_BYTES = 48 * 1024 * 1024

    @JvmStatic
    @Throws(Exception::class)
    fun parseFile(file: File, displayName: String?, mimeType: String?): WorkbookData {
        val name = displayName ?: file.name
        if (DocFormat.isCsvFile(name, mimeType)) {
            return parseCsvFile(file, name)
        }
        return file.inputStream().use { parseXlsx(it) }
    }

    /**
     * Invoked once per XML part, so each part gets a fresh parser; callers can inject one in place
     * of the platform parser.
     */
    fun interface ParserFactory {
        @Throws(Exception::class)
        fun newParser(): XmlPullParser
    }

    /**
     * Zero-based, inclusive bounds. parseMergeRef orders the corners, so startRow <= endRow and
     * startCol <= endCol.
     */
    data class MergeRegion(
        val startRow: Int,
        val startCol: Int,
        val endRow: Int,
        val endCol: Int
    )

    /**
     * rows is rectangular, rowsRead by colsRead, with "" for missing cells. totalRows and
     * totalCols count up to the last non-empty cell, so they can exceed the preview size.
     */
    data class SheetData(
        val name: String,
        val rows: List<List<String>>,
        val merges: List<MergeRegion>,
        val totalRows: Int,
        val totalCols: Int,
        val truncatedRows: Boolean,
        val truncatedCols: Boolean
    ) {
        val truncated: Boolean get() = truncatedRows || truncatedCols
        val rowCount: Int get() = rows.size
        /**
         * Every preview row has the same width, so the first row gives the preview width; it is 0
         * when there are no preview rows.
         */
        val colCount: Int get() = rows.firstOrNull()?.size ?: 0
    }

    /**
     * sourceType is "xlsx" or "csv", depending on which parser built the data.
     */
    data class WorkbookData(val sheets: List<SheetData>, val sourceType: String)

    private data class WorkbookMeta(
        val date1904: Boolean,
        val sheetRefs: List<SheetRef>
    )

    private data class SheetRef(val name: String, val relId: String)

    /**
     * Chosen per cell style; in resolveCellText it decides whether a numeric value is shown as a
     * date, time, percentage or plain number.
     */
    enum class StyleFormatKind {
        GENERAL,
        DATE,
        DATETIME,
        TIME,
        PERCENT
    }

    /**
     * Position i holds the kind of the i-th xf inside cellXfs, which is the index a cell's s
     * attribute refers to.
     */
    private data class StylesMeta(val xfFormatKinds: List<StyleFormatKind>) {
        fun kindForStyleIndex(styleIndex: Int): StyleFormatKind {
            // A missing style (-1) or an index past the list falls back to GENERAL, e.g. s="7"
            // when only 3 xfs were read.
            return if (styleIndex in xfFormatKinds.indices) xfFormatKinds[styleIndex] else StyleFormatKind.GENERAL
        }
    }

    /**
     * Reads the whole stream before parsing anything. It throws IOException for an empty archive,
     * a size limit breach or a workbook without sheets; parser exceptions propagate unchanged.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(Exception::class)
    fun parseXlsx(
        zipInput: InputStream,
        maxRows: Int = MAX_PREVIEW_ROWS,
        maxCols: Int = MAX_PREVIEW_COLS,
        maxEntryBytes: Int = MAX_XML_ENTRY_BYTES,
        parserFactory: ParserFactory = defaultParserFactory()
    ): WorkbookData {
        val entries = LinkedHashMap<String, ByteArray>()
        var hasAnyEntry = false
        var totalUnzippedBytes = 0
        ZipInputStream(zipInput).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                hasAnyEntry = true
                if (!e.isDirectory) {
                    // Backslashes and leading slashes are normalised, and the path is lowercased
                    // so that later lookups ignore case, e.g. "XL/SharedStrings.xml" is stored as
                    // "xl/sharedstrings.xml".
                    val entryName = normalizeZipPath(e.name)
                    val normalized = entryName.lowercase(Locale.ROOT)
                    val wanted = isRelevantXlsxEntry(normalized)
                    if (wanted) {
                        // The decompressed size of all kept entries together is capped.
                        val remainingBudget = MAX_TOTAL_UNZIP_BYTES - totalUnzippedBytes
                        // Once the budget is exactly used up, the next wanted entry throws, even
                        // if that entry is empty.
                        if (remainingBudget <= 0) {
                            throw IOException("表格压缩包解压内容超过安全上限")
                        }
                        // Example: with 40 MiB already kept and a 20 MiB entry limit, this entry
                        // may hold at most 8 MiB; a 9 MiB entry makes readEntryStrictlyLimited
                        // throw.
                        val perEntryLimit = minOf(maxEntryBytes, remainingBudget)
                        val bytes = readEntryStrictlyLimited(zin, perEntryLimit)
                        entries[normalized] = bytes
                        totalUnzippedBytes += bytes.size
                    }
                }
                // Skips any unread bytes of an unwanted entry, so that nextEntry starts at the
                // next header.
                zin.closeEntry()
                e = zin.nextEntry
            }
        }
        if (!hasAnyEntry || entries.isEmpty()) {
            throw IOException("无效或损坏的 .xlsx 文件")
        }

        // The keys are lowercase, so these literals must stay lowercase to match.
        val workbookXml = entries["xl/workbook.xml"]
        val relsXml = entries["xl/_rels/workbook.xml.rels"]
        val sharedStringsXml = entries["xl/sharedstrings.xml"]
        val stylesXml = entries["xl/styles.xml"]

        // Missing or empty parts become neutral defaults rather than errors; with no shared
        // strings, every "s" cell resolves to "".
        val sharedStrings = if (sharedStringsXml != null && sharedStringsXml.isNotEmpty()) {
            parseSharedStrings(sharedStringsXml, parserFactory)
        } else {
            emptyList()
        }
        val stylesMeta = if (stylesXml != null && stylesXml.isNotEmpty()) {
            parseStyles(stylesXml, parserFactory)
        } else {
            StylesMeta(emptyList())
        }
        val relTargets = if (relsXml != null && relsXml.isNotEmpty()) {
            parseWorkbookRels(relsXml, parserFactory)
        } else {
            emptyMap()
        }
        val workbookMeta = if (workbookXml != null && workbookXml.isNotEmpty()) {
            parseWorkbookMeta(workbookXml, parserFactory)
        } else {
            WorkbookMeta(date1904 = false, sheetRefs = emptyList())
        }

        val sheetEntriesOrdered = ArrayList<Pair<String, ByteArray>>()
        val usedSheetEntries = HashSet<String>()

        // Sheets follow the order of the sheet elements, with veryHidden ones already removed. idx
        // counts every ref, including skipped ones, so a default "SheetN" name reflects the ref's
        // position in the workbook.
        workbookMeta.sheetRefs.forEachIndexed { idx, ref ->
            if (sheetEntriesOrdered.size >= MAX_SHEETS) return@forEachIndexed
            // Lowercased to match the entry keys. A ref whose relationship is missing, or whose
            // target was not kept as an entry, is skipped.
            val target = relTargets[ref.relId]?.lowercase(Locale.ROOT)
            val xml = target?.let { entries[it] }
            if (target != null && xml != null) {
                usedSheetEntries.add(target)
                val sheetName = ref.name.ifBlank { "Sheet${idx + 1}" }
                sheetEntriesOrdered.add(sheetName to xml)
            }
        }

        // Without usable workbook relations, fall back to the worksheet files in the archive.
        if (sheetEntriesOrdered.isEmpty()) {
            // Sorted numerically first, so sheet2.xml precedes sheet10.xml; ties and names without
            // digits are ordered by path.
            val fallbackEntries = entries.entries
                .filter { (path, _) ->
                    path.startsWith("xl/worksheets/") &&
                        path.endsWith(".xml") &&
                        path !in usedSheetEntries
                }
                .sortedWith(compareBy({ extractSheetOrderNumber(it.key) }, { it.key }))

            // Names come from the sorted position, because the workbook names could not be linked
            // to these files.
            fallbackEntries.forEachIndexed { idx, entry ->
                if (sheetEntriesOrdered.size >= MAX_SHEETS) return@forEachIndexed
                sheetEntriesOrdered.add("Sheet${idx + 1}" to entry.value)
            }
        }

        if (sheetEntriesOrdered.isEmpty()) {
            throw IOException("未在 .xlsx 文件中找到任何工作表")
        }

        // Sheets are parsed one after another, all sharing the same shared-string table, styles
        // and date system.
        val sheets = sheetEntriesOrdered.map { (sheetName, sheetXml) ->
            parseWorksheetXml(
                sheetName = sheetName,
                xmlBytes = sheetXml,
                sharedStrings = sharedStrings,
                styles = stylesMeta,
                date1904 = workbookMeta.date1904,
                maxPreviewRows = maxRows,
                maxPreviewCols = maxCols,
                parserFactory = parserFactory
            )
        }
        return WorkbookData(sheets, "xlsx")
    }

    @JvmStatic
    @Throws(Exception::class)
    fun parseCsvFile(file: File, displayName: String? = null): WorkbookData {
        // Content past MAX_CSV_BYTES is dropped silently rather than raising an error.
        val bytes = file.inputStream().use { readStreamUpTo(it, MAX_CSV_BYTES) }
        return parseCsv(bytes, displayName ?: file.name)
    }

    @JvmStatic
    @JvmOverloads
    fun parseCsv(
        rawBytes: ByteArray,
        sheetTitle: String? = null,
        maxRows: Int = MAX_PREVIEW_ROWS,
        maxCols: Int = MAX_PREVIEW_COLS
    ): WorkbookData {
        // Runs a single-pass state machine over characters. A quote opens quoted mode only at the
        // start of a field, and comma, CR, LF and CRLF act as separators only outside quotes.
        val text = decodeCsvBytes(rawBytes)
        val allRows = ArrayList<ArrayList<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0
        val len = text.length
        while (i < len) {
            val ch = text[i]
            when {
                inQuotes -> {
                    when {
                        // A closing quote only leaves quoted mode; characters up to the next comma
                        // keep appending, so "ab"c gives abc.
                        ch == '"' -> {
                            // A doubled quote inside a quoted field is a literal quote.
                            if (i + 1 < len && text[i + 1] == '"') {
                                cell.append('"')
                                i++
                            } else {
                                inQuotes = false
                            }
                        }
                        else -> cell.append(ch)
                    }
                }
                // A quote inside an unquoted field is literal, so a"b stays a"b.
                ch == '"' -> {
                    if (cell.isEmpty()) {
                        inQuotes = true
                    } else {
                        cell.append(ch)
                    }
                }
                ch == ',' -> {
                    row.add(cell.toString())
                    cell.setLength(0)
                }
                // A CR consumes a following LF, so CRLF ends one row; a lone CR also ends a row.
                ch == '\r' -> {
                    row.add(cell.toString())
                    cell.setLength(0)
                    allRows.add(row)
                    row = ArrayList()
                    if (i + 1 < len && text[i + 1] == '\n') {
                        i++
                    }
                }
                ch == '\n' -> {
                    row.add(cell.toString())
                    cell.setLength(0)
                    allRows.add(row)
                    row = ArrayList()
                }
                else -> cell.append(ch)
            }
            i++
        }
        // Flushes a last row that has no trailing newline. After a final newline, both row and
        // cell are empty, so no extra blank row is added; an unclosed quote keeps its partial
        // text.
        if (cell.isNotEmpty() || row.isNotEmpty()) {
            row.add(cell.toString())
            allRows.add(row)
        }

        // The extent counts only non-empty cells, so trailing blank rows and columns are ignored,
        // e.g. "a,,\n\n" gives 1 row and 1 column.
        var maxRow = -1
        var maxCol = -1
        for (r in allRows.indices) {
            for (c in allRows[r].indices) {
                if (allRows[r][c].isNotEmpty()) {
                    if (r > maxRow) maxRow = r
                    if (c > maxCol) maxCol = c
                }
            }
        }
        val totalRows = if (maxRow >= 0) maxRow + 1 else 0
        val totalCols = if (maxCol >= 0) maxCol + 1 else 0
        // Example: 1200 filled rows with maxRows 500 give 500 preview rows and truncatedRows =
        // true.
        val rowsRead = minOf(totalRows, maxRows)
        val colsRead = minOf(totalCols, maxCols)

        val previewRows = ArrayList<List<String>>(rowsRead)
        for (r in 0 until rowsRead) {
            val src = allRows[r]
            val rowOut = ArrayList<String>(colsRead)
            for (c in 0 until colsRead) {
                // Short rows are padded with "" to keep the grid rectangular.
                rowOut.add(if (c < src.size) src[c] else "")
            }
            previewRows.add(rowOut)
        }

        // A null or blank title falls back to the default sheet name.
        val title = sheetTitle?.trim().orEmpty().ifEmpty { "CSV 表格" }
        val sheet = SheetData(
            name = title,
            rows = previewRows,
            merges = emptyList(),
            totalRows = totalRows,
            totalCols = totalCols,
            truncatedRows = totalRows > maxRows,
            truncatedCols = totalCols > maxCols
        )
        return WorkbookData(listOf(sheet), "csv")
    }

    @JvmStatic
    fun decodeCsvBytes(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // A UTF-8 byte order mark both selects UTF-8 and is removed from the text.
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return String(bytes, 3, bytes.size - 3, StandardCharsets.UTF_8)
        }
        // Strict UTF-8 first, then GB18030 for legacy Chinese exports.
        val utf8 = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
        if (utf8 != null) return utf8
        return try {
            String(bytes, Charset.forName("GB18030"))
        } catch (e: Exception) {
            // Reached only if the GB18030 charset cannot be loaded; this decode replaces invalid
            // bytes instead of throwing.
            String(bytes, StandardCharsets.UTF_8)
        }
    }

    @JvmStatic
    fun columnLettersToIndex(letters: String?): Int {
        if (letters.isNullOrBlank()) return -1
        var n = 0
        for (ch in letters.trim()) {
            val c = ch.uppercaseChar().code
            if (c !in 'A'.code..'Z'.code) return -1
            n = n * 26 + (c - 'A'.code + 1)
        }
        return n - 1
    }

    @JvmStatic
    fun columnIndexToLetters(colIndex: Int): String {
        if (colIndex < 0) return ""
        val sb = StringBuilder()
        var n = colIndex + 1
        while (n > 0) {
            n--
            sb.append(('A'.code + (n % 26)).toChar())
            n /= 26
        }
        return sb.reverse().toString()
    }

    @JvmStatic
    fun parseCellRef(ref: String?): Pair<Int, Int>? {
        if (ref.isNullOrBlank()) return null
        val s = ref.trim()
        var idx = 0
        while (idx < s.length && s[idx].isLetter()) idx++
        if (idx == 0 || idx >= s.length) return null
        val col = columnLettersToIndex(s.substring(0, idx))
        val row = s.substring(idx).toIntOrNull() ?: return null
        if (col < 0 || row <= 0) return null
        return Pair(row - 1, col)
    }

    @JvmStatic
    fun formatCellCoord(rowIndex: Int, colIndex: Int): String {
        if (rowIndex < 0 || colIndex < 0) return ""
        return columnIndexToLetters(colIndex) + (rowIndex + 1)
    }

    @JvmStatic
    fun formatNumericValue(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return ""
        val num = text.toDoubleOrNull() ?: return text
        if (num.isInfinite() || num.isNaN()) return text
        // The Double comparison also matches -0.0, so "-0" is never produced.
        if (num == 0.0) return "0"
        return try {
            BigDecimal(num, MathContext(12, RoundingMode.HALF_UP))
                .stripTrailingZeros()
                .let { if (it.compareTo(BigDecimal.ZERO) == 0) "0" else it.toPlainString() }
        } catch (e: Exception) {
            text
        }
    }

    @JvmStatic
    fun formatPercentValue(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return ""
        val num = text.toDoubleOrNull() ?: return text
        if (num.isInfinite() || num.isNaN()) return text
        val pct = num * 100.0
        return if (pct == 0.0) {
            "0%"
        } else try {
            BigDecimal(pct, MathContext(10, RoundingMode.HALF_UP))
                .setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .let { if (it.compareTo(BigDecimal.ZERO) == 0) "0%" else "${it.toPlainString()}%" }
        } catch (e: Exception) {
            "${text}%"
        }
    }

    @JvmStatic
    fun formatExcelSerialDate(serial: Double, date1904: Boolean, kind: StyleFormatKind): String {
        if (serial.isInfinite() || serial.isNaN()) return ""
        var wholeDays = Math.floor(serial).toInt()
        val fraction = serial - wholeDays
        var secondsOfDay = (fraction * 86400.0).roundToLong().toInt()
        // Rounding can reach a full day; e.g. 45000.999999 becomes 86400 seconds and rolls over to
        // day 45001 at 00:00.
        if (secondsOfDay >= 86400) {
            secondsOfDay -= 86400
            wholeDays += 1
        } else if (secondsOfDay < 0) {
            secondsOfDay = 0
        }
        val hour = secondsOfDay / 3600
        val minute = (secondsOfDay % 3600) / 60
        val second = secondsOfDay % 60

        // TIME ignores the day number. Seconds are shown only when nonzero: 0.5 gives "12:00",
        // while 0.50001157 gives "12:00:01".
        if (kind == StyleFormatKind.TIME) {
            return if (second > 0) {
                String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second)
            } else {
                String.format(Locale.ROOT, "%02d:%02d", hour, minute)
            }
        }

        // UTC avoids daylight-saving shifts when days are added.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT)
        cal.clear()
        if (date1904) {
            // In the 1904 system, serial 0 is 1904-01-01.
            cal.set(1904, Calendar.JANUARY, 1, 0, 0, 0)
            cal.add(Calendar.DAY_OF_YEAR, wholeDays)
        } else {
            // Serials below 60 are shifted by one day to make up for Excel's fictitious 1900-02-29.
            val dayOffset = if (wholeDays >= 60) wholeDays else wholeDays + 1
            cal.set(1899, Calendar.DECEMBER, 30, 0, 0, 0)
            cal.add(Calendar.DAY_OF_YEAR, dayOffset)
        }
        val datePart = String.format(
            Locale.ROOT,
            "%04d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        // DATETIME at exactly midnight prints only the date, and DATE drops any time part.
        return if (kind == StyleFormatKind.DATETIME && secondsOfDay > 0) {
            String.format(Locale.ROOT, "%s %02d:%02d", datePart, hour, minute)
        } else {
            datePart
        }
    }

    @JvmStatic
    fun classifyNumberFormat(numFmtId: Int, formatCode: String?): StyleFormatKind {
        // Built-in number format ids.
        when (numFmtId) {
            9, 10 -> return StyleFormatKind.PERCENT
            22 -> return StyleFormatKind.DATETIME
            14, 15, 16, 17, 27, 28, 29, 30, 31, 36,
            50, 51, 52, 53, 54, 55, 56, 57, 58 -> return StyleFormatKind.DATE
            18, 19, 20, 21, 32, 33, 34, 35, 45, 46, 47 -> return StyleFormatKind.TIME
        }

        val code = formatCode?.trim().orEmpty()
        if (code.isEmpty() || code.equals("General", ignoreCase = true)) {
            return StyleFormatKind.GENERAL
        }
        // Only the positive-number section counts, e.g. "0.00;[Red]-0.00" uses "0.00".
        val primary = code.substringBefore(';')
        val stripped = stripFormatDecorations(primary)
        val lower = stripped.lowercase(Locale.ROOT)
        // Runs after stripping, so a quoted or escaped % does not make a percentage.
        if (stripped.contains('%')) return StyleFormatKind.PERCENT
        // 'm' is not tested because it can mean month or minute: "mm" alone is GENERAL, "mm:ss" is
        // TIME, and "yyyy-mm-dd hh:mm" is DATETIME.
        val hasDate = lower.contains('y') || lower.contains('d') || stripped.contains('年') || stripped.contains('日')
        val hasTime = lower.contains('h') || lower.contains('s') || stripped.contains('时') || stripped.contains('分')
        return when {
            hasDate && hasTime -> StyleFormatKind.DATETIME
            hasDate -> StyleFormatKind.DATE
            hasTime -> StyleFormatKind.TIME
            else -> StyleFormatKind.GENERAL
        }
    }

    // Drops quoted literals, escaped characters and bracketed sections from a format code.
    private fun stripFormatDecorations(section: String): String {
        val sb = StringBuilder(section.length)
        var inQuotes = false
        var i = 0
        var inBracket = false
        while (i < section.length) {
            val ch = section[i]
            when {
                inQuotes -> {
                    if (ch == '"') inQuotes = false
                }
                ch == '\\' -> i++
                ch == '"' -> inQuotes = true
                ch == '[' -> inBracket = true
                ch == ']' -> inBracket = false
                inBracket -> {}
                else -> sb.append(ch)
            }
            i++
        }
        return sb.toString()
    }

    /**
     * Prefixes are removed by localName, so r:id matches "id". The date1904 flag accepts "1" or
     * "true". Sheets with state "hidden" are kept; only "veryHidden" sheets are left out.
     */
    private fun parseWorkbookMeta(bytes: ByteArray, parserFactory: ParserFactory): WorkbookMeta {
        val parser = parserFactory.newParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        val out = ArrayList<SheetRef>()
        var date1904 = false
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                when (localName(parser.name)) {
                    "workbookPr" -> {
                        val d = attrByLocalName(parser, "date1904")
                        date1904 = d == "1" || d.equals("true", ignoreCase = true)
                    }
                    "sheet" -> {
                        val name = attrByLocalName(parser, "name")
                        val relId = attrByLocalName(parser, "id")
                        val state = attrByLocalName(parser, "state")
                        if (!state.equals("veryHidden", ignoreCase = true)) {
                            out.add(SheetRef(name, relId))
                        }
                    }
                }
            }
            eventType = parser.next()
        }
        return WorkbookMeta(date1904 = date1904, sheetRefs = out)
    }

    /**
     * Maps relationship Id to an archive path for every relationship type, although only worksheet
     * targets are later looked up. A repeated Id keeps the last target.
     */
    private fun parseWorkbookRels(bytes: ByteArray, parserFactory: ParserFactory): Map<String, String> {
        val out = HashMap<String, String>()
        val parser = parserFactory.newParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && localName(parser.name) == "Relationship") {
                val id = attrByLocalName(parser, "Id")
                val target = attrByLocalName(parser, "Target")
                if (id.isNotEmpty() && target.isNotEmpty()) {
                    out[id] = resolveWorkbookTarget(target)
                }
            }
            eventType = parser.next()
        }
        return out
    }

    /**
     * The list position equals the shared-string index that cells use. The text of all t runs
     * inside one si is concatenated, t text inside rPh phonetic runs is skipped through a nesting
     * counter, and an si without text yields "".
     */
    private fun parseSharedStrings(bytes: ByteArray, parserFactory: ParserFactory): List<String> {
        val out = ArrayList<String>()
        val parser = parserFactory.newParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        val sb = StringBuilder()
        var inSi = false
        var inText = false
        var skipPhonetic = 0
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (localName(parser.name)) {
                    "si" -> {
                        inSi = true
                        sb.setLength(0)
                        inText = false
                        skipPhonetic = 0
                    }
                    "rPh" -> if (inSi) skipPhonetic++
                    "t" -> if (inSi && skipPhonetic == 0) inText = true
                }
                // Text can arrive in several events for one element, so it is appended rather than
                // assigned.
                XmlPullParser.TEXT -> if (inSi && inText && skipPhonetic == 0) {
                    parser.text?.let { sb.append(it) }
                }
                XmlPullParser.END_TAG -> when (localName(parser.name)) {
                    "t" -> inText = false
                    "rPh" -> if (skipPhonetic > 0) skipPhonetic--
                    "si" -> if (inSi) {
                        out.add(sb.toString())
                        inSi = false
                        inText = false
                        skipPhonetic = 0
                    }
                }
            }
            eventType = parser.next()
        }
        return out
    }

    /**
     * A custom code is looked up when each xf is read, so only numFmt elements that appear before
     * cellXfs are used. An xf outside cellXfs, such as one in cellStyleXfs, is ignored, so
     * positions keep matching the cells' s indices.
     */
    private fun parseStyles(bytes: ByteArray, parserFactory: ParserFactory): StylesMeta {
        val numFmtMap = HashMap<Int, String>()
        val xfFormatKinds = ArrayList<StyleFormatKind>()
        var inCellXfs = false
        val parser = parserFactory.newParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (localName(parser.name)) {
                    "numFmt" -> {
                        val id = attrByLocalName(parser, "numFmtId").toIntOrNull()
                        val code = attrByLocalName(parser, "formatCode")
                        if (id != null) numFmtMap[id] = code
                    }
                    "cellXfs" -> inCellXfs = true
                    "xf" -> if (inCellXfs) {
                        // A missing numFmtId becomes 0, which is not among the built-in ids and
                        // normally has no custom code, so it is classified GENERAL.
                        val numFmtId = attrByLocalName(parser, "numFmtId").toIntOrNull() ?: 0
                        xfFormatKinds.add(classifyNumberFormat(numFmtId, numFmtMap[numFmtId]))
                    }
                }
                XmlPullParser.END_TAG -> if (localName(parser.name) == "cellXfs") {
                    inCellXfs = false
                }
            }
            eventType = parser.next()
        }
        return StylesMeta(xfFormatKinds = xfFormatKinds)
    }

    /**
     * Streams the sheet once. Only cells inside the preview are stored, in a sparse map, but the
     * extents and truncation flags are tracked across every non-empty cell.
     */
    private fun parseWorksheetXml(
        sheetName: String,
        xmlBytes: ByteArray,
        sharedStrings: List<String>,
        styles: StylesMeta,
        date1904: Boolean,
        maxPreviewRows: Int,
        maxPreviewCols: Int,
        parserFactory: ParserFactory
    ): SheetData {
        val parser = parserFactory.newParser()
        parser.setInput(ByteArrayInputStream(xmlBytes), "UTF-8")
        // The outer key is the zero-based row and the inner key is the zero-based column; each
        // holds the resolved display text.
        val cellText = LinkedHashMap<Int, HashMap<Int, String>>()
        val merges = ArrayList<MergeRegion>()

        var currentType = ""
        var currentStyleIndex = -1
        var declaredRow = -1
        var currentRow = -1
        var currentCol = -1
        var nextColInRow = 0
        var inCell = false
        var collectValue = false
        var collectInline = false
        var inInlineText = false
        var inInlinePhonetic = 0
        val valueBuf = StringBuilder()
        var maxRowSeen = -1
        var maxColSeen = -1

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (localName(parser.name)) {
                    "row" -> {
                        val r = attrByLocalName(parser, "r").toIntOrNull()
                        // The r attribute is 1-based. When it is absent or invalid, the row
                        // follows the previous one, so the first row without r becomes row 0.
                        declaredRow = if (r != null && r > 0) r - 1 else declaredRow + 1
                        nextColInRow = 0
                    }
                    "c" -> {
                        inCell = true
                        collectValue = false
                        collectInline = false
                        inInlineText = false
                        inInlinePhonetic = 0
                        valueBuf.setLength(0)
                        currentType = attrByLocalName(parser, "t")
                        currentStyleIndex = attrByLocalName(parser, "s").toIntOrNull() ?: -1
                        val ref = attrByLocalName(parser, "r")
                        val coords = parseCellRef(ref)
                        // An explicit reference also moves nextColInRow, so cells without a
                        // reference continue after it: after C2, the next unreferenced cell is
                        // column D of the declared row.
                        if (coords != null) {
                            currentRow = coords.first
                            currentCol = coords.second
                            nextColInRow = coords.second + 1
                        } else {
                            // Cells without a reference follow the enclosing row and the previous cell.
                            currentRow = maxOf(0, declaredRow)
                            currentCol = nextColInRow
                            nextColInRow++
                        }
                    }
                    "v" -> if (inCell) collectValue = true
                    "is" -> if (inCell) collectInline = true
                    "t" -> if (inCell && collectInline && inInlinePhonetic == 0) {
                        inInlineText = true
                    }
                    "rPh" -> if (inCell && collectInline) inInlinePhonetic++
                    "mergeCell" -> {
                        // Merge cells are collected wherever they appear and are clipped after
                        // parsing.
                        parseMergeRef(attrByLocalName(parser, "ref"))?.let { merges.add(it) }
                    }
                }
                XmlPullParser.TEXT -> if (inCell &&
                    (collectValue || (collectInline && inInlineText && inInlinePhonetic == 0))
                ) {
                    parser.text?.let { valueBuf.append(it) }
                }
                XmlPullParser.END_TAG -> when (localName(parser.name)) {
                    "t" -> inInlineText = false
                    "v" -> collectValue = false
                    "is" -> collectInline = false
                    "rPh" -> if (inInlinePhonetic > 0) inInlinePhonetic--
                    "c" -> {
                        if (inCell) {
                            val raw = valueBuf.toString()
                            val value = resolveCellText(
                                type = currentType,
                                rawInput = raw,
                                styleIndex = currentStyleIndex,
                                sharedStrings = sharedStrings,
                                styles = styles,
                                date1904 = date1904
                            )
                            // Empty results do not count toward the extents, so styled but empty
                            // cells never widen the grid.
                            if (value.isNotEmpty() && currentRow >= 0 && currentCol >= 0) {
                                if (currentRow > maxRowSeen) maxRowSeen = currentRow
                                if (currentCol > maxColSeen) maxColSeen = currentCol
                                // Cells outside the preview still raise maxRowSeen and maxColSeen,
                                // which is what makes truncatedRows and truncatedCols true.
                                if (currentRow < maxPreviewRows && currentCol < maxPreviewCols) {
                                    val rowMap = cellText.getOrPut(currentRow) { HashMap() }
                                    rowMap[currentCol] = value
                                }
                            }
                            inCell = false
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        val totalRows = if (maxRowSeen >= 0) maxRowSeen + 1 else 0
        val totalCols = if (maxColSeen >= 0) maxColSeen + 1 else 0
        val rowsRead = minOf(totalRows, maxPreviewRows)
        val colsRead = minOf(totalCols, maxPreviewCols)

        val rows = ArrayList<List<String>>(rowsRead)
        for (r in 0 until rowsRead) {
            val rowMap = cellText[r]
            val outRow = ArrayList<String>(colsRead)
            for (c in 0 until colsRead) {
                // A cell missing from the sparse map becomes "".
                outRow.add(rowMap?.get(c).orEmpty())
            }
            rows.add(outRow)
        }

        // Merges are clipped to the preview; single-cell results are dropped.
        val mergeKept = ArrayList<MergeRegion>()
        for (merge in merges) {
            // Example with a 500 by 64 preview: A499:B505 is kept as rows 498 to 499, columns 0 to
            // 1; a merge starting at row 501 is dropped.
            if (merge.startRow >= rowsRead || merge.startCol >= colsRead) continue
            val endRow = minOf(merge.endRow, rowsRead - 1)
            val endCol = minOf(merge.endCol, colsRead - 1)
            if (endRow < merge.startRow || endCol < merge.startCol) continue
            if (endRow == merge.startRow && endCol == merge.startCol) continue
            mergeKept.add(MergeRegion(merge.startRow, merge.startCol, endRow, endCol))
        }

        return SheetData(
            name = sheetName,
            rows = rows,
            merges = mergeKept,
            totalRows = totalRows,
            totalCols = totalCols,
            truncatedRows = totalRows > maxPreviewRows,
            truncatedCols = totalCols > maxPreviewCols
        )
    }

    /**
     * Interprets a cell by its t attribute. For "s" the value is a shared-string index, and an
     * index that is out of range or not numeric yields "". "str" and "inlineStr" return the text
     * as is, without trimming. "e" returns the error text. Any other type, including a missing
     * one, takes the numeric path shaped by the cell's style kind.
     */
    private fun resolveCellText(
        type: String,
        rawInput: String,
        styleIndex: Int,
        sharedStrings: List<String>,
        styles: StylesMeta,
        date1904: Boolean
    ): String {
        var raw = rawInput
        return when (type) {
            "s" -> {
                val idx = raw.trim().toIntOrNull()
                if (idx != null && idx >= 0 && idx < sharedStrings.size) sharedStrings[idx] else ""
            }
            "inlineStr", "str" -> raw
            "b" -> {
                val t = raw.trim()
                // "1" or "true" gives TRUE, empty gives "", and any other text gives FALSE.
                if (t == "1" || t.equals("true", ignoreCase = true)) "TRUE" else if (t.isEmpty()) "" else "FALSE"
            }
            "e" -> raw
            else -> {
                raw = raw.trim()
                if (raw.isEmpty()) return ""
                val fmtKind = styles.kindForStyleIndex(styleIndex)
                when (fmtKind) {
                    StyleFormatKind.DATE, StyleFormatKind.DATETIME, StyleFormatKind.TIME -> {
                        val serial = raw.toDoubleOrNull()
                        // A non-numeric value under a date style, such as an ISO date string,
                        // passes through unchanged.
                        if (serial != null) formatExcelSerialDate(serial, date1904, fmtKind) else raw
                    }
                    StyleFormatKind.PERCENT -> formatPercentValue(raw)
                    StyleFormatKind.GENERAL -> formatNumericValue(raw)
                }
            }
        }
    }

    /**
     * Corners are ordered, so "C3:A1" yields the same region as "A1:C3". A single reference
     * without a colon, or more than one colon, yields null.
     */
    private fun parseMergeRef(ref: String?): MergeRegion? {
        if (ref.isNullOrBlank()) return null
        val parts = ref.trim().split(':')
        if (parts.size != 2) return null
        val start = parseCellRef(parts[0]) ?: return null
        val end = parseCellRef(parts[1]) ?: return null
        val sr = minOf(start.first, end.first)
        val sc = minOf(start.second, end.second)
        val er = maxOf(start.first, end.first)
        val ec = maxOf(start.second, end.second)
        return MergeRegion(sr, sc, er, ec)
    }

    /**
     * Paths arrive lowercased. Relationship files under worksheets end in .rels and are excluded,
     * while XML files in worksheet subfolders are included.
     */
    private fun isRelevantXlsxEntry(lowerPath: String): Boolean {
        return when {
            lowerPath == "xl/workbook.xml" -> true
            lowerPath == "xl/_rels/workbook.xml.rels" -> true
            lowerPath == "xl/sharedstrings.xml" -> true
            lowerPath == "xl/styles.xml" -> true
            lowerPath.startsWith("xl/worksheets/") && lowerPath.endsWith(".xml") -> true
            else -> false
        }
    }

    // Digits of the file name, e.g. "sheet12.xml" -> 12; names without digits sort last.
    internal fun extractSheetOrderNumber(path: String): Int {
        val fileName = path.substringAfterLast('/')
        val digits = buildString {
            for (ch in fileName) {
                if (ch.isDigit()) append(ch)
            }
        }
        // Digits from anywhere in the name are joined together, and a digit string too long for
        // Int also sorts last.
        return digits.toIntOrNull() ?: Int.MAX_VALUE
    }

    /**
     * Only backslashes and leading slashes are changed; "." and ".." segments stay as they are.
     */
    private fun normalizeZipPath(raw: String?): String {
        var value = raw.orEmpty().replace('\\', '/')
        while (value.startsWith("/")) {
            value = value.substring(1)
        }
        return value
    }

    // Relationship targets are relative to xl/.
    private fun resolveWorkbookTarget(target: String): String {
        var cleaned = normalizeZipPath(target)
        if (cleaned.startsWith("../")) {
            cleaned = normalizeZipPath(cleaned.substring(3))
        } else if (!cleaned.lowercase(Locale.ROOT).startsWith("xl/")) {
            cleaned = "xl/$cleaned"
        }
        return cleaned
    }

    /**
     * Throws as soon as the running total passes maxBytes, so no more than one chunk beyond the
     * limit is ever read; a read of 0 or -1 bytes ends the entry.
     */
    private fun readEntryStrictlyLimited(input: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var total = 0
        while (true) {
            val n = input.read(chunk)
            if (n <= 0) break
            total += n
            if (total > maxBytes) {
                throw IOException("XML 条目超过安全大小限制 " + "(" + maxBytes + " bytes)")
            }
            out.write(chunk, 0, n)
        }
        return out.toByteArray()
    }

    // Reads at most maxBytes and silently drops the rest.
    private fun readStreamUpTo(input: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var total = 0
        while (true) {
            val n = input.read(chunk)
            if (n <= 0) break
            // Example: with maxBytes 10, reads of 8 and 8 bytes keep 8 and then 2 bytes, then
            // stop.
            val allow = minOf(n, maxBytes - total)
            if (allow > 0) {
                out.write(chunk, 0, allow)
                total += allow
            }
            if (total >= maxBytes) break
        }
        return out.toByteArray()
    }

    /**
     * Drops a namespace prefix, so "x:sheet" gives "sheet"; null gives "".
     */
    private fun localName(raw: String?): String {
        if (raw == null) return ""
        val idx = raw.indexOf(':')
        return if (idx >= 0) raw.substring(idx + 1) else raw
    }

    /**
     * Uses the first attribute with a matching local name and trims its value. Every caller treats
     * "" as absent, because a missing attribute also returns "".
     */
    private fun attrByLocalName(p: XmlPullParser, wantedLocal: String): String {
        for (i in 0 until p.attributeCount) {
            if (wantedLocal == localName(p.getAttributeName(i))) {
                return p.getAttributeValue(i)?.trim().orEmpty()
            }
        }
        return ""
    }

    // Uses the platform pull parser, falling back to a DOM-based one where it is unavailable.
    private fun defaultParserFactory(): ParserFactory {
        // A new parser is created on each call. A Throwable from the platform call, not just an
        // Exception, selects the DOM-backed parser.
        return ParserFactory {
            var parser: XmlPullParser? = null
            try {
                parser = Xml.newPullParser()
            } catch (e: Throwable) {
            }
            parser ?: DomBackedXmlPullParser()
        }
    }

    /**
     * Parses the whole input into a DOM on setInput and flattens it into a list of events. The
     * read loops here use only eventType, next, name, text and the attribute accessors; the other
     * members return fixed values.
     */
    private class DomBackedXmlPullParser : XmlPullParser {
        private data class Event(
            val type: Int,
            val name: String? = null,
            val text: String? = null,
            val attrs: List<Pair<String, String>> = emptyList()
        )

        /**
         * Replaced on each setInput; pos indexes the current event.
         */
        private var events: MutableList<Event> = ArrayList()
        private var pos = 0

        /**
         * Namespace awareness makes the DOM report local names, matching what localName yields for
         * the platform parser. runCatching lets parsing go on where the DOCTYPE feature is
         * unsupported, and the encoding argument is not used.
         */
        override fun setInput(inputStream: InputStream?, inputEncoding: String?) {
            events = ArrayList()
            pos = 0
            events.add(Event(XmlPullParser.START_DOCUMENT))
            // A null stream yields only START_DOCUMENT followed by END_DOCUMENT.
            inputStream?.let {
                val factory = DocumentBuilderFactory.newInstance().apply {
                    isNamespaceAware = true
                    runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                }
                val doc = factory.newDocumentBuilder().parse(it)
                walk(doc.documentElement)
            }
            events.add(Event(XmlPullParser.END_DOCUMENT))
        }

        override fun setInput(inReader: Reader?) = Unit

        /**
         * Recurses depth-first, emitting start tag, children, then end tag. Comments and
         * processing instructions are left out, while non-empty whitespace text is kept as TEXT.
         */
        private fun walk(node: Node?) {
            if (node == null) return
            when (node.nodeType) {
                Node.ELEMENT_NODE -> {
                    val el = node as Element
                    val attrs = ArrayList<Pair<String, String>>()
                    val list = el.attributes
                    for (i in 0 until list.length) {
                        val attr = list.item(i)
                        val name = attr.localName ?: attr.nodeName
                        val value = attr.nodeValue.orEmpty()
                        attrs.add(name to value)
                    }
                    val tag = el.localName ?: el.tagName
                    events.add(Event(XmlPullParser.START_TAG, name = tag, attrs = attrs))
                    var child = el.firstChild
                    while (child != null) {
                        walk(child)
                        child = child.nextSibling
                    }
                    events.add(Event(XmlPullParser.END_TAG, name = tag))
                }
                Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> {
                    val t = node.nodeValue
                    if (!t.isNullOrEmpty()) {
                        events.add(Event(XmlPullParser.TEXT, text = t))
                    }
                }
            }
        }

        /**
         * Clamped to the last event, so calling next() at END_DOCUMENT stays there; the read loops
         * stop when they see END_DOCUMENT.
         */
        private fun current(): Event = events[minOf(pos, events.lastIndex)]

        override fun getEventType(): Int = current().type

        override fun next(): Int {
            if (pos < events.lastIndex) pos++
            return current().type
        }

        override fun getName(): String? = current().name

        override fun getText(): String? = current().text

        override fun getAttributeCount(): Int = current().attrs.size

        override fun getAttributeName(index: Int): String? = current().attrs[index].first

        override fun getAttributeValue(index: Int): String? = current().attrs[index].second

        /**
         * The namespace argument is ignored; the attribute is matched by local name only.
         */
        override fun getAttributeValue(namespace: String?, name: String?): String? {
            return current().attrs.firstOrNull { it.first == name }?.second
        }

        override fun getInputEncoding(): String = "UTF-8"

        override fun getPositionDescription(): String = ""

        override fun getTextCharacters(holderForStartAndLength: IntArray?): CharArray? = CharArray(0)

        override fun getNamespace(): String = ""

        override fun getAttributeNamespace(index: Int): String = ""

        override fun getAttributeType(index: Int): String = "CDATA"

        override fun nextToken(): Int = next()

        override fun nextText(): String = ""

        override fun nextTag(): Int = next()

        override fun defineEntityReplacementText(entityName: String?, replacementText: String?) = Unit

        override fun getAttributePrefix(index: Int): String? = null

        override fun getColumnNumber(): Int = -1

        override fun getDepth(): Int = 0

        override fun getFeature(name: String?): Boolean = false

        override fun getLineNumber(): Int = -1

        override fun getNamespace(prefix: String?): String? = null

        override fun getNamespaceCount(depth: Int): Int = 0

        override fun getNamespacePrefix(pos: Int): String? = null

        override fun getNamespaceUri(pos: Int): String? = null

        override fun getPrefix(): String? = null

        override fun getProperty(name: String?): Any? = null

        override fun isAttributeDefault(index: Int): Boolean = false

        override fun isEmptyElementTag(): Boolean = false

        override fun isWhitespace(): Boolean = false

        override fun require(type: Int, namespace: String?, name: String?) = Unit

        override fun setFeature(name: String?, state: Boolean) = Unit

        override fun setProperty(name: String?, value: Any?) = Unit
    }
}
