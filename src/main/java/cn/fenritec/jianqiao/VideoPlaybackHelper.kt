/*
 * Pure helpers for a video player screen. They format times, map between playback positions and a
 * seek bar's integer range, fit the video inside its container, and choose button and error texts.
 * positionToSeekProgress and seekProgressToPositionMs are inverses over the same maxProgress. Both
 * clamp through clampPositionMs or coerceIn, so results stay within 0..duration and
 * 0..maxProgress.
 */
package cn.fenritec.jianqiao

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object VideoPlaybackHelper {
    const val DEFAULT_SEEK_MAX = 1000
    const val PROGRESS_POLL_INTERVAL_MS = 250L
    const val CONTROLS_AUTO_HIDE_MS = 3500L

    data class FittedSize(val width: Int, val height: Int)

    @JvmStatic
    fun formatDurationMs(ms: Long): String {
        /**
         * Negative input counts as zero and the sub-second part is truncated: 3725000 ms gives
         * "1:02:05" and 65000 ms gives "01:05".
         */
        val totalSec = (max(0L, ms) / 1000L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L
        return if (h > 0) {
            String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    @JvmStatic
    fun clampPositionMs(positionMs: Long, durationMs: Long): Long {
        // With an unknown duration (zero or less), only the lower bound is enforced.
        return if (durationMs <= 0L) {
            max(0L, positionMs)
        } else {
            positionMs.coerceIn(0L, durationMs)
        }
    }

    @JvmStatic
    fun formatProgressText(positionMs: Long, durationMs: Long): String {
        val duration = max(0L, durationMs)
        val current = clampPositionMs(positionMs, duration)
        return "${formatDurationMs(current)} / ${formatDurationMs(duration)}"
    }

    /**
     * 计算视频在容器中的等比缩放尺寸（object-fit: contain，fitCenter）。
     * 宽视频按容器宽度铺满；高视频按容器高度铺满。
     */
    @JvmStatic
    fun computeFittedVideoSize(videoW: Int, videoH: Int, containerW: Int, containerH: Int): FittedSize {
        if (containerW <= 0 || containerH <= 0) return FittedSize(0, 0)
        // An unknown video size fills the whole container.
        if (videoW <= 0 || videoH <= 0) return FittedSize(containerW, containerH)

        val videoAspect = videoW.toDouble() / videoH.toDouble()
        val containerAspect = containerW.toDouble() / containerH.toDouble()
        // Example: a 1920x1080 video in a 1000x1000 container has aspect 1.78 ≥ 1.0, so the height
        // is 1000 / 1.78 ≈ 563, giving 1000x563. The min and max calls keep the rounded side
        // between 1 and the container side.
        return if (videoAspect >= containerAspect) {
            val h = (containerW / videoAspect).roundToInt()
            FittedSize(containerW, min(containerH, max(1, h)))
        } else {
            val w = (containerH * videoAspect).roundToInt()
            FittedSize(min(containerW, max(1, w)), containerH)
        }
    }

    @JvmStatic
    fun positionToSeekProgress(positionMs: Long, durationMs: Long, maxProgress: Int = DEFAULT_SEEK_MAX): Int {
        if (durationMs <= 0L || maxProgress <= 0) return 0
        val clamped = clampPositionMs(positionMs, durationMs)
        val ratio = clamped.toDouble() / durationMs.toDouble()
        // Example: 30000 ms of 120000 ms with maxProgress 1000 gives 250.
        return (ratio * maxProgress).roundToInt().coerceIn(0, maxProgress)
    }

    @JvmStatic
    fun seekProgressToPositionMs(progress: Int, durationMs: Long, maxProgress: Int = DEFAULT_SEEK_MAX): Long {
        if (durationMs <= 0L || maxProgress <= 0) return 0L
        val safeProgress = progress.coerceIn(0, maxProgress)
        val ratio = safeProgress.toDouble() / maxProgress.toDouble()
        // Example: progress 250 of 1000 gives 0.25 × 120000 = 30000 ms.
        return (ratio * durationMs).roundToLong().coerceIn(0L, durationMs)
    }

    @JvmStatic
    fun resolvePlayButtonLabel(isPlaying: Boolean, isCompleted: Boolean): String {
        return when {
            isPlaying -> "暂停"
            isCompleted -> "重播"
            else -> "播放"
        }
    }

    @JvmStatic
    fun formatPlaybackErrorMessage(what: Int, extra: Int): String {
        // The extra code is matched first, and what is consulted only when extra matches none of
        // the listed values.
        val codecHint = when (extra) {
            -1010 -> "（编码格式不受当前设备支持）"
            -1007 -> "（视频文件封装异常或已损坏）"
            -1004 -> "（读取本地视频文件失败）"
            -110 -> "（解码准备超时）"
            else -> when (what) {
                100 -> "（系统媒体服务异常）"
                else -> ""
            }
        }
        return "当前设备暂不支持直接解码该视频$codecHint，请点击下方用其他应用打开"
    }
}
