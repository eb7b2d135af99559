/*
 * Collects the image-picking and camera-staging rules in one stateless object. Picker results are
 * turned into ordered, de-duplicated URI lists capped at a selection limit. Provider paths are
 * validated by parsing them into a route and then resolving a canonical child file under a root
 * directory. A camera capture is staged by reading its EXIF orientation, mapping it to a rotation
 * plus flips, and decoding a downsampled bitmap to re-encode as JPEG. If any step fails, the
 * original bytes are copied into the outbox instead.
 */
package cn.fenritec.jianqiao

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import kotlin.math.max

/**
 * 媒体选取 / 文件 Provider 协议逻辑。
 * 图库多选导入、FileProvider 白名单、相机暂存与 EXIF 旋转判定在此集中定义。
 */
object MediaPickerHelper {

    /**
     * Default age for stale-capture cleanup, 86,400,000 ms = 24 hours.
     */
    const val DEFAULT_STALE_CAMERA_MAX_AGE_MS = 86_400_000L
    /**
     * Longest edge a capture is decoded at before the EXIF transform; the sample-size loop keeps
     * halving until the edge is at or below this.
     */
    const val MAX_EXIF_ROTATE_EDGE_PX = 4096

    // ExifInterface 标准 8 方向
    const val EXIF_ORIENTATION_NORMAL = 1
    const val EXIF_ORIENTATION_FLIP_HORIZONTAL = 2
    const val EXIF_ORIENTATION_ROTATE_180 = 3
    const val EXIF_ORIENTATION_FLIP_VERTICAL = 4
    const val EXIF_ORIENTATION_TRANSPOSE = 5
    const val EXIF_ORIENTATION_ROTATE_90 = 6
    const val EXIF_ORIENTATION_TRANSVERSE = 7
    const val EXIF_ORIENTATION_ROTATE_270 = 8

    /** 容错多选结果（不依赖 Android Uri）。 */
    data class PickedUriResult(
        val uris: List<String>,
        val totalSelectedCount: Int,
        val truncated: Boolean,
    )

    /**
     * 从 Activity result 提取的 `Uri` 多选结果。
     */
    data class PickedAndroidUriResult(
        val uris: List<Uri>,
        val totalSelectedCount: Int,
        val truncated: Boolean,
    )

    /**
     * 容错解析 `ACTION_GET_CONTENT` 多选结果；ClipData 在前，`data` 追加在后，去重后截断至上限。
     */
    @JvmStatic
    @JvmOverloads
    fun extractPickedUris(
        dataUri: String?,
        clipUris: List<String?>?,
        maxCount: Int = 9,
    ): PickedUriResult {
        /**
         * A limit of 0 or less becomes 1. Example: 12 distinct URIs with maxCount 9 give 9 uris,
         * totalSelectedCount 12 and truncated true.
         */
        val limit = maxCount.coerceAtLeast(1)
        /**
         * The insertion-ordered set keeps clip order and drops trimmed duplicates, so blank and
         * repeated entries are not counted in the total.
         */
        val seen = LinkedHashSet<String>()
        clipUris?.forEach { uri ->
            val normalized = uri?.trim().orEmpty()
            if (normalized.isNotEmpty()) seen.add(normalized)
        }
        val single = dataUri?.trim().orEmpty()
        /**
         * The single data URI goes last; if it repeats a clip entry, the set ignores it.
         */
        if (single.isNotEmpty()) seen.add(single)
        val all = seen.toList()
        val selected = all.take(limit)
        return PickedUriResult(
            uris = selected,
            totalSelectedCount = all.size,
            truncated = all.size > limit,
        )
    }

    /**
     * 从 Activity result `Intent` 提取 `Uri` 列表（ClipData 在前，`data` 追加在后，去重）。
     * 供 Photo Picker / SAF 多选复用；与 [extractPickedUris] 语义一致。
     */
    @JvmStatic
    @JvmOverloads
    fun extractUrisFromResultIntent(
        data: Intent?,
        maxCount: Int = 9,
    ): PickedAndroidUriResult {
        if (data == null) {
            return PickedAndroidUriResult(emptyList(), 0, false)
        }
        val limit = maxCount.coerceAtLeast(1)
        // Keyed by the trimmed string form but stores the original Uri object, so duplicates are
        // judged by text while callers get real Uris.
        val seen = LinkedHashMap<String, Uri>()
        fun add(uri: Uri?) {
            val normalized = uri?.toString()?.trim().orEmpty()
            if (normalized.isNotEmpty() && !seen.containsKey(normalized)) {
                // A non-empty key can only come from a non-null uri, so the non-null assertion
                // holds here.
                seen[normalized] = uri!!
            }
        }
        data.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                add(clip.getItemAt(i)?.uri)
            }
        }
        add(data.data)
        val all = seen.values.toList()
        val selected = all.take(limit)
        return PickedAndroidUriResult(
            uris = selected,
            totalSelectedCount = all.size,
            truncated = all.size > limit,
        )
    }

    /**
     * Photo Picker / SAF 多选单次上限。
     * [desiredMax] 与平台上限取较小者；平台上限 ≤0 时忽略；返回值恒 ≥1。
     */
    @JvmStatic
    fun computePhotoPickerMaxLimit(desiredMax: Int, platformMaxLimit: Int): Int {
        // Example: desired 9 with platform 5 gives 5; platform 0 or negative gives 9; desired 0
        // becomes 1.
        val desired = desiredMax.coerceAtLeast(1)
        if (platformMaxLimit <= 0) return desired
        return desired.coerceAtMost(platformMaxLimit).coerceAtLeast(1)
    }

    /**
     * Android 13+ Photo Picker 启动 Intent，单次上限默认 9。
     */
    @JvmStatic
    fun buildPhotoPickerIntent(platformMaxLimit: Int): Intent {
        // The app's own cap is 9, lowered to the platform limit when one is reported.
        val max = computePhotoPickerMaxLimit(9, platformMaxLimit)
        return Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            type = "image/*"
            putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max)
        }
    }

    /**
     * Android 12 及以下 SAF 多选启动 Intent。
     */
    @JvmStatic
    fun buildLegacyGalleryMultiPickIntent(): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
    }

    /** Android 13+ 用 Photo Picker，12 及以下用 SAF（GET_CONTENT）。 */
    @JvmStatic
    fun shouldUseAndroidPhotoPicker(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.TIRAMISU

    /** 拦截危险 FileProvider path。 */
    @JvmStatic
    fun isValidSafeFileName(name: String?): Boolean {
        // Accepts only a single plain name segment, because the result is joined directly onto a
        // root directory. Any name containing "..", even "a..b", is rejected along with separators
        // and NUL.
        if (name == null) return false
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        if (trimmed == "." || trimmed == "..") return false
        if (trimmed.contains("..")) return false
        if (trimmed.contains("/")) return false
        if (trimmed.contains("\\")) return false
        if (trimmed.contains('\u0000')) return false
        return true
    }

    /** 相册落盘 / 列表展示用名：IMG_yyyyMMdd_HHmmss.jpg */
    @JvmStatic
    fun formatCameraDisplayName(nowMs: Long = System.currentTimeMillis()): String {
        // Locale.US keeps the digits ASCII on every device; the time zone is the device default.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        return "IMG_${sdf.format(Date(nowMs))}.jpg"
    }

    /** 相机临时 provider path，带随机段避免同秒覆盖 */
    @JvmStatic
    @JvmOverloads
    fun generateCameraTempFileName(
        nowMs: Long = System.currentTimeMillis(),
        uniqueSuffix: String = UUID.randomUUID().toString().replace("-", "").substring(0, 8),
    ): String {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        // Strips everything except letters, digits, underscore and hyphen, so "ab/c.d" becomes
        // "abcd" and the name still passes isValidSafeFileName. An empty result falls back to the
        // name without a suffix.
        val safeSuffix = uniqueSuffix.replace(Regex("[^a-zA-Z0-9_-]"), "")
        return if (safeSuffix.isEmpty()) {
            "IMG_${sdf.format(Date(nowMs))}.jpg"
        } else {
            "IMG_${sdf.format(Date(nowMs))}_${safeSuffix}.jpg"
        }
    }

    /**
     * Tells which directory a provider path maps to.
     */
    enum class ProviderRouteKind {
        DOWNLOADS,
        CAMERA,
    }

    /**
     * Result of parseProviderRoute; writable is true only for the camera route.
     */
    data class ProviderRoute(
        val kind: ProviderRouteKind,
        val fileName: String,
        val writable: Boolean,
    )

    /**
     * 解析 [JianqiaoFileProvider] 路径。
     * - `JianqiaoFileProvider/{fileName}` → downloads，只读
     * - `JianqiaoFileProvider/camera/{fileName}` → 暂存箱，可写（拍摄落盘）
     */
    @JvmStatic
    fun parseProviderRoute(pathSegments: List<String>?): ProviderRoute? {
        /**
         * Exactly one segment means downloads, and exactly two segments starting with
         * CAMERA_ROUTE_PREFIX mean camera. Every other shape, or an unsafe name, gives null.
         */
        if (pathSegments.isNullOrEmpty()) return null
        return when (pathSegments.size) {
            1 -> {
                val name = pathSegments[0]
                if (!isValidSafeFileName(name)) return null
                ProviderRoute(ProviderRouteKind.DOWNLOADS, name, writable = false)
            }
            2 -> {
                if (pathSegments[0] != CAMERA_ROUTE_PREFIX) return null
                val name = pathSegments[1]
                if (!isValidSafeFileName(name)) return null
                ProviderRoute(ProviderRouteKind.CAMERA, name, writable = true)
            }
            else -> null
        }
    }

    /**
     * Treats a mode containing w, t or a in any case as a write request, so "rwt" and "wa" count
     * as writes and "r" does not.
     */
    @JvmStatic
    fun isWriteMode(mode: String?): Boolean {
        if (mode.isNullOrBlank()) return false
        val m = mode.lowercase(Locale.ROOT)
        return m.contains('w') || m.contains('t') || m.contains('a')
    }

    /**
     * Returns the child only if its canonical path stays under the canonical root, which also
     * rejects escapes through symlinks. An IOException while canonicalising yields null.
     */
    @JvmStatic
    fun resolveSafeChildFile(rootDir: File?, fileName: String?, requireExistingFile: Boolean): File? {
        if (rootDir == null || !isValidSafeFileName(fileName)) return null
        val name = fileName!!
        val target = File(rootDir, name)
        return try {
            // The trailing separator stops a sibling such as "/root2/x" from matching the prefix
            // "/root".
            val rootCanon = rootDir.canonicalPath + File.separator
            val targetCanon = target.canonicalPath
            if (!targetCanon.startsWith(rootCanon)) return null
            // When requireExistingFile is true, a missing path or a directory gives null;
            // otherwise a not-yet-created file is returned.
            if (requireExistingFile && !target.isFile) return null
            target
        } catch (_: IOException) {
            null
        }
    }

    /**
     * 清理相机暂存箱中过期捕获。
     * 仅删除 [maxAgeMs] 之前、仍为文件的临时图。
     */
    @JvmStatic
    @JvmOverloads
    fun cleanupStaleCameraCaptures(
        dir: File?,
        nowMs: Long = System.currentTimeMillis(),
        maxAgeMs: Long = DEFAULT_STALE_CAMERA_MAX_AGE_MS,
    ): Int {
        // A null or non-directory argument deletes nothing and returns 0.
        if (dir == null || !dir.isDirectory) return 0
        var deleted = 0
        dir.listFiles()?.forEach { file ->
            if (file == null || !file.isFile) return@forEach
            // Example: with the 24 h default, a file modified 25 h ago is removed and one modified
            // 23 h ago is kept. Only successful deletes are counted.
            if (nowMs - file.lastModified() >= maxAgeMs && file.delete()) {
                deleted += 1
            }
        }
        return deleted
    }

    /** 相机拍摄自带 Orientation；按标准 8 方向 → 旋转角 + 水平/垂直翻转 */
    data class ExifTransform(
        val rotationDegrees: Int,
        val flipHorizontal: Boolean,
        val flipVertical: Boolean,
    ) {
        /**
         * False for orientations that need no change, which lets the caller copy the capture bytes
         * unchanged.
         */
        val needsTransform: Boolean get() = rotationDegrees != 0 || flipHorizontal || flipVertical
    }

    /**
     * Maps an EXIF orientation value to the transform applied by stageCameraCaptureWithExifFix; 1,
     * 0 and any unknown value map to the identity transform.
     */
    @JvmStatic
    fun resolveExifTransform(exifOrientation: Int): ExifTransform {
        return when (exifOrientation) {
            EXIF_ORIENTATION_ROTATE_90 -> ExifTransform(90, flipHorizontal = false, flipVertical = false)
            EXIF_ORIENTATION_ROTATE_180 -> ExifTransform(180, flipHorizontal = false, flipVertical = false)
            EXIF_ORIENTATION_ROTATE_270 -> ExifTransform(270, flipHorizontal = false, flipVertical = false)
            // 2：仅水平翻转
            EXIF_ORIENTATION_FLIP_HORIZONTAL -> ExifTransform(0, flipHorizontal = true, flipVertical = false)
            // 4：仅垂直翻转
            EXIF_ORIENTATION_FLIP_VERTICAL -> ExifTransform(0, flipHorizontal = false, flipVertical = true)
            // 5：顺时针90 + 水平翻（逆时针270 + 水平）
            EXIF_ORIENTATION_TRANSPOSE -> ExifTransform(90, flipHorizontal = true, flipVertical = false)
            // 7：逆时针90 + 水平翻（逆时针90 + 水平 等价于 顺时针90 + 垂直）
            EXIF_ORIENTATION_TRANSVERSE -> ExifTransform(270, flipHorizontal = true, flipVertical = false)
            else -> ExifTransform(0, flipHorizontal = false, flipVertical = false)
        }
    }

    /** 估算 decode sampleSize，避免大图 OOM */
    @JvmStatic
    @JvmOverloads
    fun computeDecodeSampleSize(width: Int, height: Int, maxEdgePx: Int = MAX_EXIF_ROTATE_EDGE_PX): Int {
        // The edge is never below 256. A failed bounds decode reports sizes that are not positive,
        // so the early return gives 1.
        val edge = maxEdgePx.coerceAtLeast(256)
        var sample = 1
        val largest = max(width, height)
        if (largest <= edge) return 1
        // Example: a 10000 px edge with limit 4096 goes 10000 → 5000 → 2500, returning 4 as a
        // power of two.
        while (largest / sample > edge) {
            sample *= 2
        }
        return sample
    }

    @JvmStatic
    fun formatMultiPickLimitNotice(maxCount: Int): String {
        // A count of 0 or less is shown as 1.
        val m = maxCount.coerceAtLeast(1)
        return "单次最多选择 ${m} 张图片，已自动选取前 ${m} 张"
    }

    @JvmStatic
    fun formatBatchSkipNotice(skippedCount: Int, succeededCount: Int): String {
        // When nothing succeeded, the text asks for a new selection and ignores skippedCount.
        if (succeededCount <= 0) return "无法读取所选图片，请重新选择"
        return "已跳过 ${skippedCount} 张无法读取的图片"
    }

    /**
     * 将相机写入的暂存文件按 EXIF 方向纠正为 JPEG 并落入暂存箱；无法解码或纠正失败时原样落入。
     */
    @JvmStatic
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun stageCameraCaptureWithExifFix(
        ctx: Context,
        captureFile: File,
        localId: String,
        displayName: String,
    ): File {
        // An empty or missing capture throws before anything is staged.
        if (!captureFile.isFile || captureFile.length() <= 0L) {
            throw IOException("拍摄照片文件无效")
        }
        // An unreadable EXIF block counts as normal orientation, so the capture is copied
        // unchanged.
        val orientation = runCatching {
            ExifInterface(captureFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(EXIF_ORIENTATION_NORMAL)

        val transform = resolveExifTransform(orientation)
        // No transform means no decode: the original bytes are staged as they are.
        if (!transform.needsTransform) {
            captureFile.inputStream().use { input ->
                return LocalCacheDb.stageOutboxAttachment(ctx, localId, displayName, input)
            }
        }

        var src: Bitmap? = null
        var rotated: Bitmap? = null
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass only fills outWidth/outHeight so the sample size can be chosen before any
            // pixels are allocated.
            BitmapFactory.decodeFile(captureFile.absolutePath, bounds)
            val sample = computeDecodeSampleSize(bounds.outWidth, bounds.outHeight, MAX_EXIF_ROTATE_EDGE_PX)
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A null result skips the transform block and falls through to the raw copy.
            src = BitmapFactory.decodeFile(captureFile.absolutePath, decodeOpts)
            val srcBmp = src
            if (srcBmp != null) {
                // 先 Matrix 处理旋转，再叠加水平/垂直翻转
                val matrix = Matrix().apply {
                    // postRotate then postScale means the flip is applied after rotation in output
                    // space.
                    if (transform.rotationDegrees != 0) {
                        postRotate(transform.rotationDegrees.toFloat())
                    }
                    if (transform.flipHorizontal || transform.flipVertical) {
                        postScale(
                            if (transform.flipHorizontal) -1f else 1f,
                            if (transform.flipVertical) -1f else 1f,
                        )
                    }
                }
                // Filtering is on, so the rotated or scaled pixels are smoothed.
                rotated = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.width, srcBmp.height, matrix, true)
                // An empty stream is passed here; the returned file is then overwritten with the
                // JPEG written below.
                val outFile = LocalCacheDb.stageOutboxAttachment(
                    ctx,
                    localId,
                    displayName,
                    ByteArrayInputStream(byteArrayOf()),
                )
                // A false compress result throws, which the catch turns into the raw-copy
                // fallback.
                FileOutputStream(outFile).use { fos ->
                    if (!rotated.compress(Bitmap.CompressFormat.JPEG, 92, fos)) {
                        throw IOException("保存照片失败")
                    }
                    fos.flush()
                }
                return outFile
            }
        } catch (_: Throwable) {
            // 纠正失败时回退为原样落入暂存箱
        } finally {
            // When rotated is the same object as src, it is recycled only once, through the src
            // line.
            rotated?.takeIf { it !== src && !it.isRecycled }?.recycle()
            src?.takeIf { !it.isRecycled }?.recycle()
        }
        // Reached when decoding returned null or any Throwable was caught, including out-of-memory
        // during decode.
        captureFile.inputStream().use { input ->
            return LocalCacheDb.stageOutboxAttachment(ctx, localId, displayName, input)
        }
    }

    /** bitmap 压缩为 JPEG 后直接落入暂存箱 */
    @JvmStatic
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun stageBitmapToOutbox(ctx: Context, bitmap: Bitmap, localId: String, displayName: String): File {
        // Compressing into memory first means a failed encode throws before the outbox is touched.
        val buffer = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, buffer)) {
            throw IOException("保存拍摄图片失败")
        }
        val bytes = buffer.toByteArray()
        ByteArrayInputStream(bytes).use { input ->
            return LocalCacheDb.stageOutboxAttachment(ctx, localId, displayName, input)
        }
    }

    /**
     * First path segment that selects the camera route in parseProviderRoute.
     */
    const val CAMERA_ROUTE_PREFIX = "camera"
}
