/*
 * Pure, stateless rules for keeping a chat list pinned to its bottom, exposed as static methods
 * for Java callers. The delta and step functions are meant to be used in a loop: measure the
 * remaining delta from the last child's bottom, scroll by the capped step, and measure again until
 * the delta reaches 0. The caller keeps the pinned flag, the in-flight status and the last known
 * list height, and passes them in on every call.
 */
package cn.fenritec.jianqiao

/**
 * 建议滚动 delta = max(0, lastBottom - (listHeight - paddingBottom))；步长 = min(delta, viewport - 2)，直至 delta 为 0。
 * 单次触底判定：lastVisible==lastIndex 且末 child bottom <= viewportContentBottom + tolerance；totalItemCount==0 返回 true。
 */
object ChatAutoScrollPolicy {

    @JvmStatic
    fun computeRemainingBottomDeltaPx(
        lastChildBottomPx: Int,
        listHeightPx: Int,
        listPaddingBottomPx: Int
    ): Int {
        // Example: last child bottom 1250, list height 1200, bottom padding 40 gives a viewport
        // bottom of 1160 and a raw delta of 90; a child ending above 1160 gives a negative raw
        // value, which is clamped to 0.
        val viewportBottom = listHeightPx - listPaddingBottomPx
        val raw = lastChildBottomPx - viewportBottom
        return if (raw <= 0) 0 else raw
    }

    /** 单步 = min(delta, viewport - 2)；视口不超过 2px 时一次走完 delta */
    @JvmStatic
    fun computeScrollStepPx(
        remainingDeltaPx: Int,
        viewportContentHeightPx: Int
    ): Int {
        if (remainingDeltaPx <= 0) {
            return 0
        }
        // With a viewport of 2px or less the cap would be 0 or negative and the step could never
        // advance, so the whole delta is returned instead.
        if (viewportContentHeightPx <= 2) {
            return remainingDeltaPx
        }
        // Example: delta 2500 with viewport 1000 gives a cap of 998, so successive steps are 998,
        // 998, then 504.
        val cap = viewportContentHeightPx - 2
        return if (remainingDeltaPx > cap) cap else remainingDeltaPx
    }

    @JvmStatic
    fun isNearBottom(
        totalItemCount: Int,
        lastVisiblePosition: Int,
        visibleChildCount: Int,
        lastChildBottomPx: Int,
        listHeightPx: Int,
        listPaddingBottomPx: Int,
        tolerancePx: Int
    ): Boolean {
        // An empty list counts as at bottom.
        if (totalItemCount <= 0) {
            return true
        }
        // A list that has not been measured yet, or has no attached children, also counts as at
        // bottom.
        if (listHeightPx <= 0 || visibleChildCount <= 0) {
            return true
        }
        // If any item lies past the last visible position, the result is false no matter what the
        // pixel values are.
        if (lastVisiblePosition < totalItemCount - 1) {
            return false
        }
        val viewportContentBottom = listHeightPx - listPaddingBottomPx
        // A negative tolerance is clamped to 0, so it can never tighten the check. Example: with a
        // viewport bottom of 1160 and a tolerance of 8, a last child bottom of up to 1168 still
        // passes.
        val slack = if (tolerancePx < 0) 0 else tolerancePx
        return lastChildBottomPx <= viewportContentBottom + slack
    }

    /** 自动滚动进行中以 pinnedToBottom 为准，否则以当前触底判定为准 */
    @JvmStatic
    fun resolveEffectiveAtBottom(
        pinnedToBottom: Boolean,
        isCurrentlyNearBottom: Boolean,
        isAutoScrollInFlight: Boolean
    ): Boolean {
        return if (isAutoScrollInFlight) {
            pinnedToBottom
        } else {
            isCurrentlyNearBottom
        }
    }

    /** 来信 auto-scroll 触发条件：自己发送无条件滚到底；其余来信仅在原本触底时滚动 */
    @JvmStatic
    fun shouldAutoScrollOnIncoming(
        wasAtBottom: Boolean,
        isFromSelfSend: Boolean
    ): Boolean {
        return isFromSelfSend || wasAtBottom
    }

    /** 布局增长时仅在原本贴底时滚动 */
    @JvmStatic
    fun shouldAutoScrollOnLayoutGrow(wasPinnedToBottom: Boolean): Boolean {
        return wasPinnedToBottom
    }

    /** 原本贴底，且视口高度缩小或底边上移时滚动 */
    @JvmStatic
    fun shouldAutoScrollOnViewportChange(
        wasPinnedToBottom: Boolean,
        oldTop: Int,
        oldBottom: Int,
        newTop: Int,
        newBottom: Int
    ): Boolean {
        if (!wasPinnedToBottom) {
            return false
        }
        val oldHeight = oldBottom - oldTop
        val newHeight = newBottom - newTop
        // Zero or negative heights, such as from a view that is not laid out, never trigger a
        // scroll.
        if (oldHeight <= 0 || newHeight <= 0) {
            return false
        }
        // Example: going from 0..1800 to 0..1100 shrinks the height; going from 100..1900 to
        // 0..1800 keeps the height but raises the bottom. Both return true.
        return newHeight < oldHeight || newBottom < oldBottom
    }

    /**
     * onScrolled 同步 pinnedToBottom 的安全闸：
     * - zero-height 帧跳过
     * - 用户主动滚动帧：同步
     * - 自动滚动进行中：不同步
     * - 其余帧：仅在 list 高度已知且未变化时同步
     */
    @JvmStatic
    fun shouldSyncPinnedOnScroll(
        userScrollActive: Boolean,
        autoScrollInFlight: Boolean,
        currentListHeightPx: Int,
        lastKnownListHeightPx: Int
    ): Boolean {
        if (currentListHeightPx <= 0) {
            return false
        }
        if (userScrollActive) {
            return true
        }
        if (autoScrollInFlight) {
            return false
        }
        // The first measured frame, where the last known height is 0, never syncs. Any frame whose
        // height differs from the last known height (for example 1100 vs 1800) is also skipped.
        return lastKnownListHeightPx > 0 && currentListHeightPx == lastKnownListHeightPx
    }
}
