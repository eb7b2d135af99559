/*
 * Draws a fixed set of small line icons straight onto a Canvas, so no image resources are needed.
 * The create factory builds an IconView for one icon type constant. On every draw the view fits
 * the largest square into its padded area and hands it to one private draw routine. All routines
 * share a stroke paint for outlines, a fill paint for dots, and one reusable Path and RectF.
 * Shapes are given as fractions of the square's side, so icons scale with the view.
 */
package cn.fenritec.jianqiao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 统一图标，只通过 Canvas 本地绘制。
 */
public final class UiIcons {
    /**
     * Icon type codes accepted by create; any other value leaves the view blank.
     */
    public static final int ICON_SEARCH = 1;
    public static final int ICON_PLUS_CIRCLE = 2;
    public static final int ICON_BACK = 3;
    public static final int ICON_MORE = 4;
    public static final int ICON_NAV_MSG = 5;
    public static final int ICON_NAV_CONFIG = 6;
    public static final int ICON_GALLERY = 7;
    public static final int ICON_VIDEO = 8;
    public static final int ICON_FOLDER = 9;
    public static final int ICON_CHEVRON_RIGHT = 10;
    public static final int ICON_CLOSE = 11;
    public static final int ICON_CAMERA = 12;

    private UiIcons() {
    }

    /**
     * The color goes to both paints; strokeDp is a line width in dp, converted to pixels once here
     * through UiTheme.dpf.
     */
    public static IconView create(Context context, int iconType, int color, float strokeDp) {
        return new IconView(context, iconType, color, strokeDp);
    }

    public static final class IconView extends View {
        private final int iconType;
        private final float strokeDp;
        /**
         * Round caps and joins give the outlines soft ends; the fill paint is used only for the
         * solid dots in the more, gallery and camera icons.
         */
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Scratch objects reused on every draw so onDraw allocates nothing; each routine resets
         * path or sets rect first because they still hold the previous frame's shape.
         */
        private final Path path = new Path();
        private final RectF rect = new RectF();

        public IconView(Context context, int iconType, int color, float strokeDp) {
            super(context);
            this.iconType = iconType;
            this.strokeDp = strokeDp;
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(UiTheme.dpf(context, strokeDp));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
        }

        /**
         * Both paints change together so outline and dot parts keep one color, and invalidate
         * schedules the redraw.
         */
        public void setIconColor(int color) {
            strokePaint.setColor(color);
            fillPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Before layout, or when padding exceeds the view size, these are zero or negative and
            // nothing is drawn.
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            if (w <= 0 || h <= 0) {
                return;
            }
            // The square's side is the shorter content dimension, so icons never stretch: a 100x60
            // view without padding gives size 60, center (50, 30) and top-left (l, t) of (20, 0).
            float size = Math.min(w, h);
            float cx = getPaddingLeft() + w * 0.5f;
            float cy = getPaddingTop() + h * 0.5f;
            float l = cx - size * 0.5f;
            float t = cy - size * 0.5f;

            // Symmetric icons are positioned from the center point, the rest from the square's
            // top-left corner.
            switch (iconType) {
                case ICON_SEARCH:
                    drawSearch(canvas, l, t, size);
                    break;
                case ICON_PLUS_CIRCLE:
                    drawPlusCircle(canvas, cx, cy, size);
                    break;
                case ICON_BACK:
                    drawBack(canvas, cx, cy, size);
                    break;
                case ICON_CHEVRON_RIGHT:
                    drawChevronRight(canvas, cx, cy, size);
                    break;
                case ICON_CLOSE:
                    drawClose(canvas, cx, cy, size);
                    break;
                case ICON_MORE:
                    drawMore(canvas, cx, cy, size);
                    break;
                case ICON_NAV_MSG:
                    drawNavMsg(canvas, cx, cy, size);
                    break;
                case ICON_NAV_CONFIG:
                    drawNavConfig(canvas, cx, cy, size);
                    break;
                case ICON_GALLERY:
                    drawGallery(canvas, l, t, size);
                    break;
                case ICON_VIDEO:
                    drawVideo(canvas, l, t, size);
                    break;
                case ICON_FOLDER:
                    drawFolder(canvas, l, t, size);
                    break;
                case ICON_CAMERA:
                    drawCamera(canvas, l, t, size);
                    break;
                default:
                    break;
            }
        }

        /**
         * The handle starts r*0.72 along both axes, about 1.02 r from the lens center since 0.72
         * times root two is just over one, so it begins right at the rim and runs to 86% of the
         * side.
         */
        private void drawSearch(Canvas canvas, float l, float t, float size) {
            float r = size * 0.30f;
            float cx = l + size * 0.43f;
            float cy = t + size * 0.43f;
            canvas.drawCircle(cx, cy, r, strokePaint);
            float d = r * 0.72f;
            canvas.drawLine(cx + d, cy + d, l + size * 0.86f, t + size * 0.86f, strokePaint);
        }

        /**
         * The plus arms are 48% of the radius: at size 48 the radius is 19.68 px and each arm
         * about 9.45 px.
         */
        private void drawPlusCircle(Canvas canvas, float cx, float cy, float size) {
            float r = size * 0.41f;
            canvas.drawCircle(cx, cy, r, strokePaint);
            float arm = r * 0.48f;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, strokePaint);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, strokePaint);
        }

        /**
         * Left-pointing chevron 32% of the side wide and 60% tall; the path stays open so only the
         * two arms are stroked.
         */
        private void drawBack(Canvas canvas, float cx, float cy, float size) {
            float w = size * 0.16f;
            float h = size * 0.30f;
            path.reset();
            path.moveTo(cx + w, cy - h);
            path.lineTo(cx - w, cy);
            path.lineTo(cx + w, cy + h);
            canvas.drawPath(path, strokePaint);
        }

        /**
         * Mirror of the back chevron, slightly smaller at 30% wide and 54% tall.
         */
        private void drawChevronRight(Canvas canvas, float cx, float cy, float size) {
            float w = size * 0.15f;
            float h = size * 0.27f;
            path.reset();
            path.moveTo(cx - w, cy - h);
            path.lineTo(cx + w, cy);
            path.lineTo(cx - w, cy + h);
            canvas.drawPath(path, strokePaint);
        }

        private void drawClose(Canvas canvas, float cx, float cy, float size) {
            float arm = size * 0.24f;
            canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, strokePaint);
            canvas.drawLine(cx + arm, cy - arm, cx - arm, cy + arm, strokePaint);
        }

        /**
         * The radius has a 2 px floor so tiny views still show dots: size 20 gives 1.7 px, raised
         * to 2, while size 48 gives 4.08 px.
         */
        private void drawMore(Canvas canvas, float cx, float cy, float size) {
            float r = Math.max(2f, size * 0.085f);
            float gap = size * 0.28f;
            canvas.drawCircle(cx - gap, cy, r, fillPaint);
            canvas.drawCircle(cx, cy, r, fillPaint);
            canvas.drawCircle(cx + gap, cy, r, fillPaint);
        }

        /**
         * The bubble is an ellipse 78% wide and 66% tall, lifted by 4% of the side to leave room
         * for the tail.
         */
        private void drawNavMsg(Canvas canvas, float cx, float cy, float size) {
            float bw = size * 0.39f;
            float bh = size * 0.33f;
            float y = cy - size * 0.04f;
            rect.set(cx - bw, y - bh, cx + bw, y + bh);
            path.reset();
            // Canvas angles run clockwise from 3 o'clock, so the arc starts at 130 degrees, lower
            // left, and sweeps 325 degrees to end at 95 degrees near the bottom; lineTo goes out
            // to the tail tip and close returns to the arc start, forming the tail in the 35
            // degree gap.
            path.addArc(rect, 130f, 325f);
            path.lineTo(cx - bw * 0.72f, y + bh + size * 0.13f);
            path.close();
            canvas.drawPath(path, strokePaint);
        }

        /**
         * A hub circle, a ring at 29% of the side, and eight teeth stroked outward from the ring
         * to 41%.
         */
        private void drawNavConfig(Canvas canvas, float cx, float cy, float size) {
            float innerR = size * 0.29f;
            float outerR = size * 0.41f;
            canvas.drawCircle(cx, cy, size * 0.15f, strokePaint);
            canvas.drawCircle(cx, cy, innerR, strokePaint);
            for (int i = 0; i < 8; i++) {
                double a = Math.toRadians(i * 45.0);
                float sx = (float) Math.cos(a);
                float sy = (float) Math.sin(a);
                canvas.drawLine(cx + sx * innerR, cy + sy * innerR, cx + sx * outerR, cy + sy * outerR, strokePaint);
            }
        }

        /**
         * Frame inset by 12% of the side on every edge.
         */
        private void drawGallery(Canvas canvas, float l, float t, float size) {
            float m = size * 0.12f;
            rect.set(l + m, t + m, l + size - m, t + size - m);
            canvas.drawRoundRect(rect, size * 0.14f, size * 0.14f, strokePaint);
            canvas.drawCircle(l + size * 0.34f, t + size * 0.36f, size * 0.07f, fillPaint);
            path.reset();
            // The mountain line starts and ends 8% above the frame's inner bottom and 6% in from
            // its sides, with peaks at 54% and 47% and a dip at 67% between them.
            float y = t + size - m - size * 0.08f;
            path.moveTo(l + m + size * 0.06f, y);
            path.lineTo(l + size * 0.42f, t + size * 0.54f);
            path.lineTo(l + size * 0.56f, t + size * 0.67f);
            path.lineTo(l + size * 0.70f, t + size * 0.47f);
            path.lineTo(l + size - m - size * 0.06f, y);
            canvas.drawPath(path, strokePaint);
        }

        /**
         * Rounded body 54% wide plus a closed lens trapezoid that widens from 18% tall at the body
         * to 44% at the outer edge.
         */
        private void drawVideo(Canvas canvas, float l, float t, float size) {
            rect.set(l + size * 0.10f, t + size * 0.24f, l + size * 0.64f, t + size * 0.76f);
            canvas.drawRoundRect(rect, size * 0.12f, size * 0.12f, strokePaint);
            path.reset();
            path.moveTo(l + size * 0.66f, t + size * 0.41f);
            path.lineTo(l + size * 0.90f, t + size * 0.28f);
            path.lineTo(l + size * 0.90f, t + size * 0.72f);
            path.lineTo(l + size * 0.66f, t + size * 0.59f);
            path.close();
            canvas.drawPath(path, strokePaint);
        }

        /**
         * One closed outline traced from the upper left down, across, up the right side and back
         * along the tab; each quadTo rounds a corner using the sharp corner as its control point.
         */
        private void drawFolder(Canvas canvas, float l, float t, float size) {
            path.reset();
            float x0 = l + size * 0.12f;
            float x1 = l + size * 0.88f;
            float y0 = t + size * 0.22f;
            float y1 = t + size * 0.34f;
            float y2 = t + size * 0.80f;
            path.moveTo(x0, y0 + size * 0.06f);
            path.lineTo(x0, y2 - size * 0.06f);
            path.quadTo(x0, y2, x0 + size * 0.06f, y2);
            path.lineTo(x1 - size * 0.06f, y2);
            path.quadTo(x1, y2, x1, y2 - size * 0.06f);
            path.lineTo(x1, y1 + size * 0.05f);
            path.quadTo(x1, y1, x1 - size * 0.06f, y1);
            // The body's top edge runs left to the middle, slants up to y0 and continues to the
            // top-left corner, making the tab stand 12% of the side above the body.
            path.lineTo(l + size * 0.50f, y1);
            path.lineTo(l + size * 0.42f, y0);
            path.lineTo(x0 + size * 0.06f, y0);
            path.quadTo(x0, y0, x0, y0 + size * 0.06f);
            path.close();
            canvas.drawPath(path, strokePaint);
        }

        private void drawCamera(Canvas canvas, float l, float t, float size) {
            float top = t + size * 0.28f;
            rect.set(l + size * 0.10f, top, l + size * 0.90f, t + size * 0.82f);
            canvas.drawRoundRect(rect, size * 0.12f, size * 0.12f, strokePaint);
            path.reset();
            // Open viewfinder hump from 30% to 70% across, rising to 17%, with both ends on the
            // body's top edge.
            path.moveTo(l + size * 0.30f, top);
            path.lineTo(l + size * 0.37f, t + size * 0.17f);
            path.lineTo(l + size * 0.63f, t + size * 0.17f);
            path.lineTo(l + size * 0.70f, top);
            canvas.drawPath(path, strokePaint);
            canvas.drawCircle(l + size * 0.50f, t + size * 0.55f, size * 0.16f, strokePaint);
            canvas.drawCircle(l + size * 0.76f, t + size * 0.40f, size * 0.035f, fillPaint);
        }
    }
}
