/*
 * Pulls QR text out of a single luminance frame or an ARGB image by running ZXing's QRCodeReader
 * over a fixed sequence of candidate images and returning the first non-blank hit. Candidates are
 * tried from cheapest and most likely to most expensive: a centre crop, the full frame, 2× and 4×
 * box-downsampled copies, 90° clockwise rotations, and finally inverted luminance. The ARGB entry
 * point tries the colour source directly, then converts to a Y byte plane and reuses the grayscale
 * pipeline. One reader instance is shared across all attempts in a call and reset after each, and
 * all hints come from one immutable map.
 */
package cn.fenritec.jianqiao;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 从预览帧（灰度字节）或整图（ARGB 像素）中提取 QR 文本。
 * 串联 ZXing QRCodeReader：中心裁剪 → 整帧 → 2×/4× 降采样 → 旋转 90° → 反色二值化。
 * 任一候选命中即返回；全部未中返回 null。
 */
public final class QrDecoder {

    /**
     * Immutable decode hints shared by every decode attempt; the class keeps no other static
     * state.
     */
    private static final Map<DecodeHintType, Object> HINTS;

    static {
        // TRY_HARDER trades speed for accuracy, and CHARACTER_SET makes byte-mode content decode
        // as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        HINTS = Collections.unmodifiableMap(hints);
    }

    private QrDecoder() {
    }

    /** 解码 YUV 单帧（仅 Y 通道灰度）。null/尺寸不足返回 null。 */
    public static String decodeGrayscale(byte[] data, int width, int height) {
        // Also requires at least width*height bytes, so a frame that carries chroma planes after
        // the Y plane is accepted and only its Y bytes are read.
        if (data == null || width < 21 || height < 21 || data.length < width * height) return null;
        // A single reader serves every candidate below; each attempt resets it in a finally block.
        QRCodeReader reader = new QRCodeReader();

        // 优先试中心裁剪
        QrCameraLayoutHelper.CropRect center = QrCameraLayoutHelper.computeCenterScanCrop(width, height, 0.78f);
        // The crop is used only when it is still at least 21 pixels each way and is actually
        // smaller than the frame; otherwise it would just repeat the full-frame attempt.
        if (center.getWidth() >= 21 && center.getHeight() >= 21
                && (center.getWidth() < width || center.getHeight() < height)) {
            // The crop rectangle must lie inside the frame, or ZXing's PlanarYUVLuminanceSource
            // throws IllegalArgumentException, which is not caught here.
            PlanarYUVLuminanceSource cropSource = new PlanarYUVLuminanceSource(
                    data, width, height,
                    center.getLeft(), center.getTop(), center.getWidth(), center.getHeight(),
                    false);
            String cropped = tryDecodeHybridOnly(reader, cropSource);
            if (cropped != null) return cropped;
        }

        // 整帧原始尺寸尝试
        PlanarYUVLuminanceSource fullSource = new PlanarYUVLuminanceSource(
                data, width, height, 0, 0, width, height, false);
        // At full size only the hybrid binarizer is tried now; the global one is deferred until
        // after the cheaper downsampled attempts.
        String full = tryDecodeHybridOnly(reader, fullSource);
        if (full != null) return full;

        // 2× 降采样后再试
        byte[] half = null;
        // Integer halving drops an odd last row or column, matching what downsample2xBox produces.
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // The halved image must keep at least 42 pixels each way, so the source must be at least
        // 84×84; if not, `half` stays null and later steps fall back to the original frame.
        if (halfWidth >= 42 && halfHeight >= 42) {
            half = downsample2xBox(data, width, height);
            LuminanceSource halfSrc = new PlanarYUVLuminanceSource(
                    half, halfWidth, halfHeight, 0, 0, halfWidth, halfHeight, false);
            // 半尺寸下 hybrid + global 都试
            String halfRes = tryDecodeBothBinarizers(reader, halfSrc);
            if (halfRes != null) return halfRes;

            // 大尺寸帧再做 4× 降采样
            int quarterWidth = halfWidth / 2;
            int quarterHeight = halfHeight / 2;
            // Needs a half image of at least 168 pixels each way and a longer side of at least
            // 1200: 1920×1080 gives a 480×270 quarter, while 640×480 is skipped.
            if (quarterWidth >= 84 && quarterHeight >= 84
                    && Math.max(width, height) >= 1200) {
                byte[] quarter = downsample2xBox(half, halfWidth, halfHeight);
                LuminanceSource quarterSrc = new PlanarYUVLuminanceSource(
                        quarter, quarterWidth, quarterHeight,
                        0, 0, quarterWidth, quarterHeight, false);
                String quarterRes = tryDecodeBothBinarizers(reader, quarterSrc);
                if (quarterRes != null) return quarterRes;
            }
        }

        // global 二值化给一次原尺寸全图机会
        String global = tryDecodeGlobalOnly(reader, fullSource);
        // This is the global-binarizer pass on the full frame that the hybrid-only attempt above
        // left out.
        if (global != null) return global;

        // 旋转兜底
        byte[] preProcessed = (half != null) ? half : data;
        // Rotation uses the half image when one exists, so large frames are rotated at a quarter
        // of the cost.
        int preWidth = (half != null) ? halfWidth : width;
        int preHeight = (half != null) ? halfHeight : height;
        // Rotating swaps the dimensions, so the rotated width is the old height and vice versa.
        byte[] rotated = rotate90Clockwise(preProcessed, preWidth, preHeight);
        int rotatedWidth = preHeight;
        int rotatedHeight = preWidth;
        PlanarYUVLuminanceSource rotatedSource = new PlanarYUVLuminanceSource(
                rotated, rotatedWidth, rotatedHeight, 0, 0, rotatedWidth, rotatedHeight, false);
        String rotatedResult = tryDecodeBothBinarizers(reader, rotatedSource);
        if (rotatedResult != null) return rotatedResult;

        // 已降采样时，对不超过 1280×960 的原尺寸帧再旋转一次
        if (half != null && width * height <= 1280 * 960) {
            // Runs only when a half image exists and the frame has at most 1228800 pixels:
            // 1280×960 qualifies, 1920×1080 does not.
            byte[] rotatedFull = rotate90Clockwise(data, width, height);
            String rotatedFullResult = tryDecodeBothBinarizers(
                    reader,
                    new PlanarYUVLuminanceSource(rotatedFull, height, width, 0, 0, height, width, false));
            if (rotatedFullResult != null) return rotatedFullResult;
        }

        // 反色（黑底白码）
        PlanarYUVLuminanceSource invertSrc;
        // With a half image, the inverted pass uses it; otherwise it inverts the full-frame source
        // already built above.
        if (half != null) {
            invertSrc = new PlanarYUVLuminanceSource(
                    half, halfWidth, halfHeight, 0, 0, halfWidth, halfHeight, false);
        } else {
            invertSrc = fullSource;
        }
        // invert() flips every luminance value so light-on-dark codes binarize like ordinary
        // dark-on-light ones.
        LuminanceSource invertedSource = invertSrc.invert();
        String inverted = tryDecodeBothBinarizers(reader, invertedSource);
        if (inverted != null) return inverted;

        // 反色全图（半尺寸版本反色未命中时）
        if (half != null) {
            // The inverted full frame is tried only when the inverted pass above used the half
            // image; without a half image that pass already covered the full frame.
            String inverseFull = tryDecodeHybridOnly(reader, fullSource.invert());
            if (inverseFull != null) return inverseFull;
        }
        return null;
    }

    /** 解码 ARGB 整图。 */
    public static String decodeArgb(int[] argb, int width, int height) {
        // Same size and length guards as decodeGrayscale, with the length counted in pixels, not
        // bytes.
        if (argb == null || width < 21 || height < 21 || argb.length < width * height) return null;
        QRCodeReader reader = new QRCodeReader();

        // 先按原分辨率直试
        RGBLuminanceSource rgbSource = new RGBLuminanceSource(width, height, argb);
        // RGBLuminanceSource computes its own luminance from the packed pixels, so this attempt
        // can succeed where the integer conversion below differs slightly.
        String original = tryDecodeBothBinarizers(reader, rgbSource);
        if (original != null) return original;

        // 退化为灰度后走 decodeGrayscale 完整流水线
        byte[] grey = argbToGrayscale(argb, width, height);
        // The whole grayscale cascade runs next, so a miss here repeats a full-frame attempt on
        // the converted plane before any cropping, scaling or rotation.
        return decodeGrayscale(grey, width, height);
    }

    /**
     * Hybrid first, then global histogram; returns null only when both miss.
     */
    private static String tryDecodeBothBinarizers(QRCodeReader reader, LuminanceSource src) {
        String hybrid = tryDecodeHybridOnly(reader, src);
        if (hybrid != null) return hybrid;
        return tryDecodeGlobalOnly(reader, src);
    }

    /**
     * ReaderException covers ZXing's not-found, checksum and format failures; each is treated as a
     * miss, not an error.
     */
    private static String tryDecodeHybridOnly(QRCodeReader reader, LuminanceSource src) {
        try {
            Result r = reader.decode(new BinaryBitmap(new HybridBinarizer(src)), HINTS);
            return extractCleanText(r);
        } catch (ReaderException ignored) {
            return null;
        } finally {
            // The reset runs after both success and failure so the shared reader starts clean for
            // the next candidate.
            reader.reset();
        }
    }

    private static String tryDecodeGlobalOnly(QRCodeReader reader, LuminanceSource src) {
        try {
            Result r = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(src)), HINTS);
            return extractCleanText(r);
        } catch (ReaderException ignored) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Blank or whitespace-only text counts as a miss, so the caller's cascade keeps trying other
     * candidates.
     */
    private static String extractCleanText(Result result) {
        if (result == null) return null;
        String text = result.getText();
        if (text == null) return null;
        text = text.trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Averages each 2×2 block into one byte; the source must hold at least width*height bytes, and
     * an odd last row or column is ignored.
     */
    private static byte[] downsample2xBox(byte[] src, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        byte[] dst = new byte[halfWidth * halfHeight];
        for (int y = 0; y < halfHeight; ++y) {
            int row0 = (y * 2) * width;
            int row1 = (y * 2 + 1) * width;
            int outRow = y * halfWidth;
            for (int x = 0; x < halfWidth; ++x) {
                int sx = x * 2;
                int s = (src[row0 + sx] & 0xFF) + (src[row0 + sx + 1] & 0xFF)
                        + (src[row1 + sx] & 0xFF) + (src[row1 + sx + 1] & 0xFF);
                // Adding 2 before the shift rounds to nearest: 10+11+12+13 = 46, then (46+2)>>>2 =
                // 12.
                dst[outRow + x] = (byte) ((s + 2) >>> 2);
            }
        }
        return dst;
    }

    /**
     * Source pixel (row, col) lands at row col, column height-1-row of a height-wide output; in a
     * 3×2 image the top-left pixel goes to index 1, the top-right of the 2-wide result.
     */
    private static byte[] rotate90Clockwise(byte[] src, int width, int height) {
        byte[] dst = new byte[width * height];
        for (int row = 0; row < height; ++row) {
            int srcRow = row * width;
            int dstCol = height - 1 - row;
            for (int col = 0; col < width; ++col) {
                // Output rows are `height` bytes wide because width and height swap after
                // rotation.
                dst[col * height + dstCol] = src[srcRow + col];
            }
        }
        return dst;
    }

    /**
     * Alpha is ignored; only the red, green and blue bytes of each packed pixel are used.
     */
    private static byte[] argbToGrayscale(int[] argb, int width, int height) {
        int total = width * height;
        byte[] grey = new byte[total];
        for (int i = 0; i < total; ++i) {
            int px = argb[i];
            int r = (px >>> 16) & 0xFF;
            int g = (px >>> 8) & 0xFF;
            int b = px & 0xFF;
            // Y 公式（ITU-R BT.601）
            int y = (r * 77 + g * 150 + b * 29) >>> 8;
            // The weights sum to 256, so white (255,255,255) gives (255*256)>>>8 = 255, and the
            // result always fits in one unsigned byte.
            grey[i] = (byte) y;
        }
        return grey;
    }
}
