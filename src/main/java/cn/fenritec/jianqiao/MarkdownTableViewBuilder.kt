/*
 * Builds the Android views that display a parsed Markdown table, either as a compact inline card
 * or as a standalone fullscreen view that scrolls both ways. Both paths pick a TablePalette in
 * resolvePalette, then call buildTableLayout, which makes one fixed-width cell per column with
 * buildCellTextView and hands each cell's text to MarkdownRenderer. The fullscreen view stores its
 * padded content frame in the root view's tag, and applyFullscreenTableInsets reads that tag later
 * to re-pad the frame for window insets. TableHorizontalScrollView is the horizontal scroller for
 * both modes; it decides per gesture whether its parent may take the touch stream.
 */
package cn.fenritec.jianqiao

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max

object MarkdownTableViewBuilder {

    /**
     * Holds every colour that one table rendering needs, so a single resolvePalette result drives
     * the card, toolbar, header, striped rows and action button.
     */
    private data class TablePalette(
            val cardBg: Int, val toolbarBg: Int, val borderColor: Int,
            val headerBg: Int, val evenRowBg: Int, val oddRowBg: Int,
            val textColor: Int, val mutedTextColor: Int, val actionBg: Int, val actionText: Int
    )

    /**
     * Returns one of four fixed palettes, chosen by night mode and by whether the table is in the
     * user's own message outside doc mode. For example, night = false, isMine = true and isDocMode
     * = true skips the first light branch and returns the second light palette.
     */
    private fun resolvePalette(theme: UiTheme, isMine: Boolean, isDocMode: Boolean): TablePalette {
        return if (theme.night) {
            // isDocMode overrides isMine, so a table in the user's own message still gets the
            // neutral palette in doc mode.
            if (isMine && !isDocMode)
                TablePalette(
                        cardBg = Color.parseColor("#215D2E"),
                        toolbarBg = Color.parseColor("#1B4E26"),
                        borderColor = Color.parseColor("#4B945B"),
                        headerBg = Color.parseColor("#1D5229"),
                        evenRowBg = Color.parseColor("#256A34"),
                        oddRowBg = Color.parseColor("#215E2E"),
                        textColor = Color.parseColor("#F1F5F9"),
                        mutedTextColor = Color.parseColor("#A7F3D0"),
                        actionBg = Color.parseColor("#14532D"),
                        actionText = Color.parseColor("#86EFAC")
                )
            else
                TablePalette(
                        cardBg = Color.parseColor("#1E222A"),
                        toolbarBg = Color.parseColor("#252A34"),
                        borderColor = Color.parseColor("#3A414E"),
                        headerBg = Color.parseColor("#2A303C"),
                        evenRowBg = Color.parseColor("#1C2027"),
                        oddRowBg = Color.parseColor("#222731"),
                        textColor = Color.parseColor("#F1F5F9"),
                        mutedTextColor = Color.parseColor("#94A3B8"),
                        actionBg = Color.parseColor("#123721"),
                        actionText = Color.parseColor("#4ADE80")
                )
        } else {
            if (isMine && !isDocMode)
                TablePalette(
                        cardBg = Color.parseColor("#8AE361"),
                        toolbarBg = Color.parseColor("#7ED957"),
                        borderColor = Color.parseColor("#57B837"),
                        headerBg = Color.parseColor("#7CD655"),
                        evenRowBg = Color.parseColor("#95EC69"),
                        oddRowBg = Color.parseColor("#89E360"),
                        textColor = Color.parseColor("#0F172A"),
                        mutedTextColor = Color.parseColor("#14532D"),
                        actionBg = Color.parseColor("#F0FDF4"),
                        actionText = Color.parseColor("#15803D")
                )
            else
                TablePalette(
                        cardBg = Color.parseColor("#FFFFFF"),
                        toolbarBg = Color.parseColor("#F8FAFC"),
                        borderColor = Color.parseColor("#CBD5E1"),
                        headerBg = Color.parseColor("#F1F5F9"),
                        evenRowBg = Color.parseColor("#FFFFFF"),
                        oddRowBg = Color.parseColor("#F8FAFC"),
                        textColor = Color.parseColor("#0F172A"),
                        mutedTextColor = Color.parseColor("#64748B"),
                        actionBg = Color.parseColor("#DCFCE7"),
                        actionText = Color.parseColor("#15803D")
                )
        }
    }

    /**
     * Assembles the inline card as a vertical stack: a toolbar, a divider line as thick as the
     * border stroke, and then the horizontally scrolling table. onLongClick is attached only to
     * the toolbar, and the fullscreen action appears only when a click listener is given.
     */
    @JvmStatic
    fun buildInlineTableCard(
            ctx: Context,
            table: MarkdownTableParser.TableBlock,
            theme: UiTheme,
            isMine: Boolean,
            isDocMode: Boolean,
            onFullscreenClick: View.OnClickListener?,
            onLongClick: View.OnLongClickListener?
    ): View {
        val palette = resolvePalette(theme, isMine, isDocMode)

        val radius = UiTheme.dp(ctx, 8)
        // The max with 1 keeps the border and divider at least one pixel thick even when
        // UiTheme.dp returns 0.
        val strokeW = max(1, UiTheme.dp(ctx, 1))

        val card =
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = UiTheme.roundedBordered(palette.cardBg, palette.borderColor, strokeW, radius)
                    // Clipping keeps the toolbar and table inside the card's rounded, bordered
                    // background.
                    clipChildren = true
                    clipToPadding = true
                }

        // Toolbar
        val toolbar =
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundColor(palette.toolbarBg)
                    setPadding(UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 6))
                    onLongClick?.let { setOnLongClickListener(it) }
                }

        TextView(ctx).apply {
            text = "${table.columnCount}列 · ${table.rowCount}行 · 左右滑动"
            textSize = 11f
            setTextColor(palette.mutedTextColor)
            maxLines = 1
            // Width 0 with weight 1 lets the summary label take all the free space, which pushes
            // the optional fullscreen button to the right edge.
            toolbar.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        // Without a listener no button is built, so the toolbar shows only the summary label.
        if (onFullscreenClick != null) {
            TextView(ctx).apply {
                text = "全屏查看"
                textSize = 11.5f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(palette.actionText)
                background = UiTheme.rounded(palette.actionBg, UiTheme.dp(ctx, 6))
                setPadding(UiTheme.dp(ctx, 9), UiTheme.dp(ctx, 3), UiTheme.dp(ctx, 9), UiTheme.dp(ctx, 3))
                setOnClickListener(onFullscreenClick)
                toolbar.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }
        card.addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Divider
        card.addView(
                View(ctx).apply { setBackgroundColor(palette.borderColor) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, strokeW)
        )

        // Table
        val scroll =
                TableHorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = true
                    isScrollbarFadingEnabled = false
                    overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    // With fillViewport off, a table narrower than the card keeps its own width
                    // instead of stretching its fixed-width columns.
                    isFillViewport = false
                    addView(
                            buildTableLayout(ctx, table, theme, palette, isMine, isFullscreen = false),
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    )
                }
        card.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        return card
    }

    /**
     * Reads the top clearance and side padding from the table's raw Markdown through
     * MarkdownTableParser.resolveFullscreenConfig, then delegates to the overload that takes
     * explicit values.
     */
    @JvmStatic
    fun buildFullscreenTableView(
            ctx: Context,
            table: MarkdownTableParser.TableBlock,
            theme: UiTheme
    ): View {
        val config = MarkdownTableParser.resolveFullscreenConfig(table.rawMarkdown)
        return buildFullscreenTableView(
                ctx,
                table,
                theme,
                config.contentTopClearanceDp,
                config.contentSidePaddingDp
        )
    }

    /**
     * Nests the table as ScrollView → TableHorizontalScrollView → padded FrameLayout →
     * TableLayout, so a large table scrolls in both directions. The palette is always the neutral
     * one for the theme, because isMine is false and isDocMode is true.
     */
    @JvmStatic
    fun buildFullscreenTableView(
            ctx: Context,
            table: MarkdownTableParser.TableBlock,
            theme: UiTheme,
            topClearanceDp: Int,
            sidePaddingDp: Int
    ): View {
        val palette = resolvePalette(theme, false, true)

        val vertical =
                ScrollView(ctx).apply {
                    setBackgroundColor(theme.bgPrimary)
                    isVerticalScrollBarEnabled = true
                    // With clipToPadding off, rows stay visible while they scroll through the
                    // padded top and bottom edges.
                    clipToPadding = false
                }

        val horizontal =
                TableHorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = true
                    isScrollbarFadingEnabled = false
                    overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    clipToPadding = false
                }

        val side = UiTheme.dp(ctx, sidePaddingDp)
        val top = UiTheme.dp(ctx, topClearanceDp)
        val bottom = UiTheme.dp(ctx, 24)

        val content =
                FrameLayout(ctx).apply {
                    setPadding(side, top, side, bottom)
                    addView(
                            buildTableLayout(ctx, table, theme, palette, false, isFullscreen = true),
                            FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            )
                    )
                }

        horizontal.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        vertical.addView(horizontal, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // The tag is how applyFullscreenTableInsets finds the padded frame later; any code that
        // changes this tag stops the insets from being applied.
        vertical.tag = content

        return vertical
    }

    @JvmStatic
    fun applyFullscreenTableInsets(
            fullscreenView: View?,
            safeLeftPx: Int,
            safeTopPx: Int,
            safeRightPx: Int,
            safeBottomPx: Int,
            config: MarkdownTableParser.TableFullscreenConfig
    ) {
        // Returns silently when the view is null or was not built by buildFullscreenTableView,
        // meaning its tag is not a View.
        val content = fullscreenView?.tag as? View ?: return
        val ctx = content.context
        val side = UiTheme.dp(ctx, config.contentSidePaddingDp)
        // Each edge is the safe-area inset plus the configured spacing, which replaces the padding
        // set at build time. For example, safeTopPx = 80 plus the value of UiTheme.dp for a
        // clearance of 12 gives the top padding.
        content.setPadding(
                safeLeftPx + side,
                safeTopPx + UiTheme.dp(ctx, config.contentTopClearanceDp),
                safeRightPx + side,
                safeBottomPx + UiTheme.dp(ctx, 20)
        )
    }

    /**
     * Makes a pill-shaped back button whose label and accessibility text come from the config. In
     * night mode it uses a dark translucent fill and light text; otherwise it uses a white
     * translucent fill and dark text.
     */
    @JvmStatic
    fun buildFloatingBackButton(
            ctx: Context,
            theme: UiTheme,
            config: MarkdownTableParser.TableFullscreenConfig,
            onClick: View.OnClickListener
    ): TextView {
        // The first argb argument is alpha, so both backgrounds are partly see-through and let the
        // table show beneath the floating button.
        val bg = if (theme.night) Color.argb(210, 30, 34, 42) else Color.argb(220, 255, 255, 255)
        val stroke = if (theme.night) Color.argb(145, 148, 163, 184) else Color.argb(130, 100, 116, 139)
        val textColor = if (theme.night) Color.parseColor("#F8FAFC") else Color.parseColor("#111827")
        val radius = UiTheme.dp(ctx, 18)
        val strokeW = max(1, UiTheme.dp(ctx, 1))

        return TextView(ctx).apply {
            text = config.floatingBackLabel
            contentDescription = config.floatingBackContentDesc
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(textColor)
            gravity = Gravity.CENTER
            background = UiTheme.roundedBordered(bg, stroke, strokeW, radius)
            setPadding(UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 6))
            minHeight = UiTheme.dp(ctx, 34)
            // Elevation lifts the button above the scrolling table, so it stays on top when the
            // two overlap.
            elevation = UiTheme.dpf(ctx, 4f)
            isClickable = true
            isFocusable = true
            setOnClickListener(onClick)
        }
    }

    /**
     * Builds one header row and then one row per data row, always with columnCount cells each. The
     * TableLayout background is the border colour, and every cell also draws its own stroke, so
     * the cells together form the grid lines.
     */
    private fun buildTableLayout(
            ctx: Context,
            table: MarkdownTableParser.TableBlock,
            theme: UiTheme,
            palette: TablePalette,
            isMine: Boolean,
            isFullscreen: Boolean
    ): TableLayout {
        // The widths list is indexed by column for every row below, so it needs at least
        // columnCount entries.
        val widths = MarkdownTableParser.computeColumnWidthsDp(table, isFullscreen)
        val borderPx = max(1, UiTheme.dp(ctx, 1))
        val padH = UiTheme.dp(ctx, if (isFullscreen) 12 else 10)
        val padV = UiTheme.dp(ctx, if (isFullscreen) 9 else 7)
        val textSize = if (isFullscreen) 14f else 13f

        val tableLayout =
                TableLayout(ctx).apply {
                    // Shrink and stretch are off, so each column keeps exactly its computed width
                    // and is never resized to fit the container.
                    isShrinkAllColumns = false
                    isStretchAllColumns = false
                    setBackgroundColor(palette.borderColor)
                }

        val header = TableRow(ctx)
        for (col in 0 until table.columnCount) {
            val width = UiTheme.dp(ctx, widths[col])
            // Columns without a parsed alignment fall back to LEFT.
            val align = table.alignments.getOrElse(col) { MarkdownTableParser.ColumnAlign.LEFT }
            header.addView(
                    buildCellTextView(
                            ctx,
                            table.headers[col],
                            theme,
                            isMine,
                            isHeader = true,
                            textColor = palette.textColor,
                            cellBg = palette.headerBg,
                            borderColor = palette.borderColor,
                            borderPx = borderPx,
                            align = align,
                            widthPx = width,
                            padH = padH,
                            padV = padV,
                            textSizeSp = textSize
                    ),
                    TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT)
            )
        }
        tableLayout.addView(header, TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT))

        // Striping starts at zero: rowIndex 0 gets evenRowBg, rowIndex 1 gets oddRowBg, and the
        // pattern alternates from there.
        table.rows.forEachIndexed { rowIndex, cells ->
            val bg = if (rowIndex % 2 == 1) palette.oddRowBg else palette.evenRowBg
            val row = TableRow(ctx)
            // The loop runs to columnCount, not to the row's length, so every row has the same
            // number of cells.
            for (col in 0 until table.columnCount) {
                val width = UiTheme.dp(ctx, widths[col])
                val align = table.alignments.getOrElse(col) { MarkdownTableParser.ColumnAlign.LEFT }
                // A short row is padded with empty cells through getOrElse, and cells beyond
                // columnCount are never shown.
                row.addView(
                        buildCellTextView(
                                ctx,
                                cells.getOrElse(col) { "" },
                                theme,
                                isMine,
                                isHeader = false,
                                textColor = palette.textColor,
                                cellBg = bg,
                                borderColor = palette.borderColor,
                                borderPx = borderPx,
                                align = align,
                                widthPx = width,
                                padH = padH,
                                padV = padV,
                                textSizeSp = textSize
                        ),
                        TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT)
                )
            }
            tableLayout.addView(row, TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT))
        }

        return tableLayout
    }

    /**
     * Makes one table cell with a fixed width, its column's alignment and its own bordered
     * background, then passes the raw cell text to MarkdownRenderer.renderTableCell.
     */
    private fun buildCellTextView(
            ctx: Context,
            rawText: String,
            theme: UiTheme,
            isMine: Boolean,
            isHeader: Boolean,
            textColor: Int,
            cellBg: Int,
            borderColor: Int,
            borderPx: Int,
            align: MarkdownTableParser.ColumnAlign,
            widthPx: Int,
            padH: Int,
            padV: Int,
            textSizeSp: Float
    ): TextView {
        return TextView(ctx).apply {
            textSize = textSizeSp
            setTextColor(textColor)
            setLineSpacing(UiTheme.dpf(ctx, 2f), 1.08f)
            if (isHeader) {
                typeface = Typeface.DEFAULT_BOLD
            }
            gravity =
                    when (align) {
                        MarkdownTableParser.ColumnAlign.CENTER -> Gravity.CENTER
                        // Right and left alignment keep the text vertically centred, and CENTER
                        // centres it on both axes.
                        MarkdownTableParser.ColumnAlign.RIGHT -> Gravity.END or Gravity.CENTER_VERTICAL
                        MarkdownTableParser.ColumnAlign.LEFT -> Gravity.START or Gravity.CENTER_VERTICAL
                    }
            // Equal minWidth and maxWidth pin the cell to its column width, so long text wraps
            // instead of widening the column.
            minWidth = widthPx
            maxWidth = widthPx
            setPadding(padH, padV, padH, padV)
            background = GradientDrawable().apply { 
                setColor(cellBg)
                setStroke(borderPx, borderColor)
            }
            // Rendering runs last, after all styling is set, so renderTableCell receives a fully
            // configured TextView.
            MarkdownRenderer.renderTableCell(this, rawText, theme, isMine)
        }
    }

    /** 表格横向滚动 ScrollView，在 inline/fullscreen 模式共用。 */
    private class TableHorizontalScrollView(ctx: Context) : HorizontalScrollView(ctx) {
        /**
         * touchSlop is the platform's minimum travel before a move counts as a drag; below it a
         * move does not change which view owns the gesture.
         */
        private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
        private var startX = 0f
        private var startY = 0f

        /**
         * Claims the gesture for horizontal scrolling when the drag is mostly sideways and gives
         * it back to a vertically scrolling parent when the drag is clearly vertical. It always
         * returns the superclass result, so HorizontalScrollView's own interception still applies.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.x
                    startY = ev.y
                    // On touch down the parent is blocked from stealing the gesture only when this
                    // table can actually scroll; a table that fits its viewport leaves the parent
                    // free.
                    if (canScrollHorizontally(1) || canScrollHorizontally(-1)) {
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = abs(ev.x - startX)
                    val dy = abs(ev.y - startY)
                    // Horizontal wins ties once past the slop. Vertical needs to pass the slop and
                    // be more than 1.4 times dx: with a slop of 8, dx = 10 and dy = 20 releases
                    // the parent (20 > 14), while dx = 10 and dy = 13 changes nothing.
                    if (dx > touchSlop && dx >= dy) {
                        parent?.requestDisallowInterceptTouchEvent(true)
                    } else if (dy > touchSlop && dy > dx * 1.4f) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
                // Every gesture ends by releasing the parent, so a blocked state never carries
                // over into the next touch.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            return super.onInterceptTouchEvent(ev)
        }

        /**
         * Keeps the parent blocked while this view is already scrolling and the drag stays mostly
         * horizontal. It uses the startX and startY recorded in onInterceptTouchEvent on touch
         * down, because this method has no down branch of its own.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val dx = abs(ev.x - startX)
                    val dy = abs(ev.y - startY)
                    // There is no slop check here, so any move with dx at least dy keeps the
                    // parent blocked, even a very small one.
                    if (dx >= dy) {
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
            }
            when (ev.actionMasked) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL ->
                        parent?.requestDisallowInterceptTouchEvent(false)
            }
            return super.onTouchEvent(ev)
        }
    }
}
