/*
 * Turns raw chat, notice and document text into styled Android text shown in a TextView, with
 * colours picked by dark or light mode and by rendering style. Each public entry point trims or
 * normalizes the input, fetches a cached Markwon instance through getOrCreate, and then either
 * renders in one step or parses and renders separately so the result can be post-processed. Chat
 * bubbles get an extra pass that drops trailing newlines and overlays rounded mention badges via
 * MentionPillSpan. Link taps go through a movement method that ignores releases after a long
 * press, and every resolved link ends in openLinkSafely, which only launches a small set of URI
 * schemes.
 */
package cn.fenritec.jianqiao

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ReplacementSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.core.spans.CodeBlockSpan
import io.noties.markwon.core.spans.CodeSpan
import io.noties.markwon.core.spans.LinkSpan
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TableAwareMovementMethod
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableTheme
import io.noties.markwon.linkify.LinkifyPlugin
import io.noties.markwon.movement.MovementMethodPlugin

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

/**
 * 把 Markdown 渲染成 Spanned，并按 [UiTheme] 套用配色。
 *
 * 使用 [Markwon.setParsedMarkdown] 分离 parse/render；链接点击经 TableAwareMovementMethod
 * 包装的 SafeLinkMovementMethod 处理，长按后抬起不当作点击。
 *
 * [Markwon] 实例按 (暗色/亮色, 渲染语义) 缓存复用。
 */
internal object MarkdownRenderer {

    // 按 (暗色/亮色, 渲染语义) 缓存，避免每条消息重建 Markwon。
    private val cache = ConcurrentHashMap<Int, Markwon>()

    /**
     * Style ids run from 1 to 4 and are added to a 0 or 100 night offset in getOrCreate, so they
     * must stay below 100 or two cache keys could collide.
     */
    private const val STYLE_BUBBLE_OTHER = 2
    /** 聊天气泡（自己发送）。 */
    private const val STYLE_BUBBLE_MINE = 1

    /**
     * Document reading style: wider table cell padding, the largest heading multipliers and the
     * only style that draws a line under headings.
     */
    private const val STYLE_DOC_READER = 3
    /** 系统提示。 */
    private const val STYLE_SYSTEM_NOTICE = 4

    /**
     * Convenience overload for callers without member lists; passing null for both name
     * collections leaves mention matching to ChatMentionHelper's own handling of null.
     */
    @JvmStatic
    fun renderChatBubble(
        textView: TextView,
        raw: String?,
        theme: UiTheme,
        isMine: Boolean
    ) {
        renderChatBubble(textView, raw, theme, isMine, null, null)
    }

    /**
     * 聊天气泡渲染；按 [knownMentionNames]/[selfMentionNames] 给 `@成员` 加徽标背景。
     */
    @JvmStatic
    fun renderChatBubble(
        textView: TextView,
        raw: String?,
        theme: UiTheme,
        isMine: Boolean,
        knownMentionNames: Collection<String>?,
        selfMentionNames: Collection<String>?
    ) {
        // Null and whitespace-only input both become empty, so the view is cleared instead of
        // being run through Markwon.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) {
            textView.text = ""
            return
        }
        // Mine and other bubbles use separate cached instances because code, quote, link and table
        // colours differ between them.
        val markwon = getOrCreate(textView.context.applicationContext, theme.night, if (isMine) STYLE_BUBBLE_MINE else STYLE_BUBBLE_OTHER)
        applyMarkdownTrimmed(markwon, textView, text, theme, isMine, knownMentionNames, selfMentionNames)
    }

    /** 系统提示渲染。 */
    @JvmStatic
    fun renderSystemNotice(textView: TextView, raw: String?, theme: UiTheme) {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) {
            textView.text = ""
            return
        }
        val markwon = getOrCreate(textView.context.applicationContext, theme.night, STYLE_SYSTEM_NOTICE)
        // Notices are parsed and rendered separately so trailing newlines can be removed before
        // the spans are set; no mention badges are added here.
        val node = markwon.parse(MarkdownPreviewFormatter.normalizeForCommonMark(text))
        val spanned = trimTrailingNewlines(markwon.render(node))
        markwon.setParsedMarkdown(textView, spanned)
    }

    @JvmStatic
    fun renderMarkdownDocument(textView: TextView, raw: String?, theme: UiTheme) {
        // Unlike the chat paths the document text is not trimmed, so leading whitespace reaches
        // the normalizer unchanged.
        val text = raw.orEmpty()
        if (text.isEmpty()) {
            textView.text = ""
            return
        }
        val normalized = MarkdownPreviewFormatter.normalizeForCommonMark(text)
        val markwon = getOrCreate(textView.context.applicationContext, theme.night, STYLE_DOC_READER)
        // setMarkdown parses and renders in one call, so trailing newlines from the last block
        // stay in the document.
        markwon.setMarkdown(textView, normalized)
    }

    /** 聊天内单元格内联 Markdown（与 [renderChatBubble] 同套配色）。 */
    @JvmStatic
    fun renderTableCell(textView: TextView, raw: String?, theme: UiTheme, isMine: Boolean) {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) {
            textView.text = ""
            return
        }
        val style = if (isMine) STYLE_BUBBLE_MINE else STYLE_BUBBLE_OTHER
        val markwon = getOrCreate(textView.context.applicationContext, theme.night, style)
        // Cell text goes to the parser without normalizeForCommonMark, and it shares the bubble's
        // cached instance so cell colours match the surrounding message.
        val node = markwon.parse(text)
        val spanned = trimTrailingNewlines(markwon.render(node))
        markwon.setParsedMarkdown(textView, spanned)
    }

    /** parse/render 后去掉尾部换行，再叠加 @ 提及徽标。 */
    private fun applyMarkdownTrimmed(
        markwon: Markwon,
        textView: TextView,
        raw: String,
        theme: UiTheme,
        isMine: Boolean,
        knownMentionNames: Collection<String>?,
        selfMentionNames: Collection<String>?
    ) {
        val normalized = MarkdownPreviewFormatter.normalizeForCommonMark(raw)
        val node = markwon.parse(normalized)
        // Block elements end with newlines; trimming them stops the bubble from showing an empty
        // last line.
        val spanned = trimTrailingNewlines(markwon.render(node))
        val styled = applyMentionHighlightSpans(
            textView.context,
            spanned,
            theme,
            isMine,
            knownMentionNames,
            selfMentionNames
        )
        // setParsedMarkdown is used rather than setMarkdown so the already rendered and
        // badge-decorated text is shown without parsing again.
        markwon.setParsedMarkdown(textView, styled)
    }

    /** 在 Markdown 渲染结果上叠加 @ 徽标背景。 */
    private fun applyMentionHighlightSpans(
        ctx: Context,
        spanned: Spanned,
        theme: UiTheme,
        isMine: Boolean,
        knownMentionNames: Collection<String>?,
        selfMentionNames: Collection<String>?
    ): Spanned {
        val src = spanned
        if (src.isEmpty()) return spanned
        // Fast exit: with neither the ASCII '@' nor the full-width '＠' present, no mention can
        // match and the rendered text is returned untouched.
        if (src.indexOf('@') < 0 && src.indexOf('＠') < 0) return spanned
        // Ranges covered by code or link spans are passed in so ChatMentionHelper can skip '@'
        // found inside them.
        val ranges = ChatMentionHelper.findMentionRanges(
            src,
            knownMentionNames,
            selfMentionNames,
            collectExcludedSpanRanges(spanned)
        )
        if (ranges.isEmpty()) return spanned
        // A SpannableStringBuilder, such as the copy made by trimTrailingNewlines, gets the spans
        // added in place; any other Spanned is copied first, and the copy keeps the existing
        // Markdown spans.
        val result = if (spanned is SpannableStringBuilder) spanned
        else SpannableStringBuilder(src)
        val density = ctx.resources.displayMetrics.density
        for (r in ranges) {
            // The returned array is read by position: index 0 is the fill, 1 the border, 2 the
            // text colour.
            val colors = resolveMentionPillColors(theme.night, isMine, r.isSelf)
            result.setSpan(
                MentionPillSpan(
                    backgroundColor = colors[0],
                    borderColor = colors[1],
                    textColor = colors[2],
                    density = density
                ),
                r.start,
                r.end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return result
    }

    /** 代码块 / 行内 code / 链接 URL 正文内的 @ 不当成提及。 */
    private fun collectExcludedSpanRanges(spanned: Spanned): List<IntRange> {
        val out = ArrayList<IntRange>()
        // Every span is fetched with Any so one scan can test for all the code and link span types
        // below.
        val spans = spanned.getSpans(0, spanned.length, Any::class.java) ?: return out
        for (span in spans) {
            val match = span is CodeSpan ||
                span is CodeBlockSpan ||
                span is LinkSpan ||
                span is URLSpan ||
                (span is TypefaceSpan && "monospace".equals(span.family, ignoreCase = true))
            if (!match) continue
            val s = spanned.getSpanStart(span)
            val e = spanned.getSpanEnd(span)
            // Spans with a negative or empty range are skipped; the range is half-open, so a span
            // from 4 to 9 excludes indices 4 to 8.
            if (s >= 0 && e > s) out.add(s until e)
        }
        return out
    }

    /**
     * Picks one of five colour triples. Self mentions in light mode share one triple whether or
     * not the bubble is the user's own; every other mode and bubble pairing has its own.
     */
    private fun resolveMentionPillColors(isDark: Boolean, isMine: Boolean, isSelf: Boolean): IntArray {
        if (isSelf) {
            return if (isDark) {
                if (isMine) intArrayOf(0xFF78350F.toInt(), 0xFFFBBF24.toInt(), 0xFFFEF3C7.toInt())
                else intArrayOf(0xFF451A03.toInt(), 0xFFF59E0B.toInt(), 0xFFFCD34D.toInt())
            } else {
                intArrayOf(0xFFFEF3C7.toInt(), 0xFFD97706.toInt(), 0xFF92400E.toInt())
            }
        }
        return if (isDark) {
            if (isMine) intArrayOf(0xFF14532D.toInt(), 0xFF86EFAC.toInt(), 0xFFECFDF5.toInt())
            else intArrayOf(0xFF1E3A5F.toInt(), 0xFF60A5FA.toInt(), 0xFF93C5FD.toInt())
        } else {
            if (isMine) intArrayOf(0xFFF0FDF4.toInt(), 0xFF15803D.toInt(), 0xFF14532D.toInt())
            else intArrayOf(0xFFDBEAFE.toInt(), 0xFF93C5FD.toInt(), 0xFF1D4ED8.toInt())
        }
    }

    private fun trimTrailingNewlines(spanned: Spanned): Spanned {
        var end = spanned.length
        // Walks back over any mix of '\n' and '\r'; for "abc\r\n\n" (length 6) end stops at 3.
        while (end > 0 && (spanned[end - 1] == '\n' || spanned[end - 1] == '\r')) {
            end--
        }
        // With nothing to trim the same object is returned, so the caller may receive a Spanned
        // that is not a SpannableStringBuilder.
        if (end == spanned.length) return spanned
        // The builder copies the text and spans; delete then removes the tail, and spans ending in
        // it are shortened or dropped by the builder.
        val sb = SpannableStringBuilder(spanned)
        sb.delete(end, sb.length)
        return sb
    }

    private fun getOrCreate(appCtx: Context, isDark: Boolean, style: Int): Markwon {
        // Night adds 100 to the style id: dark mine is 101, light document reader is 3, giving
        // eight possible cached instances.
        val key = (if (isDark) 100 else 0) + style
        // The application context is passed so a cached instance does not hold on to the first
        // activity that requested it.
        return cache.getOrPut(key) { buildMarkwon(appCtx, isDark, style) }
    }

    private fun buildMarkwon(appCtx: Context, isDark: Boolean, style: Int): Markwon {
        // All dp sizes in this builder use the density of the application context at first
        // creation, since the result is cached.
        val density = appCtx.resources.displayMetrics.density
        val mine = style == STYLE_BUBBLE_MINE
        val docReader = style == STYLE_DOC_READER
        val systemNotice = style == STYLE_SYSTEM_NOTICE

        val codeBg: Int
        val codeBlockBg: Int
        val codeTextColor: Int
        val quoteBarColor: Int
        val linkColor: Int
        val tableBorderColor: Int
        val tableHeaderBg: Int
        val tableOddBg: Int
        val hrColor: Int

        // The system notice branch is tested before mine; the style id can match only one of them,
        // so the order just chooses which colour set applies.
        if (isDark) {
            if (systemNotice) {
                codeBg = Color.parseColor("#2E343D")
                codeBlockBg = Color.parseColor("#1D2127")
                codeTextColor = Color.parseColor("#CBD5E1")
                quoteBarColor = Color.parseColor("#64748B")
                linkColor = Color.parseColor("#60A5FA")
                tableBorderColor = Color.parseColor("#3F444E")
                tableHeaderBg = Color.parseColor("#2B303A")
                tableOddBg = Color.parseColor("#1F232A")
                hrColor = Color.parseColor("#3F444E")
            } else if (mine) {
                codeBg = Color.parseColor("#1E572A")
                codeBlockBg = Color.parseColor("#184823")
                codeTextColor = Color.parseColor("#ECFDF5")
                quoteBarColor = Color.parseColor("#A7F3D0")
                linkColor = Color.parseColor("#BAE6FD")
                tableBorderColor = Color.parseColor("#4B945B")
                tableHeaderBg = Color.parseColor("#215D2E")
                tableOddBg = Color.parseColor("#256A34")
                hrColor = Color.parseColor("#4B945B")
            } else {
                codeBg = Color.parseColor("#333842")
                codeBlockBg = Color.parseColor("#16191F")
                codeTextColor = Color.parseColor("#E2E8F0")
                quoteBarColor = Color.parseColor("#07C160")
                linkColor = Color.parseColor("#60A5FA")
                tableBorderColor = Color.parseColor("#3F444E")
                tableHeaderBg = Color.parseColor("#2B303A")
                tableOddBg = Color.parseColor("#1F232A")
                hrColor = Color.parseColor("#3F444E")
            }
        } else {
            if (systemNotice) {
                codeBg = Color.parseColor("#D5DAE2")
                codeBlockBg = Color.parseColor("#DCE1E8")
                codeTextColor = Color.parseColor("#334155")
                quoteBarColor = Color.parseColor("#94A3B8")
                linkColor = Color.parseColor("#2563EB")
                tableBorderColor = Color.parseColor("#CBD5E1")
                tableHeaderBg = Color.parseColor("#E2E8F0")
                tableOddBg = Color.parseColor("#EEF2F6")
                hrColor = Color.parseColor("#CBD5E1")
            } else if (mine) {
                codeBg = Color.parseColor("#7DD854")
                codeBlockBg = Color.parseColor("#83DE5B")
                codeTextColor = Color.parseColor("#0F172A")
                quoteBarColor = Color.parseColor("#15803D")
                linkColor = Color.parseColor("#0B57D0")
                tableBorderColor = Color.parseColor("#57B837")
                tableHeaderBg = Color.parseColor("#7ED957")
                tableOddBg = Color.parseColor("#8AE361")
                hrColor = Color.parseColor("#57B837")
            } else {
                codeBg = Color.parseColor("#F1F5F9")
                codeBlockBg = Color.parseColor("#F8FAFC")
                codeTextColor = Color.parseColor("#0F172A")
                quoteBarColor = Color.parseColor("#07C160")
                linkColor = Color.parseColor("#1D4ED8")
                tableBorderColor = Color.parseColor("#CBD5E1")
                tableHeaderBg = Color.parseColor("#F1F5F9")
                tableOddBg = Color.parseColor("#F8FAFC")
                hrColor = Color.parseColor("#E2E8F0")
            }
        }

        /** 单元格内边距：聊天内略収紧、文档内加宽。 */
        val cellPadPx = dp(density, if (docReader) 8 else 6)
        val tableTheme: TableTheme = TableTheme.Builder()
            .tableCellPadding(cellPadPx)
            .tableBorderColor(tableBorderColor)
            .tableBorderWidth(maxOf(1, dp(density, 1)))
            .tableHeaderRowBackgroundColor(tableHeaderBg)
            .tableOddRowBackgroundColor(tableOddBg)
            .tableEvenRowBackgroundColor(Color.TRANSPARENT)
            .build()

        // 标题字号倍率（h1–h6）：文档、系统提示、聊天各一套。
        val headingMultipliers: FloatArray = when {
            // Index 0 is the h1 multiplier and index 5 is h6; each array needs six entries, one
            // per heading level.
            docReader -> floatArrayOf(1.45f, 1.30f, 1.18f, 1.08f, 1.00f, 0.92f)
            systemNotice -> floatArrayOf(1.08f, 1.05f, 1.02f, 1.00f, 1.00f, 0.96f)
            else -> floatArrayOf(1.24f, 1.16f, 1.10f, 1.04f, 1.00f, 0.95f)
        }

        // Plugins are combined in one builder; the anonymous plugin sets the theme colours and
        // routes every resolved link to openLinkSafely.
        return Markwon.builder(appCtx)
            .usePlugin(object : AbstractMarkwonPlugin() {
                // List bullets reuse the quote bar colour, so changing quoteBarColor recolours
                // both.
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    builder
                        .codeBackgroundColor(codeBg)
                        .codeBlockBackgroundColor(codeBlockBg)
                        .codeTextColor(codeTextColor)
                        .codeBlockTextColor(codeTextColor)
                        .codeTypeface(Typeface.MONOSPACE)
                        .codeBlockTypeface(Typeface.MONOSPACE)
                        .codeBlockMargin(dp(density, 8))
                        .blockQuoteColor(quoteBarColor)
                        .blockQuoteWidth(dp(density, 3))
                        .blockMargin(dp(density, 14))
                        .bulletWidth(dp(density, 5))
                        // 标题随气泡/文档配置
                        .headingTextSizeMultipliers(headingMultipliers)
                        // 仅文档模式下标题下方画分割线
                        .headingBreakHeight(if (docReader) dp(density, 1) else 0)
                        .headingBreakColor(hrColor)
                        .thematicBreakColor(hrColor)
                        .thematicBreakHeight(maxOf(1, dp(density, 1)))
                        .listItemColor(quoteBarColor)
                        .linkColor(linkColor)
                        .isLinkUnderlined(true)
                }

                override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                    // All link taps, including ones added by LinkifyPlugin, end here, so scheme
                    // filtering lives in one place.
                    builder.linkResolver { view, link ->
                        openLinkSafely(view.context, link)
                    }
                }
            })
            .usePlugin(
                MovementMethodPlugin.create(
                    TableAwareMovementMethod.wrap(SafeLinkMovementMethod())
                )
            )
            .usePlugin(StrikethroughPlugin.create())
            .usePlugin(TablePlugin.create(tableTheme))
            // 正文中的裸网址自动补成链接。
            .usePlugin(
                LinkifyPlugin.create(
                    Linkify.WEB_URLS
                )
            )
            .build()
    }

    private fun dp(density: Float, value: Int): Int {
        // Rounds to the nearest pixel: 6 dp at density 2.75 is 16.5, which rounds to 17.
        return Math.round(value * density)
    }

    /** 打开 Markdown 链接，只允许 http(s)/mailto/tel；打开失败时静默忽略。 */
    internal fun openLinkSafely(ctx: Context, rawLink: String) {
        // Whitespace around the link is removed before parsing, and an empty link is dropped
        // before any parsing.
        val link = rawLink.trim()
        if (link.isEmpty()) return
        // runCatching swallows failures such as no activity able to handle the intent, so a bad
        // link never crashes the tap handler.
        runCatching {
            val uri = Uri.parse(link)
            val scheme = uri.scheme?.lowercase() ?: ""
            val allow = when (scheme) {
                "http", "https", "mailto", "tel" -> true
                else -> false
            }
            // The return inside the inline runCatching block leaves openLinkSafely itself, so no
            // intent is built for other schemes.
            if (!allow) return
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK lets startActivity work when ctx is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        }
    }

    /** @提及的圆角徽标背景。 */
    private class MentionPillSpan(
        private val backgroundColor: Int,
        private val borderColor: Int,
        private val textColor: Int,
        density: Float
    ) : ReplacementSpan() {
        /**
         * All sizes are in pixels, scaled from dp-like units by the density passed at creation.
         */
        private val horizontalPadding = 5f * density
        private val verticalPadding = 1.5f * density
        private val horizontalMargin = 1.5f * density
        private val radius = 5f * density
        /**
         * Like the table border, the stroke is at least one pixel on low-density screens.
         */
        private val strokeWidth = maxOf(1f, 1f * density)

        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?
        ): Int {
            val oldTypeface = paint.typeface
            // Width is measured in bold because draw renders bold; measuring in the regular face
            // would make the badge too narrow. The typeface is restored so the shared paint is
            // unchanged.
            paint.typeface = Typeface.create(oldTypeface, Typeface.BOLD)
            val width = paint.measureText(text, start, end)
            paint.typeface = oldTypeface
            // The width reserves padding and a margin on both sides. At density 2 with 40 px of
            // text this is 40 + 20 + 6 = 66; fm is not changed, so the line height comes from the
            // surrounding text.
            return Math.round(width + horizontalPadding * 2f + horizontalMargin * 2f)
        }

        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            val oldColor = paint.color
            val oldStyle = paint.style
            val oldStrokeWidth = paint.strokeWidth
            val oldTypeface = paint.typeface
            val oldAntiAlias = paint.isAntiAlias

            // Every paint field changed below is saved first and restored at the end, because the
            // same paint goes on to draw the rest of the line.
            paint.isAntiAlias = true
            paint.typeface = Typeface.create(oldTypeface, Typeface.BOLD)
            val textWidth = paint.measureText(text, start, end)
            val metrics = paint.fontMetrics
            val left = x + horizontalMargin
            // The rect starts one margin in and spans the text plus both paddings, leaving the
            // right margin of the size from getSize empty: at density 2, left is x + 3 and right
            // is x + 63 of a 66 px slot.
            val right = left + textWidth + horizontalPadding * 2f
            // Ascent is negative, so this puts the top above the baseline y by the font ascent
            // plus vertical padding; the bottom goes below it by the descent plus padding.
            val rectTop = y + metrics.ascent - verticalPadding
            val rectBottom = y + metrics.descent + verticalPadding
            val rect = RectF(left, rectTop, right, rectBottom)

            paint.style = Paint.Style.FILL
            paint.color = backgroundColor
            canvas.drawRoundRect(rect, radius, radius, paint)

            // The same rect is stroked after filling, so the border is drawn on top of the
            // background edge.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = borderColor
            canvas.drawRoundRect(rect, radius, radius, paint)

            paint.style = Paint.Style.FILL
            paint.color = textColor
            // Text is drawn on the original baseline, shifted right by one padding inside the
            // badge.
            canvas.drawText(text, start, end, left + horizontalPadding, y.toFloat(), paint)

            paint.color = oldColor
            paint.style = oldStyle
            paint.strokeWidth = oldStrokeWidth
            paint.typeface = oldTypeface
            paint.isAntiAlias = oldAntiAlias
        }
    }

    private class SafeLinkMovementMethod : LinkMovementMethod() {
        /**
         * Event time of the most recent ACTION_DOWN; each tap is judged against it.
         */
        private var lastDownTime: Long = 0L

        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // 按下到抬起超过长按时长时，抬起不当作链接点击。
                    lastDownTime = event.eventTime
                }
                MotionEvent.ACTION_UP -> {
                    // Event times are in milliseconds. If the long-press timeout were 500, a down
                    // at 1000 and an up at 1600 give 600, so the release is not treated as a
                    // click.
                    val isLongFling = event.eventTime - lastDownTime >=
                        ViewConfiguration.getLongPressTimeout()
                    // Returning false here means the parent never sees this ACTION_UP, so no link
                    // click fires; other events and short taps fall through to the default link
                    // handling.
                    if (isLongFling) return false
                }
            }
            return super.onTouchEvent(widget, buffer, event)
        }
    }
}
