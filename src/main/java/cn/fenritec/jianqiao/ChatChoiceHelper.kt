package cn.fenritec.jianqiao

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ChatChoiceHelper {
    const val DEFAULT_CHOICE_TITLE: String = ""
    const val DEFAULT_NONE_LABEL: String = ""
    const val MODE_SINGLE: String = "single"
    const val MODE_MULTIPLE: String = "multiple"
    const val CHOICE_PREFS_NAME = ""
    const val CHOICE_PREFS_KEY = "answers_json"
    const val MAX_STORED_CHOICE_RECORDS = 200
    const val MAX_CHOICE_OPTIONS = 20

    data class ChoiceOption(
        val id: String,
        val label: String,
        val desc: String
    )

    data class ChoiceSpec(
        val title: String,
        val rawTitle: String,
        val mode: String,
        val allowNone: Boolean,
        val noneLabel: String,
        val options: List<ChoiceOption>
    ) {
        val isMultiple: Boolean
            get() = mode == MODE_MULTIPLE
    }

    data class ChoiceSelection(
        val selectedIds: List<String>,
        val selectedNone: Boolean,
        val replyMsgId: Long = 0L
    ) {
        val isActive: Boolean
            get() = selectedNone || selectedIds.isNotEmpty()
    }

    data class ChoiceDraftEntry(
        val blockIndex: Int,
        val choice: ChoiceSpec,
        val selection: ChoiceSelection
    )

    data class ActiveChoiceDraft(
        val roomToken: String,
        val msgId: Long,
        val totalCards: Int,
        val cards: Map<Int, ChoiceDraftEntry>
    ) {
        constructor(
            roomToken: String,
            msgId: Long,
            blockIndex: Int,
            choice: ChoiceSpec,
            selection: ChoiceSelection
        ) : this(
            roomToken = roomToken,
            msgId = msgId,
            totalCards = 1,
            cards = if (selection.isActive) {
                mapOf(blockIndex to ChoiceDraftEntry(blockIndex, choice, selection))
            } else {
                emptyMap()
            }
        )

        fun orderedEntries(): List<ChoiceDraftEntry> {
            return cards.values
                .filter { it.selection.isActive }
                .sortedBy { it.blockIndex }
        }

        val isActive: Boolean
            get() = orderedEntries().isNotEmpty()
    }

    sealed class MessageSegment {
        data class MarkdownSegment(val content: String) : MessageSegment()
        data class ChoiceSegment(
            val choice: ChoiceSpec,
            val blockIndex: Int
        ) : MessageSegment()
    }

    @JvmStatic
    fun indexToOptionId(index: Int): String {
        if (index < 0) return "1"
        return if (index < 26) ('A' + index).toString() else (index + 1).toString()
    }

    private val CHOICE_FENCE_REGEX = Regex("", setOf(RegexOption.IGNORE_CASE))
    private val QUICK_CHOICE_CHECK_REGEX = Regex("", setOf(RegexOption.IGNORE_CASE))
    private val TITLE_QUOTE_HEADER_REGEX = Regex("")
    private val SECTION_SPLIT_REGEX = Regex("")
    private val TRAILING_NOTE_BLOCK_REGEX = Regex("")
    private val GLOBAL_TRAILING_NOTE_REGEX = Regex("")
    private val MULTI_HEADER_REGEX = Regex("")
    private val SINGLE_LINE_REGEX = Regex("")
    private val NOTE_LINE_REGEX = Regex("")
    private val OPTION_PREFIX_REGEX = Regex("")

    @JvmStatic
    fun parseChoiceJson(jsonText: String?): ChoiceSpec? {
        val text = jsonText?.trim().orEmpty()
        if (text.isEmpty() || !text.startsWith("{")) return null
        val root = try {
            JSONObject(text)
        } catch (_: Throwable) {
            return null
        }
        val rawOptions = root.optJSONArray("options") ?: return null
        if (rawOptions.length() == 0) return null

        val rawTitle = firstNonEmptyString(root, "title", "question")
        val rawMode = root.optString("mode", MODE_SINGLE).trim().lowercase(Locale.ROOT)
        val mode = when (rawMode) {
            "multiple", "multi" -> MODE_MULTIPLE
            else -> MODE_SINGLE
        }
        val allowNone = when {
            root.has("allow_none") && !root.isNull("allow_none") -> root.optBoolean("allow_none", true)
            root.has("allowNone") && !root.isNull("allowNone") -> root.optBoolean("allowNone", true)
            else -> true
        }
        val noneLabel = firstNonEmptyString(root, "none_label", "noneLabel")
        val options = ArrayList<ChoiceOption>(minOf(rawOptions.length(), MAX_CHOICE_OPTIONS))
        val used = HashSet<String>()
        for (i in 0 until rawOptions.length()) {
            if (options.size >= MAX_CHOICE_OPTIONS) break
            val item = rawOptions.opt(i) ?: continue
            val label: String
            val desc: String
            var id: String
            when (item) {
                is String -> {
                    label = item.trim()
                    desc = ""
                    id = ""
                }
                is JSONObject -> {
                    label = firstNonEmptyString(item, "label", "text", "title")
                    desc = firstNonEmptyString(item, "desc", "description")
                    id = if (item.has("") && !item.isNull("")) {
                        item.optString("", "").trim()
                    } else {
                        ""
                    }
                }
                else -> {
                    label = ""
                    id = ""
                    desc = ""
                }
            }
            if (label.isEmpty()) continue
            if (id.isEmpty() || used.contains(id)) {
                // Assign the next free positional id
                var next = options.size
                id = indexToOptionId(next)
                while (used.contains(id)) {
                    next++
                    id = indexToOptionId(next)
                }
            }
            used += id
            options.add(ChoiceOption(id = id, label = label, desc = desc))
        }

        if (options.isEmpty()) return null
        return ChoiceSpec(
            title = rawTitle.ifEmpty { DEFAULT_CHOICE_TITLE },
            rawTitle = rawTitle,
            mode = mode,
            allowNone = allowNone,
            noneLabel = noneLabel,
            options = options
        )
    }

    private fun firstNonEmptyString(obj: JSONObject, vararg keys: String): String {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.optString(key, "").trim()
                if (value.isNotEmpty()) return value
            }
        }
        return ""
    }

    @JvmStatic
    fun parseMessageSegments(rawContent: String?): List<MessageSegment> {
        val content = (rawContent ?: "").replace("\r\n", "\n").replace('\r', '\n')
        if (content.isBlank()) return emptyList()

        val segments = ArrayList<MessageSegment>()
        var start = 0
        var blockIndex = 0
        for (match in CHOICE_FENCE_REGEX.findAll(content)) {
            val whole = match.groupValues.getOrNull(1) ?: continue
            val jsonText = match.groupValues[2]
            val tail = match.groupValues[3]
            val jsonStart = match.range.first + whole.length
            val fenceEnd = jsonStart + jsonText.length
            val choice = parseChoiceJson(tail)
            if (choice == null) continue
            pushMarkdownSegment(segments, content.substring(start, jsonStart))
            segments.add(MessageSegment.ChoiceSegment(choice = choice, blockIndex = blockIndex++))
            start = fenceEnd
        }
        pushMarkdownSegment(segments, content.substring(start))

        if (segments.isEmpty()) {
            return listOf(MessageSegment.MarkdownSegment(content.trim()))
        }
        return segments
    }

    private fun pushMarkdownSegment(segments: MutableList<MessageSegment>, text: String) {
        val trimmed = text.trim(*charArrayOf())
        if (trimmed.isBlank()) return
        val last = segments.lastOrNull()
        if (last is MessageSegment.MarkdownSegment) {
            segments[segments.lastIndex] = MessageSegment.MarkdownSegment(last.content + "\n\n" + trimmed)
        } else {
            segments.add(MessageSegment.MarkdownSegment(trimmed))
        }
    }

    @JvmStatic
    fun hasChoiceBlocks(rawContent: String?): Boolean {
        if (rawContent.isNullOrBlank()) return false
        if (!QUICK_CHOICE_CHECK_REGEX.containsMatchIn(rawContent)) return false
        return parseMessageSegments(rawContent).any { it is MessageSegment.ChoiceSegment }
    }

    @JvmStatic
    fun replaceChoiceBlocksForPreview(rawContent: String?): String {
        if (rawContent.isNullOrEmpty()) return ""
        val normalized = rawContent.replace("\r\n", "\n").replace('\r', '\n')
        return normalized.replace(CHOICE_FENCE_REGEX) { match ->
            val choice = parseChoiceJson(match.groupValues.getOrNull(3))
            if (choice == null) match.value else match.groupValues[1] + choice.title
        }
    }

    @JvmStatic
    fun createEmptySelection(): ChoiceSelection {
        return ChoiceSelection(selectedIds = emptyList(), selectedNone = false)
    }

    @JvmStatic
    fun hasActiveSelection(selection: ChoiceSelection?): Boolean {
        return selection?.isActive == true
    }

    @JvmStatic
    fun toggleOption(
        selection: ChoiceSelection?,
        optionId: String?,
        mode: String?
    ): ChoiceSelection {
        val normalizedId = optionId?.trim().orEmpty()
        if (normalizedId.isEmpty()) return selection ?: createEmptySelection()
        val selectedIds = selection?.selectedIds?.toMutableList() ?: mutableListOf()
        val selectedNone = selection?.selectedNone == true
        if (mode == MODE_MULTIPLE) {
            val index = selectedIds.indexOf(normalizedId)
            if (index >= 0) {
                selectedIds.removeAt(index)
            } else {
                selectedIds += normalizedId
            }
            return ChoiceSelection(selectedIds = selectedIds, selectedNone = false)
        }
        if (!selectedNone && selectedIds.size == 1 && selectedIds[0] == normalizedId) {
            return createEmptySelection()
        }
        return ChoiceSelection(selectedIds = listOf(normalizedId), selectedNone = false)
    }

    @JvmStatic
    fun toggleNone(
        selection: ChoiceSelection?,
        mode: String?
    ): ChoiceSelection {
        val next = selection?.selectedNone != true
        return if (next) {
            ChoiceSelection(selectedIds = emptyList(), selectedNone = true)
        } else {
            createEmptySelection()
        }
    }

    @JvmStatic
    fun getOrderedDraftEntries(draft: ActiveChoiceDraft?): List<ChoiceDraftEntry> {
        return draft?.orderedEntries().orEmpty()
    }

    @JvmStatic
    fun hasPendingDraftEntries(draft: ActiveChoiceDraft?): Boolean {
        return draft?.isActive == true
    }

    @JvmStatic
    fun getDraftSelection(
        draft: ActiveChoiceDraft?,
        msgId: Long,
        blockIndex: Int
    ): ChoiceSelection? {
        if (draft == null || draft.msgId != msgId) return null
        val entry = draft.cards[blockIndex] ?: return null
        return if (entry.selection.isActive) entry.selection else null
    }

    @JvmStatic
    @JvmOverloads
    fun updateChoiceDraft(
        currentDraft: ActiveChoiceDraft?,
        roomToken: String?,
        msgId: Long,
        blockIndex: Int,
        choice: ChoiceSpec,
        selection: ChoiceSelection?,
        totalCards: Int = 0
    ): ActiveChoiceDraft? {
        val sameTarget = currentDraft != null && currentDraft.msgId == msgId
        if (selection?.isActive == true) {
            val cards = LinkedHashMap<Int, ChoiceDraftEntry>()
            if (sameTarget) {
                currentDraft!!.cards.forEach { (index, entry) ->
                    if (entry.selection.isActive) cards[index] = entry
                }
            }
            val clonedSelection = ChoiceSelection(
                selectedIds = ArrayList(selection.selectedIds),
                selectedNone = selection.selectedNone
            )
            cards[blockIndex] = ChoiceDraftEntry(blockIndex, choice, clonedSelection)
            return ActiveChoiceDraft(
                roomToken = roomToken ?: if (sameTarget) currentDraft!!.roomToken else "",
                msgId = msgId,
                totalCards = maxOf(
                    if (sameTarget) currentDraft!!.totalCards else 0,
                    maxOf(totalCards, cards.size)
                ),
                cards = cards
            )
        }
        if (!sameTarget) return currentDraft
        val cards = LinkedHashMap<Int, ChoiceDraftEntry>()
        currentDraft!!.cards.forEach { (index, entry) ->
            if (index != blockIndex && entry.selection.isActive) {
                cards[index] = entry
            }
        }
        return if (cards.isEmpty()) null else currentDraft.copy(cards = cards)
    }

    @JvmStatic
    fun removeCardFromChoiceDraft(
        currentDraft: ActiveChoiceDraft?,
        msgId: Long,
        blockIndex: Int
    ): ActiveChoiceDraft? {
        if (currentDraft == null || currentDraft.msgId != msgId) return currentDraft
        val cards = LinkedHashMap<Int, ChoiceDraftEntry>()
        currentDraft.cards.forEach { (index, entry) ->
            if (index != blockIndex && entry.selection.isActive) {
                cards[index] = entry
            }
        }
        return if (cards.isEmpty()) null else currentDraft.copy(cards = cards)
    }

    @JvmStatic
    fun messageHasDuplicateChoiceTitles(rawContent: String?): Boolean {
        if (rawContent.isNullOrBlank()) return false
        val seen = HashSet<String>()
        for (segment in parseMessageSegments(rawContent)) {
            val choice = (segment as? MessageSegment.ChoiceSegment)?.choice ?: continue
            if (!seen.add(choice.title.trim())) {
                return true
            }
        }
        return false
    }

    private fun resolveOrderedSelectedOptions(
        choice: ChoiceSpec,
        selectedIds: List<String>
    ): List<ChoiceOption> {
        val orderedIds = selectedIds.toHashSet()
        return choice.options.filter { orderedIds.contains(it.id) }
    }

    private fun formatSingleChoiceBody(choice: ChoiceSpec, selection: ChoiceSelection): String {
        if (!selection.isActive) return ""
        if (selection.selectedNone) {
            return "" + choice.noneLabel.trim()
        }
        val ordered = resolveOrderedSelectedOptions(choice, selection.selectedIds)
        if (ordered.isEmpty()) return ""
        return if (choice.isMultiple) {
            "\u5df2\u9009\u62e9\uff08\u591a\u9009\uff09\uff1a\n" +
                ordered.joinToString("\n") { "- " + it.id + ". " + it.label }
        } else {
            val option = ordered[0]
            "" + option.id + ". " + option.label
        }
    }

    @JvmStatic
    @JvmOverloads
    fun formatReplyText(
        choice: ChoiceSpec,
        selection: ChoiceSelection,
        extraText: String? = null,
        blockNumber: Int = 0
    ): String {
        if (!selection.isActive) return ""
        val body = formatSingleChoiceBody(choice, selection)
        if (body.isEmpty()) return ""
        val title = choice.title.trim()
        val header = if (blockNumber > 0) "" + blockNumber + "]" else ""
        val quotedHeader = if (title.isNotEmpty()) "> ${header} ${title}\n\n" else ""
        val extra = extraText?.trim().orEmpty()
        return quotedHeader + body + if (extra.isNotEmpty()) "" + extra else ""
    }

    @JvmStatic
    @JvmOverloads
    fun formatMultiReplyText(
        draft: ActiveChoiceDraft?,
        extraText: String? = null,
        forceIndexTag: Boolean = false
    ): String {
        return formatMultiReplyText(getOrderedDraftEntries(draft), extraText, forceIndexTag)
    }

    @JvmStatic
    @JvmOverloads
    fun formatMultiReplyText(
        entries: List<ChoiceDraftEntry>?,
        extraText: String? = null,
        forceIndexTag: Boolean = false
    ): String {
        val active = entries.orEmpty()
            .filter { it.selection.isActive }
            .sortedBy { it.blockIndex }
        if (active.isEmpty()) return ""
        if (active.size == 1) {
            val single = active[0]
            return formatReplyText(
                choice = single.choice,
                selection = single.selection,
                extraText = extraText,
                blockNumber = if (forceIndexTag) single.blockIndex + 1 else 0
            )
        }

        val titleCount = HashMap<String, Int>()
        for (entry in active) {
            val title = entry.choice.title.trim()
            titleCount[title] = (titleCount[title] ?: 0) + 1
        }
        val alwaysTag = forceIndexTag || titleCount.values.any { it > 1 }
        val parts = ArrayList<String>(active.size)
        for (entry in active) {
            val body = formatSingleChoiceBody(entry.choice, entry.selection)
            if (body.isEmpty()) continue
            val title = entry.choice.title.trim()
            val header = (if (alwaysTag) "" + (entry.blockIndex + 1) + "]" else "") + " " + title
            parts.add("> " + header + "\n" + body)
        }
        if (parts.isEmpty()) return ""
        val reply = parts.joinToString("\n\n")
        val extra = extraText?.trim().orEmpty()
        return if (extra.isNotEmpty()) reply + "" + extra else reply
    }

    @JvmStatic
    fun formatDraftBanner(draft: ActiveChoiceDraft?): String {
        val entries = getOrderedDraftEntries(draft)
        if (entries.isEmpty()) return ""
        if (entries.size == 1) {
            val only = entries[0]
            val choice = only.choice
            val title = choice.title.trim()
            if (only.selection.selectedNone) {
                return "" + title + "" + choice.noneLabel.trim()
            }
            val ordered = resolveOrderedSelectedOptions(choice, only.selection.selectedIds)
            if (ordered.isEmpty()) return ""
            return if (choice.isMultiple) {
                "" + title + "" +
                    ordered.joinToString("") { it.id } +
                    "" + ordered.size + ""
            } else {
                val option = ordered[0]
                "" + title + "" + option.id + ". " + option.label
            }
        }

        val lines = ArrayList<String>(entries.size)
        for (entry in entries) {
            val summary = if (entry.selection.selectedNone) {
                entry.choice.noneLabel.trim()
            } else {
                val ordered = resolveOrderedSelectedOptions(entry.choice, entry.selection.selectedIds)
                if (ordered.isEmpty()) continue
                ordered.joinToString("") { it.id }
            }
            lines.add("${entry.blockIndex + 1}. $summary")
        }
        if (lines.isEmpty()) return ""
        val total = draft?.totalCards ?: 0
        val header = if (total > lines.size) {
            "" + lines.size + "/" + total
        } else {
            "" + lines.size
        }
        return "" + header + "" + lines.joinToString("")
    }

    private fun matchOptionFromText(rawItem: String, options: List<ChoiceOption>): ChoiceOption? {
        val item = rawItem.trim()
        if (item.isEmpty()) return null
        val prefix = OPTION_PREFIX_REGEX.find(item)
        if (prefix != null) {
            val prefixId = prefix.groupValues[1].trim()
            val prefixLabel = prefix.groupValues[2].trim()
            options.firstOrNull { it.id == prefixId }?.let { return it }
            options.firstOrNull { it.label == prefixLabel }?.let { return it }
        }
        options.firstOrNull { it.label == item }?.let { return it }
        options.firstOrNull { it.id == item }?.let { return it }
        return null
    }

    private fun parseSingleReplySection(
        sectionText: String,
        choice: ChoiceSpec,
        requireTitleMatch: Boolean,
        blockIndex: Int
    ): ChoiceSelection? {
        val normalized = sectionText.trim()
        if (normalized.isEmpty()) return null

        val firstQuote = TITLE_QUOTE_HEADER_REGEX.find(normalized)
        val quotedIndex = firstQuote?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        val quotedTitle = firstQuote?.groupValues?.getOrNull(2)?.trim().orEmpty()
        if (quotedIndex > 0 && blockIndex >= 0) {
            if (quotedIndex != blockIndex + 1) return null
        }

        if (requireTitleMatch) {
            if (firstQuote == null) return null
            if (quotedTitle != choice.title.trim()) return null
        } else if (firstQuote != null && choice.rawTitle.isNotEmpty() && quotedTitle != choice.rawTitle) {
            return null
        }

        val cleaned = normalized.replace(TRAILING_NOTE_BLOCK_REGEX, "")
        val multiHeaderMatch = MULTI_HEADER_REGEX.find(cleaned)
        if (multiHeaderMatch != null) {
            val body = cleaned.substring(multiHeaderMatch.range.last + 1)
            val optionIds = ArrayList<String>()
            for (line in body.split(*charArrayOf())) {
                val trimmedLine = line.trim()
                if (trimmedLine.isEmpty()) continue
                if (NOTE_LINE_REGEX.containsMatchIn(trimmedLine)) break
                if (!trimmedLine.startsWith("- ")) break
                val item = trimmedLine.substring(2)
                val option = matchOptionFromText(item, choice.options)
                if (option != null && !optionIds.contains(option.id)) {
                    optionIds.add(option.id)
                }
            }
            if (optionIds.isNotEmpty()) {
                return ChoiceSelection(selectedIds = optionIds, selectedNone = false)
            }
        }

        val singleLine = SINGLE_LINE_REGEX.find(cleaned)
        if (singleLine != null) {
            val value = singleLine.groupValues[1].trim()
            if (value == choice.noneLabel.trim() || value == "") {
                return ChoiceSelection(selectedIds = emptyList(), selectedNone = true)
            }
            val option = matchOptionFromText(value, choice.options)
            if (option != null) {
                return ChoiceSelection(selectedIds = listOf(option.id), selectedNone = false)
            }
        }

        return null
    }

    @JvmStatic
    @JvmOverloads
    fun parseReplyContent(
        content: String?,
        choice: ChoiceSpec,
        requireTitleMatch: Boolean = false,
        blockIndex: Int = -1
    ): ChoiceSelection? {
        val normalized = (content ?: "").replace("\r\n", "\n").replace('\r', '\n').trim()
        if (normalized.isEmpty()) return null

        val cleaned = normalized.replace(GLOBAL_TRAILING_NOTE_REGEX, "")
        val sections = cleaned.split(SECTION_SPLIT_REGEX).map { it.trim() }.filter { it.isNotEmpty() }
        if (sections.size <= 1) {
            return parseSingleReplySection(normalized, choice, requireTitleMatch, blockIndex)
        }

        var last: ChoiceSelection? = null
        for (section in sections) {
            parseSingleReplySection(section, choice, requireTitleMatch = true, blockIndex = blockIndex)?.let {
                last = it
            }
        }
        return last
    }

    @JvmStatic
    @JvmOverloads
    fun inferAnswerFromMessages(
        messages: List<Models.ChatMessage?>?,
        sourceMsgId: Long,
        choice: ChoiceSpec,
        blockCount: Int = 1,
        blockIndex: Int = -1
    ): ChoiceSelection? {
        if (messages.isNullOrEmpty() || sourceMsgId <= 0L) return null
        var sourceEncountered = false
        var inferred: ChoiceSelection? = null
        for (message in messages) {
            if (message == null) continue
            if (message.id == sourceMsgId) {
                sourceEncountered = true
                continue
            }
            val isReplyTarget = message.replyToId == sourceMsgId
            val isTimeWindow = message.replyToId <= 0L && (message.id == 0L || message.id > sourceMsgId || sourceEncountered)
            if (!isReplyTarget && !isTimeWindow) continue
            val requireTitleMatch = if (isReplyTarget) blockCount > 1 else true
            parseReplyContent(
                content = message.content,
                choice = choice,
                requireTitleMatch = requireTitleMatch,
                blockIndex = blockIndex
            )?.let { inferred = it.copy(replyMsgId = message.id) }
        }
        return inferred
    }

    @JvmStatic
    @JvmOverloads
    fun buildStorageKey(roomToken: String?, msgId: Long, blockIndex: Int = 0): String {
        val room = roomToken?.trim().orEmpty()
        if (room.isEmpty() || msgId <= 0L) return ""
        return "$room:$msgId:$blockIndex"
    }

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun upsertRecordInJson(
        existingJson: String?,
        key: String,
        selection: ChoiceSelection,
        nowMs: Long = System.currentTimeMillis(),
        maxRecords: Int = MAX_STORED_CHOICE_RECORDS
    ): String {
        val root = runCatching {
            if (existingJson.isNullOrBlank()) JSONObject() else JSONObject(existingJson)
        }.getOrElse { JSONObject() }

        if (key.isEmpty() || !selection.isActive) {
            return root.toString()
        }

        val record = JSONObject()
        val ids = JSONArray()
        selection.selectedIds.forEach { ids.put(it) }
        record.put("selectedIds", ids)
        record.put("selectedNone", selection.selectedNone)
        record.put("updatedAt", nowMs)
        root.put(key, record)

        // Drop the oldest records beyond the limit
        val limit = maxRecords.coerceAtLeast(1)
        if (root.length() > limit) {
            val entries = ArrayList<Pair<String, Long>>(root.length())
            val keys = root.keys()
            while (keys.hasNext()) {
                val current = keys.next()
                val old = root.optJSONObject(current)
                entries += current to (old?.optLong("updatedAt", 0L) ?: 0L)
            }
            entries.sortBy { it.second }
            val removeCount = entries.size - limit
            for (i in 0 until removeCount) {
                root.remove(entries[i].first)
            }
        }
        return root.toString()
    }

    @JvmStatic
    fun loadRecordFromJson(
        existingJson: String?,
        key: String,
        choice: ChoiceSpec
    ): ChoiceSelection? {
        if (existingJson.isNullOrBlank() || key.isEmpty()) return null
        val root = runCatching { JSONObject(existingJson) }.getOrElse { return null }
        val record = root.optJSONObject(key) ?: return null
        if (record.optBoolean("selectedNone", false)) {
            return if (choice.allowNone) {
                ChoiceSelection(selectedIds = emptyList(), selectedNone = true)
            } else null
        }

        val validIds = choice.options.map { it.id }.toHashSet()
        val idsJson = record.optJSONArray("selectedIds") ?: return null
        val selectedIds = ArrayList<String>()
        for (i in 0 until idsJson.length()) {
            val id = idsJson.optString(i, "").trim()
            if (id.isNotEmpty() && validIds.contains(id) && !selectedIds.contains(id)) {
                selectedIds += id
            }
        }
        if (selectedIds.isEmpty()) return null
        val normalizedIds = if (choice.isMultiple) selectedIds else listOf(selectedIds[0])
        return ChoiceSelection(selectedIds = normalizedIds, selectedNone = false)
    }

    @JvmStatic
    fun saveStoredAnswer(ctx: Context?, key: String, selection: ChoiceSelection) {
        if (ctx == null || key.isEmpty() || !selection.isActive) return
        runCatching {
            val prefs = ctx.applicationContext.getSharedPreferences(CHOICE_PREFS_NAME, Context.MODE_PRIVATE)
            val currentJson = prefs.getString(CHOICE_PREFS_KEY, "{}")
            val nextJson = upsertRecordInJson(currentJson, key, selection)
            prefs.edit().putString(CHOICE_PREFS_KEY, nextJson).apply()
        }
    }

    @JvmStatic
    fun loadStoredAnswer(ctx: Context?, key: String, choice: ChoiceSpec): ChoiceSelection? {
        if (ctx == null || key.isEmpty()) return null
        return runCatching {
            val prefs = ctx.applicationContext.getSharedPreferences(CHOICE_PREFS_NAME, Context.MODE_PRIVATE)
            loadRecordFromJson(prefs.getString(CHOICE_PREFS_KEY, null), key, choice)
        }.getOrNull()
    }

}
