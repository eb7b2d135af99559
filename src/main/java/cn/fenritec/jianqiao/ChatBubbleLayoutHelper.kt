/*
 * Resolves bubble margins in dp for text bubbles and file cards. Only the sender's own bubbles get
 * a left margin, and full-width text bubbles drop it.
 */
package cn.fenritec.jianqiao

/**
 * 消息气泡布局语义（JVM 可测）：自发送的普通气泡左侧预留 16dp；占满宽度时不预留。
 * 他人气泡不预留左右边距。
 */
object ChatBubbleLayoutHelper {
    const val ROW_HORIZONTAL_PADDING_DP = 10
    const val SELF_NORMAL_LEFT_MARGIN_DP = 16

    const val FILE_CARD_TITLE_MAX_WIDTH_DP = 210

    data class BubbleMarginsDp(val leftMarginDp: Int, val rightMarginDp: Int)

    @JvmStatic
    fun resolveTextBubbleMarginsDp(isMine: Boolean, fullWidth: Boolean): BubbleMarginsDp {
        if (!isMine) return BubbleMarginsDp(0, 0)
        return if (fullWidth) BubbleMarginsDp(0, 0) else BubbleMarginsDp(SELF_NORMAL_LEFT_MARGIN_DP, 0)
    }

    @JvmStatic
    fun resolveFileCardMarginsDp(isMine: Boolean): BubbleMarginsDp {
        if (!isMine) return BubbleMarginsDp(0, 0)
        // Unlike text bubbles, own file cards have no full-width case and always take the 16dp
        // left margin.
        return BubbleMarginsDp(SELF_NORMAL_LEFT_MARGIN_DP, 0)
    }

}
