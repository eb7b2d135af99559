/*
 * Computes, without any View, which part of a large image to decode again when the user zooms in,
 * so the zoomed area can be shown sharply. computeViewportRegionRequest is the entry point. It
 * inverts the ImageView matrix to find the visible part of the base bitmap and scales that part up
 * to full-resolution displayed coordinates. It then calls mapDisplayedRectToRawSourceRect to undo
 * the EXIF orientation, and picks a power-of-two sample size with help from computeSafeSampleSize.
 * Every function is stateless, and the result bundles the raw crop, the displayed crop and the
 * overlay bounds in base-bitmap coordinates.
 */
package cn.fenritec.jianqiao

import kotlin.jvm.JvmStatic
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 图片双击缩放补清：纯计算 Helper（无 View 依赖，可单测）。
 * `mapping-first` 链路：先建立映射关系，再做解码裁切。
 */
object ImageZoomDecodeHelper {

    // EXIF 方向常量。
    const val EXIF_NORMAL = 1
    /**
     * These are the standard EXIF orientation tag values 1 to 8; only 5 to 8 swap width and
     * height.
     */
    const val EXIF_FLIP_HORIZONTAL = 2
    const val EXIF_ROTATE_180 = 3
    const val EXIF_FLIP_VERTICAL = 4
    const val EXIF_TRANSPOSE = 5
    const val EXIF_ROTATE_90 = 6
    const val EXIF_TRANSVERSE = 7
    const val EXIF_ROTATE_270 = 8

    // 默认与上限。
    const val MIN_SCALE = 1f
    const val DOUBLE_TAP_ZOOM = 3f
    /**
     * computeDynamicMaxScale clamps its result to the range from MIN_MAX_SCALE to HARD_MAX_SCALE,
     * and returns MIN_MAX_SCALE when any input is invalid.
     */
    const val MIN_MAX_SCALE = 8f
    const val HARD_MAX_SCALE = 12f

    const val DEFAULT_MAX_DECODE_DIM = 4096
    const val LOW_MEM_MAX_DECODE_DIM = 1600
    const val MAX_REGION_TILE_DIM = 2048
    /**
     * This is a Long so it can be compared with the Long pixel product in computeSafeSampleSize.
     */
    const val DEFAULT_MAX_DECODE_PIXELS = 4096L * 4096L
    const val FALLBACK_MAX_DECODE_DIM = 2048

    /**
     * Width and height are right minus left and bottom minus top, so right and bottom are
     * exclusive edges; PixelRect(0, 0, 0, 0) is invalid and serves as the empty result.
     */
    data class PixelRect(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    ) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
        val isValid: Boolean get() = right > left && bottom > top
    }

    /**
     * rawSourceRect is in stored-pixel coordinates for decoding, displayedOriginRect is in
     * orientation-corrected full-resolution pixels, and the four base floats place the decoded
     * tile over the base bitmap.
     */
    data class RegionRequest(
        val rawSourceRect: PixelRect,
        val displayedOriginRect: PixelRect,
        val baseBitmapLeft: Float,
        val baseBitmapTop: Float,
        val baseBitmapRight: Float,
        val baseBitmapBottom: Float,
        val sampleSize: Int
    )

    @JvmStatic
    fun isQuarterTurnOrientation(exifOrientation: Int): Boolean {
        /**
         * Orientations 5 to 8 each include a quarter turn, so the displayed axes are swapped
         * relative to the stored ones.
         */
        return exifOrientation == EXIF_ROTATE_90 ||
            exifOrientation == EXIF_ROTATE_270 ||
            exifOrientation == EXIF_TRANSPOSE ||
            exifOrientation == EXIF_TRANSVERSE
    }

    @JvmStatic
    fun displayedWidth(rawWidth: Int, rawHeight: Int, exifOrientation: Int): Int {
        // For example, a 4000x3000 raw image with orientation 6 is displayed 3000 pixels wide.
        return if (isQuarterTurnOrientation(exifOrientation)) rawHeight else rawWidth
    }

    @JvmStatic
    fun displayedHeight(rawWidth: Int, rawHeight: Int, exifOrientation: Int): Int {
        return if (isQuarterTurnOrientation(exifOrientation)) rawWidth else rawHeight
    }

    /**
     * 计算安全采样率：
     * - 先按最长边限制
     * - 再按像素总量限制（4096*4096 约束）
     */
    @JvmStatic
    fun computeSafeSampleSize(
        width: Int,
        height: Int,
        maxDim: Int = DEFAULT_MAX_DECODE_DIM,
        maxPixels: Long = DEFAULT_MAX_DECODE_PIXELS
    ): Int {
        // When any size is non-positive, the result is 1, meaning no subsampling.
        if (width <= 0 || height <= 0 || maxDim <= 0) return 1
        var sample = 1
        // Integer division is used here: for 10000x3000 with maxDim 4096, 10000 and 5000 are still
        // too large, and 2500 fits, so sample becomes 4.
        while (max(width, height) / sample > maxDim) {
            sample *= 2
        }
        // A non-positive maxPixels turns off the pixel-count limit.
        if (maxPixels <= 0L) return sample
        // The product is computed in Long; for 8000x8000, sample 2 gives 4000x4000, which is
        // 16,000,000 pixels and within the 16,777,216 budget, so sample stays 2.
        while (((width / sample).toLong() * (height / sample).toLong()) > maxPixels) {
            sample *= 2
        }
        return sample
    }

    /**
     * 大图动态 maxScale：
     * - 目标：让像素极限放大到约 2~3x 屏幕清晰度
     * - 约束到 [8, 12]
     */
    @JvmStatic
    fun computeDynamicMaxScale(
        displayedOrigWidth: Int,
        displayedOrigHeight: Int,
        viewWidth: Int,
        viewHeight: Int
    ): Float {
        if (displayedOrigWidth <= 0 || displayedOrigHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return MIN_MAX_SCALE
        }
        // minScale is the fit scale that shows the whole image in the view; for a 1080x1920 view
        // and a 6000x4000 image it is min(0.18, 0.48), which is 0.18.
        val minScale = min(
            viewWidth.toFloat() / displayedOrigWidth.toFloat(),
            viewHeight.toFloat() / displayedOrigHeight.toFloat()
        )
        if (minScale <= 0f) return MIN_MAX_SCALE
        val invMinScale = 1f / minScale
        // Continuing that example, 1 / 0.18 gives about 5.56, and times 2.5 gives 13.9, which is
        // capped at 12; a 1000x1000 image gives about 2.3, which is raised to 8.
        val target = (invMinScale * 2.5f).coerceAtLeast(MIN_MAX_SCALE)
        return target.coerceAtMost(HARD_MAX_SCALE)
    }

    /**
     * 把“方向显示坐标”映射回“原始存储坐标”。
     * 这是解码裁切前必须走的 mapping-first 一步。
     */
    @JvmStatic
    fun mapDisplayedRectToRawSourceRect(
        dispRect: PixelRect,
        rawWidth: Int,
        rawHeight: Int,
        exifOrientation: Int
    ): PixelRect {
        // Invalid input yields the empty rect, so callers only need to check isValid.
        if (rawWidth <= 0 || rawHeight <= 0 || !dispRect.isValid) {
            return PixelRect(0, 0, 0, 0)
        }
        val dw = displayedWidth(rawWidth, rawHeight, exifOrientation)
        val dh = displayedHeight(rawWidth, rawHeight, exifOrientation)

        // The rect is clamped to the displayed bounds, and right and bottom are kept at or beyond
        // left and top, so the width and height are never negative.
        val dl = dispRect.left.coerceIn(0, dw)
        val dt = dispRect.top.coerceIn(0, dh)
        val dr = dispRect.right.coerceIn(dl, dw)
        val db = dispRect.bottom.coerceIn(dt, dh)

        // Each branch inverts its orientation; with raw 4000x3000 and ROTATE_90, displayed
        // (0,0,100,200) maps to raw (0,2900,200,3000), which swaps a 100x200 rect into 200x100.
        val mapped = when (exifOrientation) {
            EXIF_ROTATE_90 -> PixelRect(
                left = dt,
                top = rawHeight - dr,
                right = db,
                bottom = rawHeight - dl
            )
            EXIF_ROTATE_270 -> PixelRect(
                left = rawWidth - db,
                top = dl,
                right = rawWidth - dt,
                bottom = dr
            )
            EXIF_ROTATE_180 -> PixelRect(
                left = rawWidth - dr,
                top = rawHeight - db,
                right = rawWidth - dl,
                bottom = rawHeight - dt
            )
            EXIF_TRANSPOSE -> PixelRect(
                left = dt,
                top = dl,
                right = db,
                bottom = dr
            )
            EXIF_TRANSVERSE -> PixelRect(
                left = rawWidth - db,
                top = rawHeight - dr,
                right = rawWidth - dt,
                bottom = rawHeight - dl
            )
            EXIF_FLIP_HORIZONTAL -> PixelRect(
                left = rawWidth - dr,
                top = dt,
                right = rawWidth - dl,
                bottom = db
            )
            EXIF_FLIP_VERTICAL -> PixelRect(
                left = dl,
                top = rawHeight - db,
                right = dr,
                bottom = rawHeight - dt
            )
            // Unknown orientation values fall through to the identity mapping, the same as
            // EXIF_NORMAL.
            EXIF_NORMAL -> PixelRect(dl, dt, dr, db)
            else -> PixelRect(dl, dt, dr, db)
        }

        // The rect is clamped again so that the mapped edges stay inside the raw image.
        val left = mapped.left.coerceIn(0, rawWidth)
        val top = mapped.top.coerceIn(0, rawHeight)
        val right = mapped.right.coerceIn(left, rawWidth)
        val bottom = mapped.bottom.coerceIn(top, rawHeight)
        return PixelRect(left, top, right, bottom)
    }

    /**
     * 从 ImageView 矩阵推导“当前可视 ROI”：
     * base(view) -> displayedOrigin(mapping) -> rawSource(mapping)
     */
    @JvmStatic
    fun computeViewportRegionRequest(
        viewWidth: Int,
        viewHeight: Int,
        baseBitmapWidth: Int,
        baseBitmapHeight: Int,
        matrixScaleX: Float,
        matrixScaleY: Float,
        matrixTransX: Float,
        matrixTransY: Float,
        rawWidth: Int,
        rawHeight: Int,
        exifOrientation: Int,
        currentZoom: Float
    ): RegionRequest? {
        // A null result means that no sharper region should be decoded.
        if (viewWidth <= 0 || viewHeight <= 0 || baseBitmapWidth <= 0 || baseBitmapHeight <= 0 || rawWidth <= 0 || rawHeight <= 0) return null
        if (matrixScaleX <= 0f || matrixScaleY <= 0f) return null

        val dw = displayedWidth(rawWidth, rawHeight, exifOrientation)
        val dh = displayedHeight(rawWidth, rawHeight, exifOrientation)
        if (dw <= 0 || dh <= 0) return null

        // 底图已经足够细，不需要补 ROI。
        if (baseBitmapWidth >= dw && baseBitmapHeight >= dh) return null
        // 未进入可视放大态时不补。
        if (currentZoom <= 1.05f && matrixScaleX <= 1.05f) return null

        // Inverting view = base * scale + trans gives the base-bitmap coordinates of the view
        // edges; with scale 3, transX -600 and a 1080-pixel view, the visible columns run from 200
        // to 560.
        val srcLeft = (0f - matrixTransX) / matrixScaleX
        val srcTop = (0f - matrixTransY) / matrixScaleY
        val srcRight = (viewWidth - matrixTransX) / matrixScaleX
        val srcBottom = (viewHeight - matrixTransY) / matrixScaleY

        val srcW = max(1f, srcRight - srcLeft)
        val srcH = max(1f, srcBottom - srcTop)
        // The 6% margin on each side, 21.6 pixels for a 360-pixel span, lets small pans stay
        // covered before it is clamped to the bitmap.
        val marginX = srcW * 0.06f
        val marginY = srcH * 0.06f
        val bl = (srcLeft - marginX).coerceIn(0f, baseBitmapWidth.toFloat())
        val bt = (srcTop - marginY).coerceIn(0f, baseBitmapHeight.toFloat())
        val br = (srcRight + marginX).coerceIn(bl, baseBitmapWidth.toFloat())
        val bb = (srcBottom + marginY).coerceIn(bt, baseBitmapHeight.toFloat())

        // This rejects slivers that are less than 2 base pixels across after clamping.
        if ((br - bl) < 2f || (bb - bt) < 2f) return null

        // dispScale converts base pixels into full-resolution displayed pixels; for example, a
        // 6000 displayed width over a 1500 base width gives 4.
        val dispScaleX = dw.toFloat() / baseBitmapWidth.toFloat()
        val dispScaleY = dh.toFloat() / baseBitmapHeight.toFloat()

        // Floor on the near edges and ceil on the far edges only ever widen the rect, so rounding
        // never loses coverage.
        val displayedOriginRect = PixelRect(
            left = floor(bl * dispScaleX).toInt().coerceIn(0, dw),
            top = floor(bt * dispScaleY).toInt().coerceIn(0, dh),
            right = ceil(br * dispScaleX).toInt().coerceIn(0, dw),
            bottom = ceil(bb * dispScaleY).toInt().coerceIn(0, dh)
        )
        if (!displayedOriginRect.isValid) return null

        val rawSourceRect = mapDisplayedRectToRawSourceRect(
            dispRect = displayedOriginRect,
            rawWidth = rawWidth,
            rawHeight = rawHeight,
            exifOrientation = exifOrientation
        )
        if (!rawSourceRect.isValid) return null

        // 按“目标显示尺寸”反推 sampleSize，避免超清解码超预算。
        val targetViewW = (displayedOriginRect.width.toFloat() / dispScaleX) * matrixScaleX
        val targetViewH = (displayedOriginRect.height.toFloat() / dispScaleY) * matrixScaleY
        val targetW = max(1, targetViewW.roundToInt())
        val targetH = max(1, targetViewH.roundToInt())
        val ratio = max(
            rawSourceRect.width.toFloat() / targetW.toFloat(),
            rawSourceRect.height.toFloat() / targetH.toFloat()
        )
        var sampleSize = 1
        // This takes the largest power of two not above ratio, so the decoded tile stays at least
        // as large as its on-screen size; a raw width of 1500 over 1125 gives a ratio of 1.33 and
        // a sample size of 1.
        while (sampleSize * 2 <= ratio) sampleSize *= 2
        // The decode-budget sample size wins whenever it is larger, which caps the tile at 4096 on
        // its longest side and at the pixel budget.
        sampleSize = max(
            sampleSize,
            computeSafeSampleSize(
                width = rawSourceRect.width,
                height = rawSourceRect.height,
                maxDim = DEFAULT_MAX_DECODE_DIM,
                maxPixels = DEFAULT_MAX_DECODE_PIXELS
            )
        )

        // 返回给 View 层的是“底图坐标系”的叠加区域。
        val baseLeft = displayedOriginRect.left / dispScaleX
        // These bounds come from the widened integer rect rather than from the earlier floats, so
        // the overlay lines up exactly with the pixels that are decoded.
        val baseTop = displayedOriginRect.top / dispScaleY
        val baseRight = displayedOriginRect.right / dispScaleX
        val baseBottom = displayedOriginRect.bottom / dispScaleY
        return RegionRequest(
            rawSourceRect = rawSourceRect,
            displayedOriginRect = displayedOriginRect,
            baseBitmapLeft = baseLeft,
            baseBitmapTop = baseTop,
            baseBitmapRight = baseRight,
            baseBitmapBottom = baseBottom,
            sampleSize = sampleSize
        )
    }
}
