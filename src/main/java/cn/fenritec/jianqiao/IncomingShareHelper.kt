/*
 * Turns system share and view intents into a send-ready payload in three steps. extractFromIntent
 * reads the action, type, stream, clip, text and subject into plain strings. parseRawShareSpec
 * normalizes these into a RawShareRequest. stageIncomingShare then copies each URI into a staging
 * folder under the app cache directory and returns a StagedSharePayload. formatShareSummary and
 * buildConfirmMessage build the preview and confirmation text from that payload. The staging
 * folder is the only shared state: cleanupStagedPayload deletes one payload's files, and
 * cleanupStaleCache deletes files by age. clearConsumedShareIntent should run after handling so
 * the same intent is not parsed again.
 */
package cn.fenritec.jianqiao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * 系统分享回 App 的纯逻辑工具（Kotlin 版，作为调用层）。
 *
 * - 解析/规范化系统广播中的 URI / MIME / 文案
 * - contentResolver 读取为空安全：把 [Uri] 物化成 App 私有 cacheDir 下的 [File]。
 * - 预览标题/选目标对话框文案/二次确认文案等全部在此产出。
 */
object IncomingShareHelper {

    /** 一次分享最多暂存文件数；超出部分丢弃。 */
    const val MAX_SHARE_FILES = 9

    /** App 私有 cacheDir 下用于暂存待发分享文件的子目录名。 */
    private const val STAGING_DIR_NAME = "incoming_share"

    /** 缓存清理默认 TTL：超过该时长未消费的暂存文件视为过期。 */
    private const val DEFAULT_STALE_MAX_AGE_MS = 24L * 60L * 60L * 1000L

    /**
     * 纯逻辑层只记录 URI 字符串，不调用 [Uri.parse]。
     * 真正的 [Uri] 物化在 [stageIncomingShare] 中完成。
     */
    data class RawShareRequest(
        val action: String,
        val mimeType: String,
        val uriStrings: List<String>,
        val sharedText: String,
        val truncatedByLimit: Boolean = false
    ) {
        /**
         * A request with only text or only URIs is not empty; stageIncomingShare returns null at
         * once for an empty one.
         */
        val isEmpty: Boolean get() = uriStrings.isEmpty() && sharedText.isEmpty()
    }

    /**
     * One copied file: file is the staged copy, displayName is the resolved name, and sizeBytes is
     * the number of bytes actually copied, which is above zero when built by stageIncomingShare.
     */
    data class StagedShareFile(
        val file: File,
        val displayName: String,
        val mimeType: String,
        val sizeBytes: Long
    )

    /**
     * skippedCount counts URIs that failed to parse, pointed into the app's own data directories,
     * or yielded no copied bytes; truncatedByLimit is carried over from the raw request.
     */
    data class StagedSharePayload(
        val files: List<StagedShareFile>,
        val sharedText: String,
        val skippedCount: Int = 0,
        val truncatedByLimit: Boolean = false
    ) {
        val isEmpty: Boolean get() = files.isEmpty() && sharedText.isEmpty()

        /** 发送按"条"计算：每个文件一条，附带文字额外一条。 */
        fun totalSendItemCount(): Int = files.size + (if (sharedText.isNotEmpty()) 1 else 0)
    }

    // ==================== 纯逻辑：URI / 文件名 / 列表 / 文案 ====================

    /** 是否为可由本工具处理的文件 View scheme。 */
    @JvmStatic
    fun isFileViewScheme(uriString: String?): Boolean {
        val value = uriString?.trim()?.lowercase().orEmpty()
        return value.startsWith("content://") || value.startsWith("file://")
    }

    /**
     * 从系统广播参数构造 [RawShareRequest]（纯逻辑、可测，不调用 [Uri.parse]）。
     * 返回 null 表示不是可处理的分享/查看请求。
     */
    @JvmStatic
    fun parseRawShareSpec(
        action: String?,
        mimeType: String?,
        dataUri: String?,
        streamUris: List<String>?,
        clipUris: List<String>?,
        extraText: String?,
        extraSubject: String?
    ): RawShareRequest? {
        val normalizedAction = action?.trim().orEmpty()
        // A null or blank action yields null before any other parameter is examined.
        if (normalizedAction.isEmpty()) return null
        val normalizedType = mimeType?.trim().orEmpty()
        return when (normalizedAction) {
            Intent.ACTION_VIEW -> {
                val uri = dataUri?.trim().orEmpty()
                // For VIEW only the data URI counts; stream, clip, text and subject values are
                // ignored.
                if (isFileViewScheme(uri)) {
                    RawShareRequest(
                        action = normalizedAction,
                        mimeType = normalizedType,
                        uriStrings = listOf(uri),
                        sharedText = ""
                    )
                } else {
                    null
                }
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                // The linked set drops duplicates but keeps first-seen order, so a URI given both
                // as a stream extra and in clip data is kept once, at its stream position.
                val uris = LinkedHashSet<String>()
                streamUris?.forEach { uri ->
                    val v = uri?.trim().orEmpty()
                    if (v.isNotEmpty()) uris.add(v)
                }
                clipUris?.forEach { uri ->
                    val v = uri?.trim().orEmpty()
                    if (v.isNotEmpty()) uris.add(v)
                }
                val text = extraText?.trim().orEmpty()
                val subject = extraSubject?.trim().orEmpty()
                // The subject becomes the text only when there are no URIs and no text; if any URI
                // is present, a lone subject is dropped.
                val body = if (text.isEmpty() && uris.isEmpty() && subject.isNotEmpty()) {
                    // 仅 subject、无文件无正文时，subject 视作文字
                    subject
                } else {
                    text
                }
                if (uris.isEmpty() && body.isEmpty()) {
                    null
                } else {
                    val limited = uris.toList()
                    // Example: 12 distinct URIs keep the first 9 and set truncatedByLimit; exactly
                    // 9 keep all and leave it false.
                    val truncated = limited.size > MAX_SHARE_FILES
                    RawShareRequest(
                        action = normalizedAction,
                        mimeType = normalizedType,
                        uriStrings = if (truncated) limited.subList(0, MAX_SHARE_FILES).toList() else limited,
                        sharedText = body,
                        truncatedByLimit = truncated
                    )
                }
            }
            else -> null
        }
    }

    /**
     * 推断外来文件在 App 内的展示/存储文件名。
     * 优先来源端 [displayName]（OpenableColumns.DISPLAY_NAME），
     * 其次 URI 末段，均不可用时回落 "shared_N"，最终补扩展名。
     */
    @JvmStatic
    @JvmOverloads
    fun resolveIncomingFileName(
        displayName: String?,
        uriLastSegment: String?,
        mimeType: String?,
        fallbackIndex: Int = 1
    ): String {
        // takeIf runs before trim, so a whitespace-only name is rejected instead of becoming an
        // empty string.
        var base: String? = displayName
            ?.takeIf { it.isNotBlank() }
            ?.trim()
        if (base == null) {
            base = uriLastSegment
                ?.takeIf { it.isNotBlank() }
                ?.trim()
        }
        if (base == null) {
            // Zero or negative indexes are treated as 1, so fallbackIndex 0 gives shared_1.
            val index = if (fallbackIndex > 0) fallbackIndex else 1
            base = "shared_$index"
        }
        val sanitized = DocFormat.sanitizeFileName(base)
        // An empty sanitized result, or the literal "file", is replaced by the same shared_N
        // fallback.
        var name = if (sanitized.isEmpty() || sanitized == "file") {
            val index = if (fallbackIndex > 0) fallbackIndex else 1
            "shared_$index"
        } else {
            sanitized
        }
        // The MIME type is resolved from the chosen name and the caller's type, then passed with
        // the name to ensureDisplayNameWithExtension, whose result is returned.
        val resolvedMime = AttachmentShareHelper.resolveShareMimeType(name, mimeType)
        name = AttachmentShareHelper.ensureDisplayNameWithExtension(name, resolvedMime)
        return name
    }

    /**
     * 过滤+排序发送目标房间，复用 [RoomListSortHelper] 口径。
     */
    @JvmStatic
    fun filterTargetRooms(
        rooms: List<Models.RoomInfo>?,
        pinnedOrder: List<String>?,
        rawQuery: String?
    ): List<Models.RoomInfo> = RoomListSortHelper.filterAndSortRooms(rooms, pinnedOrder, rawQuery)

    // ==================== 预览文案 ====================

    /**
     * 分享预览文案：标题（精简，用作主标题行）、
     * 副标题（文件规模等）、确认对话框的描述（"「x.pdf (12.3 MB)」"）。
     */
    data class ShareSummary(
        val title: String,
        val subtitle: String,
        val confirmTargetDescription: String
    )

    /**
     * 根据暂存结果产出预览文案。
     * - 单文件无文字：标题为文件名，副标题为人类可读大小 + 类型；
     * - 多文件：标题「共 N 个文件」，副标题列出前两个文件名与总大小；
     * - 仅文字（无文件）：标题「共享文本」，副标题为文字片段。
     */
    @JvmStatic
    fun formatShareSummary(
        files: List<StagedShareFile>?,
        sharedText: String?
    ): ShareSummary {
        val safeFiles = files ?: emptyList()
        val text = sharedText?.trim().orEmpty()
        // Only exactly one file with no text takes this branch; one file plus text falls through
        // to the branch below, which handles size 1 separately.
        if (safeFiles.size == 1 && text.isEmpty()) {
            val single = safeFiles[0]
            val size = Models.formatFileSize(single.sizeBytes)
            val ext = DocFormat.extractExtension(single.displayName).uppercase(Locale.ROOT)
            val typeLabel = if (ext.isNotEmpty()) "$ext 文件" else "文件"
            val subtitle = if (size.isNotEmpty()) "$size · $typeLabel" else typeLabel
            val description = if (size.isNotEmpty()) {
                "「${single.displayName} ($size)」"
            } else {
                "「${single.displayName}」"
            }
            return ShareSummary(single.displayName, subtitle, description)
        }
        if (safeFiles.isNotEmpty()) {
            // Negative sizes count as zero in the total.
            val total = safeFiles.sumOf { it.sizeBytes.coerceAtLeast(0L) }
            val size = Models.formatFileSize(total)
            val preview = safeFiles.take(2)
                .joinToString("、") { it.displayName }
            // Example: files a, b, c totalling S give the title "共 3 个文件" and the subtitle "S ·
            // a、b 等 3 个文件"; two files list both names with no suffix.
            val extra = if (safeFiles.size > 2) " 等 ${safeFiles.size} 个文件" else ""
            val includedText = if (text.isNotEmpty()) " + 附带文字" else ""
            val title = if (safeFiles.size == 1) {
                "${safeFiles[0].displayName} + 文字"
            } else {
                "共 ${safeFiles.size} 个文件$includedText"
            }
            val subtitle = buildString {
                if (size.isNotEmpty()) {
                    append(size).append(" · ")
                }
                append(preview).append(extra)
            }
            val description = if (safeFiles.size == 1) {
                "「${safeFiles[0].displayName}」及附带文字"
            } else {
                buildString {
                    append("共 ").append(safeFiles.size).append(" 个文件")
                    if (size.isNotEmpty()) append("（总计 ").append(size).append("）")
                    if (text.isNotEmpty()) append("及附带文字")
                }
            }
            return ShareSummary(title, subtitle, description)
        }
        // Reached only when there are no files. Line breaks become spaces, and 100 characters of
        // text yield a 60-character subtitle and a 36-character description, each ending in an
        // ellipsis. Empty text gives an empty subtitle.
        val snippet = text.replace('\r', ' ').replace('\n', ' ').trim()
        val subtitle = if (snippet.length > 60) snippet.substring(0, 60) + "…" else snippet
        val shortPreview = if (snippet.length > 36) snippet.substring(0, 36) + "…" else snippet
        return ShareSummary(
            title = "共享文本",
            subtitle = subtitle,
            confirmTargetDescription = "文本「$shortPreview」"
        )
    }

    /** 二次确认完整文案：`确认发送{description}到「{roomName}」？`。 */
    @JvmStatic
    fun buildConfirmMessage(summary: ShareSummary, roomName: String?): String {
        // A null or blank room name falls back to "该聊天室".
        val target = roomName?.trim().orEmpty().ifEmpty { "该聊天室" }
        return "确认发送${summary.confirmTargetDescription}到「$target」？"
    }

    // ==================== 系统集成：Intent 解析、暂存、清理 ====================

    /**
     * 从真实 [Intent] 提取分享参数，交由 [parseRawShareSpec] 解析。
     */
    @JvmStatic
    fun extractFromIntent(intent: Intent?): RawShareRequest? {
        if (intent == null) return null
        val action = intent.action ?: return null
        var streamUris: ArrayList<String>? = null
        var clipUris: ArrayList<String>? = null
        when (action) {
            Intent.ACTION_SEND -> {
                // API 33 and later use the typed getter; older versions use the deprecated untyped
                // one.
                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
                }
                if (parcelable != null) {
                    streamUris = arrayListOf(parcelable.toString())
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)
                }
                if (list != null && list.isNotEmpty()) {
                    streamUris = ArrayList(list.map { it.toString() })
                }
            }
        }
        // Clip data is read for every action, but parseRawShareSpec uses it only for SEND and
        // SEND_MULTIPLE.
        val clipData = intent.clipData
        if (clipData != null) {
            val values = ArrayList<String>()
            for (index in 0 until clipData.itemCount) {
                val uri = clipData.getItemAt(index)?.uri
                if (uri != null) {
                    values.add(uri.toString())
                }
            }
            clipUris = values
        }
        val extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val extraSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        val dataString = intent.dataString
        // intent.type and the data string are passed unchanged; trimming and filtering happen in
        // parseRawShareSpec.
        return parseRawShareSpec(action, intent.type, dataString, streamUris, clipUris, extraText, extraSubject)
    }

    /**
     * 消费完一次分享后清零 intent。
     */
    @JvmStatic
    fun clearConsumedShareIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        // Only intents that parseRawShareSpec would accept are changed: SEND, SEND_MULTIPLE, or
        // VIEW with a content or file data URI. All others are left untouched.
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
            if (action != Intent.ACTION_VIEW || !isFileViewScheme(intent.dataString)) return
        }
        // With the action set to MAIN, a later extractFromIntent on this intent returns null,
        // because parseRawShareSpec rejects every other action.
        intent.action = Intent.ACTION_MAIN
        intent.data = null
        intent.clipData = null
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_SUBJECT)
    }

    /**
     * 把 ContentProvider URI 物化到 App 私有 cacheDir 下的 [File]（流式拷贝）。
     *
     * 任一文件拷贝失败记入 [StagedSharePayload.skippedCount] 而非抛错；
     * 既无文件也无文字时返回 null。
     */
    @JvmStatic
    fun stageIncomingShare(ctx: Context, raw: RawShareRequest?): StagedSharePayload? {
        if (raw == null || raw.isEmpty) return null
        val appContext = ctx.applicationContext
        // Stale-file cleanup runs before any copy, so files written in this call carry the current
        // time and are never removed by it. If the folder cannot be created, each copy fails and
        // is counted as skipped.
        val dir = File(appContext.cacheDir, STAGING_DIR_NAME).apply { if (!exists()) mkdirs() }
        // 顺手清理过期暂存
        cleanupStaleCache(appContext, DEFAULT_STALE_MAX_AGE_MS)
        val staged = ArrayList<StagedShareFile>()
        var skipped = 0
        val resolver = appContext.contentResolver
        // One timestamp covers the whole call; together with the loop index in the target name, it
        // keeps files with the same name from overwriting each other.
        val stamp = System.currentTimeMillis()
        for (index in raw.uriStrings.indices) {
            val uriString = raw.uriStrings[index]
            val uri = try {
                android.net.Uri.parse(uriString)
            } catch (_: Exception) {
                skipped++
                continue
            }
            if (isAppPrivateFileUri(appContext, uri)) {
                skipped++
                continue
            }
            var displayName: String? = null
            try {
                resolver.query(
                    uri,
                    arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0) {
                            // A failing or empty query leaves displayName null, so
                            // resolveIncomingFileName falls back to the URI's last path segment.
                            displayName = cursor.getString(nameIndex)?.takeIf { it.isNotBlank() }?.trim()
                        }
                    }
                }
            } catch (_: Exception) {
                // 来源端不可读：回落 URI 末段
                displayName = null
            }
            val resolvedMime = try {
                resolver.getType(uri)
            } catch (_: Exception) {
                null
            }
            // The provider's reported type takes priority over the type on the intent.
            val mimeType = resolvedMime ?: raw.mimeType
            // index + 1 makes fallback names 1-based: a nameless third URI becomes shared_3 before
            // extension handling.
            val fileName = resolveIncomingFileName(displayName, uri.lastPathSegment, mimeType, index + 1)
            val finalMime = AttachmentShareHelper.resolveShareMimeType(fileName, mimeType)
                .let { if (it == "*/*") "application/octet-stream" else it }

            val target = File(dir, "share_${stamp}_${index}_${DocFormat.sanitizeFileName(fileName)}")
            var bytes = 0L
            // A null input stream counts as a failure, and so does any Throwable raised while
            // copying.
            val ok = try {
                resolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            bytes += read
                        }
                        output.flush()
                    }
                    true
                } ?: false
            } catch (_: Throwable) {
                false
            }
            // A file is kept only if the copy finished, wrote at least one byte, and left a
            // regular file; a zero-byte or partial copy is deleted and counted as skipped.
            if (ok && bytes > 0L && target.isFile) {
                staged.add(StagedShareFile(target, fileName, finalMime, bytes))
            } else {
                if (target.exists()) target.delete()
                skipped++
            }
        }
        val payload = StagedSharePayload(staged, raw.sharedText, skipped, raw.truncatedByLimit)
        // Null is returned when every URI was skipped and there is no text.
        return if (payload.isEmpty) null else payload
    }

    /** file:// URI 是否指向 App 自身私有数据目录（按规范路径判断）。 */
    private fun isAppPrivateFileUri(ctx: Context, uri: Uri): Boolean {
        if (!"file".equals(uri.scheme, ignoreCase = true)) return false
        // A file URI with no path, or any error while resolving canonical paths, is treated as
        // private, so the caller skips it.
        val path = uri.path ?: return true
        return try {
            val canonical = File(path).canonicalFile
            val roots = ArrayList<String>()
            ctx.applicationInfo.dataDir?.let { roots.add(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ctx.applicationInfo.deviceProtectedDataDir?.let { roots.add(it) }
            }
            ctx.filesDir?.parent?.let { roots.add(it) }
            ctx.cacheDir?.parent?.let { roots.add(it) }
            roots.any { root ->
                val base = File(root).canonicalFile
                // Canonical paths resolve symlinks and ".." segments, and the separator suffix
                // stops a sibling directory whose name merely starts with the root's name from
                // matching.
                canonical == base || canonical.path.startsWith(base.path + File.separator)
            }
        } catch (_: Exception) {
            true
        }
    }

    /** 删除已暂存的文件。 */
    @JvmStatic
    fun cleanupStagedPayload(payload: StagedSharePayload?) {
        if (payload == null) return
        payload.files.forEach { staged ->
            try {
                // Only this payload's files are deleted; the staging folder and other files in it
                // remain, and delete failures are ignored.
                if (staged.file.exists()) staged.file.delete()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 清理 cacheDir/[STAGING_DIR_NAME] 下超过 [maxAgeMs] 未修改的暂存文件。
     * 幂等、失败静默。
     */
    @JvmStatic
    @JvmOverloads
    fun cleanupStaleCache(ctx: Context, maxAgeMs: Long = DEFAULT_STALE_MAX_AGE_MS) {
        try {
            val dir = File(ctx.applicationContext.cacheDir, STAGING_DIR_NAME)
            if (!dir.isDirectory) return
            // A negative age is clamped to zero, so every file modified before now becomes
            // eligible; with the default, anything last modified over 86,400,000 ms ago is
            // deleted.
            val cutoff = System.currentTimeMillis() - maxAgeMs.coerceAtLeast(0L)
            // Only regular files directly inside the folder are considered; subdirectories are
            // left alone.
            dir.listFiles()?.forEach { child ->
                if (child != null && child.isFile && child.lastModified() < cutoff) {
                    child.delete()
                }
            }
        } catch (_: Exception) {
            // 清理失败不影响主流程
        }
    }
}
