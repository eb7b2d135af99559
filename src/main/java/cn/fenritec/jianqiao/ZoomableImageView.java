/*
 * Shows an image that zooms with pinch and double-tap and pans with a drag, all through one
 * Matrix. Once zoom passes about 1.03x, it also draws a sharper tile decoded from the original
 * file for only the visible area. Touch events go to ScaleListener and TapAndFlingListener, which
 * call applyZoom; applyZoom and drags keep the content in bounds with computeFixDelta and then
 * schedule a debounced region decode. triggerRegionDecode gets a source rectangle and sample size
 * from ImageZoomDecodeHelper and decodes on one background thread; a result reaches the screen
 * only if its regionRequestGen value is still current. Tiles appear only after
 * setOriginalImageSource has given an original file.
 */
package cn.fenritec.jianqiao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ZoomableImageView extends ImageView {

    /**
     * Zoom is measured relative to the fit-to-screen scale, so 1 means the whole image fits, and
     * applyZoom never goes below that.
     */
    private static final float MIN_SCALE = ImageZoomDecodeHelper.MIN_SCALE;
    /**
     * Each new zoom step restarts this delay, so a continuous pinch sends one decode after the
     * fingers settle rather than one per frame.
     */
    private static final long REGION_DEBOUNCE_MS = 70L;

    /**
     * Fired only on a clear horizontal fling while not zoomed in: a leftward fling calls next, a
     * rightward one calls previous.
     */
    public interface OnHorizontalSwipeListener {
        void onSwipeNext();
        void onSwipePrev();
    }

    /**
     * Positions the drawable through setImageMatrix and also maps the region tile in onDraw, so
     * the tile always moves with the base image.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for matrix.getValues, reused by fixTranslation and triggerRegionDecode on the
     * main thread to avoid allocating.
     */
    private final float[] matrixVals = new float[9];
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final Paint regionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused destination rectangle so onDraw does not allocate on every frame.
     */
    private final RectF regionDrawDstRect = new RectF();

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Created lazily by triggerRegionDecode and shut down by releaseResources; having a single
     * thread means decodes run one after another.
     */
    private ExecutorService regionExecutor;

    /**
     * Generation counter: every clear, release or new request increments it, and a decode result
     * is kept only if the value it captured still equals the current one.
     */
    private final AtomicInteger regionRequestGen = new AtomicInteger(0);
    /**
     * Guards regionDecoder, which the main thread closes while the decode thread creates it and
     * decodes from it.
     */
    private final Object decoderLock = new Object();

    private OnHorizontalSwipeListener swipeListener;

    private File originalFile;
    private BitmapRegionDecoder regionDecoder;
    /**
     * Once set, no decode is scheduled or started until setOriginalImageSource resets it for the
     * next image.
     */
    private volatile boolean regionDecoderFailed = false;
    /**
     * Raw pixel size of the original file before EXIF orientation is applied; 0 means unknown.
     */
    private int originalRawWidth = 0;
    private int originalRawHeight = 0;
    private int originalExifOrientation = ExifInterface.ORIENTATION_NORMAL;

    /**
     * The tile and its rectangle in displayed-drawable coordinates are set together on the main
     * thread and cleared together by clearRegionTile.
     */
    private Bitmap regionBitmap;
    private RectF regionBaseRect;

    /**
     * Scale that fits the drawable inside the view; applyZoom scales relative to it, so the matrix
     * scale is always baseScale times currentZoom.
     */
    private float baseScale = 1f;
    private float currentZoom = 1f;
    /**
     * Upper zoom limit recomputed by updateDynamicMaxScale; 8 applies until the view has a size.
     */
    private float maxScale = ImageZoomDecodeHelper.MIN_MAX_SCALE;

    private final PointF lastTouch = new PointF();
    private boolean dragging = false;

    /**
     * Kept as a single instance so removeCallbacks can cancel a pending debounced decode.
     */
    private final Runnable debouncedRegionTask = this::triggerRegionDecode;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        gestureDetector = new GestureDetector(context, new TapAndFlingListener(this));
    }

    public void setOnHorizontalSwipeListener(OnHorizontalSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOriginalImageSource(File file, int rawWidth, int rawHeight, int exifOrientation) {
        // 切换图片时先彻底清理上一张的区域解码资源（产生新请求号、移除回调、回收小瓦片、关闭解码器）。
        clearRegionTile();
        closeRegionDecoder();

        this.originalFile = file;
        // Negative sizes become 0 and a non-positive orientation counts as normal. The decoder
        // itself is opened later, on the decode thread.
        this.originalRawWidth = Math.max(0, rawWidth);
        this.originalRawHeight = Math.max(0, rawHeight);
        this.originalExifOrientation = exifOrientation <= 0 ? ExifInterface.ORIENTATION_NORMAL : exifOrientation;
        this.regionDecoderFailed = false;
        // Does nothing before layout; fitToScreen calls it again once the view has a size.
        updateDynamicMaxScale();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        clearRegionTile();
        super.setImageBitmap(bm);
        // Posted because the view may not be laid out yet; onSizeChanged also refits when the size
        // becomes known.
        post(this::fitToScreen);
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        clearRegionTile();
        super.setImageDrawable(drawable);
        post(this::fitToScreen);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) fitToScreen();
    }

    /**
     * View 从窗口移除时同步回收所有位图与解码器资源。
     */
    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }

    /**
     * 释放本控件持有的所有图像资源（区域瓦片位图、BitmapRegionDecoder、后台解码线程池）。
     * 既可被外部主动调用，也会在 onDetachedFromWindow 自动触发。
     */
    public void releaseResources() {
        uiHandler.removeCallbacks(debouncedRegionTask);
        regionRequestGen.incrementAndGet();
        clearRegionTile();
        closeRegionDecoder();
        // The field is cleared before shutdown, so the next triggerRegionDecode creates a fresh
        // executor.
        ExecutorService executor = regionExecutor;
        regionExecutor = null;
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Throwable ignore) {
            }
        }
    }

    public void resetZoom() {
        clearRegionTile();
        fitToScreen();
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void zoomByStep(float delta) {
        // The argument is passed to applyZoom as the absolute target zoom, not added to the
        // current one, and the view centre is the pivot.
        applyZoom(delta, getWidth() * 0.5f, getHeight() * 0.5f);
    }

    /**
     * Prefers the original file's size after EXIF orientation, so the limit follows the real
     * resolution; it falls back to the drawable's intrinsic size when no original is known.
     */
    private void updateDynamicMaxScale() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        int displayedW;
        int displayedH;
        if (originalRawWidth > 0 && originalRawHeight > 0) {
            displayedW = ImageZoomDecodeHelper.displayedWidth(originalRawWidth, originalRawHeight, originalExifOrientation);
            displayedH = ImageZoomDecodeHelper.displayedHeight(originalRawWidth, originalRawHeight, originalExifOrientation);
        } else {
            android.graphics.drawable.Drawable d = getDrawable();
            displayedW = d != null ? d.getIntrinsicWidth() : 0;
            displayedH = d != null ? d.getIntrinsicHeight() : 0;
        }
        maxScale = ImageZoomDecodeHelper.computeDynamicMaxScale(displayedW, displayedH, w, h);
    }

    private void fitToScreen() {
        android.graphics.drawable.Drawable drawable = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (drawable == null || vw <= 0 || vh <= 0) return;

        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;

        updateDynamicMaxScale();
        // Example: view 1080x1920, drawable 2000x1000 gives baseScale min(0.54, 1.92) = 0.54,
        // scaled size 1080x540, translation (0, 690), which centres the image vertically.
        baseScale = Math.min((float) vw / dw, (float) vh / dh);
        currentZoom = 1f;
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((vw - dw * baseScale) * 0.5f, (vh - dh * baseScale) * 0.5f);
        setImageMatrix(matrix);
        // The old tile no longer matches the reset view; clearing it also cancels pending decodes.
        clearRegionTile();
    }

    private void applyZoom(float newZoom, float pivotX, float pivotY) {
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) return;
        float clamped = Math.max(MIN_SCALE, Math.min(maxScale, newZoom));
        // Turns the absolute zoom into a relative postScale around the pivot. Example: currentZoom
        // 2, requested 10, maxScale 8 gives clamped 8 and factor 4.
        float factor = clamped / currentZoom;
        currentZoom = clamped;
        matrix.postScale(factor, factor, pivotX, pivotY);
        fixTranslation();
        setImageMatrix(matrix);
        // Near 1x the base drawable is sharp enough, so the tile is dropped instead of decoded.
        if (currentZoom <= 1.03f) {
            clearRegionTile();
        } else {
            scheduleRegionDecode();
        }
    }

    private void fixTranslation() {
        android.graphics.drawable.Drawable drawable = getDrawable();
        if (drawable == null) return;
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        int vw = getWidth();
        int vh = getHeight();
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) return;

        // Reads the current scale and translation, then shifts the matrix only when
        // computeFixDelta finds the content out of bounds on an axis.
        matrix.getValues(matrixVals);
        float tx = matrixVals[Matrix.MTRANS_X];
        float ty = matrixVals[Matrix.MTRANS_Y];
        float scaleX = matrixVals[Matrix.MSCALE_X];
        float scaleY = matrixVals[Matrix.MSCALE_Y];
        float contentWidth = dw * scaleX;
        float contentHeight = dh * scaleY;

        float fixX = computeFixDelta(tx, vw, contentWidth);
        float fixY = computeFixDelta(ty, vh, contentHeight);
        if (fixX != 0f || fixY != 0f) matrix.postTranslate(fixX, fixY);
    }

    /**
     * 进入放大态时安排局部高清重采样（带防抖）。
     * 实际解码请求会延迟约 70ms 才发出，缩放过程中连续触发会重置计时器，避免密集解码。
     */
    private void scheduleRegionDecode() {
        if (originalFile == null || regionDecoderFailed) return;
        uiHandler.removeCallbacks(debouncedRegionTask);
        uiHandler.postDelayed(debouncedRegionTask, REGION_DEBOUNCE_MS);
    }

    /**
     * 根据当前可视区域在原始坐标系中的位置构造区域解码请求，并提交到后台线程执行。
     * 换图、释放资源、控件 detach 都会通过 regionRequestGen 自增使旧请求直接作废。
     */
    private void triggerRegionDecode() {
        if (originalFile == null || regionDecoderFailed || getWidth() <= 0 || getHeight() <= 0) return;
        android.graphics.drawable.Drawable drawable = getDrawable();
        if (drawable == null) return;

        int displayedW = drawable.getIntrinsicWidth();
        int displayedH = drawable.getIntrinsicHeight();
        if (displayedW <= 0 || displayedH <= 0) return;

        matrix.getValues(matrixVals);
        float scaleX = matrixVals[Matrix.MSCALE_X];
        float scaleY = matrixVals[Matrix.MSCALE_Y];
        float tx = matrixVals[Matrix.MTRANS_X];
        float ty = matrixVals[Matrix.MTRANS_Y];

        ImageZoomDecodeHelper.RegionRequest request = ImageZoomDecodeHelper.computeViewportRegionRequest(
                getWidth(), getHeight(), displayedW, displayedH,
                scaleX, scaleY, tx, ty,
                originalRawWidth, originalRawHeight,
                originalExifOrientation, currentZoom);
        // A null request returns without bumping the generation, so the current tile stays.
        if (request == null) return;

        // The new generation makes any earlier in-flight decode stale; file and orientation are
        // copied to locals so the task does not read fields that may change.
        int requestId = regionRequestGen.incrementAndGet();
        File file = originalFile;
        int exifOrientation = originalExifOrientation;
        ExecutorService executor = regionExecutor;
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
            regionExecutor = executor;
        }
        try {
            executor.execute(() -> decodeRegionInBackground(requestId, file, request, exifOrientation));
        } catch (Throwable ignore) {
        }
    }

    /**
     * 后台线程执行 BitmapRegionDecoder.decodeRegion，完成 EXIF 几何校正后回到主线程刷新瓦片。
     * 全程带 generation 校验：换图、回收或更新的视口请求会让本次解码结果被丢弃，避免旧画面误渲染。
     */
    private void decodeRegionInBackground(int requestId, File file, ImageZoomDecodeHelper.RegionRequest request, int exifOrientation) {
        // Exits before opening the decoder when a newer request arrived while this one waited in
        // the queue.
        if (requestId != regionRequestGen.get()) return;
        Bitmap decoded = null;
        try {
            BitmapRegionDecoder decoder = ensureRegionDecoder(file, requestId);
            if (decoder == null || decoder.isRecycled() || requestId != regionRequestGen.get()) return;

            ImageZoomDecodeHelper.PixelRect src = request.getRawSourceRect();
            Rect decodeRect = new Rect(src.getLeft(), src.getTop(), src.getRight(), src.getBottom());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, request.getSampleSize());
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try {
                // Decodes through the field under the lock, not the local, so closeRegionDecoder
                // cannot recycle the decoder mid-decode.
                synchronized (decoderLock) {
                    if (regionDecoder != null && !regionDecoder.isRecycled()) {
                        decoded = regionDecoder.decodeRegion(decodeRect, options);
                    }
                }
            } catch (OutOfMemoryError oom) {
                // On OutOfMemoryError, retries once with double the sample size (at least 2) and
                // 16-bit pixels, e.g. sample 4 becomes 8. A second failure reaches the outer
                // catch.
                options.inSampleSize = Math.max(2, options.inSampleSize * 2);
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                synchronized (decoderLock) {
                    if (regionDecoder != null && !regionDecoder.isRecycled()) {
                        decoded = regionDecoder.decodeRegion(decodeRect, options);
                    }
                }
            }

            // The region is read in raw file orientation, so it is rotated or flipped here to
            // match the displayed image.
            if (decoded != null && exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
                Bitmap oriented = applyExifTransform(decoded, exifOrientation);
                if (oriented != null && oriented != decoded) {
                    decoded.recycle();
                    decoded = oriented;
                }
            }
        } catch (Throwable t) {
            // Any failure turns off region decoding for this image while the base drawable stays
            // visible; a stale request's failure leaves a newer image alone.
            if (requestId == regionRequestGen.get()) regionDecoderFailed = true;
            if (decoded != null && !decoded.isRecycled()) decoded.recycle();
            return;
        }

        if (decoded == null) return;

        Bitmap finalDecoded = decoded;
        // Target rectangle in base-bitmap coordinates; onDraw maps it through the matrix at draw
        // time, so later pans and zooms move the tile without a new decode.
        RectF dst = new RectF(
                request.getBaseBitmapLeft(),
                request.getBaseBitmapTop(),
                request.getBaseBitmapRight(),
                request.getBaseBitmapBottom());
        // 区域解码经过防抖 + 后台线程，回主线程时这次请求可能早已被新一次取代；
        // 为避免把过期瓦片覆盖上去，这里再校验一次 generation 和 attached 状态，失败则直接回收。
        uiHandler.post(() -> {
            if (requestId != regionRequestGen.get() || !isAttachedToWindow()) {
                if (!finalDecoded.isRecycled()) finalDecoded.recycle();
                return;
            }
            Bitmap old = regionBitmap;
            regionBitmap = finalDecoded;
            regionBaseRect = dst;
            invalidate();
            // The old tile is recycled only after the field points at the new one, so onDraw never
            // reads a recycled tile.
            if (old != null && old != finalDecoded && !old.isRecycled()) {
                old.recycle();
            }
        });
    }

    /**
     * Opens the decoder once per image and reuses it. Returns null for a missing file, for a
     * request that a newer one or an image switch made stale (so no decoder for an old file is
     * kept), or on failure, which also sets regionDecoderFailed.
     */
    private BitmapRegionDecoder ensureRegionDecoder(File file, int requestId) {
        synchronized (decoderLock) {
            if (regionDecoder != null && !regionDecoder.isRecycled()) return regionDecoder;
            if (file == null || !file.isFile() || requestId != regionRequestGen.get()) return null;
            try {
                regionDecoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
                return regionDecoder;
            } catch (Throwable t) {
                regionDecoderFailed = true;
                return null;
            }
        }
    }

    private void closeRegionDecoder() {
        synchronized (decoderLock) {
            if (regionDecoder != null) {
                try {
                    if (!regionDecoder.isRecycled()) regionDecoder.recycle();
                } catch (Throwable ignore) {
                }
                regionDecoder = null;
            }
        }
    }

    /**
     * Runs on the main thread; bumping the generation makes any pending result posted from the
     * decode thread recycle its bitmap instead of installing it.
     */
    private void clearRegionTile() {
        uiHandler.removeCallbacks(debouncedRegionTask);
        regionRequestGen.incrementAndGet();
        Bitmap old = regionBitmap;
        regionBitmap = null;
        regionBaseRect = null;
        if (old != null && !old.isRecycled()) old.recycle();
    }

    /**
     * Builds the rotation or flip for the EXIF tag and returns a new bitmap; for normal or unknown
     * tags, or if creation throws, it returns src itself, which the caller detects by identity.
     */
    private static Bitmap applyExifTransform(Bitmap src, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.postScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.postRotate(90);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.postRotate(270);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(270);
                break;
            default:
                return src;
        }
        try {
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        } catch (Throwable ignore) {
            return src;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap rb = regionBitmap;
        RectF rr = regionBaseRect;
        // Both fields are read into locals once, and drawing is skipped unless the tile and its
        // rectangle are both present and the tile is not recycled.
        if (rb == null || rb.isRecycled() || rr == null) return;
        regionDrawDstRect.set(rr);
        matrix.mapRect(regionDrawDstRect);
        canvas.drawBitmap(rb, null, regionDrawDstRect, regionPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before panning is handled; returning true keeps the
        // gesture with this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragging = true;
                updateParentIntercept();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Picks the pointer that stays down: index 1 if index 0 lifted, otherwise index 0,
                // so the drag goes on from that finger without a jump.
                int remain = event.getActionIndex() == 0 ? 1 : 0;
                if (remain < event.getPointerCount()) {
                    lastTouch.set(event.getX(remain), event.getY(remain));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger, outside a pinch and while zoomed in; otherwise
                // lastTouch still follows the finger so the next pan starts without a jump.
                if (dragging && !scaleDetector.isInProgress() && currentZoom > 1.01f && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;
                    matrix.postTranslate(dx, dy);
                    fixTranslation();
                    setImageMatrix(matrix);
                    lastTouch.set(event.getX(), event.getY());
                } else {
                    lastTouch.set(event.getX(), event.getY());
                }
                updateParentIntercept();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Decodes after the finger lifts so the tile covers the area reached by panning.
                if (currentZoom > 1.03f) scheduleRegionDecode();
                break;
            default:
                break;
        }
        return true;
    }

    private void updateParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            // While zoomed or pinching, the parent is asked not to intercept, so a pan is not
            // taken over as a parent scroll.
            parent.requestDisallowInterceptTouchEvent(currentZoom > 1.01f || scaleDetector.isInProgress());
        }
    }

    private static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final ZoomableImageView view;

        ScaleListener(ZoomableImageView view) {
            this.view = view;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            // Ignores NaN, infinite or non-positive factors, which would corrupt currentZoom and
            // the matrix.
            if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0f) return false;
            view.applyZoom(view.currentZoom * scale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private static final class TapAndFlingListener extends GestureDetector.SimpleOnGestureListener {
        private final ZoomableImageView view;

        TapAndFlingListener(ZoomableImageView view) {
            this.view = view;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggle: above 1.05x it returns to fit; otherwise it zooms to 3x at the tap point,
            // still clamped to maxScale.
            if (view.currentZoom > 1.05f) view.resetZoom();
            else view.applyZoom(ImageZoomDecodeHelper.DOUBLE_TAP_ZOOM, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            if (view.swipeListener == null || view.currentZoom > 1.03f || e1 == null || e2 == null) return false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Needs horizontal distance above 1.3 times vertical, above 100 px, and horizontal
            // speed above 300 px/s. Example: dx -250, dy 80, vX -900 passes all three and calls
            // onSwipeNext.
            if (Math.abs(dx) > Math.abs(dy) * 1.3f && Math.abs(dx) > 100f && Math.abs(vX) > 300f) {
                if (dx < 0f) view.swipeListener.onSwipeNext();
                else view.swipeListener.onSwipePrev();
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the shift to add to the translation. Content no larger than the view is centred;
     * larger content must cover the view, so translate stays in [view - content, 0]. Example: view
     * 1000, content 1500: translate 100 gives -100, translate -700 gives -500 - (-700) = 200.
     */
    private float computeFixDelta(float translate, float view, float content) {
        if (content <= view) return (view - content) * 0.5f - translate;
        float min = view - content;
        if (translate < min) return min - translate;
        if (translate > 0f) return -translate;
        return 0f;
    }
}
