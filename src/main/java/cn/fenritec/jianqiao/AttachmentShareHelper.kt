/*
 * Decides how a stored attachment is named, typed, shared and exported, using pure helpers that
 * build names, MIME types and plans, and Android-facing steps that act on those plans. MIME
 * resolution runs in a fixed order: file extension first, then the caller's raw MIME, then a
 * wildcard. Every display name is rebuilt from that result, so shared, gallery and download copies
 * get the same extension. For sharing, prepareShareableFile must run first to obtain a file under
 * the provider's downloads root; launchPreparedShare then wraps its provider URI in a chooser.
 * Gallery and public Downloads exports copy the source bytes out and need API 29 or newer.
 */
package cn.fenritec.jianqiao

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object AttachmentShareHelper {

    /**
     * Describes a share before any Intent exists, so the naming and flag choices can be checked
     * without Android. buildShareSpec always sets grantReadPermission and includeClipData to true.
     */
    data class ShareSpec(
        val action: String,
        val mimeType: String,
        val displayName: String,
        val providerFileName: String,
        val chooserTitle: String,
        val requiresNewTaskFlag: Boolean,
        val grantReadPermission: Boolean,
        val includeClipData: Boolean
    )

    /**
     * relativeDir and displayDirLabel hold the same path for each kind. fallbackMime replaces a
     * wildcard MIME type when a gallery plan is built, and NONE marks files that cannot go to the
     * gallery.
     */
    enum class GalleryMediaKind(
        val relativeDir: String,
        val displayDirLabel: String,
        val fallbackMime: String
    ) {
        VIDEO("Movies/$GALLERY_SUBFOLDER", "Movies/$GALLERY_SUBFOLDER", "video/mp4"),
        IMAGE("Pictures/$GALLERY_SUBFOLDER", "Pictures/$GALLERY_SUBFOLDER", "image/jpeg"),
        NONE("", "", "*/*")
    }

    /**
     * Holds everything a MediaStore insert needs. buildGallerySavePlan only creates one for IMAGE
     * or VIDEO, never for NONE.
     */
    data class GallerySavePlan(
        val mediaKind: GalleryMediaKind,
        val displayName: String,
        val mimeType: String,
        val relativePath: String
    )

    data class ExportResult(
        val success: Boolean,
        val message: String
    )

    /**
     * Group 1 is the name that follows a "cache_" tag and exactly 12 hex digits. For example,
     * "cache_0123456789ab_report.pdf" yields "report.pdf". A tag of 11 or 13 digits does not
     * match, so the name stays unchanged.
     */
    private val CACHE_PREFIX_REGEX = Regex("^cache_[0-9a-fA-F]{12}_(.+)$")
    /** 系统相册内的子文件夹名 */
    private const val GALLERY_SUBFOLDER = "舰桥"

    /**
     * Keys are lowercase extensions. Several text-like formats, such as md, json and csv,
     * deliberately map to text/plain.
     */
    private val EXT_TO_MIME: Map<String, String> = mapOf(
        // Video
        "mp4" to "video/mp4",
        "m4v" to "video/x-m4v",
        "mov" to "video/quicktime",
        "webm" to "video/webm",
        "mkv" to "video/x-matroska",
        "3gp" to "video/3gpp",
        "3gpp" to "video/3gpp",
        "ts" to "video/mp2t",
        "avi" to "video/x-msvideo",
        // Image
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "bmp" to "image/bmp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        // Document
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "txt" to "text/plain",
        "md" to "text/plain",
        "markdown" to "text/plain",
        "log" to "text/plain",
        "csv" to "text/plain",
        "json" to "text/plain",
        "yaml" to "text/plain",
        "yml" to "text/plain",
        // Audio
        "mp3" to "audio/mpeg",
        "wav" to "audio/wav",
        "m4a" to "audio/mp4",
        "aac" to "audio/aac",
        "ogg" to "audio/ogg",
        // Archive / app
        "zip" to "application/zip",
        "rar" to "application/vnd.rar",
        "7z" to "application/x-7z-compressed",
        "apk" to "application/vnd.android.package-archive"
    )

    /**
     * This is not the inverse of EXT_TO_MIME. It maps only the MIME types that need a default
     * extension, it also accepts the non-standard "image/jpg", and "video/3gpp" maps to "3gp"
     * rather than "3gpp".
     */
    private val MIME_TO_EXT: Map<String, String> = mapOf(
        "video/mp4" to "mp4",
        "video/x-m4v" to "m4v",
        "video/quicktime" to "mov",
        "video/webm" to "webm",
        "video/x-matroska" to "mkv",
        "video/3gpp" to "3gp",
        "video/mp2t" to "ts",
        "video/x-msvideo" to "avi",
        "image/jpeg" to "jpg",
        "image/jpg" to "jpg",
        "image/png" to "png",
        "image/gif" to "gif",
        "image/webp" to "webp",
        "image/bmp" to "bmp",
        "image/heic" to "heic",
        "image/heif" to "heif",
        "application/pdf" to "pdf",
        "application/msword" to "doc",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
        "application/vnd.ms-excel" to "xls",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "application/vnd.ms-powerpoint" to "ppt",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
        "text/plain" to "txt",
        "text/markdown" to "md",
        "audio/mpeg" to "mp3",
        "audio/wav" to "wav",
        "audio/mp4" to "m4a",
        "application/zip" to "zip",
        "application/vnd.android.package-archive" to "apk"
    )

    @JvmStatic
    fun normalizeRawMime(rawMime: String?): String {
        // Drops parameters and case, so "Text/Plain; charset=utf-8" becomes "text/plain".
        val raw = rawMime
            ?.takeIf { it.isNotBlank() }
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            .orEmpty()
        // Wildcard and octet-stream values count as "unknown" and collapse to an empty string.
        // Callers then fall through to their own defaults instead of trusting a generic type.
        return when {
            raw.isEmpty() -> ""
            raw == "*/*" -> ""
            raw == "application/octet-stream" -> ""
            else -> raw
        }
    }

    @JvmStatic
    fun resolveShareMimeType(fileName: String?, rawMime: String?): String {
        val ext = DocFormat.extractExtension(fileName)
        if (ext.isNotEmpty()) {
            EXT_TO_MIME[ext]?.let { return it }
        }
        val normalized = normalizeRawMime(rawMime)
        if (normalized.isNotEmpty()) return normalized
        return "*/*"
    }

    @JvmStatic
    fun defaultExtensionForMime(mime: String?): String {
        val normalized = normalizeRawMime(mime)
        if (normalized.isEmpty()) return ""
        MIME_TO_EXT[normalized]?.let { return it }
        if (normalized.startsWith("video/")) return "mp4"
        if (normalized.startsWith("image/")) return "jpg"
        if (normalized.startsWith("audio/")) return "mp3"
        if (normalized.startsWith("text/")) return "txt"
        return ""
    }

    @JvmStatic
    fun stripCachePrefix(fileName: String?): String {
        // A blank or null name returns an empty string rather than the "attachment" default that
        // ensureDisplayNameWithExtension adds.
        val name = fileName?.trim().orEmpty()
        if (name.isEmpty()) return ""
        val match = CACHE_PREFIX_REGEX.matchEntire(name)
        return match?.groupValues?.get(1) ?: name
    }

    @JvmStatic
    fun ensureDisplayNameWithExtension(rawName: String?, mime: String?): String {
        // The cache tag is stripped before sanitizing. Otherwise the tag would stay in the visible
        // name that receiving apps and users see.
        val baseRaw = stripCachePrefix(rawName).ifBlank { "attachment" }
        val safe = DocFormat.sanitizeFileName(baseRaw)
        // An existing extension is kept even if it disagrees with the MIME type. An extension is
        // appended only when the name has none and the MIME type maps to one. If sanitizeFileName
        // leaves "clip" unchanged, then "clip" with "video/mp4" becomes "clip.mp4".
        if (DocFormat.extractExtension(safe).isNotEmpty()) return safe
        val ext = defaultExtensionForMime(mime)
        if (ext.isEmpty()) return safe
        return "$safe.$ext"
    }

    @JvmStatic
    fun resolveProviderDisplayName(
        storedFileName: String?,
        fallbackMime: String? = null
    ): String {
        // An empty stored name becomes "attachment" plus whatever extension fallbackMime yields,
        // such as "attachment.pdf" for "application/pdf".
        val stored = storedFileName?.trim().orEmpty()
        if (stored.isEmpty()) return ensureDisplayNameWithExtension("attachment", fallbackMime)
        val stripped = stripCachePrefix(stored)
        // The MIME type is inferred from the stripped name first, so a stored "cache_…_x.png" is
        // labelled by its ".png" even if fallbackMime says otherwise.
        val inferredMime = resolveShareMimeType(stripped, fallbackMime)
        return ensureDisplayNameWithExtension(stripped, inferredMime)
    }

    @JvmStatic
    fun classifyGalleryMedia(fileName: String?, rawMime: String?): GalleryMediaKind {
        // The resolved MIME type, not the raw one, is passed to detect. A known extension can
        // therefore classify a file whose raw MIME is generic.
        val mime = resolveShareMimeType(fileName, rawMime)
        // DocFormat.detect codes: 3 = image, 5 = video
        return when (DocFormat.detect(fileName, mime)) {
            3 -> GalleryMediaKind.IMAGE
            5 -> GalleryMediaKind.VIDEO
            else -> GalleryMediaKind.NONE
        }
    }

    /**
     * Only the gallery entry varies. Downloads and open-with are always offered.
     */
    data class MoreMenuSpec(
        val showSaveToGallery: Boolean,
        val showSaveToDownloads: Boolean,
        val showOpenWithOtherApp: Boolean
    )

    @JvmStatic
    fun resolveMoreMenuSpec(fileName: String?, rawMime: String?): MoreMenuSpec =
        MoreMenuSpec(
            showSaveToGallery = classifyGalleryMedia(fileName, rawMime) != GalleryMediaKind.NONE,
            showSaveToDownloads = true,
            showOpenWithOtherApp = true
        )

    @JvmStatic
    fun buildGallerySavePlan(fileName: String?, rawMime: String?): GallerySavePlan? {
        val kind = classifyGalleryMedia(fileName, rawMime)
        if (kind == GalleryMediaKind.NONE) return null
        val normalizedMime = resolveShareMimeType(fileName, rawMime).let { mime ->
            if (mime == "*/*" || mime.endsWith("/*")) kind.fallbackMime else mime
        }
        val displayName = ensureDisplayNameWithExtension(fileName, normalizedMime)
        return GallerySavePlan(
            mediaKind = kind,
            displayName = displayName,
            mimeType = normalizedMime,
            relativePath = kind.relativeDir
        )
    }

    @JvmStatic
    fun buildShareSpec(
        displayName: String?,
        providerFileName: String,
        rawMime: String?,
        isActivityContext: Boolean
    ): ShareSpec {
        // A blank display name falls back to the provider file name. That name can still carry a
        // cache tag, which ensureDisplayNameWithExtension strips.
        val safeDisplayName = displayName?.takeIf { it.isNotBlank() } ?: providerFileName
        val inferredMime = resolveShareMimeType(safeDisplayName, rawMime)
        // The chooser name takes its extension from the same inferred MIME type as the Intent, so
        // the title and type agree.
        val chooserName = ensureDisplayNameWithExtension(safeDisplayName, inferredMime)
        return ShareSpec(
            action = Intent.ACTION_SEND,
            mimeType = inferredMime,
            displayName = chooserName,
            providerFileName = providerFileName,
            chooserTitle = "分享：$chooserName",
            requiresNewTaskFlag = !isActivityContext,
            grantReadPermission = true,
            includeClipData = true
        )
    }

    @JvmStatic
    fun needsShareCopy(
        isInsideDownloadsRoot: Boolean,
        storedFileName: String?,
        resolvedMime: String?
    ): Boolean {
        // Files outside the provider's downloads root always need a copy, because the share URI is
        // built from a name under that root.
        if (!isInsideDownloadsRoot) return true
        // Inside the root, a file that already has an extension is shared in place. A file without
        // one is copied only if its MIME type can supply an extension; otherwise a copy would gain
        // nothing.
        if (DocFormat.extractExtension(storedFileName).isNotEmpty()) return false
        return defaultExtensionForMime(resolvedMime).isNotEmpty()
    }

    @JvmStatic
    fun buildShareIntent(spec: ShareSpec, contentUri: Uri): Intent {
        val shareIntent = Intent(spec.action).apply {
            type = spec.mimeType
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_SUBJECT, spec.displayName)
            if (spec.includeClipData) {
                // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant flag
                // apply to it for the receiving app.
                clipData = ClipData.newRawUri(spec.displayName, contentUri)
            }
            if (spec.grantReadPermission) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (spec.requiresNewTaskFlag) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        return shareIntent
    }

    @JvmStatic
    fun buildShareChooserIntent(spec: ShareSpec, contentUri: Uri): Intent {
        val shareIntent = buildShareIntent(spec, contentUri)
        // The chooser wrapper repeats ClipData and the flags because the grant and task flags on
        // the outer Intent are the ones used when the chooser itself is started.
        return Intent.createChooser(shareIntent, spec.chooserTitle).apply {
            if (spec.includeClipData) {
                clipData = ClipData.newRawUri(spec.displayName, contentUri)
            }
            if (spec.grantReadPermission) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (spec.requiresNewTaskFlag) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    @JvmStatic
    fun isFileInsideDownloadsRoot(ctx: Context, file: File): Boolean {
        try {
            // The trailing separator stops a sibling directory whose name merely starts with the
            // root path from matching. Canonical paths resolve ".." and links before the
            // comparison.
            val root = AttachmentContentProvider.downloadsRoot(ctx).canonicalPath + File.separator
            val path = file.canonicalPath
            return path.startsWith(root) && file.isFile
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Copy path: only when source file is not already under downloads/ or its entry has no ext.
     */
    @JvmStatic
    fun prepareShareableFile(
        ctx: Context,
        srcFile: File,
        displayName: String?,
        rawMime: String?
    ): File? {
        // A missing source or a directory returns null rather than an error message.
        // launchPreparedShare turns a non-file into a failure result.
        if (!srcFile.isFile) return null
        val safeDisplay = displayName?.takeIf { it.isNotBlank() } ?: srcFile.name
        val resolvedMime = resolveShareMimeType(safeDisplay, rawMime)
        if (!needsShareCopy(isFileInsideDownloadsRoot(ctx, srcFile), srcFile.name, resolvedMime)) {
            return srcFile
        }

        return try {
            val root = AttachmentContentProvider.downloadsRoot(ctx)
            val targetName = ensureDisplayNameWithExtension(safeDisplay, resolvedMime)
            // The cache key combines path, size and modification time. An edited source therefore
            // gets a new entry, while an unchanged one reuses the same name.
            val cacheEntry = DocFormat.cacheFileName(
                srcFile.absolutePath + "|" + srcFile.length() + "|" + srcFile.lastModified(),
                targetName
            )
            val dest = File(root, cacheEntry)
            // Reuse checks only the length. A destination of equal size is assumed to hold the
            // finished copy, because it only ever appears through the rename below.
            if (dest.isFile && dest.length() == srcFile.length()) {
                return dest
            }
            // Bytes go to a ".part" file first, so a crash or failure mid-copy never leaves a
            // truncated file under the final name.
            val tmp = File(root, "$cacheEntry.part")
            srcFile.inputStream().use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream. The 16 KiB buffer is never empty, so 0
                        // does not occur here.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            // A stale destination, for example one of a different length, is removed first, since
            // renameTo can fail when the target exists.
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) {
                // The temporary file is removed on rename failure so it does not pile up in the
                // downloads root. The caller gets null.
                tmp.delete()
                return null
            }
            dest
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun launchPreparedShare(
        ctx: Context,
        preparedFile: File,
        displayName: String?,
        rawMime: String?
    ): ExportResult {
        if (!preparedFile.isFile) {
            return ExportResult(false, "文件尚未就绪，无法分享")
        }
        val spec = buildShareSpec(
            displayName = displayName,
            providerFileName = preparedFile.name,
            rawMime = rawMime,
            isActivityContext = ctx is Activity
        )
        // The URI is built from the file name alone, so preparedFile is expected to sit directly
        // under the provider's downloads root, as prepareShareableFile arranges.
        val shareUri = AttachmentContentProvider.uriForFile(spec.providerFileName)
        val chooser = buildShareChooserIntent(spec, shareUri)
        return try {
            // Success means only that the chooser launched, not that any app received the file.
            ctx.startActivity(chooser)
            ExportResult(true, "")
        } catch (e: ActivityNotFoundException) {
            ExportResult(false, "未找到可接收此文件的分享应用")
        } catch (e: Exception) {
            ExportResult(false, "调起系统分享失败：${e.message ?: "未知异常"}")
        }
    }

    /**
     * Copy a downloaded/cached video or image into the public system gallery
     * (MediaStore Movies/舰桥 or Pictures/舰桥). Other file types are rejected.
     */
    @JvmStatic
    fun saveToSystemGallery(
        ctx: Context,
        srcFile: File,
        displayName: String?,
        rawMime: String?
    ): ExportResult {
        if (!srcFile.isFile) {
            return ExportResult(false, "文件尚未就绪，无法保存到相册")
        }
        val safeDisplay = displayName?.takeIf { it.isNotBlank() } ?: srcFile.name
        val plan = buildGallerySavePlan(safeDisplay, rawMime)
            ?: return ExportResult(false, "仅支持将视频或图片保存到相册")

        // RELATIVE_PATH and IS_PENDING are MediaStore columns from API 29, so older systems are
        // refused before any insert.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ExportResult(false, "当前系统版本（Android 8/9）暂不支持直接写入系统相册，请点击「分享」直接转发")
        }

        val resolver = ctx.contentResolver
        // The destructured pair selects the video or image collection together with the matching
        // column set. The plan's kind decides which MediaStore table receives the row.
        val (collection, values) = when (plan.mediaKind) {
            GalleryMediaKind.VIDEO -> {
                val cv = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, plan.displayName)
                    put(MediaStore.Video.Media.MIME_TYPE, plan.mimeType)
                    put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/$GALLERY_SUBFOLDER")
                    // IS_PENDING=1 hides the new entry from other apps while its bytes are still
                    // being written.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI to cv
            }
            GalleryMediaKind.IMAGE -> {
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, plan.displayName)
                    put(MediaStore.Images.Media.MIME_TYPE, plan.mimeType)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$GALLERY_SUBFOLDER")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI to cv
            }
            // This branch is unreachable after a non-null plan. It is needed only because the when
            // expression must cover every enum value.
            GalleryMediaKind.NONE -> return ExportResult(false, "仅支持将视频或图片保存到相册")
        }

        // This is kept outside the try so the catch can delete a row that was created before the
        // failure.
        var insertedUri: Uri? = null
        return try {
            val uri = resolver.insert(collection, values)
                ?: return ExportResult(false, "保存到系统相册失败：无法创建媒体记录")
            insertedUri = uri
            srcFile.inputStream().use { input ->
                resolver.openOutputStream(uri)?.use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                } ?: throw IllegalStateException("无法打开相册写入流")
            }
            val update = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Clearing IS_PENDING publishes the item. The update's return count is not checked.
            resolver.update(uri, update, null, null)
            ExportResult(true, "已保存到系统相册（${plan.mediaKind.displayDirLabel}）")
        } catch (e: Exception) {
            // Deleting the pending row on any failure avoids leaving a hidden, half-written
            // gallery entry. Errors during that delete are swallowed so the original message is
            // reported.
            insertedUri?.let { pending ->
                try { resolver.delete(pending, null, null) } catch (_: Exception) {}
            }
            ExportResult(false, "保存到系统相册失败：${e.message ?: "写入异常"}")
        }
    }

    /**
     * Export bytes stored in cache (downloads/) into public system Download folder.
     * Not supported below API 29.
     */
    @JvmStatic
    fun saveToPublicDownloads(
        ctx: Context,
        srcFile: File,
        displayName: String?,
        rawMime: String?
    ): ExportResult {
        if (!srcFile.isFile) {
            return ExportResult(false, "文件尚未就绪，无法保存到下载")
        }
        // This is checked before resolving names, so older systems fail without touching the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ExportResult(
                false,
                "当前系统版本（Android 8/9）暂不支持直接导出到系统下载，请点击「分享」或「其他应用打开」"
            )
        }
        val safeDisplay = displayName?.takeIf { it.isNotBlank() } ?: srcFile.name
        val inferredMime = resolveShareMimeType(safeDisplay, rawMime)
        // The export name follows the same extension rules as sharing, so the saved file opens
        // with the right app.
        val exportName = ensureDisplayNameWithExtension(safeDisplay, inferredMime)
        // The copy itself is delegated. Only a boolean comes back, so failures carry no detail in
        // the returned message.
        val ok = FileDownloader.exportCachedToPublicDownloads(
            ctx, srcFile, exportName, inferredMime
        )
        return if (ok) {
            ExportResult(true, "已保存到系统下载（Download/舰桥）")
        } else {
            ExportResult(false, "保存到系统下载失败，请稍后重试")
        }
    }
}
