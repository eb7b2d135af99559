/*
 * Holds one set of colors for either day or night mode, chosen once in the constructor and fixed
 * afterwards, plus static helpers that turn dp into pixels using the display density and build
 * GradientDrawable backgrounds. Callers create a UiTheme for the current mode and read its public
 * fields, while UiIcons uses dpf for stroke widths. Each drawable helper builds a new instance on
 * every call.
 */
package cn.fenritec.jianqiao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Shared visual palette for day and night modes.
 */
public final class UiTheme {
    /**
     * The mode this palette was built for.
     */
    public final boolean night;

    public final int bgPrimary;
    public final int bgSecondary;
    public final int bgCard;
    public final int bgPinnedRow;
    public final int bgInput;
    public final int bgHeader;
    public final int bgSection;
    public final int bgPillTrack;
    public final int bgPillActive;
    public final int bgBottomBar;

    public final int textPrimary;
    public final int textSecondary;
    public final int textMuted;
    public final int divider;

    public final int accentGreen;
    public final int badgeRed;
    public final int bubbleMine;
    public final int bubbleOther;
    public final int bubbleSystem;
    public final int officialBadgeBg;
    public final int officialBadgeText;
    public final int assistantBadgeBg;
    public final int assistantBadgeText;

    /**
     * Six avatar colors, static and the same in both modes.
     */
    public static final int[] AVATAR_PALETTE = new int[]{
            Color.parseColor("#2563EB"),
            Color.parseColor("#00B551"),
            Color.parseColor("#0D7A6F"),
            Color.parseColor("#4B586E"),
            Color.parseColor("#D97706"),
            Color.parseColor("#4F46E5")
    };

    /**
     * Every final color field must be assigned in both branches or the class will not compile, so
     * a new field needs a day and a night value; accentGreen and badgeRed are identical in each.
     */
    public UiTheme(boolean night) {
        this.night = night;
        if (night) {
            bgPrimary = Color.parseColor("#111111");
            bgSecondary = Color.parseColor("#191919");
            bgCard = Color.parseColor("#1C1C1C");
            bgPinnedRow = Color.parseColor("#242424");
            bgInput = Color.parseColor("#2A2A2A");
            bgHeader = Color.parseColor("#181818");
            bgSection = Color.parseColor("#161616");
            bgPillTrack = Color.parseColor("#242424");
            bgPillActive = Color.parseColor("#333333");
            bgBottomBar = Color.parseColor("#181818");
            textPrimary = Color.parseColor("#F1F5F9");
            textSecondary = Color.parseColor("#94A3B8");
            textMuted = Color.parseColor("#64748B");
            divider = Color.parseColor("#2A2A2A");
            accentGreen = Color.parseColor("#07C160");
            badgeRed = Color.parseColor("#FA5151");
            bubbleMine = Color.parseColor("#2B7A3B");
            bubbleOther = Color.parseColor("#242424");
            bubbleSystem = Color.parseColor("#2A2A2A");
            officialBadgeBg = Color.parseColor("#42280B");
            officialBadgeText = Color.parseColor("#FBBF24");
            assistantBadgeBg = Color.parseColor("#123721");
            assistantBadgeText = Color.parseColor("#4ADE80");
        } else {
            bgPrimary = Color.parseColor("#EDEDED");
            bgSecondary = Color.parseColor("#F5F5F5");
            bgCard = Color.WHITE;
            bgPinnedRow = Color.parseColor("#F3F3F3");
            bgInput = Color.WHITE;
            bgHeader = Color.parseColor("#EDEDED");
            bgSection = Color.parseColor("#F5F5F5");
            bgPillTrack = Color.parseColor("#EAEAEA");
            bgPillActive = Color.WHITE;
            bgBottomBar = Color.parseColor("#F7F7F7");
            textPrimary = Color.parseColor("#111827");
            textSecondary = Color.parseColor("#6B7280");
            textMuted = Color.parseColor("#9CA3AF");
            divider = Color.parseColor("#E5E7EB");
            accentGreen = Color.parseColor("#07C160");
            badgeRed = Color.parseColor("#FA5151");
            bubbleMine = Color.parseColor("#95EC69");
            bubbleOther = Color.WHITE;
            bubbleSystem = Color.parseColor("#E2E8F0");
            officialBadgeBg = Color.parseColor("#FEF3C7");
            officialBadgeText = Color.parseColor("#B45309");
            assistantBadgeBg = Color.parseColor("#DCFCE7");
            assistantBadgeText = Color.parseColor("#15803D");
        }
    }

    /**
     * Rounds to the nearest whole pixel for layout sizes: at density 2.75, 10 dp is 27.5 and
     * becomes 28.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Unrounded variant for drawing values such as stroke widths, where fractions matter: 1.5 dp
     * at density 2.75 gives 4.125 px.
     */
    public static float dpf(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The radius is in pixels and applies to all four corners, so pass a value from dp when
     * working in dp.
     */
    public static GradientDrawable rounded(int color, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /**
     * Like rounded but adds an outline of the given pixel width and color.
     */
    public static GradientDrawable roundedBordered(int fillColor, int strokeColor, int strokeWidthPx, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidthPx, strokeColor);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /**
     * OVAL fills the drawable's bounds, so it is a true circle only when the view it backs is
     * square.
     */
    public static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
