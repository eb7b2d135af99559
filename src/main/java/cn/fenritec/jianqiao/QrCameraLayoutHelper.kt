/*
 * Picks a camera preview resolution and computes view geometry so the preview fills its container.
 * It also computes a centered scan region within a frame. Both preview functions treat a 90 or 270
 * degree orientation as swapping width and height, so callers should pass the same orientation to
 * each for consistent geometry.
 */
package cn.fenritec.jianqiao

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 扫码预览：分辨率选取与视口铺满（center-crop）计算。
 */
object QrCameraLayoutHelper {

    data class PreviewSize(val width: Int, val height: Int)

    data class CenterCropLayout(
        val viewWidth: Int,
        val viewHeight: Int,
        val scaleX: Float,
        val scaleY: Float,
        val translateX: Float,
        val translateY: Float
    )

    data class CropRect(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int
    )

    private const val PREFERRED_MIN_LONG = 960
    private const val PREFERRED_MAX_LONG = 1920
    private const val PREFERRED_MIN_SHORT = 540
    private const val IDEAL_LONG_EDGE = 1600.0

    @JvmStatic
    @JvmOverloads
    fun chooseBestPreviewSize(
        candidates: List<PreviewSize>?,
        containerW: Int,
        containerH: Int,
        displayOrientationDeg: Int = 90
    ): PreviewSize? {
        if (candidates.isNullOrEmpty()) return null
        val sizes = candidates.filter { it.width > 0 && it.height > 0 }
        if (sizes.isEmpty()) return null

        // Non-positive container sizes fall back to 1080x1920, which gives a targetRatio of
        // 0.5625.
        val w = if (containerW > 0) containerW else 1080
        val h = if (containerH > 0) containerH else 1920
        val targetRatio = w.toDouble() / h.toDouble()

        // Normalizes any degree value into 0..179, including negatives: -90 gives (-90+180)%180 =
        // 90, 270 gives 90 and 180 gives 0. Only a quarter turn swaps the axes.
        val rot = (displayOrientationDeg % 180 + 180) % 180
        val swapForPortrait = rot == 90

        fun ratioOf(s: PreviewSize): Double {
            val sw = if (swapForPortrait) s.height else s.width
            val sh = if (swapForPortrait) s.width else s.height
            return sw.toDouble() / sh.toDouble()
        }

        fun longEdge(s: PreviewSize): Int = maxOf(s.width, s.height)
        fun shortEdge(s: PreviewSize): Int = minOf(s.width, s.height)

        // Sizes with a long edge of 960..1920 and a short edge of at least 540 are preferred. If
        // none qualify, all valid sizes compete.
        val preferred = sizes.filter { s ->
            val le = longEdge(s)
            le in PREFERRED_MIN_LONG..PREFERRED_MAX_LONG && shortEdge(s) >= PREFERRED_MIN_SHORT
        }
        val pool = if (preferred.isNotEmpty()) preferred else sizes

        // The lowest score wins, and aspect mismatch weighs most. Example for a 1080x1920
        // container at 90 degrees: 1920x1080 has ratio 0.5625, so its score is only the edge
        // penalty 0.2*4 = 0.8. A 1600x1200 size scores 0.1875*120 = 22.5. On a tie, the earlier
        // candidate is kept.
        return pool.minByOrNull { s ->
            val ratioDiff = abs(ratioOf(s) - targetRatio)
            val longD = longEdge(s).toDouble()
            val edgePenalty = abs(longD - IDEAL_LONG_EDGE) / IDEAL_LONG_EDGE
            val lowResPenalty = if (longD < PREFERRED_MIN_LONG) (PREFERRED_MIN_LONG - longD) / 200.0 else 0.0
            // Long edges above 1920 add (long-1920)/400, weighted by 10. This can only occur when
            // no preferred size exists.
            val tooLow = if (longD > PREFERRED_MAX_LONG) (longD - PREFERRED_MAX_LONG) / 400.0 else 0.0
            ratioDiff * 120.0 + edgePenalty * 4.0 + lowResPenalty * 25.0 + tooLow * 10.0
        }
    }

    /**
     * center-crop：缩放铺满容器后居中裁切。
     */
    @JvmStatic
    @JvmOverloads
    fun computeCenterCropLayout(
        previewW: Int,
        previewH: Int,
        containerW: Int,
        containerH: Int,
        displayOrientationDeg: Int = 90
    ): CenterCropLayout {
        // Invalid sizes yield an identity layout sized to the container, with negative dimensions
        // clamped to 0.
        if (previewW <= 0 || previewH <= 0 || containerW <= 0 || containerH <= 0) {
            return CenterCropLayout(
                viewWidth = max(0, containerW),
                viewHeight = max(0, containerH),
                scaleX = 1f,
                scaleY = 1f,
                translateX = 0f,
                translateY = 0f
            )
        }

        val rot = (displayOrientationDeg % 180 + 180) % 180
        val swap = rot == 90
        val srcW = if (swap) previewH.toDouble() else previewW.toDouble()
        val srcH = if (swap) previewW.toDouble() else previewH.toDouble()
        // The larger factor makes the preview cover both axes, so one axis overflows. Example: a
        // 1920x1080 preview at 90 degrees is a 1080x1920 source. A 1080x2400 container gives scale
        // max(1, 1.25) = 1.25, scaled size 1350x2400, scaleX 1.25, scaleY 1 and translateX -135,
        // which centers the overflow.
        val scale = max(containerW / srcW, containerH / srcH)
        val scaledW = srcW * scale
        val scaledH = srcH * scale
        val scaleX = (scaledW / containerW.toDouble()).toFloat()
        val scaleY = (scaledH / containerH.toDouble()).toFloat()
        val translateX = ((containerW - scaledW) / 2.0).toFloat()
        val translateY = ((containerH - scaledH) / 2.0).toFloat()

        return CenterCropLayout(
            viewWidth = scaledW.roundToInt(),
            viewHeight = scaledH.roundToInt(),
            scaleX = scaleX,
            scaleY = scaleY,
            translateX = translateX,
            translateY = translateY
        )
    }

    /**
     * 画幅中心取 ZXing 扫描区（默认边长为短边的 78%），每边受画幅尺寸限制。
     */
    @JvmStatic
    @JvmOverloads
    fun computeCenterScanCrop(frameW: Int, frameH: Int, coverageRatio: Float = 0.78f): CropRect {
        if (frameW <= 0 || frameH <= 0) {
            return CropRect(0, 0, 0, 0)
        }
        // Out-of-range ratios are clamped to 0.4..1.0 before use.
        val ratio = coverageRatio.coerceIn(0.4f, 1.0f)
        // 基础边长再放大 1.15 倍，宽高分别限制在画幅内
        val base = max(1, (min(frameW, frameH) * ratio).roundToInt())
        // Example for a 1280x720 frame at 0.78: base is 562, boosted is 646, giving a 646x646 crop
        // at left 317, top 37. At ratio 1.0, boosted 828 is capped to the 720 height, so the crop
        // becomes 828x720 at left 226 and is no longer square.
        val boosted = max(base, (base * 1.15f).roundToInt())
        val sideW = min(frameW, boosted)
        val sideH = min(frameH, boosted)
        val left = max(0, (frameW - sideW) / 2)
        val top = max(0, (frameH - sideH) / 2)
        val cropW = min(sideW, frameW - left)
        val cropH = min(sideH, frameH - top)
        return CropRect(left, top, cropW, cropH)
    }
}
