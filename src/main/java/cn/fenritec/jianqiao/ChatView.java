/*
 * Builds the whole chat screen in code and keeps the in-memory message list that drives it. The
 * stacked parts are the header, message list, @ mention picker, quote, choice-draft and stealth
 * bars, composer and attachment tiles. Host code pushes data in through configure, setMessages,
 * prependMessages, mergeServerMessages and the local-send methods. Each change replaces or edits
 * the shared messages list, rebuilds the mention pool, notifies MessageAdapter and may start the
 * token-guarded scroll-to-bottom chain. MessageAdapter rebuilds every row from that list plus view
 * state such as expanded notices, choice drafts, submitted answers and the admin flag. User
 * actions leave through Callback, and thumbnails decode on a two-thread pool into an LRU cache
 * before a main-thread refresh.
 */
package cn.fenritec.jianqiao;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 会话详情视图：顶部标题栏、消息列表、@ 提及面板、引用 / 选项草稿 / 隐身提示条、
 * 底部输入栏与附件面板。
 */
public final class ChatView extends LinearLayout {

    /** 宿主注入的回调接口。 */
    public interface Callback {
        /** 发送文本消息：(visibility: "public" | "admin_only") */
        void onSendText(String text, long quotedId, String visibility);

        /** 选择附件：(pickKind: 1=相册,2=视频,3=文件,4=拍摄) */
        void onPickAttachment(int pickKind);

        void onClearCacheClick();

        void onRefreshClick();

        /** 加载更多（向上分页），(beforeId) */
        void onLoadMoreClick(long beforeId);

        /** 打开附件预览 */
        void onOpenAttachment(Models.ChatMessage msg);

        /** 点击顶部返回按钮。 */
        void onBackClick();

        /** 点击顶部「⋯」按钮 → 打开聊天室信息/详细信息面板（成员名单等）。 */
        void onMoreClick();

        /** 查看消息已读详情。 */
        void onReadReceiptClick(Models.ChatMessage msg);

        /** 点击自己发送失败消息旁的提示入口。 */
        void onFailedMessageClick(Models.ChatMessage msg);

        /** 管理员删除服务端消息。 */
        void onDeleteMessage(Models.ChatMessage msg);
    }

    // ---- 主题与回调 ----
    private final UiTheme theme;
    /**
     * Receives every outbound user action; the constructor's listeners call it directly, while
     * adapter-built listeners check it for null before use.
     */
    private final Callback callback;

    // ---- 顶部 ----
    private final TextView titleView;
    /** 标题右侧的成员数灰字（例如「(9)」）。由 {@link #applyTitleDisplay} 更新。 */
    private final TextView titleCountView;

    // ---- 中间 ----
    private final ListView listView;
    /**
     * Lives inside a ListView header row, so list positions are one higher than indexes into
     * messages; only setHasMore changes its visibility.
     */
    private final Button loadMoreBtn;
    /**
     * Reads messages directly, so every change to that list must be followed by
     * notifyDataSetChanged on the main thread before the list lays out again.
     */
    private final MessageAdapter adapter;

    // ---- @ 提及候选面板 ----
    private final LinearLayout mentionPanel;
    private final ListView mentionListView;
    /**
     * Backed by filteredMentionCandidates, which refreshMentionPicker refills before notifying it.
     */
    private final MentionCandidateAdapter mentionAdapter;

    // ---- 引用回复条 ----
    private final LinearLayout quoteBar;
    /**
     * Shows activeQuotePrefix, plus a note when an admin quotes an admin-only message outside
     * stealth mode.
     */
    private final TextView quotePreviewText;

    /**
     * Shown only while the active choice draft has pending entries; syncChoiceDraftUi is the only
     * place that toggles it.
     */
    private final LinearLayout choiceDraftBar;
    private final TextView choiceDraftText;

    // ---- 隐身模式提示条（仅管理员可见，开启后才显示） ----
    private final LinearLayout stealthBar;

    // ---- 底部 Composer ----
    private final LinearLayout composerBar;
    /**
     * Stays GONE for non-admins; syncStealthUi sets its visibility, label and colours from isAdmin
     * and stealthMode.
     */
    private final TextView stealthToggleBtn;
    /**
     * The subclass reports caret moves, so moving the cursor into or out of an @ token reopens or
     * closes the picker without any text change.
     */
    private final MentionAwareEditText inputEdit;
    /**
     * plusBtn and sendBtn share one 40dp host; syncActionButtonState keeps exactly one of them
     * visible.
     */
    private final FrameLayout plusBtn;
    private final Button sendBtn;
    /**
     * Its visibility is mirrored by plusPanelVisible, and both are checked before hiding so
     * repeated hides do no work.
     */
    private final LinearLayout plusPanel;

    // ---- plus 面板磁贴 ----
    private final View tileImage;
    private final View tileCamera;
    private final View tileVideo;
    private final View tileFile;

    // ---- 图片缩略图（轻量异步，避免阻塞 UI） ----
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two decode workers at most; destroy() shuts the pool down with shutdownNow, after which no
     * new loads can be queued.
     */
    private final ExecutorService imgPool = Executors.newFixedThreadPool(2);
    private final LruCache<String, Bitmap> thumbCache = new LruCache<>(20);
    /**
     * Keys whose load is queued or running; guarded by synchronizing on the set itself so repeated
     * getView calls for one row start only one load per key.
     */
    private final java.util.Set<String> loadingUrls =
            new java.util.HashSet<>();

    // ---- 状态 ----
    private boolean plusPanelVisible = false;
    /**
     * Mirrors the picker's visibility; handleBackPress and rebuildMentionPool consult it.
     */
    private boolean mentionPanelVisible = false;
    /**
     * Raised while onMentionCandidateSelected rewrites the input, so the TextWatcher and selection
     * callbacks fired by setText and setSelection do not reopen the picker mid-update.
     */
    private boolean suppressMentionRefresh = false;
    /**
     * The query that produced the current candidate list; a selection uses its start and cursor
     * positions to know which span to replace, and hideMentionPanel clears it.
     */
    private ChatMentionHelper.ActiveMentionQuery activeMentionQuery = null;
    /**
     * Empty means no quote is active; otherwise it is prefixed to outgoing text with a blank line
     * between.
     */
    private String activeQuotePrefix = "";
    /**
     * Zero means no quote; sent as the quotedId argument of onSendText.
     */
    private long activeQuoteMsgId = 0L;
    /**
     * True only for an admin quoting an admin-only message; it forces admin_only visibility for
     * the next plain send even when stealth is off.
     */
    private boolean activeQuoteIsAdminOnly = false;
    /**
     * Can only be true when isAdmin is true, because setStealthMode ands it with isAdmin and
     * syncStealthUi resets it for non-admins.
     */
    private boolean stealthMode = false;
    /**
     * A single draft that belongs to one message id; picking on a card of another message goes
     * through updateChoiceDraft, and the old message's reselect keys are dropped.
     */
    private ChatChoiceHelper.ActiveChoiceDraft activeChoiceDraft = null;
    /** 处于重选状态的卡片：cardKey = roomToken:msgId:blockIndex */
    private final java.util.Set<String> reEditingChoiceKeys =
            new java.util.HashSet<>();
    /**
     * Answers submitted in this view, keyed by ChatChoiceHelper.buildStorageKey; filled on submit
     * alongside saveStoredAnswer and checked before the persistent store when cards are drawn.
     */
    private final java.util.Map<String, ChatChoiceHelper.ChoiceSelection> submittedChoiceAnswers =
            new java.util.HashMap<>();

    /**
     * Kept oldest first: prependMessages inserts at index 0 and new messages go to the end.
     * MessageAdapter, the mention pool and the choice-answer inference all read this one list.
     */
    private final List<Models.ChatMessage> messages = new ArrayList<>();
    /**
     * Filled only for admins and used solely to compute read receipts.
     */
    private final List<Models.RoomMember> roomMembers = new ArrayList<>();
    /**
     * Assistant row for read receipts; forced to null for non-admins.
     */
    private Models.RoomMember roomAssistant = null;
    /**
     * Keys from SystemNoticeHelper.noticeKey for notices shown in full; configure clears it.
     */
    private final java.util.Set<String> expandedSystemNoticeIds = new java.util.HashSet<>();
    private final List<String> selfMentionNames = new ArrayList<>();
    /**
     * The full candidate pool, built from the bot name and the messages; the lists below are
     * derived from it.
     */
    private final List<ChatMentionHelper.MentionCandidate> allMentionCandidates = new ArrayList<>();
    /**
     * The subset matching the current query, shown by mentionAdapter.
     */
    private final List<ChatMentionHelper.MentionCandidate> filteredMentionCandidates = new ArrayList<>();
    /**
     * Names from the pool, handed to MarkdownRenderer for mention styling and to
     * mentionsCurrentUser.
     */
    private final List<String> knownMentionNames = new ArrayList<>();
    /**
     * Empty until configure; part of choice card keys and used to resolve attachment URLs.
     */
    private String roomToken = "";
    private String roomBaseTitle = "会话";
    /**
     * Zero hides the "(n)" badge in the title.
     */
    private int roomMemberCount = 0;
    /**
     * Default bot name; setBotName falls back to the same text for blank input.
     */
    private String roomBotName = "项目助手";
    /**
     * Gates stealth mode, read-receipt chips, delete links, the admin_only send path and whether
     * member lists are kept.
     */
    private boolean isAdmin = false;
    /**
     * Mirrors the load-more button's visibility as set by setHasMore.
     */
    private boolean hasMore = false;
    /** 用户是否在底部附近（决定新消息 / 布局变化后是否自动滚到底）。 */
    private boolean pinnedToBottom = true;
    /**
     * 仅表示列表正在拖动中；拖动结束后由 {@link #isCurrentlyNearBottom()} 根据真实位置同步 pin。
     */
    private boolean userScrollActive = false;
    /**
     * True from scheduleScrollToTrueBottom until the pass chain ends or is superseded; while it is
     * true onScroll does not recompute the pin, so the view's own scrolling cannot unpin the list.
     */
    private boolean autoScrollInFlight = false;
    /**
     * Last positive list height, compared in onScroll so a viewport resize is not mistaken for a
     * user scroll.
     */
    private int lastKnownListHeight = 0;
    /**
     * Generation counter; every scroll pass captures it and stops when it has changed, so bumping
     * it cancels all pending passes.
     */
    private int scrollRequestToken = 0;

    /**
     * Static nested listeners hold their owner explicitly, so each row keeps only the message and
     * view it needs.
     */
    private static final class QuoteClickListener implements View.OnClickListener {
        private final ChatView owner;
        private final Models.ChatMessage msg;

        QuoteClickListener(ChatView owner, Models.ChatMessage msg) {
            this.owner = owner;
            this.msg = msg;
        }

        @Override
        public void onClick(View v) {
            // Opening a quote also clears any choice draft, because setQuoteMessage starts with
            // clearActiveChoiceDraft.
            owner.setQuoteMessage(msg);
        }
    }

    private static final class PickTileClickListener implements View.OnClickListener {
        private final ChatView owner;
        private final int pickKind;

        PickTileClickListener(ChatView owner, int pickKind) {
            this.owner = owner;
            this.pickKind = pickKind;
        }

        @Override
        public void onClick(View v) {
            // The panel is closed before the callback so it is not left open behind whatever
            // picker the host opens.
            owner.hidePlusPanel();
            owner.callback.onPickAttachment(pickKind);
        }
    }

    private static final class AttachmentClickListener implements View.OnClickListener {
        private final Callback callback;
        private final Models.ChatMessage msg;

        AttachmentClickListener(Callback callback, Models.ChatMessage msg) {
            this.callback = callback;
            this.msg = msg;
        }

        @Override
        public void onClick(View v) {
            callback.onOpenAttachment(msg);
        }
    }

    private static final class CopyTextLongClickListener implements View.OnLongClickListener {
        private final Context ctx;
        private final String text;

        CopyTextLongClickListener(Context ctx, String text) {
            this.ctx = ctx;
            this.text = text;
        }

        @Override
        public boolean onLongClick(View v) {
            // Any failure from the clipboard service is swallowed, so a long-press can never crash
            // the row.
            try {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    ClipData clip = ClipData.newPlainText("jianqiao_msg", text);
                    cm.setPrimaryClip(clip);
                    Toast.makeText(ctx, "已复制消息文本", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {}
            // Always consumes the long-press, even when no clipboard service exists, so parent
            // views get no long-click of their own.
            return true;
        }
    }

    private static final class RoundedOutlineProvider extends android.view.ViewOutlineProvider {
        private final float radiusPx;

        RoundedOutlineProvider(float radiusPx) {
            this.radiusPx = radiusPx;
        }

        @Override
        public void getOutline(View view, android.graphics.Outline outline) {
            // The rounded rectangle follows the view's current size; with setClipToOutline on the
            // frame, thumbnails get rounded corners without a masking drawable.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
        }
    }

    /**
     * Ignores convertView and builds a fresh view tree for every row, so no state leaks between
     * recycled rows, but every notifyDataSetChanged rebuilds all visible rows.
     */
    private static final class MessageAdapter extends BaseAdapter {
        private final ChatView owner;

        MessageAdapter(ChatView owner) {
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return owner.messages.size();
        }

        @Override
        public Object getItem(int i) {
            return owner.messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            long id = owner.messages.get(i).id;
            // Server messages use their positive id; local messages with id zero or less fall back
            // to the position, e.g. a pending message at position 5 reports id 5.
            return id > 0 ? id : i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context ctx = parent.getContext();
            final UiTheme t = owner.theme;
            final Models.ChatMessage msg = owner.messages.get(position);

            // 隐身消息管理员可见：气泡描边 + 「仅内部可见」标识（仅管理员视图）
            final boolean isStealthMsg = msg.isAdminOnly();

            // System notices become a centred, avatar-free bubble with no quote, read or delete
            // actions, and the method returns early.
            if (msg.isSystemNotice()) {
                LinearLayout notice = new LinearLayout(ctx);
                notice.setOrientation(LinearLayout.VERTICAL);
                notice.setGravity(Gravity.CENTER_HORIZONTAL);
                notice.setPadding(UiTheme.dp(ctx, 26), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 26), UiTheme.dp(ctx, 6));

                // Expansion is looked up with the helper's key for this message and position, so
                // the state survives the full rebuild that each refresh causes.
                final String noticeId = SystemNoticeHelper.noticeKey(msg, position);
                final boolean expanded = owner.expandedSystemNoticeIds.contains(noticeId);
                // Only expanding the final message asks toggleSystemNoticeExpanded to follow to
                // the bottom, since only that row can push the list's end down.
                final boolean isLastMessage = position == owner.messages.size() - 1;
                final String rawContent = msg.content != null ? msg.content.trim() : "";

                LinearLayout bubble = new LinearLayout(ctx);
                bubble.setOrientation(LinearLayout.VERTICAL);
                bubble.setGravity(Gravity.CENTER_HORIZONTAL);
                bubble.setBackground(UiTheme.rounded(t.bubbleSystem, UiTheme.dp(ctx, 10)));
                bubble.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 6));
                notice.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final TextView text = new TextView(ctx);
                text.setTextSize(12);
                text.setLineSpacing(UiTheme.dpf(ctx, 2), 1.12f);
                text.setTextColor(t.textSecondary);
                text.setLinkTextColor(t.night ? Color.parseColor("#60A5FA") : Color.parseColor("#2563EB"));
                text.setGravity(Gravity.START);
                // Collapsed notices show at most three lines with an end ellipsis; expanded ones
                // have no limit.
                if (expanded) {
                    text.setMaxLines(Integer.MAX_VALUE);
                    text.setEllipsize(null);
                } else {
                    text.setMaxLines(SystemNoticeHelper.COLLAPSED_MAX_LINES);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                }
                MarkdownRenderer.renderSystemNotice(text, rawContent, t);
                bubble.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final TextView expand = new TextView(ctx);
                expand.setText(expanded ? "收起 ▴" : "展开全文 ▾");
                expand.setTextSize(11);
                expand.setTypeface(Typeface.DEFAULT_BOLD);
                expand.setTextColor(t.night ? Color.parseColor("#60A5FA") : Color.parseColor("#2563EB"));
                expand.setGravity(Gravity.CENTER);
                expand.setPadding(UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 1));
                // Before layout the toggle is shown from a text heuristic; the posted check below
                // corrects it once the real line and ellipsis counts are known.
                boolean initialShow = expanded || SystemNoticeHelper.needsCollapseByTextHeuristic(rawContent, SystemNoticeHelper.COLLAPSED_MAX_LINES);
                expand.setVisibility(initialShow ? View.VISIBLE : View.GONE);
                bubble.addView(expand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final View.OnClickListener toggle = v -> owner.toggleSystemNoticeExpanded(noticeId, isLastMessage);
                if (initialShow) {
                    bubble.setOnClickListener(toggle);
                    text.setOnClickListener(toggle);
                    expand.setOnClickListener(toggle);
                }
                // Runs after the TextView has laid out; if there is still no layout, the heuristic
                // decision stays in effect.
                text.post(() -> {
                    android.text.Layout layout = text.getLayout();
                    if (layout == null) return;
                    int lines = layout.getLineCount();
                    // Index of the last line that can be shown collapsed: a five-line layout gives
                    // min(5,3)-1 = 2, and an empty one gives -1, in which case the ellipsis count
                    // is taken as 0.
                    int maxLine = Math.min(lines, 3) - 1;
                    int ellipsisCount = maxLine >= 0 ? layout.getEllipsisCount(maxLine) : 0;
                    boolean showToggle = SystemNoticeHelper.shouldShowToggle(expanded, lines, ellipsisCount, SystemNoticeHelper.COLLAPSED_MAX_LINES);
                    expand.setVisibility(showToggle ? View.VISIBLE : View.GONE);
                    if (showToggle) {
                        bubble.setOnClickListener(toggle);
                        text.setOnClickListener(toggle);
                        expand.setOnClickListener(toggle);
                    } else {
                        bubble.setOnClickListener(null);
                        text.setOnClickListener(null);
                        expand.setOnClickListener(null);
                        bubble.setClickable(false);
                    }
                });
                return notice;
            }

            final boolean mine = owner.isMine(msg);
            // A blank sender name falls back to "我" for own messages and "对方" otherwise; the
            // avatar is derived from this same text.
            final String senderText = (msg.senderName != null && !msg.senderName.trim().isEmpty())
                    ? msg.senderName.trim()
                    : (mine ? "我" : "对方");
            final String contentText = msg.content != null ? msg.content.trim() : "";
            final boolean hasText = !contentText.isEmpty();
            final boolean hasAttachment = msg.hasAttachment();
            final boolean isImageAttach = hasAttachment && msg.isImageAttachment();
            // The mention badge and amber border apply only to other people's messages whose text
            // names the current user.
            final boolean shouldMentionHighlight = !mine && hasText
                    && ChatMentionHelper.mentionsCurrentUser(contentText, owner.selfMentionNames, owner.knownMentionNames);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            int p = UiTheme.dp(ctx, ChatBubbleLayoutHelper.ROW_HORIZONTAL_PADDING_DP);
            row.setPadding(p, UiTheme.dp(ctx, 8), p, UiTheme.dp(ctx, 6));

            ChatAvatarHelper.AvatarSpec avatarSpec = ChatAvatarHelper.resolve(senderText, msg.senderRole, mine);
            TextView avatar = new TextView(ctx);
            avatar.setText(avatarSpec.getLabel());
            avatar.setTextSize(13);
            avatar.setTypeface(Typeface.DEFAULT_BOLD);
            avatar.setTextColor(Color.WHITE);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(UiTheme.rounded(avatarSpec.getColorArgb(), UiTheme.dp(ctx, 8)));
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 36), UiTheme.dp(ctx, 36));
            avatarLp.topMargin = UiTheme.dp(ctx, 2);
            // The 8dp gap goes on the side that faces the body column, which differs for own and
            // other messages.
            if (mine) avatarLp.leftMargin = UiTheme.dp(ctx, 8);
            else avatarLp.rightMargin = UiTheme.dp(ctx, 8);

            LinearLayout bodyCol = new LinearLayout(ctx);
            bodyCol.setOrientation(LinearLayout.VERTICAL);
            bodyCol.setGravity(mine ? Gravity.END : Gravity.START);
            // The body takes all width left over by the 36dp avatar; adding it before the avatar
            // puts own messages on the right.
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (mine) {
                row.addView(bodyCol, bodyLp);
                row.addView(avatar, avatarLp);
            } else {
                row.addView(avatar, avatarLp);
                row.addView(bodyCol, bodyLp);
            }

            LinearLayout nameRow = new LinearLayout(ctx);
            nameRow.setOrientation(LinearLayout.HORIZONTAL);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams nameRowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nameRowLp.bottomMargin = UiTheme.dp(ctx, 5);
            bodyCol.addView(nameRow, nameRowLp);

            TextView name = new TextView(ctx);
            name.setText(senderText);
            name.setTextSize(12);
            name.setTextColor(t.textSecondary);
            nameRow.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // An empty label means the sender role has no badge, and nothing is added.
            String badgeLabel = msg.roleBadgeLabel();
            if (!badgeLabel.isEmpty()) {
                TextView roleBadge = new TextView(ctx);
                roleBadge.setText(badgeLabel);
                roleBadge.setTextSize(10);
                roleBadge.setTypeface(Typeface.DEFAULT_BOLD);
                boolean aiBadge = msg.isAssistantRole();
                roleBadge.setTextColor(aiBadge ? t.assistantBadgeText : t.officialBadgeText);
                roleBadge.setBackground(UiTheme.rounded(aiBadge ? t.assistantBadgeBg : t.officialBadgeBg, UiTheme.dp(ctx, 4)));
                roleBadge.setPadding(UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1));
                LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeLp.leftMargin = UiTheme.dp(ctx, 6);
                nameRow.addView(roleBadge, badgeLp);
            }

            // An empty formatted time is left out rather than shown as a blank chip.
            String timeText = Models.formatTimestamp(msg.createdAt);
            if (!timeText.isEmpty()) {
                TextView timeView = new TextView(ctx);
                timeView.setText(timeText);
                timeView.setTextSize(11);
                timeView.setTextColor(t.textMuted);
                LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                timeLp.leftMargin = UiTheme.dp(ctx, 6);
                nameRow.addView(timeView, timeLp);
            }

            // 隐身消息管理员可见的「仅内部可见」标识（仅管理员视图，金色）
            if (isStealthMsg) {
                TextView stealthBadge = new TextView(ctx);
                stealthBadge.setText("\uD83D\uDD12 仅内部可见");
                stealthBadge.setTextSize(10);
                stealthBadge.setTypeface(Typeface.DEFAULT_BOLD);
                int bgColor = Color.parseColor(t.night ? "#451A03" : "#FEF3C7");
                stealthBadge.setTextColor(Color.parseColor(t.night ? "#FBBF24" : "#B45309"));
                stealthBadge.setBackground(UiTheme.rounded(bgColor, UiTheme.dp(ctx, 4)));
                stealthBadge.setPadding(UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1));
                LinearLayout.LayoutParams stealthLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                stealthLp.leftMargin = UiTheme.dp(ctx, 6);
                nameRow.addView(stealthBadge, stealthLp);
            }

            // @ 提及当前用户提示徽章
            if (shouldMentionHighlight) {
                TextView mentionBadge = new TextView(ctx);
                mentionBadge.setText("@提到了你");
                mentionBadge.setTextSize(10);
                mentionBadge.setTypeface(Typeface.DEFAULT_BOLD);
                int bgColor = Color.parseColor(t.night ? "#5C1D1D" : "#FEE2E2");
                mentionBadge.setTextColor(Color.parseColor(t.night ? "#FCA5A5" : "#DC2626"));
                mentionBadge.setBackground(UiTheme.rounded(bgColor, UiTheme.dp(ctx, 4)));
                mentionBadge.setPadding(UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1));
                LinearLayout.LayoutParams mentionBadgeLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mentionBadgeLp.leftMargin = UiTheme.dp(ctx, 6);
                nameRow.addView(mentionBadge, mentionBadgeLp);
            }

            // 自己发送中 / 失败的消息：左侧放发送状态指示，内容放到右侧容器
            final boolean isFailedMine = mine && msg.isLocalPendingOrFailed();
            // A message with neither text nor attachment still gets a text bubble, so no row
            // renders as empty space.
            final boolean hasRenderableText = hasText || !hasAttachment;
            final boolean isChoiceMsg = hasText && ChatChoiceHelper.hasChoiceBlocks(contentText);
            final boolean hasTable = hasText && MarkdownTableParser.hasMarkdownTable(contentText);
            // Choice cards, tables and content the formatter flags need the whole width; other
            // bubbles wrap their content.
            final boolean fullWidthBubble = hasRenderableText
                    && (isChoiceMsg || hasTable || MarkdownPreviewFormatter.needsFullBubbleWidth(contentText));
            // Receives the bubble and attachment views: the body column normally, or the nested
            // content host for own pending and failed messages.
            LinearLayout sendStateHost = bodyCol;
            if (isFailedMine) {
                LinearLayout retryHost = new LinearLayout(ctx);
                retryHost.setOrientation(LinearLayout.HORIZONTAL);
                retryHost.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                // The host's width follows the bubble mode so a full-width bubble can still
                // stretch next to the indicator.
                bodyCol.addView(retryHost, new LinearLayout.LayoutParams(
                        fullWidthBubble ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                View sendStateView = buildSendStatusIndicator(ctx, msg);
                retryHost.addView(sendStateView);
                LinearLayout mineContentHost = new LinearLayout(ctx);
                mineContentHost.setOrientation(LinearLayout.VERTICAL);
                mineContentHost.setGravity(Gravity.END);
                // Full-width content takes the remaining weight after the indicator; otherwise it
                // wraps.
                retryHost.addView(mineContentHost, fullWidthBubble
                        ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                sendStateHost = mineContentHost;
            }

            if (hasRenderableText) {
                final LinearLayout bubble = new LinearLayout(ctx);
                bubble.setOrientation(LinearLayout.VERTICAL);
                final boolean useFullWidth = fullWidthBubble;
                int bubbleW = useFullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

                // 隐身消息（仅管理员可见）统一用金色虚线边框，与普通气泡区分，避免混淆
                if (isStealthMsg) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(mine ? t.bubbleMine : t.bubbleOther);
                    bg.setCornerRadius(UiTheme.dp(ctx, 10));
                    int goldStroke = t.night ? Color.parseColor("#F59E0B") : Color.parseColor("#D97706");
                    bg.setStroke(Math.max(2, UiTheme.dp(ctx, 1)), goldStroke,
                            UiTheme.dpf(ctx, 5f), UiTheme.dpf(ctx, 3f));
                    bubble.setBackground(bg);
                } else if (shouldMentionHighlight) {
                    int mentionStroke = t.night ? Color.parseColor("#D97706") : Color.parseColor("#F59E0B");
                    bubble.setBackground(UiTheme.roundedBordered(
                            t.bubbleOther,
                            mentionStroke,
                            Math.max(1, UiTheme.dp(ctx, 1)),
                            UiTheme.dp(ctx, 10)));
                } else {
                    bubble.setBackground(UiTheme.rounded(mine ? t.bubbleMine : t.bubbleOther, UiTheme.dp(ctx, 10)));
                }
                bubble.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 9), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 9));
                LinearLayout.LayoutParams bubbleLp = new LinearLayout.LayoutParams(bubbleW, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Side margins come from ChatBubbleLayoutHelper only when the bubble sits in the
                // body column; the nested host of pending and failed messages already positions
                // it.
                if (!isFailedMine) {
                    ChatBubbleLayoutHelper.BubbleMarginsDp m = ChatBubbleLayoutHelper.resolveTextBubbleMarginsDp(mine, useFullWidth);
                    bubbleLp.leftMargin = UiTheme.dp(ctx, m.getLeftMarginDp());
                    bubbleLp.rightMargin = UiTheme.dp(ctx, m.getRightMarginDp());
                }
                sendStateHost.addView(bubble, bubbleLp);

                // Long-press copies the whole trimmed message text, whichever segment is pressed.
                View.OnLongClickListener textLongClick = new CopyTextLongClickListener(ctx, contentText);
                if (isChoiceMsg) {
                    bubble.setOnLongClickListener(textLongClick);
                    List<ChatChoiceHelper.MessageSegment> segments = ChatChoiceHelper.parseMessageSegments(contentText);
                    // The total number of choice cards in this message is passed to every card so
                    // answers can be inferred per card.
                    int choiceNodeCount = 0;
                    for (ChatChoiceHelper.MessageSegment seg : segments) {
                        if (seg instanceof ChatChoiceHelper.MessageSegment.ChoiceSegment) choiceNodeCount++;
                    }
                    // Segments are drawn in message order, each after the first with an 8dp gap
                    // above.
                    for (int si = 0; si < segments.size(); si++) {
                        ChatChoiceHelper.MessageSegment seg = segments.get(si);
                        if (seg instanceof ChatChoiceHelper.MessageSegment.MarkdownSegment) {
                            addMarkdownOrTableBlock(ctx, bubble, ((ChatChoiceHelper.MessageSegment.MarkdownSegment) seg).getContent(), t, mine, textLongClick, si > 0);
                        } else if (seg instanceof ChatChoiceHelper.MessageSegment.ChoiceSegment) {
                            View cardView = buildNativeChoiceCard(ctx, msg, (ChatChoiceHelper.MessageSegment.ChoiceSegment) seg, choiceNodeCount, t);
                            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (si > 0) cardLp.topMargin = UiTheme.dp(ctx, 8);
                            bubble.addView(cardView, cardLp);
                        }
                    }
                } else if (hasTable) {
                    // Table messages are split into text and table blocks by
                    // addMarkdownOrTableBlock; the bubble and each block share the copy handler.
                    bubble.setOnLongClickListener(textLongClick);
                    addMarkdownOrTableBlock(ctx, bubble, contentText, t, mine, textLongClick, false);
                } else {
                    // Plain messages get one TextView rendered through MarkdownRenderer with the
                    // known and self mention names.
                    TextView textLine = new TextView(ctx);
                    textLine.setTextSize(15);
                    textLine.setLineSpacing(UiTheme.dpf(ctx, 3f), 1.08f);
                    // 日间模式下「我」的气泡用深色文字，其余用主题主文字色
                    textLine.setTextColor(mine && !t.night
                            ? Color.parseColor("#0F172A")
                            : t.textPrimary);
                    // 链接颜色：日间「我」的气泡用深蓝，其余用浅蓝
                    textLine.setLinkTextColor(mine && !t.night
                            ? Color.parseColor("#0B57D0")
                            : Color.parseColor("#60A5FA"));
                    MarkdownRenderer.renderChatBubble(textLine, contentText, t, mine,
                            owner.knownMentionNames, owner.selfMentionNames);
                    textLine.setOnLongClickListener(textLongClick);
                    bubble.addView(textLine, new LinearLayout.LayoutParams(bubbleW, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            if (hasAttachment) {
                // The remote URL is resolved with the room token; an empty result means the upload
                // has not finished or no URL exists.
                final String attachUrl = msg.resolvedAttachmentUrl(owner.roomToken);
                final String localPath = msg.localAttachmentPath != null
                        ? msg.localAttachmentPath.trim()
                        : "";
                // The local file is used only while no remote URL exists, i.e. for an optimistic
                // image still uploading.
                final boolean useLocalImage = isImageAttach
                        && attachUrl.isEmpty()
                        && !localPath.isEmpty();
                final View.OnClickListener attachClick = new AttachmentClickListener(owner.callback, msg);
                // An image with neither a URL nor a local path falls through to the file card
                // below.
                if (isImageAttach && (!attachUrl.isEmpty() || useLocalImage)) {
                    // 图片：固定缩略图 View，异步加载；已缓存时按 Models.computeThumbnailSize 计算尺寸，否则用固定占位尺寸
                    final int THUMB_MAX_W = UiTheme.dp(ctx, 200);
                    final int THUMB_MAX_H = UiTheme.dp(ctx, 250);
                    final int THUMB_MIN_SIDE = UiTheme.dp(ctx, 96);
                    int[] thumbSize;
                    String thumbKey = useLocalImage ? ("localfile://" + localPath) : attachUrl;
                    Bitmap cached = owner.thumbCache.get(thumbKey);
                    // A cached bitmap sizes the frame from its own dimensions; otherwise a fixed
                    // 165x126dp placeholder is used, so the row changes height when the bitmap
                    // arrives, which is why the loaders may re-scroll.
                    if (cached != null && !cached.isRecycled()) {
                        thumbSize = Models.computeThumbnailSize(
                                cached.getWidth(), cached.getHeight(),
                                THUMB_MAX_W, THUMB_MAX_H, THUMB_MIN_SIDE);
                    } else {
                        thumbSize = new int[]{UiTheme.dp(ctx, 165), UiTheme.dp(ctx, 126)};
                    }
                    FrameLayout imgFrame = new FrameLayout(ctx);
                    int imgRadius = UiTheme.dp(ctx, 10);
                    imgFrame.setBackground(UiTheme.roundedBordered(
                            t.bgCard, t.divider, 1, imgRadius));
                    imgFrame.setOutlineProvider(new RoundedOutlineProvider(imgRadius));
                    imgFrame.setClipToOutline(true);
                    imgFrame.setOnClickListener(attachClick);

                    ImageView img = new ImageView(ctx);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (cached != null && !cached.isRecycled()) {
                        img.setImageBitmap(cached);
                    } else {
                        img.setBackgroundColor(t.bgSecondary);
                        // The loaders skip keys already cached or in flight, so calling them from
                        // every rebuild starts each load once.
                        if (useLocalImage) {
                            owner.loadLocalThumbnailAsync(localPath);
                        } else {
                            owner.loadThumbnailAsync(ctx, attachUrl);
                        }
                    }
                    imgFrame.addView(img, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

                    // The loading label overlays the placeholder only while no bitmap is
                    // available, and the text says whether the image is a local file.
                    if (cached == null || cached.isRecycled()) {
                        TextView loading = new TextView(ctx);
                        loading.setText(useLocalImage ? "正在准备图片..." : "图片加载中...");
                        loading.setTextSize(11);
                        loading.setTextColor(t.textMuted);
                        loading.setGravity(Gravity.CENTER);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER;
                        imgFrame.addView(loading, lp);
                    }
                    LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(thumbSize[0], thumbSize[1]);
                    if (hasText) imgLp.topMargin = UiTheme.dp(ctx, 6);
                    sendStateHost.addView(imgFrame, imgLp);
                } else {
                    // 文件卡片
                    LinearLayout bubble = new LinearLayout(ctx);
                    bubble.setOrientation(LinearLayout.HORIZONTAL);
                    bubble.setGravity(Gravity.CENTER_VERTICAL);
                    bubble.setBackground(UiTheme.roundedBordered(t.bgCard, t.divider, 1, UiTheme.dp(ctx, 10)));
                    bubble.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 10));
                    bubble.setOnClickListener(attachClick);

                    // 文件类型徽章（颜色按扩展名）
                    String fileName = msg.attachmentName != null && !msg.attachmentName.trim().isEmpty()
                            ? msg.attachmentName.trim() : "附件文件";
                    String ext = DocFormat.extractExtension(fileName).toUpperCase(java.util.Locale.ROOT);
                    // Extensions over four letters keep their first four, e.g. MARKDOWN becomes
                    // MARK; no extension gives FILE.
                    String badgeText = ext.isEmpty() ? "FILE" : (ext.length() > 4 ? ext.substring(0, 4) : ext);
                    // Blue is the default, and only the listed PDF, video, spreadsheet and archive
                    // extensions override it.
                    int badgeBg = Color.parseColor("#3B82F6");
                    if ("PDF".equals(ext)) badgeBg = Color.parseColor("#EF4444");
                    else if ("MP4".equals(ext) || "MOV".equals(ext) || "WEBM".equals(ext)) badgeBg = Color.parseColor("#8B5CF6");
                    else if ("XLS".equals(ext) || "XLSX".equals(ext) || "CSV".equals(ext)) badgeBg = Color.parseColor("#10B981");
                    else if ("ZIP".equals(ext) || "RAR".equals(ext) || "7Z".equals(ext)) badgeBg = Color.parseColor("#D97706");

                    TextView fileBadge = new TextView(ctx);
                    fileBadge.setText(badgeText);
                    fileBadge.setTextSize(11);
                    fileBadge.setTypeface(Typeface.DEFAULT_BOLD);
                    fileBadge.setTextColor(Color.WHITE);
                    fileBadge.setGravity(Gravity.CENTER);
                    fileBadge.setBackground(UiTheme.rounded(badgeBg, UiTheme.dp(ctx, 8)));
                    LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 40), UiTheme.dp(ctx, 40));
                    badgeLp.rightMargin = UiTheme.dp(ctx, 10);
                    bubble.addView(fileBadge, badgeLp);

                    // 文件信息（名称 + 大小）
                    LinearLayout info = new LinearLayout(ctx);
                    info.setOrientation(LinearLayout.VERTICAL);
                    bubble.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    TextView body = new TextView(ctx);
                    body.setText(fileName);
                    body.setTextSize(14);
                    body.setTypeface(Typeface.DEFAULT_BOLD);
                    body.setTextColor(t.textPrimary);
                    body.setMaxWidth(UiTheme.dp(ctx, ChatBubbleLayoutHelper.FILE_CARD_TITLE_MAX_WIDTH_DP));
                    body.setSingleLine(true);
                    body.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    info.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    String sizeText = Models.formatFileSize(msg.attachmentSize);
                    // The second line shows size and status, e.g. "1.2 MB · 点击预览", or only the
                    // status when the size formats as empty; failed sends turn it red.
                    String subText = msg.isSending() ? "正在发送..." : (msg.isFailed() ? "发送失败" : "点击预览");
                    TextView subView = new TextView(ctx);
                    subView.setText((sizeText.isEmpty() ? "" : sizeText + " · ") + subText);
                    subView.setTextSize(11);
                    subView.setTextColor(msg.isFailed() ? Color.parseColor("#FA5151") : t.textSecondary);
                    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    subLp.topMargin = UiTheme.dp(ctx, 2);
                    info.addView(subView, subLp);

                    LinearLayout.LayoutParams bubbleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (hasText) bubbleLp.topMargin = UiTheme.dp(ctx, 6);
                    // As with text bubbles, the side margins are applied only outside the pending
                    // or failed host.
                    if (!isFailedMine) {
                        ChatBubbleLayoutHelper.BubbleMarginsDp fm = ChatBubbleLayoutHelper.resolveFileCardMarginsDp(mine);
                        bubbleLp.leftMargin = UiTheme.dp(ctx, fm.getLeftMarginDp());
                        bubbleLp.rightMargin = UiTheme.dp(ctx, fm.getRightMarginDp());
                    }
                    sendStateHost.addView(bubble, bubbleLp);
                }
            }

            // Pending and failed local messages get no quote, read or delete actions because they
            // do not exist on the server yet.
            if (!msg.isLocalPendingOrFailed()) {
                LinearLayout actionRow = new LinearLayout(ctx);
                actionRow.setOrientation(LinearLayout.HORIZONTAL);
                actionRow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams actionRowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                actionRowLp.topMargin = UiTheme.dp(ctx, 2);

                TextView quoteLink = new TextView(ctx);
                quoteLink.setText("引用回复");
                quoteLink.setTextSize(12);
                quoteLink.setTextColor(t.textMuted);
                quoteLink.setPadding(UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 2));
                quoteLink.setOnClickListener(new QuoteClickListener(owner, msg));

                View readIndicator = null;
                // Read status is shown only to admins, when the helper allows it for this message,
                // and only if the summary has a nonzero total and a label.
                if (owner.isAdmin
                        && ReadReceiptHelper.shouldShowMessageReadStatus(true, msg, owner.roomMembers, owner.roomAssistant)) {
                    ReadReceiptHelper.MessageReadSummary summary = ReadReceiptHelper.computeMessageReadSummary(
                            msg, owner.roomMembers, owner.roomAssistant);
                    if (summary.getTotal() > 0 && !summary.getLabel().isEmpty()) {
                        TextView readText = new TextView(ctx);
                        readText.setText(summary.getLabel());
                        readText.setTextSize(11);
                        readText.setTypeface(Typeface.DEFAULT_BOLD);
                        int bg;
                        int fg;
                        // ALL and PARTIAL get two shades of green; any other status is grey.
                        if (summary.getStatus() == ReadReceiptHelper.ReadStatus.ALL) {
                            bg = Color.parseColor(t.night ? "#133A29" : "#E6F8EE");
                            fg = Color.parseColor(t.night ? "#34D399" : "#07C160");
                        } else if (summary.getStatus() == ReadReceiptHelper.ReadStatus.PARTIAL) {
                            bg = Color.parseColor(t.night ? "#133A29" : "#ECFDF5");
                            fg = Color.parseColor(t.night ? "#34D399" : "#059669");
                        } else {
                            bg = Color.parseColor(t.night ? "#252B33" : "#EEF2F6");
                            fg = Color.parseColor(t.night ? "#94A3B8" : "#64748B");
                        }
                        readText.setTextColor(fg);
                        readText.setBackground(UiTheme.rounded(bg, UiTheme.dp(ctx, 10)));
                        readText.setPadding(UiTheme.dp(ctx, 7), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 7), UiTheme.dp(ctx, 2));
                        readText.setContentDescription("消息已读状态：" + summary.getLabel() + "，点击查看详情");
                        readText.setOnClickListener(v -> {
                            if (owner.callback != null) owner.callback.onReadReceiptClick(msg);
                        });
                        readIndicator = readText;
                    }
                }

                View deleteLink = null;
                // Deleting is offered only to admins and only for messages the server already
                // holds.
                if (owner.isAdmin && msg.isServerMessage()) {
                    TextView deleteText = new TextView(ctx);
                    deleteText.setText("删除");
                    deleteText.setTextSize(12);
                    deleteText.setTextColor(Color.parseColor(t.night ? "#F87171" : "#DC2626"));
                    deleteText.setPadding(UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 2));
                    deleteText.setOnClickListener(v -> {
                        if (owner.callback != null) owner.callback.onDeleteMessage(msg);
                    });
                    deleteLink = deleteText;
                }

                // The order is mirrored: own messages read delete, quote, receipt, and others read
                // receipt, quote, delete, so the receipt sits at the outer edge.
                if (mine) {
                    if (deleteLink != null) {
                        actionRow.addView(deleteLink, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    actionRow.addView(quoteLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (readIndicator != null) {
                        LinearLayout.LayoutParams readLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        readLp.leftMargin = UiTheme.dp(ctx, 8);
                        actionRow.addView(readIndicator, readLp);
                    }
                } else {
                    if (readIndicator != null) {
                        LinearLayout.LayoutParams readLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        readLp.rightMargin = UiTheme.dp(ctx, 8);
                        actionRow.addView(readIndicator, readLp);
                    }
                    actionRow.addView(quoteLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (deleteLink != null) {
                        actionRow.addView(deleteLink, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
                bodyCol.addView(actionRow, actionRowLp);
            }

            return row;
        }

        /**
         * Sending shows an 18dp indeterminate spinner; any other pending-or-failed state shows a
         * red "!" inside a 36dp touch target that reports the message through
         * onFailedMessageClick.
         */
        private View buildSendStatusIndicator(Context ctx, Models.ChatMessage item) {
            if (item.isSending()) {
                ProgressBar progress = new ProgressBar(ctx);
                progress.setIndeterminate(true);
                int size = UiTheme.dp(ctx, 18);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.rightMargin = UiTheme.dp(ctx, 8);
                progress.setLayoutParams(lp);
                progress.setContentDescription("正在发送");
                return progress;
            }
            FrameLayout retry = new FrameLayout(ctx);
            int hitSize = UiTheme.dp(ctx, 36);
            LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(hitSize, hitSize);
            retryLp.rightMargin = UiTheme.dp(ctx, 2);
            retry.setLayoutParams(retryLp);
            retry.setContentDescription("发送失败，点击重新发送或删除");
            retry.setOnClickListener(v -> {
                if (owner.callback != null) owner.callback.onFailedMessageClick(item);
            });
            TextView marker = new TextView(ctx);
            marker.setText("!");
            marker.setTextSize(13);
            marker.setTypeface(Typeface.DEFAULT_BOLD);
            marker.setTextColor(Color.WHITE);
            marker.setGravity(Gravity.CENTER);
            int size = UiTheme.dp(ctx, 22);
            marker.setBackground(UiTheme.rounded(Color.parseColor("#FA5151"), size / 2));
            FrameLayout.LayoutParams markerLp = new FrameLayout.LayoutParams(size, size);
            markerLp.gravity = Gravity.CENTER;
            retry.addView(marker, markerLp);
            return retry;
        }

        /**
         * Blank markdown adds nothing. Text without a table becomes one TextView; otherwise each
         * parsed block is added in order, with an 8dp gap before every block after the first and
         * before the first when addGapBefore is set.
         */
        private void addMarkdownOrTableBlock(Context ctx, LinearLayout parentBubble, String markdown,
                                             UiTheme t, boolean mine, View.OnLongClickListener copyLongClick,
                                             boolean addGapBefore) {
            if (markdown == null || markdown.trim().isEmpty()) return;
            if (!MarkdownTableParser.hasMarkdownTable(markdown)) {
                TextView textLine = new TextView(ctx);
                textLine.setTextSize(15);
                textLine.setLineSpacing(UiTheme.dpf(ctx, 3f), 1.08f);
                textLine.setTextColor(mine && !t.night ? Color.parseColor("#0F172A") : t.textPrimary);
                textLine.setLinkTextColor(mine && !t.night ? Color.parseColor("#0B57D0") : Color.parseColor("#60A5FA"));
                MarkdownRenderer.renderChatBubble(textLine, markdown, t, mine,
                        owner.knownMentionNames, owner.selfMentionNames);
                textLine.setOnLongClickListener(copyLongClick);
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (addGapBefore) textLp.topMargin = UiTheme.dp(ctx, 8);
                parentBubble.addView(textLine, textLp);
                return;
            }
            List<MarkdownTableParser.Block> blocks = MarkdownTableParser.parse(markdown);
            for (int bi = 0; bi < blocks.size(); bi++) {
                MarkdownTableParser.Block block = blocks.get(bi);
                if (block instanceof MarkdownTableParser.TextBlock) {
                    TextView textLine = new TextView(ctx);
                    textLine.setTextSize(15);
                    textLine.setLineSpacing(UiTheme.dpf(ctx, 3f), 1.08f);
                    textLine.setTextColor(mine && !t.night ? Color.parseColor("#0F172A") : t.textPrimary);
                    textLine.setLinkTextColor(mine && !t.night ? Color.parseColor("#0B57D0") : Color.parseColor("#60A5FA"));
                    MarkdownRenderer.renderChatBubble(textLine, ((MarkdownTableParser.TextBlock) block).getMarkdown(), t, mine,
                            owner.knownMentionNames, owner.selfMentionNames);
                    textLine.setOnLongClickListener(copyLongClick);
                    LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (addGapBefore || bi > 0) textLp.topMargin = UiTheme.dp(ctx, 8);
                    parentBubble.addView(textLine, textLp);
                } else if (block instanceof MarkdownTableParser.TableBlock) {
                    final MarkdownTableParser.TableBlock tableBlock = (MarkdownTableParser.TableBlock) block;
                    // Tapping a table card opens the full-screen viewer with that table's raw
                    // markdown; long-press keeps copying the whole message.
                    View card = MarkdownTableViewBuilder.buildInlineTableCard(ctx, tableBlock, t, mine, false,
                            v -> DocumentViewerActivity.openMarkdownTable(ctx, "表格查看", tableBlock.getRawMarkdown()),
                            copyLongClick);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (addGapBefore || bi > 0) lp.topMargin = UiTheme.dp(ctx, 8);
                    parentBubble.addView(card, lp);
                }
            }
        }

        /**
         * 在 ChatView 原生渲染选项卡。
         *
         * {@code choiceCount} 为整条消息的选项卡总数（用于推断历史回复）。
         *
         * 状态优先级：
         *   1) 已有回复且未进入重选 → 只读展示已回复选项
         *   2) 否则展示内存草稿；无草稿时为空态可编辑
         */
        private View buildNativeChoiceCard(Context ctx,
                                          Models.ChatMessage msg,
                                          ChatChoiceHelper.MessageSegment.ChoiceSegment segment,
                                          int choiceCount,
                                          UiTheme t) {
            final ChatChoiceHelper.ChoiceSpec choice = segment.getChoice();
            final boolean isMultiple = choice.isMultiple();
            // The reselect key uses the room token, message id and block index, so the same block
            // in another message or room is tracked separately.
            final String cardKey = owner.makeChoiceCardKey(msg.id, segment.getBlockIndex());
            final boolean isReEditing = owner.reEditingChoiceKeys.contains(cardKey);
            final ChatChoiceHelper.ChoiceSelection replySelection =
                    owner.getAnsweredSelectionForCard(msg, segment, choiceCount);
            final boolean hasReplySelection = replySelection != null && replySelection.isActive();
            // A card is read-only only when an answer exists and the user has not pressed reselect
            // on it.
            final boolean lockedBySubmitted = hasReplySelection && !isReEditing;

            final ChatChoiceHelper.ChoiceSelection cardDraft =
                    owner.getDraftSelectionForCard(msg.id, segment.getBlockIndex());
            // A draft is ignored for locked cards, so a leftover draft cannot change what an
            // answered card shows.
            final boolean hasDraft = !lockedBySubmitted && cardDraft != null && cardDraft.isActive();

            // The answer wins when locked; otherwise the draft is shown even if inactive, and an
            // empty selection when there is none.
            final ChatChoiceHelper.ChoiceSelection displaySelection = lockedBySubmitted ? replySelection
                    : (cardDraft != null ? cardDraft : ChatChoiceHelper.createEmptySelection());

            // Copied into a set so each option row checks membership directly.
            final java.util.Set<String> displayIds = new java.util.HashSet<>(displaySelection.getSelectedIds());
            final boolean displayNone = displaySelection.getSelectedNone();

            // ===== 构建 UI =====
            int cardBg = Color.parseColor(t.night ? "#1D1F24" : "#F8FAFC");
            // A green border marks a card that has a pending draft selection.
            int cardBorder = hasDraft ? t.accentGreen : t.divider;
            int pillBg = Color.parseColor(t.night ? "#123721" : "#ECFDF5");
            int pillText = Color.parseColor(t.night ? "#4ADE80" : "#059669");
            int reselectBorder = Color.parseColor(t.night ? "#3F4450" : "#CBD5E1");

            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(UiTheme.roundedBordered(cardBg, cardBorder, Math.max(1, UiTheme.dp(ctx, 1)), UiTheme.dp(ctx, 10)));
            box.setPadding(UiTheme.dp(ctx, 11), UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 11), UiTheme.dp(ctx, 10));

            // 标题行：标题 + 单选/多选 tag + (只读态) 已回复 + 重选
            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            box.addView(titleRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout titleLeftRow = new LinearLayout(ctx);
            titleLeftRow.setOrientation(LinearLayout.HORIZONTAL);
            titleLeftRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(titleLeftRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView titleV = new TextView(ctx);
            titleV.setText(choice.getTitle());
            titleV.setTextSize(14.5f);
            titleV.setTypeface(Typeface.DEFAULT_BOLD);
            titleV.setTextColor(t.textPrimary);
            titleLeftRow.addView(titleV, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView modeTag = new TextView(ctx);
            modeTag.setText(isMultiple ? "多选" : "单选");
            modeTag.setTextSize(11);
            modeTag.setTypeface(Typeface.DEFAULT_BOLD);
            modeTag.setTextColor(pillText);
            modeTag.setBackground(UiTheme.rounded(pillBg, UiTheme.dp(ctx, 8)));
            modeTag.setPadding(UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 2));
            LinearLayout.LayoutParams modeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            modeLp.leftMargin = UiTheme.dp(ctx, 6);
            titleLeftRow.addView(modeTag, modeLp);

            // Locked cards show "已回复" and a reselect button; an answered card being reselected
            // shows a cancel button instead; unanswered cards show neither.
            if (lockedBySubmitted) {
                TextView repliedPill = new TextView(ctx);
                repliedPill.setText("✓ 已回复");
                repliedPill.setTextSize(11);
                repliedPill.setTypeface(Typeface.DEFAULT_BOLD);
                repliedPill.setTextColor(pillText);
                repliedPill.setBackground(UiTheme.rounded(pillBg, UiTheme.dp(ctx, 8)));
                repliedPill.setPadding(UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 2));
                LinearLayout.LayoutParams replyLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                replyLp.leftMargin = UiTheme.dp(ctx, 6);
                titleRow.addView(repliedPill, replyLp);

                TextView reselectBtn = new TextView(ctx);
                reselectBtn.setText("重选");
                reselectBtn.setTextSize(11.5f);
                reselectBtn.setTextColor(t.textSecondary);
                reselectBtn.setBackground(UiTheme.roundedBordered(
                        t.bgCard, reselectBorder, Math.max(1, UiTheme.dp(ctx, 1)), UiTheme.dp(ctx, 6)));
                reselectBtn.setPadding(UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 2));
                reselectBtn.setOnClickListener(v -> owner.startCardReselect(msg.id, segment.getBlockIndex()));
                LinearLayout.LayoutParams rsLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rsLp.leftMargin = UiTheme.dp(ctx, 6);
                titleRow.addView(reselectBtn, rsLp);
            } else if (hasReplySelection && isReEditing) {
                TextView cancelReEdit = new TextView(ctx);
                cancelReEdit.setText("取消");
                cancelReEdit.setTextSize(11.5f);
                cancelReEdit.setTextColor(t.textSecondary);
                cancelReEdit.setBackground(UiTheme.roundedBordered(
                        t.bgCard, reselectBorder, Math.max(1, UiTheme.dp(ctx, 1)), UiTheme.dp(ctx, 6)));
                cancelReEdit.setPadding(UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 2));
                cancelReEdit.setOnClickListener(v -> owner.cancelCardReselect(msg.id, segment.getBlockIndex()));
                LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cancelLp.leftMargin = UiTheme.dp(ctx, 6);
                titleRow.addView(cancelReEdit, cancelLp);
            }

            // 选项列表
            List<ChatChoiceHelper.ChoiceOption> options = choice.getOptions();
            for (int oi = 0; oi < options.size(); oi++) {
                final ChatChoiceHelper.ChoiceOption o = options.get(oi);
                final boolean selected = displayIds.contains(o.getId());
                View optView = buildChoiceOptionRow(ctx, isMultiple,
                        o.getId(), o.getLabel(), o.getDesc(),
                        false, selected, lockedBySubmitted,
                        t, pillBg, reselectBorder);
                // Rows are clickable only when the card is editable; clicks toggle through the
                // draft, never the stored answer.
                if (!lockedBySubmitted) {
                    optView.setOnClickListener(v -> owner.onChoiceOptionClicked(msg, segment, o.getId()));
                }
                LinearLayout.LayoutParams optLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first option sits 9dp below the title row and later ones 7dp below the
                // previous option.
                optLp.topMargin = UiTheme.dp(ctx, oi == 0 ? 9 : 7);
                box.addView(optView, optLp);
            }

            if (choice.getAllowNone()) {
                // The "none" row passes a null badge, so no id chip is drawn, and its selection
                // comes from the selectedNone flag instead of the id set.
                View noneView = buildChoiceOptionRow(ctx, isMultiple,
                        null, choice.getNoneLabel(), "",
                        true, displayNone, lockedBySubmitted,
                        t, pillBg, reselectBorder);
                if (!lockedBySubmitted) {
                    noneView.setOnClickListener(v -> owner.onChoiceNoneClicked(msg, segment));
                }
                LinearLayout.LayoutParams noneLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                noneLp.topMargin = UiTheme.dp(ctx, 7);
                box.addView(noneView, noneLp);
            }


            return box;
        }

        /**
         * 单个选项行（左侧选择标记 + 选项标识徽章 + label / 说明）。
         */
        private View buildChoiceOptionRow(Context ctx, boolean isMultiple,
                                         String badge, String label, String desc,
                                         boolean isNoneRow, boolean selected, boolean locked,
                                         UiTheme t, int pillBg, int reselectBorder) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 9), UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 9));
            row.setMinimumHeight(UiTheme.dp(ctx, 42));

            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(UiTheme.dp(ctx, 8));
            bg.setColor(selected ? pillBg : t.bgCard);
            int strokeW = Math.max(1, UiTheme.dp(ctx, 1));
            // An unselected "none" row gets a dashed border so it reads differently from real
            // options.
            if (isNoneRow && !selected) {
                bg.setStroke(strokeW, reselectBorder,
                        UiTheme.dpf(ctx, 5), UiTheme.dpf(ctx, 3));
            } else {
                bg.setStroke(strokeW, selected ? t.accentGreen : t.divider);
            }
            row.setBackground(bg);
            // In a locked card, unselected rows are dimmed to 58% so the chosen answer stands out.
            if (locked && !selected) {
                row.setAlpha(0.58f);
            }

            // 复选框/选择框标记
            int markSize = UiTheme.dp(ctx, 18);
            FrameLayout mark = new FrameLayout(ctx);
            android.graphics.drawable.GradientDrawable markBg = new android.graphics.drawable.GradientDrawable();
            // Multiple choice draws a rounded square filled green with a tick when selected;
            // single choice draws a ring with a 9dp green dot.
            if (isMultiple) {
                markBg.setCornerRadius(UiTheme.dp(ctx, 4));
                markBg.setColor(selected ? t.accentGreen : t.bgCard);
                markBg.setStroke(Math.max(1, UiTheme.dp(ctx, 1)),
                        selected ? t.accentGreen : reselectBorder);
            } else {
                markBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                markBg.setColor(t.bgCard);
                markBg.setStroke(Math.max(2, UiTheme.dp(ctx, 1)),
                        selected ? t.accentGreen : reselectBorder);
            }
            mark.setBackground(markBg);
            if (selected) {
                if (isMultiple) {
                    TextView check = new TextView(ctx);
                    check.setText("✓");
                    check.setTextSize(11);
                    check.setTypeface(Typeface.DEFAULT_BOLD);
                    check.setTextColor(Color.WHITE);
                    check.setGravity(Gravity.CENTER);
                    mark.addView(check, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    View dot = new View(ctx);
                    dot.setBackground(UiTheme.circle(t.accentGreen));
                    int dotSize = UiTheme.dp(ctx, 9);
                    FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dotSize, dotSize);
                    dotLp.gravity = Gravity.CENTER;
                    mark.addView(dot, dotLp);
                }
            }
            LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(markSize, markSize);
            markLp.rightMargin = UiTheme.dp(ctx, 9);
            row.addView(mark, markLp);

            // 选项标识徽章（none 行不显示）
            if (badge != null && !badge.isEmpty()) {
                TextView badgeView = new TextView(ctx);
                badgeView.setText(badge);
                badgeView.setTextSize(11.5f);
                badgeView.setTypeface(Typeface.DEFAULT_BOLD);
                badgeView.setGravity(Gravity.CENTER);
                badgeView.setTextColor(selected ? Color.WHITE : t.textSecondary);
                badgeView.setBackground(UiTheme.rounded(selected ? t.accentGreen : t.bgSecondary, UiTheme.dp(ctx, 5)));
                badgeView.setMinWidth(UiTheme.dp(ctx, 20));
                badgeView.setPadding(UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1));
                LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeLp.rightMargin = UiTheme.dp(ctx, 8);
                row.addView(badgeView, badgeLp);
            }

            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView labelView = new TextView(ctx);
            labelView.setText(label);
            labelView.setTextSize(14);
            labelView.setTextColor(isNoneRow && !selected ? t.textSecondary : t.textPrimary);
            if (selected) labelView.setTypeface(Typeface.DEFAULT_BOLD);
            content.addView(labelView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (desc != null && !desc.isEmpty()) {
                TextView descView = new TextView(ctx);
                descView.setText(desc);
                descView.setTextSize(12);
                descView.setTextColor(t.textMuted);
                LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descLp.topMargin = UiTheme.dp(ctx, 2);
                content.addView(descView, descLp);
            }
            return row;
        }
    }

    /**
     * Each row is 43dp plus a 1px divider, close to the 44dp per row that refreshMentionPicker
     * uses to size the list.
     */
    private static final class MentionCandidateAdapter extends BaseAdapter {
        private final ChatView owner;

        MentionCandidateAdapter(ChatView owner) {
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return owner.filteredMentionCandidates.size();
        }

        @Override
        public Object getItem(int position) {
            return owner.filteredMentionCandidates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the filtered list is refilled on every refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            UiTheme t = owner.theme;
            ChatMentionHelper.MentionCandidate item = owner.filteredMentionCandidates.get(position);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundColor(t.bgCard);

            LinearLayout contentRow = new LinearLayout(ctx);
            contentRow.setOrientation(LinearLayout.HORIZONTAL);
            contentRow.setGravity(Gravity.CENTER_VERTICAL);
            contentRow.setPadding(UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 7), UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 7));
            row.addView(contentRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    UiTheme.dp(ctx, 43)));

            ChatAvatarHelper.AvatarSpec avatarSpec = ChatAvatarHelper.resolve(item.getName(), item.getSenderRoleRaw(), false);
            TextView avatar = new TextView(ctx);
            avatar.setText(avatarSpec.getLabel());
            avatar.setTextSize(11);
            avatar.setTypeface(Typeface.DEFAULT_BOLD);
            avatar.setTextColor(Color.WHITE);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(UiTheme.rounded(avatarSpec.getColorArgb(), UiTheme.dp(ctx, 6)));
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 28), UiTheme.dp(ctx, 28));
            avatarLp.rightMargin = UiTheme.dp(ctx, 10);
            contentRow.addView(avatar, avatarLp);

            TextView name = new TextView(ctx);
            name.setText(item.getName());
            name.setTextSize(14);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setTextColor(t.textPrimary);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            contentRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView roleBadge = new TextView(ctx);
            roleBadge.setText(item.getRole().getBadgeLabel());
            roleBadge.setTextSize(10);
            roleBadge.setTypeface(Typeface.DEFAULT_BOLD);
            int badgeBg;
            int badgeText;
            if (item.getRole() == ChatMentionHelper.MentionRole.AI) {
                badgeBg = t.assistantBadgeBg;
                badgeText = t.assistantBadgeText;
            } else if (item.getRole() == ChatMentionHelper.MentionRole.OFFICIAL) {
                badgeBg = t.officialBadgeBg;
                badgeText = t.officialBadgeText;
            } else {
                badgeBg = Color.parseColor(t.night ? "#2D333B" : "#F1F5F9");
                badgeText = t.textSecondary;
            }
            roleBadge.setTextColor(badgeText);
            roleBadge.setBackground(UiTheme.rounded(badgeBg, UiTheme.dp(ctx, 4)));
            roleBadge.setPadding(UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 2));
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeLp.leftMargin = UiTheme.dp(ctx, 8);
            contentRow.addView(roleBadge, badgeLp);

            View divider = new View(ctx);
            divider.setBackgroundColor(t.divider);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // The divider starts at 52dp, i.e. 14dp padding + 28dp avatar + 10dp margin, so it
            // lines up with the name.
            divLp.leftMargin = UiTheme.dp(ctx, 52);
            row.addView(divider, divLp);
            return row;
        }
    }

    /**
     * EditText has no public selection listener, so this subclass forwards onSelectionChanged to a
     * Runnable.
     */
    private static final class MentionAwareEditText extends EditText {
        private Runnable onSelectionChange;

        MentionAwareEditText(Context context) {
            super(context);
        }

        void setOnSelectionChange(Runnable onSelectionChange) {
            this.onSelectionChange = onSelectionChange;
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // Selection changes can arrive before a callback is set, so the null check is needed.
            if (onSelectionChange != null) {
                onSelectionChange.run();
            }
        }
    }

    /**
     * A touch-down anywhere on the message list closes both panels; returning false lets the list
     * still scroll and handle clicks.
     */
    private static final class ListDismissTouchListener implements View.OnTouchListener {
        private final ChatView owner;

        ListDismissTouchListener(ChatView owner) {
            this.owner = owner;
        }

        @Override
        public boolean onTouch(View v, android.view.MotionEvent event) {
            if (event != null && event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                owner.hidePlusPanel();
                owner.hideMentionPanel();
            }
            return false;
        }
    }

    /**
     * After every edit it switches between the plus and send buttons and re-evaluates the @ query
     * at the caret.
     */
    private static final class ComposerTextWatcher implements TextWatcher {
        private final ChatView owner;

        ComposerTextWatcher(ChatView owner) {
            this.owner = owner;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(android.text.Editable s) {
            owner.syncActionButtonState(s != null ? s.toString() : "");
            owner.refreshMentionPicker();
        }
    }

    // ============ 构造 ============

    public ChatView(Context ctx, UiTheme theme, Callback callback) {
        super(ctx);
        this.theme = theme;
        this.callback = callback;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(theme.bgPrimary);

        // ---- 顶部 header ----
        FrameLayout header = new FrameLayout(ctx);
        header.setBackgroundColor(theme.bgHeader);
        LayoutParams hP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(ctx, 50));
        addView(header, hP);

        FrameLayout backBtn = new FrameLayout(ctx);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callback.onBackClick(); }
        });
        UiIcons.IconView backArrow = UiIcons.create(ctx, UiIcons.ICON_BACK, theme.textPrimary, 2.0f);
        FrameLayout.LayoutParams backArrowLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 22), UiTheme.dp(ctx, 22));
        backArrowLp.gravity = Gravity.CENTER;
        backBtn.addView(backArrow, backArrowLp);
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 48), ViewGroup.LayoutParams.MATCH_PARENT);
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(backBtn, backLp);

        // 标题水平容器（绿点 + 标题 + 成员数徽章）居中
        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER);
        // The 56dp side margins keep the centred title clear of the 48dp back and more buttons.
        int titleSideMargin = UiTheme.dp(ctx, 56);
        FrameLayout.LayoutParams titleRowLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleRowLp.gravity = Gravity.CENTER;
        titleRowLp.leftMargin = titleSideMargin;
        titleRowLp.rightMargin = titleSideMargin;
        header.addView(titleRow, titleRowLp);

        // 标题旁绿点
        View titleDot = new View(ctx);
        titleDot.setBackground(UiTheme.circle(theme.accentGreen));
        int dot = UiTheme.dp(ctx, 8);
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dot, dot);
        dotLp.rightMargin = UiTheme.dp(ctx, 7);
        titleRow.addView(titleDot, dotLp);

        // 标题文字：限制最大宽度，避免与左右按钮重叠
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int titleMaxW = Math.max(UiTheme.dp(ctx, 120),
                screenW - UiTheme.dp(ctx, 180));
        titleView = new TextView(ctx);
        titleView.setText("会话");
        titleView.setTextSize(17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(theme.textPrimary);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxWidth(titleMaxW);
        LinearLayout.LayoutParams nameLpLL = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleRow.addView(titleView, nameLpLL);

        // 标题成员数徽章（例如「(9)」）—— 默认隐藏，由 applyTitleDisplay 按 roomMemberCount 决定
        titleCountView = new TextView(ctx);
        titleCountView.setText("");
        titleCountView.setTextSize(15);
        titleCountView.setTypeface(Typeface.DEFAULT_BOLD);
        titleCountView.setTextColor(theme.textSecondary);
        titleCountView.setSingleLine(true);
        titleCountView.setVisibility(View.GONE);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countLp.leftMargin = UiTheme.dp(ctx, 3);
        titleRow.addView(titleCountView, countLp);

        // 右侧「⋯」按钮：打开聊天室信息面板
        FrameLayout moreBtn = new FrameLayout(ctx);
        moreBtn.setContentDescription("聊天室信息与成员");
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callback.onMoreClick(); }
        });
        UiIcons.IconView moreIcon = UiIcons.create(ctx, UiIcons.ICON_MORE, theme.textPrimary, 1.8f);
        FrameLayout.LayoutParams moreIconLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 22), UiTheme.dp(ctx, 22));
        moreIconLp.gravity = Gravity.CENTER;
        moreBtn.addView(moreIcon, moreIconLp);
        FrameLayout.LayoutParams moreBtnLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 48), ViewGroup.LayoutParams.MATCH_PARENT);
        moreBtnLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(moreBtn, moreBtnLp);

        // header 底部分割线
        View divHeader = new View(ctx);
        divHeader.setBackgroundColor(theme.divider);
        addView(divHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // ---- 消息列表 ----
        listView = new ListView(ctx);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(theme.bgPrimary);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // 禁用 transcript 模式，滚动到底部统一由 scheduleScrollToTrueBottom 控制
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        // 顶部「加载更多」按钮（插入 listView header）
        LinearLayout loadMoreRow = new LinearLayout(ctx);
        loadMoreRow.setGravity(Gravity.CENTER);
        loadMoreRow.setPadding(0, UiTheme.dp(ctx, 10), 0, UiTheme.dp(ctx, 4));

        loadMoreBtn = new Button(ctx);
        loadMoreBtn.setText("加载更早消息");
        loadMoreBtn.setTextSize(12);
        loadMoreBtn.setAllCaps(false);
        loadMoreBtn.setTextColor(theme.textSecondary);
        loadMoreBtn.setBackground(UiTheme.rounded(theme.bgCard, UiTheme.dp(ctx, 14)));
        loadMoreBtn.setPadding(UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 4));
        // 取消 Button 默认最小高度，避免上方留出过多间距
        loadMoreBtn.setMinHeight(0);
        loadMoreBtn.setMinimumHeight(0);
        loadMoreBtn.setVisibility(View.GONE);
        loadMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Zero or less means no server message is loaded, so no page is requested.
                long oldestId = getOldestMessageId();
                if (oldestId > 0) callback.onLoadMoreClick(oldestId);
            }
        });
        loadMoreRow.addView(loadMoreBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added as a non-selectable header, so listView.getCount and list positions include this
        // extra row.
        listView.addHeaderView(loadMoreRow, null, false);

        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new ListDismissTouchListener(this));

        // 拖动结束或列表滚动时同步 pinnedToBottom
        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            // A finger drag marks user scrolling, ends any auto-scroll and bumps the token so
            // queued passes stop pulling the list down.
            @Override public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrollActive = true;
                    autoScrollInFlight = false;
                    scrollRequestToken++;
                    return;
                }
                // When a drag (including its fling) comes to rest, the pin is recomputed from the
                // real position, so stopping near the bottom re-pins.
                if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE && userScrollActive) {
                    userScrollActive = false;
                    pinnedToBottom = isCurrentlyNearBottom();
                }
            }
            @Override public void onScroll(android.widget.AbsListView view,
                                           int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing is laid out yet, so there is no position to judge.
                if (totalItemCount <= 0 || view.getChildCount() <= 0) return;
                // The policy also gets the current and last heights so a resize does not unpin the
                // list; user drags and auto-scrolls are handled separately.
                if (ChatAutoScrollPolicy.shouldSyncPinnedOnScroll(
                        userScrollActive, autoScrollInFlight, view.getHeight(), lastKnownListHeight)) {
                    pinnedToBottom = isCurrentlyNearBottom();
                }
            }
        });
        listView.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(android.view.View v,
                                                 int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A positive height is remembered first so onScroll can compare against it.
                int nh = bottom - top;
                if (nh > 0) lastKnownListHeight = nh;
                // When the list is pinned and its viewport moves or shrinks, for example as the
                // keyboard opens, it scrolls back to the bottom.
                if (ChatAutoScrollPolicy.shouldAutoScrollOnViewportChange(
                        pinnedToBottom, oldTop, oldBottom, top, bottom)) {
                    scheduleScrollToTrueBottom();
                }
            }
        });
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // ---- @ 提及候选面板 ----
        mentionPanel = new LinearLayout(ctx);
        mentionPanel.setOrientation(LinearLayout.VERTICAL);
        mentionPanel.setBackgroundColor(theme.bgCard);
        mentionPanel.setVisibility(View.GONE);
        addView(mentionPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View mentionDivTop = new View(ctx);
        mentionDivTop.setBackgroundColor(theme.divider);
        mentionPanel.addView(mentionDivTop, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView mentionHeader = new TextView(ctx);
        mentionHeader.setText("选择要 @ 的成员");
        mentionHeader.setTextSize(11);
        mentionHeader.setTypeface(Typeface.DEFAULT_BOLD);
        mentionHeader.setTextColor(theme.textMuted);
        mentionHeader.setBackgroundColor(theme.bgSecondary);
        mentionHeader.setPadding(UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 5));
        mentionPanel.addView(mentionHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View mentionDivHeader = new View(ctx);
        mentionDivHeader.setBackgroundColor(theme.divider);
        mentionPanel.addView(mentionDivHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mentionListView = new ListView(ctx);
        // Not focusable, so tapping a candidate keeps focus and the keyboard on the input.
        mentionListView.setFocusable(false);
        mentionListView.setFocusableInTouchMode(false);
        mentionListView.setDivider(null);
        mentionListView.setDividerHeight(0);
        mentionListView.setBackgroundColor(theme.bgCard);
        mentionListView.setCacheColorHint(Color.TRANSPARENT);
        mentionAdapter = new MentionCandidateAdapter(this);
        mentionListView.setAdapter(mentionAdapter);
        mentionListView.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a click on a row that a refresh has just removed.
            if (position < 0 || position >= filteredMentionCandidates.size()) return;
            onMentionCandidateSelected(filteredMentionCandidates.get(position));
        });
        mentionPanel.addView(mentionListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View mentionDivEnd = new View(ctx);
        mentionDivEnd.setBackgroundColor(theme.divider);
        // Added to ChatView itself rather than to the panel, so this line shows even when the
        // panel is hidden.
        addView(mentionDivEnd, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // ---- 引用回复预览条（默认隐藏） ----
        quoteBar = new LinearLayout(ctx);
        quoteBar.setOrientation(LinearLayout.HORIZONTAL);
        quoteBar.setGravity(Gravity.CENTER_VERTICAL);
        quoteBar.setBackgroundColor(theme.bgSecondary);
        quoteBar.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 6));
        quoteBar.setVisibility(View.GONE);
        addView(quoteBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View quoteAccent = new View(ctx);
        quoteAccent.setBackgroundColor(theme.accentGreen);
        LinearLayout.LayoutParams qaLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 3), UiTheme.dp(ctx, 18));
        qaLp.rightMargin = UiTheme.dp(ctx, 8);
        quoteBar.addView(quoteAccent, qaLp);

        quotePreviewText = new TextView(ctx);
        quotePreviewText.setTextSize(12);
        quotePreviewText.setTextColor(theme.textSecondary);
        quotePreviewText.setSingleLine(true);
        quotePreviewText.setEllipsize(TextUtils.TruncateAt.END);
        quoteBar.addView(quotePreviewText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout quoteClose = new FrameLayout(ctx);
        quoteClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { clearQuote(); }
        });
        UiIcons.IconView quoteCloseIcon = UiIcons.create(ctx, UiIcons.ICON_CLOSE, theme.textMuted, 1.8f);
        FrameLayout.LayoutParams quoteCloseLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 16));
        quoteCloseLp.gravity = Gravity.CENTER;
        quoteClose.addView(quoteCloseIcon, quoteCloseLp);
        quoteBar.addView(quoteClose, new LinearLayout.LayoutParams(UiTheme.dp(ctx, 30), UiTheme.dp(ctx, 26)));

        choiceDraftBar = new LinearLayout(ctx);
        choiceDraftBar.setOrientation(LinearLayout.HORIZONTAL);
        choiceDraftBar.setGravity(Gravity.CENTER_VERTICAL);
        choiceDraftBar.setBackgroundColor(Color.parseColor(theme.night ? "#123721" : "#ECFDF5"));
        choiceDraftBar.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 7), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 7));
        choiceDraftBar.setVisibility(View.GONE);
        addView(choiceDraftBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View choiceAccent = new View(ctx);
        choiceAccent.setBackgroundColor(theme.accentGreen);
        LinearLayout.LayoutParams caLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 3), UiTheme.dp(ctx, 18));
        caLp.rightMargin = UiTheme.dp(ctx, 8);
        choiceDraftBar.addView(choiceAccent, caLp);

        choiceDraftText = new TextView(ctx);
        choiceDraftText.setTextSize(12.5f);
        choiceDraftText.setTypeface(Typeface.DEFAULT_BOLD);
        choiceDraftText.setTextColor(Color.parseColor(theme.night ? "#86EFAC" : "#065F46"));
        choiceDraftText.setSingleLine(true);
        choiceDraftText.setEllipsize(TextUtils.TruncateAt.END);
        choiceDraftBar.addView(choiceDraftText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout choiceClose = new FrameLayout(ctx);
        choiceClose.setContentDescription("清除已选选项");
        choiceClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { clearActiveChoiceDraft(); }
        });
        UiIcons.IconView choiceCloseIcon = UiIcons.create(ctx, UiIcons.ICON_CLOSE,
                Color.parseColor(theme.night ? "#86EFAC" : "#047857"), 1.8f);
        FrameLayout.LayoutParams cbLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 16));
        cbLp.gravity = Gravity.CENTER;
        choiceClose.addView(choiceCloseIcon, cbLp);
        choiceDraftBar.addView(choiceClose, new LinearLayout.LayoutParams(UiTheme.dp(ctx, 30), UiTheme.dp(ctx, 26)));

        // ---- 隐身模式提示条（默认隐藏） ----
        stealthBar = new LinearLayout(ctx);
        stealthBar.setOrientation(LinearLayout.HORIZONTAL);
        stealthBar.setGravity(Gravity.CENTER_VERTICAL);
        stealthBar.setBackgroundColor(Color.parseColor(theme.night ? "#3B2308" : "#FEF3C7"));
        stealthBar.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 7), UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 7));
        stealthBar.setVisibility(View.GONE);
        addView(stealthBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView stealthText = new TextView(ctx);
        stealthText.setText("\uD83D\uDD12 隐身模式已开启：仅管理员与项目助手可见，客户不可见");
        stealthText.setTextSize(12);
        stealthText.setTypeface(Typeface.DEFAULT_BOLD);
        stealthText.setTextColor(Color.parseColor(theme.night ? "#FDE68A" : "#92400E"));
        stealthBar.addView(stealthText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView stealthExit = new TextView(ctx);
        stealthExit.setText("退出");
        stealthExit.setTextSize(12);
        stealthExit.setTypeface(Typeface.DEFAULT_BOLD);
        stealthExit.setTextColor(Color.parseColor(theme.night ? "#FBBF24" : "#B45309"));
        stealthExit.setPadding(UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 3), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 3));
        stealthExit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setStealthMode(false); }
        });
        stealthBar.addView(stealthExit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---- 底部 composer ----
        // <composerBar> 包含：
        //   - 隐身开关（仅管理员）
        //   - 文本输入框（最多 4 行，placeholder 为"发消息..."）
        //   - 右侧 action 容器：无可发送内容时显示"+"，否则显示"发送"
        composerBar = new LinearLayout(ctx);
        composerBar.setOrientation(LinearLayout.HORIZONTAL);
        composerBar.setGravity(Gravity.BOTTOM);
        composerBar.setBackgroundColor(theme.bgBottomBar);
        composerBar.setPadding(UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 8));
        addView(composerBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---- 隐身开关按钮（仅管理员可见） ----
        stealthToggleBtn = new TextView(ctx);
        stealthToggleBtn.setText("\uD83D\uDD12 隐身");
        stealthToggleBtn.setTextSize(12);
        stealthToggleBtn.setTypeface(Typeface.DEFAULT_BOLD);
        stealthToggleBtn.setGravity(Gravity.CENTER);
        stealthToggleBtn.setPadding(UiTheme.dp(ctx, 8), 0, UiTheme.dp(ctx, 8), 0);
        stealthToggleBtn.setVisibility(View.GONE);
        stealthToggleBtn.setContentDescription("切换隐身模式");
        stealthToggleBtn.setOnClickListener(new View.OnClickListener() {
            // Toggling goes through setStealthMode, so it stays off for non-admins.
            @Override public void onClick(View v) { setStealthMode(!stealthMode); }
        });
        LinearLayout.LayoutParams stBtnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(ctx, 40));
        stBtnLp.rightMargin = UiTheme.dp(ctx, 6);
        composerBar.addView(stealthToggleBtn, stBtnLp);

        // 输入框
        inputEdit = new MentionAwareEditText(ctx);
        inputEdit.setHint("发消息...");
        inputEdit.setTextSize(15);
        inputEdit.setTextColor(theme.textPrimary);
        inputEdit.setHintTextColor(theme.textMuted);
        inputEdit.setMaxLines(4);
        inputEdit.setMinHeight(UiTheme.dp(ctx, 40));
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.setBackground(UiTheme.roundedBordered(theme.bgInput, theme.divider, 1, UiTheme.dp(ctx, 10)));
        inputEdit.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 8));
        // 点击 / 聚焦输入框 → 收起 plus 面板并刷新 @ 候选
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hidePlusPanel(); refreshMentionPicker(); }
        });
        inputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePlusPanel();
                    refreshMentionPicker();
                } else {
                    // Losing focus hides the mention picker but leaves the typed text and query
                    // span untouched.
                    hideMentionPanel();
                }
            }
        });
        inputEdit.setOnSelectionChange(new Runnable() {
            @Override public void run() { refreshMentionPicker(); }
        });
        inputEdit.addTextChangedListener(new ComposerTextWatcher(this));

        LinearLayout.LayoutParams inP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        inP.rightMargin = UiTheme.dp(ctx, 8);
        composerBar.addView(inputEdit, inP);

        // action 容器（高 40dp，"+" 与"发送"叠放切换）
        FrameLayout actionHost = new FrameLayout(ctx);
        composerBar.addView(actionHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(ctx, 40)));

        // "+" 按钮
        plusBtn = new FrameLayout(ctx);
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlusPanel(); }
        });
        UiIcons.IconView plusIcon = UiIcons.create(ctx, UiIcons.ICON_PLUS_CIRCLE, theme.textPrimary, 1.8f);
        FrameLayout.LayoutParams plusIconLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 28), UiTheme.dp(ctx, 28));
        plusIconLp.gravity = Gravity.CENTER;
        plusBtn.addView(plusIcon, plusIconLp);
        FrameLayout.LayoutParams plusLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 40), UiTheme.dp(ctx, 40));
        plusLp.gravity = Gravity.CENTER;
        actionHost.addView(plusBtn, plusLp);

        // "发送" 按钮（有可发送内容时显示）
        sendBtn = new Button(ctx);
        sendBtn.setText("发送");
        sendBtn.setTextSize(14);
        sendBtn.setTypeface(Typeface.DEFAULT_BOLD);
        sendBtn.setAllCaps(false);
        sendBtn.setTextColor(Color.WHITE);
        sendBtn.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(ctx, 8)));
        sendBtn.setPadding(UiTheme.dp(ctx, 16), 0, UiTheme.dp(ctx, 16), 0);
        sendBtn.setMinWidth(0);
        sendBtn.setMinimumWidth(0);
        sendBtn.setMinHeight(0);
        sendBtn.setMinimumHeight(0);
        // Starts on plus; the first text change or draft makes syncActionButtonState swap them.
        sendBtn.setVisibility(View.GONE); // 默认显示"+"
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitInputText(); }
        });
        FrameLayout.LayoutParams sendLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(ctx, 38));
        sendLp.gravity = Gravity.CENTER;
        actionHost.addView(sendBtn, sendLp);

        // ---- Plus 面板（4 个磁贴横向排列） ----
        plusPanel = new LinearLayout(ctx);
        plusPanel.setOrientation(LinearLayout.VERTICAL);
        plusPanel.setBackgroundColor(theme.bgBottomBar);
        plusPanel.setVisibility(View.GONE);
        addView(plusPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 顶部 1px 分割
        View pd = new View(ctx);
        pd.setBackgroundColor(theme.divider);
        plusPanel.addView(pd, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout pRow = new LinearLayout(ctx);
        pRow.setOrientation(LinearLayout.HORIZONTAL);
        pRow.setGravity(Gravity.CENTER_VERTICAL);
        pRow.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 20), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 24));
        plusPanel.addView(pRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tileImage = createPlusTile(ctx, UiIcons.ICON_GALLERY, "相册", Color.parseColor("#10B981"), ChatComposerState.PICK_IMAGE);
        tileCamera = createPlusTile(ctx, UiIcons.ICON_CAMERA, "拍摄", Color.parseColor("#0EA5E9"), ChatComposerState.PICK_CAMERA);
        tileVideo = createPlusTile(ctx, UiIcons.ICON_VIDEO, "视频", Color.parseColor("#3B82F6"), ChatComposerState.PICK_VIDEO);
        tileFile = createPlusTile(ctx, UiIcons.ICON_FOLDER, "文件", Color.parseColor("#D97706"), ChatComposerState.PICK_FILE);

        pRow.addView(tileImage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        pRow.addView(tileCamera, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        pRow.addView(tileVideo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        pRow.addView(tileFile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** 创建 plus 面板的单个磁贴：圆角背景 + 居中图标 + 图标下方文字 */
    private View createPlusTile(Context ctx, int iconKind, String label, int iconColor, int pickKind) {
        LinearLayout tile = new LinearLayout(ctx);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 6));

        FrameLayout iconWrap = new FrameLayout(ctx);
        iconWrap.setBackground(UiTheme.roundedBordered(theme.bgCard, theme.divider, 1, UiTheme.dp(ctx, 14)));
        int iconSize = UiTheme.dp(ctx, 56);
        LinearLayout.LayoutParams iconWrapLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        tile.addView(iconWrap, iconWrapLp);

        UiIcons.IconView iv = UiIcons.create(ctx, iconKind, iconColor, 1.9f);
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(UiTheme.dp(ctx, 26), UiTheme.dp(ctx, 26));
        ivLp.gravity = Gravity.CENTER;
        iconWrap.addView(iv, ivLp);

        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setTextSize(12);
        tv.setSingleLine(true);
        tv.setTextColor(theme.textSecondary);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLp.topMargin = UiTheme.dp(ctx, 8);
        tile.addView(tv, tvLp);

        tile.setOnClickListener(new PickTileClickListener(this, pickKind));
        return tile;
    }

    // ============ 面板显隐 ============

    /**
     * 设置引用消息：填充引用预览条 + 记录引用上下文。
     * 主动让输入框获得焦点（用户预期点引用后立刻打字）。
     */
    private void setQuoteMessage(Models.ChatMessage msg) {
        // Quotes and choice drafts are mutually exclusive, so any draft is cleared first. An admin
        // quoting an admin-only message with stealth off sees a note in the bar; with stealth on
        // the note is left out because the send is already admin_only.
        if (msg == null) return;
        clearActiveChoiceDraft();
        activeQuotePrefix = msg.buildQuotePrefix();
        activeQuoteMsgId = msg.id;
        // 管理员引用了隐身消息时，本次发送自动按隐身可见性发送
        activeQuoteIsAdminOnly = isAdmin && msg.isAdminOnly();
        String displayText = activeQuotePrefix
                + (!stealthMode && activeQuoteIsAdminOnly ? "（引用隐身消息，回复仅内部可见）" : "");
        quotePreviewText.setText(displayText);
        quoteBar.setVisibility(View.VISIBLE);
        // Focusing the input fires its focus listener, which also closes the plus panel.
        inputEdit.requestFocus();
    }

    /** 清空引用上下文并隐藏引用条。 */
    public void clearQuote() {
        // Resetting the admin-only flag here means later plain sends go back to public unless
        // stealth is on.
        activeQuotePrefix = "";
        activeQuoteMsgId = 0L;
        activeQuoteIsAdminOnly = false;
        quoteBar.setVisibility(View.GONE);
    }

    /**
     * 是否处于隐身模式（仅管理员手动开启时为 true）。
     */
    public boolean isStealthModeActive() {
        return isAdmin && stealthMode;
    }

    /**
     * 当前应随发送携带的可见性：admin_only（隐身） / public（默认）。
     * 管理员开启隐身或引用隐身消息时，本次发送走 admin_only。
     */
    public String resolveCurrentSendVisibility() {
        // Examples: an admin with stealth off quoting an admin-only message gets admin_only, and
        // the same admin quoting a normal message gets public; a non-admin always gets public.
        if (isAdmin && (stealthMode || activeQuoteIsAdminOnly)) return "admin_only";
        return "public";
    }

    /**
     * 设置/关闭隐身模式。
     * 仅对管理员生效：显示开关按钮、点亮提示条、琥珀描边切换 composer 视觉上下文。
     */
    private void setStealthMode(boolean on) {
        // Non-admins can never switch it on, since the request is ANDed with isAdmin.
        stealthMode = isAdmin && on;
        syncStealthUi();
    }

    /** 根据 stealthMode 同步隐身按钮 / 提示条 / composer 琥珀态。 */
    private void syncStealthUi() {
        // Non-admins get every stealth cue reset and the flag forced off; the hint is left as it
        // is.
        if (!isAdmin) {
            stealthMode = false;
            stealthToggleBtn.setVisibility(View.GONE);
            stealthBar.setVisibility(View.GONE);
            composerBar.setBackgroundColor(theme.bgBottomBar);
            inputEdit.setBackground(UiTheme.roundedBordered(theme.bgInput, theme.divider, 1, UiTheme.dp(getContext(), 10)));
            return;
        }
        stealthToggleBtn.setVisibility(View.VISIBLE);
        if (stealthMode) {
            stealthToggleBtn.setText("\uD83D\uDD12 隐身中");
            int amberBg = Color.parseColor(theme.night ? "#451A03" : "#FEF3C7");
            int amberBorder = Color.parseColor(theme.night ? "#F59E0B" : "#D97706");
            int amberText = Color.parseColor(theme.night ? "#FDE68A" : "#B45309");
            stealthToggleBtn.setTextColor(amberText);
            stealthToggleBtn.setBackground(UiTheme.roundedBordered(amberBg, amberBorder, Math.max(1, UiTheme.dp(getContext(), 1)), UiTheme.dp(getContext(), 8)));
            stealthBar.setVisibility(View.VISIBLE);
            composerBar.setBackgroundColor(Color.parseColor(theme.night ? "#2A1A09" : "#FFFBEB"));
            inputEdit.setBackground(UiTheme.roundedBordered(theme.bgInput, amberBorder, Math.max(1, UiTheme.dp(getContext(), 1)), UiTheme.dp(getContext(), 10)));
            inputEdit.setHint("隐身发言（仅管理员与项目助手可见）...");
        } else {
            stealthToggleBtn.setText("\uD83D\uDD12 隐身");
            stealthToggleBtn.setTextColor(theme.textSecondary);
            stealthToggleBtn.setBackground(UiTheme.roundedBordered(theme.bgInput, theme.divider, 1, UiTheme.dp(getContext(), 8)));
            stealthBar.setVisibility(View.GONE);
            composerBar.setBackgroundColor(theme.bgBottomBar);
            inputEdit.setBackground(UiTheme.roundedBordered(theme.bgInput, theme.divider, 1, UiTheme.dp(getContext(), 10)));
            // With stealth off, the hint depends on whether a choice draft is pending.
            inputEdit.setHint(hasActiveChoiceDraft() ? "补充说明（选填），或直接点发送..." : "发消息...");
        }
    }

    private boolean hasActiveChoiceDraft() {
        return ChatChoiceHelper.hasPendingDraftEntries(activeChoiceDraft);
    }

    /** 选项卡 key：roomToken:msgId:blockIndex */
    private String makeChoiceCardKey(long msgId, int blockIndex) {
        // Example: token T, message 42, block 1 gives "T:42:1".
        return roomToken + ":" + msgId + ":" + blockIndex;
    }

    /** 消息中实际渲染的选项卡块数（用于单卡 / 多卡回复拼装判定） */
    private int countChoiceBlocksForMessage(Models.ChatMessage msg) {
        // Counts by reparsing the content, so it matches what the adapter draws for the same text.
        if (msg == null || msg.content == null || msg.content.isEmpty()) return 0;
        int n = 0;
        for (ChatChoiceHelper.MessageSegment seg : ChatChoiceHelper.parseMessageSegments(msg.content)) {
            if (seg instanceof ChatChoiceHelper.MessageSegment.ChoiceSegment) n++;
        }
        return n;
    }

    /** 清理某条消息下所有卡片的重选标记 */
    private void clearReEditingKeysForMessage(long msgId) {
        if (msgId <= 0 || reEditingChoiceKeys.isEmpty()) return;
        // The prefix ends in a colon so clearing message 4 does not touch keys of message 42.
        String prefix = roomToken + ":" + msgId + ":";
        reEditingChoiceKeys.removeIf(k -> k != null && k.startsWith(prefix));
    }

    /**
     * Also re-evaluates the send button, because a pending draft alone is enough to send with
     * empty input.
     */
    private void syncChoiceDraftUi() {
        if (hasActiveChoiceDraft()) {
            choiceDraftText.setText(ChatChoiceHelper.formatDraftBanner(activeChoiceDraft));
            choiceDraftBar.setVisibility(View.VISIBLE);
            inputEdit.setHint(stealthMode ? "隐身补充说明（选填），或直接点发送..." : "补充说明（选填），或直接点发送...");
        } else {
            choiceDraftText.setText("");
            choiceDraftBar.setVisibility(View.GONE);
            inputEdit.setHint(stealthMode ? "隐身发言（仅管理员与项目助手可见）..." : "发消息...");
        }
        syncActionButtonState(inputEdit.getText().toString());
    }

    /**
     * The draft's message also loses its reselect marks, so those cards fall back to their
     * answered, read-only state.
     */
    public void clearActiveChoiceDraft() {
        ChatChoiceHelper.ActiveChoiceDraft prev = activeChoiceDraft;
        activeChoiceDraft = null;
        if (prev != null) clearReEditingKeysForMessage(prev.getMsgId());
        syncChoiceDraftUi();
        adapter.notifyDataSetChanged();
    }

    private void onChoiceOptionClicked(Models.ChatMessage msg,
                                       ChatChoiceHelper.MessageSegment.ChoiceSegment segment,
                                       String optionId) {
        if (msg == null || segment == null) return;
        // The next selection is computed from this card's current draft and the card's mode;
        // applyChoiceSelectionUpdate stores it.
        ChatChoiceHelper.ChoiceSelection next = ChatChoiceHelper.toggleOption(
                getDraftSelectionForCard(msg.id, segment.getBlockIndex()),
                optionId,
                segment.getChoice().getMode());
        applyChoiceSelectionUpdate(msg, segment, next);
    }

    private void onChoiceNoneClicked(Models.ChatMessage msg, ChatChoiceHelper.MessageSegment.ChoiceSegment segment) {
        if (msg == null || segment == null) return;
        ChatChoiceHelper.ChoiceSelection next = ChatChoiceHelper.toggleNone(
                getDraftSelectionForCard(msg.id, segment.getBlockIndex()),
                segment.getChoice().getMode());
        applyChoiceSelectionUpdate(msg, segment, next);
    }

    private void applyChoiceSelectionUpdate(Models.ChatMessage msg,
                                            ChatChoiceHelper.MessageSegment.ChoiceSegment segment,
                                            ChatChoiceHelper.ChoiceSelection nextSelection) {
        // Remembered before the update so the old message's reselect marks can be dropped if the
        // draft moves to another message.
        long prevDraftMsgId = activeChoiceDraft != null ? activeChoiceDraft.getMsgId() : 0L;
        int total = countChoiceBlocksForMessage(msg);
        ChatChoiceHelper.ActiveChoiceDraft nextDraft = ChatChoiceHelper.updateChoiceDraft(
                activeChoiceDraft, roomToken, msg.id, segment.getBlockIndex(),
                segment.getChoice(), nextSelection, total);
        if (prevDraftMsgId > 0 && nextDraft != null && nextDraft.getMsgId() != prevDraftMsgId) {
            clearReEditingKeysForMessage(prevDraftMsgId);
        }
        activeChoiceDraft = nextDraft;
        // A pending draft replaces any quote and closes the plus panel, since the draft becomes
        // the next message.
        if (hasActiveChoiceDraft()) {
            clearQuote();
            hidePlusPanel();
        }
        syncChoiceDraftUi();
        adapter.notifyDataSetChanged();
    }

    /**
     * 可编辑态草稿：只读取当前内存草稿中该卡片的选择。
     */
    private ChatChoiceHelper.ChoiceSelection getDraftSelectionForCard(long msgId, int blockIndex) {
        // Reads only the in-memory draft; stored answers are handled by
        // getAnsweredSelectionForCard.
        return ChatChoiceHelper.getDraftSelection(activeChoiceDraft, msgId, blockIndex);
    }

    /**
     * 已回复的选择：优先取从消息列表推断的回复（若不早于本地提交记录），
     * 其次取本地提交记录，最后读取本地存储。
     */
    private ChatChoiceHelper.ChoiceSelection getAnsweredSelectionForCard(
            Models.ChatMessage msg,
            ChatChoiceHelper.MessageSegment.ChoiceSegment segment,
            int total) {
        // Precedence example: an answer inferred from messages with reply id 120 beats a local
        // record with id 100, but a local record with id 130 wins; with neither, the persistent
        // store is read, on the main thread during getView.
        if (msg == null || segment == null) return null;
        String cardKey = ChatChoiceHelper.buildStorageKey(roomToken, msg.id, segment.getBlockIndex());
        ChatChoiceHelper.ChoiceSelection fromMessages = ChatChoiceHelper.inferAnswerFromMessages(
                messages, msg.id, segment.getChoice(), total, segment.getBlockIndex());
        ChatChoiceHelper.ChoiceSelection fromStorage = !cardKey.isEmpty()
                ? submittedChoiceAnswers.get(cardKey) : null;
        if (fromMessages != null
                && (fromStorage == null
                || fromMessages.getReplyMsgId() >= fromStorage.getReplyMsgId())) {
            return fromMessages;
        }
        if (fromStorage != null) return fromStorage;
        if (!cardKey.isEmpty()) {
            return ChatChoiceHelper.loadStoredAnswer(getContext(), cardKey, segment.getChoice());
        }
        return null;
    }

    /** 开启重选态 */
    private void startCardReselect(long msgId, int blockIndex) {
        // Reselecting on a message other than the draft's discards that draft and its message's
        // reselect marks.
        String key = makeChoiceCardKey(msgId, blockIndex);
        reEditingChoiceKeys.add(key);
        if (activeChoiceDraft != null && activeChoiceDraft.getMsgId() != msgId) {
            clearReEditingKeysForMessage(activeChoiceDraft.getMsgId());
            activeChoiceDraft = null;
        }
        syncChoiceDraftUi();
        adapter.notifyDataSetChanged();
    }

    /** 取消重选 */
    private void cancelCardReselect(long msgId, int blockIndex) {
        String key = makeChoiceCardKey(msgId, blockIndex);
        reEditingChoiceKeys.remove(key);
        // Cancelling removes only this card from the draft; the card then shows its stored answer
        // again.
        activeChoiceDraft = ChatChoiceHelper.removeCardFromChoiceDraft(activeChoiceDraft, msgId, blockIndex);
        syncChoiceDraftUi();
        adapter.notifyDataSetChanged();
    }

    /**
     * Two paths: a pending choice draft is formatted into a reply to the card's message, ignoring
     * any quote; otherwise the trimmed text is sent with the quote prefix and id.
     */
    private void submitInputText() {
        hideMentionPanel();
        String userText = inputEdit.getText().toString().trim();
        String finalText;
        long replyToMsgId;
        // The draft counts only when it has pending entries; an empty draft falls through to the
        // plain-text path.
        ChatChoiceHelper.ActiveChoiceDraft choiceDraftSnapshot = hasActiveChoiceDraft() ? activeChoiceDraft : null;
        if (choiceDraftSnapshot != null) {
            List<ChatChoiceHelper.ChoiceDraftEntry> ordered =
                    ChatChoiceHelper.getOrderedDraftEntries(choiceDraftSnapshot);
            Models.ChatMessage replyMsg = null;
            // The source message is looked up so the formatter can tell cards apart when several
            // share a title; if it is no longer loaded, duplicates are treated as absent.
            for (Models.ChatMessage m : messages) {
                if (m != null && m.id == choiceDraftSnapshot.getMsgId()) {
                    replyMsg = m;
                    break;
                }
            }
            boolean duplicateTitles = replyMsg != null
                    && ChatChoiceHelper.messageHasDuplicateChoiceTitles(replyMsg.content);
            finalText = ChatChoiceHelper.formatMultiReplyText(choiceDraftSnapshot, userText, duplicateTitles);
            // If formatting yields nothing, the method returns with the draft intact, so the user
            // can still edit it.
            if (finalText.isEmpty()) return;
            // 落盘字典 + 解除所有相关卡片的 reEdit 态
            for (ChatChoiceHelper.ChoiceDraftEntry e : ordered) {
                String cardKey = ChatChoiceHelper.buildStorageKey(roomToken,
                        choiceDraftSnapshot.getMsgId(), e.getBlockIndex());
                ChatChoiceHelper.ChoiceSelection sel = e.getSelection();
                if (!cardKey.isEmpty()) {
                    submittedChoiceAnswers.put(cardKey, sel);
                    ChatChoiceHelper.saveStoredAnswer(getContext(), cardKey, sel);
                }
                reEditingChoiceKeys.remove(makeChoiceCardKey(choiceDraftSnapshot.getMsgId(), e.getBlockIndex()));
            }
            replyToMsgId = choiceDraftSnapshot.getMsgId();
            // Visibility is resolved before the draft is cleared; the input text is not cleared
            // here, which clearInput does.
            String sendVis = resolveCurrentSendVisibility();
            // 提交前清空草稿
            activeChoiceDraft = null;
            syncChoiceDraftUi();
            adapter.notifyDataSetChanged();
            callback.onSendText(finalText, replyToMsgId, sendVis);
            return;
        }
        if (userText.isEmpty()) return;
        // Example: prefix "P" and text "hi" become "P\n\nhi"; without a quote the text goes as
        // typed and the reply id is 0.
        finalText = !activeQuotePrefix.isEmpty() ? activeQuotePrefix + "\n\n" + userText : userText;
        replyToMsgId = activeQuoteMsgId;
        String sendVisibility = resolveCurrentSendVisibility();
        callback.onSendText(finalText, replyToMsgId, sendVisibility);
    }

    private void syncActionButtonState(String textRaw) {
        if (ChatComposerState.resolveActionButton(textRaw, hasActiveChoiceDraft()) == ChatComposerState.ACTION_SEND) {
            // Showing send closes the plus panel, since attachments are offered only from the plus
            // state.
            hidePlusPanel();
            if (sendBtn.getVisibility() != View.VISIBLE) {
                plusBtn.setVisibility(View.GONE);
                sendBtn.setAlpha(0f);
                sendBtn.setVisibility(View.VISIBLE);
                sendBtn.animate().alpha(1f).setDuration(120).start();
            }
        } else {
            if (plusBtn.getVisibility() != View.VISIBLE) {
                sendBtn.setVisibility(View.GONE);
                plusBtn.setAlpha(0f);
                plusBtn.setVisibility(View.VISIBLE);
                plusBtn.animate().alpha(1f).setDuration(120).start();
            }
        }
    }

    private void togglePlusPanel() {
        hideMentionPanel();
        boolean showsSend = ChatComposerState.resolveActionButton(
                inputEdit.getText().toString(), hasActiveChoiceDraft()) == ChatComposerState.ACTION_SEND;
        // Opening swaps the keyboard for the panel by hiding the IME and clearing focus; the
        // policy decides from the current state and whether send is showing.
        if (ChatComposerState.panelVisibleAfterToggle(plusPanelVisible, showsSend)) {
            hideSoftKeyboard();
            inputEdit.clearFocus();
            plusPanelVisible = true;
            plusPanel.setVisibility(View.VISIBLE);
        } else {
            hidePlusPanel();
        }
    }

    private void hideSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // A view not yet attached has no window token, and then nothing is done; any exception
            // is ignored.
            if (imm != null && getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        } catch (Exception ignore) {}
    }

    /** plus 面板是否正展开。 */
    public boolean isPlusPanelVisible() { return plusPanelVisible; }

    public void hidePlusPanel() {
        // Returns early when both the flag and the view already say hidden.
        if (!plusPanelVisible && plusPanel.getVisibility() != View.VISIBLE) return;
        plusPanelVisible = false;
        plusPanel.setVisibility(View.GONE);
    }

    public void hideMentionPanel() {
        // The query is cleared even when the panel is already hidden, so a later selection cannot
        // reuse a stale range.
        activeMentionQuery = null;
        if (!mentionPanelVisible && mentionPanel.getVisibility() != View.VISIBLE) return;
        mentionPanelVisible = false;
        mentionPanel.setVisibility(View.GONE);
    }

    /**
     * Rebuilt after every change to messages or the bot name; if the picker is open it is
     * re-filtered straight away.
     */
    private void rebuildMentionPool() {
        allMentionCandidates.clear();
        allMentionCandidates.addAll(ChatMentionHelper.buildMentionCandidates(roomBotName, messages));
        knownMentionNames.clear();
        for (ChatMentionHelper.MentionCandidate c : allMentionCandidates) knownMentionNames.add(c.getName());
        if (mentionPanelVisible) refreshMentionPicker();
    }

    private void refreshMentionPicker() {
        if (suppressMentionRefresh || inputEdit == null) return;
        android.text.Editable editable = inputEdit.getText();
        int selStart = inputEdit.getSelectionStart();
        int selEnd = inputEdit.getSelectionEnd();
        // The picker needs a collapsed caret; a range selection or no cursor hides it.
        if (editable == null || selStart < 0 || selStart != selEnd) {
            hideMentionPanel();
            return;
        }
        ChatMentionHelper.ActiveMentionQuery query = ChatMentionHelper.findActiveMentionQuery(editable, selStart);
        if (query == null) {
            hideMentionPanel();
            return;
        }
        // Built lazily when the pool is still empty at the first @.
        if (allMentionCandidates.isEmpty()) rebuildMentionPool();
        List<ChatMentionHelper.MentionCandidate> matched = ChatMentionHelper.filterCandidates(allMentionCandidates, query.getQuery());
        if (matched.isEmpty()) {
            hideMentionPanel();
            return;
        }
        activeMentionQuery = query;
        filteredMentionCandidates.clear();
        filteredMentionCandidates.addAll(matched);
        mentionAdapter.notifyDataSetChanged();
        int rowH = UiTheme.dp(getContext(), 44);
        int maxH = UiTheme.dp(getContext(), 200);
        // Example: 3 matches give 3 x 44 = 132dp; 6 matches give 264dp, capped at 200dp and
        // scrollable.
        int desired = Math.min(matched.size() * rowH, maxH);
        ViewGroup.LayoutParams lp = mentionListView.getLayoutParams();
        // Layout params are reset only when the height changes, avoiding a layout pass on every
        // keystroke.
        if (lp != null && lp.height != desired) {
            lp.height = desired;
            mentionListView.setLayoutParams(lp);
        }
        if (!mentionPanelVisible || mentionPanel.getVisibility() != View.VISIBLE) {
            mentionPanelVisible = true;
            mentionPanel.setVisibility(View.VISIBLE);
        }
    }

    private void onMentionCandidateSelected(ChatMentionHelper.MentionCandidate candidate) {
        if (candidate == null) return;
        ChatMentionHelper.ActiveMentionQuery query = activeMentionQuery;
        String raw = inputEdit.getText() != null ? inputEdit.getText().toString() : "";
        // Without a remembered query, the query is recomputed at the caret; if that finds none
        // either, the picker just closes.
        if (query == null) {
            query = ChatMentionHelper.findActiveMentionQuery(raw, Math.max(0, inputEdit.getSelectionStart()));
        }
        if (query == null) {
            hideMentionPanel();
            return;
        }
        ChatMentionHelper.MentionReplacement next = ChatMentionHelper.applyMentionSelection(
                raw, query.getMentionStart(), query.getCursorPos(), candidate.getName());
        suppressMentionRefresh = true;
        try {
            inputEdit.setText(next.getText());
            // The cursor is clamped into the new text in case the helper returns a position past
            // its end.
            int cp = Math.max(0, Math.min(next.getCursorPos(), inputEdit.getText().length()));
            inputEdit.setSelection(cp);
        } finally {
            suppressMentionRefresh = false;
        }
        hideMentionPanel();
        inputEdit.requestFocus();
    }

    /**
     * 返回键分流：mention 面板优先，其次 plus 面板。
     * @return true 表示本次返回键已被 ChatView 消耗。
     */
    public boolean handleBackPress() {
        // The mention picker is closed first, then the plus panel; false lets the host handle back
        // itself.
        if (mentionPanelVisible) {
            hideMentionPanel();
            return true;
        }
        if (ChatComposerState.shouldConsumeBackPress(plusPanelVisible)) {
            hidePlusPanel();
            return true;
        }
        return false;
    }



    // ============ 业务接口 ============

    public void configure(String token, String sessionTitle, String paramSource, boolean admin) {
        // Resets per-room state for a new room; messages, thumbnails and submitted answers are
        // left as they are.
        this.roomToken = token == null ? "" : token;
        this.isAdmin = admin;
        this.roomBotName = "项目助手";
        this.roomBaseTitle = sessionTitle != null && !sessionTitle.trim().isEmpty() ? sessionTitle.trim() : "会话";
        this.roomMemberCount = 0;
        this.roomMembers.clear();
        this.roomAssistant = null;
        // Cleared before syncStealthUi so the UI comes back in the non-stealth state.
        this.stealthMode = false;
        this.expandedSystemNoticeIds.clear();
        this.activeChoiceDraft = null;
        this.reEditingChoiceKeys.clear();
        applyTitleDisplay();
        hideMentionPanel();
        clearQuote();
        syncChoiceDraftUi();
        syncStealthUi();
        rebuildMentionPool();
    }

    /** 按消息 id 移除已删除的对话气泡，并同步 @ 候选池中的发送者名称。 */
    public boolean removeMessageById(long messageId) {
        if (messageId <= 0) return false;
        boolean removed = false;
        // Scans backwards so removing an entry does not shift the ones still to check, and removes
        // every duplicate of the id.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Models.ChatMessage m = messages.get(i);
            if (m != null && m.id == messageId) {
                messages.remove(i);
                removed = true;
            }
        }
        // A quote that points at the deleted message is cleared as well.
        if (activeQuoteMsgId == messageId) clearQuote();
        if (removed) {
            rebuildMentionPool();
            adapter.notifyDataSetChanged();
        }
        return removed;
    }

    /** 切换系统通知展开态。 */
    private void toggleSystemNoticeExpanded(String noticeKey, boolean isLastMessage) {
        // The pin is judged before the rebuild changes the row height.
        final boolean effectivePinned = ChatAutoScrollPolicy.resolveEffectiveAtBottom(
                pinnedToBottom, isCurrentlyNearBottom(), autoScrollInFlight);
        boolean nowExpanded = SystemNoticeHelper.toggleExpanded(expandedSystemNoticeIds, noticeKey);
        adapter.notifyDataSetChanged();
        if (nowExpanded && isLastMessage && effectivePinned) {
            pinnedToBottom = true;
            scheduleScrollToTrueBottom();
        }
    }

    /**
     * 注入机器人显示名。
     * 空值兜底为「项目助手」；发生变化时重建 @ 候选池并刷新列表。
     */
    public void setBotName(String botName) {
        // Blank input falls back to the default; an unchanged name skips the pool rebuild and list
        // refresh.
        String resolved = (botName != null && !botName.trim().isEmpty())
                ? botName.trim() : "项目助手";
        if (resolved.equals(roomBotName)) return;
        roomBotName = resolved;
        rebuildMentionPool();
        adapter.notifyDataSetChanged();
    }

    /**
     * 注入当前用户可被 @ 的名称，用于气泡「@提到了你」高亮。
     */
    public void setSelfMentionNames(List<String> names) {
        selfMentionNames.clear();
        if (names != null) selfMentionNames.addAll(names);
        adapter.notifyDataSetChanged();
    }

    /** 注入会话名与机器人名。 */
    public void updateRoomMeta(String roomName, String aiName) {
        updateRoomMeta(roomName, aiName, roomMemberCount);
    }

    /** 同时注入会话名、机器人名与成员数。 */
    public void updateRoomMeta(String roomName, String aiName, int memberCount) {
        // A blank name or nonpositive count keeps the current value, so passing 0 here never hides
        // the count, unlike updateRoomMemberCount.
        if (roomName != null && !roomName.trim().isEmpty()) roomBaseTitle = roomName.trim();
        if (memberCount > 0) roomMemberCount = memberCount;
        applyTitleDisplay();
        setBotName(aiName);
    }

    /** 仅更新成员数 */
    public void updateRoomMemberCount(int count) {
        // Negative counts are clamped to 0, which hides the badge.
        roomMemberCount = Math.max(0, count);
        applyTitleDisplay();
    }

    /** 注入成员名单（仅管理员保留，用于已读状态）。 */
    public void setRoomMembers(List<Models.RoomMember> members) {
        setRoomMembers(members, roomAssistant);
    }

    /** 成员名单 + 机器人行（仅管理员保留，用于已读状态）。 */
    public void setRoomMembers(List<Models.RoomMember> members, Models.RoomMember assistant) {
        roomMembers.clear();
        // Non-admins end with an empty list and no assistant, which disables read receipts.
        if (isAdmin && members != null) roomMembers.addAll(members);
        roomAssistant = isAdmin ? assistant : null;
        adapter.notifyDataSetChanged();
    }

    public String getRoomBaseTitle() { return roomBaseTitle; }

    /**
     * 标题区：会话名 + 灰色成员数「(n)」，成员数为 0 时隐藏成员数。
     */
    private void applyTitleDisplay() {
        // Example: title "项目群" with 9 members shows "项目群" and "(9)".
        titleView.setText(roomBaseTitle);
        if (roomMemberCount > 0) {
            titleCountView.setText("(" + roomMemberCount + ")");
            titleCountView.setVisibility(View.VISIBLE);
        } else {
            titleCountView.setText("");
            titleCountView.setVisibility(View.GONE);
        }
        // 无障碍：标题与成员数合并为一条 contentDescription
        titleView.setContentDescription(
                RoomMembersHelper.formatRoomTitleWithCount(roomBaseTitle, roomMemberCount));
    }

    public String getRoomToken() { return roomToken; }

    /** 消息全量替换。 */
    public void setMessages(List<Models.ChatMessage> incoming, boolean scrollToBottom) {
        // Bumping the token cancels scrolls queued for the old list; the list starts pinned when
        // asked to scroll or when it is empty.
        scrollRequestToken++;
        userScrollActive = false;
        autoScrollInFlight = false;
        messages.clear();
        if (incoming != null) messages.addAll(incoming);
        rebuildMentionPool();
        pinnedToBottom = scrollToBottom || messages.isEmpty();
        adapter.notifyDataSetChanged();
        if (scrollToBottom && !messages.isEmpty()) {
            scheduleScrollToTrueBottom();
        }
    }

    /** 向上分页：在头部插入旧消息，保持当前滚动位置不跳变。 */
    public void prependMessages(List<Models.ChatMessage> older) {
        // Only positive ids are deduplicated, so local messages are always kept; an empty or
        // all-duplicate page clears hasMore.
        if (older == null || older.isEmpty()) { setHasMore(false); return; }
        java.util.Set<Long> existingIds = new java.util.HashSet<>();
        for (Models.ChatMessage m : messages) if (m.id > 0) existingIds.add(m.id);
        List<Models.ChatMessage> filtered = new ArrayList<>();
        for (Models.ChatMessage m : older) {
            if (m.id > 0 && existingIds.contains(m.id)) continue;
            filtered.add(m);
        }
        if (filtered.isEmpty()) { setHasMore(false); return; }
        scrollRequestToken++;
        userScrollActive = false;
        autoScrollInFlight = false;
        pinnedToBottom = false;
        // Captures the first visible position (header included) and its offset. Example: first
        // visible 3, top -40, 20 rows inserted gives setSelectionFromTop(23, -40), leaving the
        // same message on screen.
        int firstVisible = listView.getFirstVisiblePosition();
        int topOffset = listView.getChildCount() > 0
                ? listView.getChildAt(0).getTop() : 0;
        messages.addAll(0, filtered);
        rebuildMentionPool();
        adapter.notifyDataSetChanged();
        // 恢复插入前的可视位置
        listView.setSelectionFromTop(firstVisible + filtered.size(), topOffset);
    }

    /** 合并一条新收到的消息。 */
    public void appendOrUpdateMessage(Models.ChatMessage next) {
        appendOrUpdateMessage(next, false);
    }

    /** 合并一条新收到的消息；overrideScroll 参与判断是否跟随到底部。 */
    public void appendOrUpdateMessage(Models.ChatMessage next, boolean overrideScroll) {
        mergeIncomingSseMessage(next, overrideScroll);
    }

    public ChatSendStateHelper.MergeIncomingResult mergeIncomingSseMessage(Models.ChatMessage next,
                                                                           boolean overrideScroll) {
        // Null input changes nothing and returns a copy of the current list.
        if (next == null) return new ChatSendStateHelper.MergeIncomingResult(
                new ArrayList<>(messages), null, null, false);
        // The pin is read before the merge changes the list.
        final boolean effectivePinned = ChatAutoScrollPolicy.resolveEffectiveAtBottom(
                pinnedToBottom, isCurrentlyNearBottom(), autoScrollInFlight);
        final boolean shouldFollowAppend = ChatAutoScrollPolicy.shouldAutoScrollOnIncoming(
                effectivePinned, overrideScroll);
        ChatSendStateHelper.MergeIncomingResult merged =
                ChatSendStateHelper.mergeIncomingServerMessage(messages, next, isMine(next));
        messages.clear();
        messages.addAll(merged.getMessages());
        rebuildMentionPool();
        // Following resets the drag flag so the new pin is not overridden by a stale user-scroll
        // state.
        if (shouldFollowAppend) {
            pinnedToBottom = true;
            userScrollActive = false;
        }
        adapter.notifyDataSetChanged();
        if (shouldFollowAppend) {
            scheduleScrollToTrueBottom();
        }
        return merged;
    }

    /** 追加本地待发送消息并滚到底部。 */
    public void appendOptimisticMessage(Models.ChatMessage next) {
        if (next == null) return;
        messages.add(next);
        rebuildMentionPool();
        // Own sends always follow to the bottom, whatever the user was viewing.
        pinnedToBottom = true;
        userScrollActive = false;
        adapter.notifyDataSetChanged();
        scheduleScrollToTrueBottom();
    }

    public void replaceLocalMessageWithServer(String localId, Models.ChatMessage serverMessage) {
        if (serverMessage == null) return;
        final boolean effectivePinned = ChatAutoScrollPolicy.resolveEffectiveAtBottom(
                pinnedToBottom, isCurrentlyNearBottom(), autoScrollInFlight);
        // The local copy is matched by localId, with empty used for null; following happens only
        // if the user was at the bottom.
        List<Models.ChatMessage> next = ChatSendStateHelper.reconcileSendSuccess(
                messages, localId == null ? "" : localId, serverMessage);
        messages.clear();
        messages.addAll(next);
        rebuildMentionPool();
        adapter.notifyDataSetChanged();
        if (effectivePinned) {
            pinnedToBottom = true;
            scheduleScrollToTrueBottom();
        }
    }

    /** 按 localId 更新本地消息的发送状态与失败原因。 */
    public void markLocalMessageState(String localId, int sendState, String failReason) {
        // Updates the first match in place and refreshes only if something matched; a null reason
        // is stored as empty.
        if (localId == null || localId.isEmpty()) return;
        boolean changed = false;
        for (Models.ChatMessage m : messages) {
            if (localId.equals(m.localId)) {
                m.sendState = sendState;
                m.failReason = failReason == null ? "" : failReason;
                changed = true;
                break;
            }
        }
        if (changed) adapter.notifyDataSetChanged();
    }

    /** 按 localId 移除本地消息。 */
    public void removeLocalMessage(String localId) {
        if (localId == null || localId.isEmpty()) return;
        // Removes only the last match, searching from the end where new local messages are added.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (localId.equals(messages.get(i).localId)) {
                messages.remove(i);
                rebuildMentionPool();
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /** 合并拉取到的服务端消息，保留本地未完成的消息。 */
    public void mergeServerMessages(List<Models.ChatMessage> serverList, boolean overrideScroll) {
        final boolean effectivePinned = ChatAutoScrollPolicy.resolveEffectiveAtBottom(
                pinnedToBottom, isCurrentlyNearBottom(), autoScrollInFlight);
        // Recorded so the first load into an empty view always jumps to the bottom.
        final boolean hadMessages = !messages.isEmpty();
        List<Models.ChatMessage> next = ChatSendStateHelper.mergeServerMessagesPreservingLocal(
                messages, serverList == null ? new ArrayList<>() : serverList);
        messages.clear();
        messages.addAll(next);
        rebuildMentionPool();
        // 强制跟随、首次由空变为有消息、或原本就在底部时跟随到底部
        final boolean shouldFollowMerge = overrideScroll
                || (!hadMessages && !messages.isEmpty())
                || effectivePinned;
        if (shouldFollowMerge) {
            pinnedToBottom = true;
            userScrollActive = false;
        }
        adapter.notifyDataSetChanged();
        if (shouldFollowMerge && !messages.isEmpty()) {
            scheduleScrollToTrueBottom();
        }
    }

    /**
     * Returns the live list entry, so changes to it show on the next refresh.
     */
    public Models.ChatMessage findLocalMessage(String localId) {
        if (localId == null || localId.isEmpty()) return null;
        for (Models.ChatMessage m : messages) {
            if (localId.equals(m.localId)) return m;
        }
        return null;
    }

    /**
     * 判定列表是否在底部附近；无消息时视为在底部。
     */
    private boolean isCurrentlyNearBottom() {
        // getCount includes the header row, while an empty messages list counts as at the bottom;
        // the policy allows a 28dp slack.
        int total = listView.getCount();
        if (messages.isEmpty() || total <= 0) return true;
        int childCount = listView.getChildCount();
        int lastVisible = listView.getLastVisiblePosition();
        int lastChildBottom = childCount > 0
                ? listView.getChildAt(childCount - 1).getBottom() : 0;
        int threshold = UiTheme.dp(getContext(), 28);
        return ChatAutoScrollPolicy.isNearBottom(
                total, lastVisible, childCount, lastChildBottom,
                listView.getHeight(), listView.getPaddingBottom(), threshold);
    }

    /** 滚到真实底部（多轮 layout 后补齐复杂气泡底边）。 */
    private void scheduleScrollToTrueBottom() {
        if (messages.isEmpty()) return;
        // Each request takes a new token and marks auto-scroll in flight; the post lets the
        // pending layout run first.
        final int token = ++scrollRequestToken;
        autoScrollInFlight = true;
        listView.post(() -> {
            // A superseded request, or one made after the user unpinned, ends here; only the
            // current token clears the in-flight flag, so an old request cannot cancel a newer
            // one.
            if (token != scrollRequestToken || !pinnedToBottom || messages.isEmpty()) {
                if (token == scrollRequestToken) autoScrollInFlight = false;
                return;
            }
            scrollToTrueBottomPass(token, 2);
        });
    }

    /**
     * While the last row is off screen, it jumps there and retries on the next frame; once
     * visible, it aligns its bottom and checks once more, since images and markdown can grow a row
     * after layout. confirmLeft limits the number of retries, which starts at 2.
     */
    private void scrollToTrueBottomPass(final int token, final int confirmLeft) {
        if (token != scrollRequestToken || !pinnedToBottom || messages.isEmpty()) {
            if (token == scrollRequestToken) autoScrollInFlight = false;
            return;
        }
        int total = listView.getCount();
        if (total <= 0) {
            autoScrollInFlight = false;
            return;
        }
        int lastPos = total - 1;
        if (listView.getLastVisiblePosition() < lastPos || listView.getChildCount() == 0) {
            listView.setSelection(lastPos);
            if (confirmLeft > 0) {
                listView.post(() -> scrollToTrueBottomPass(token, confirmLeft - 1));
            } else {
                autoScrollInFlight = false;
            }
            return;
        }
        scrollLastChildToExactBottom();
        if (confirmLeft > 0) {
            listView.post(() -> {
                if (token != scrollRequestToken || !pinnedToBottom || messages.isEmpty()) {
                    if (token == scrollRequestToken) autoScrollInFlight = false;
                    return;
                }
                int count = listView.getCount();
                if (count <= 0) {
                    autoScrollInFlight = false;
                    return;
                }
                int lastIndex = count - 1;
                if (listView.getLastVisiblePosition() >= lastIndex) {
                    scrollLastChildToExactBottom();
                    if (token == scrollRequestToken) autoScrollInFlight = false;
                } else {
                    listView.setSelection(lastIndex);
                    listView.post(() -> scrollToTrueBottomPass(token, confirmLeft - 1));
                }
            });
        } else {
            autoScrollInFlight = false;
        }
    }

    /**
     * Scrolls in steps of at most about one viewport until the last row's bottom meets the
     * padding, up to 24 rounds; with no viewport height yet it only selects the last row.
     */
    private void scrollLastChildToExactBottom() {
        int total = listView.getCount();
        if (total <= 0) return;
        final int lastPos = total - 1;
        int viewportH = listView.getHeight() - listView.getPaddingTop() - listView.getPaddingBottom();
        if (viewportH <= 0) {
            listView.setSelection(lastPos);
            return;
        }
        for (int round = 0; round < 24; round++) {
            int cc = listView.getChildCount();
            if (cc <= 0 || listView.getLastVisiblePosition() < lastPos) return;
            View last = listView.getChildAt(cc - 1);
            int bottom = last.getBottom();
            int overflow = ChatAutoScrollPolicy.computeRemainingBottomDeltaPx(
                    bottom, listView.getHeight(), listView.getPaddingBottom());
            if (overflow <= 0) return;
            int step = ChatAutoScrollPolicy.computeScrollStepPx(overflow, viewportH);
            if (step <= 0) return;
            listView.scrollListBy(step);
            int cc2 = listView.getChildCount();
            if (cc2 <= 0) return;
            // If the step did not move the last row up, further steps would not help, so it stops.
            if (listView.getChildAt(cc2 - 1).getBottom() >= bottom) return;
        }
    }

    /** 设置是否还有更多（控制「加载更多」按钮显隐）。 */
    public void setHasMore(boolean more) {
        hasMore = more;
        loadMoreBtn.setVisibility(more ? View.VISIBLE : View.GONE);
    }

    public void clearInput() {
        hideMentionPanel();
        inputEdit.setText("");
        // Unlike a send, this also drops the quote and any choice draft; syncChoiceDraftUi then
        // restores the default hint.
        clearQuote();
        activeChoiceDraft = null;
        syncChoiceDraftUi();
    }

    /** 发送状态由消息气泡展示，这里无需处理。 */
    public void setSending(boolean sending) {
    }

    /** 获取当前已加载的最早服务端消息 id（用于加载更早消息）。 */
    public long getOldestMessageId() {
        // Local messages with no server id are skipped; the loader treats 0 or less as nothing to
        // load.
        return ChatSendStateHelper.extractOldestServerId(messages);
    }

    /** 获取当前已加载的最新服务端消息 id。 */
    public long getLatestMessageId() {
        return ChatSendStateHelper.extractLatestServerId(messages);
    }

    /** 清理内存缩略图缓存。 */
    public void clearMemoryThumbCache() {
        // Bitmaps are dropped from the cache only; rows rebuilt later miss and load them again.
        thumbCache.evictAll();
    }

    /** 销毁时释放线程池。 */
    public void destroy() {
        imgPool.shutdownNow();
    }

    // ============ 内部工具 ============

    private boolean isMine(Models.ChatMessage msg) {
        // Ownership comes from roles alone: assistant messages are never own; admins own staff and
        // admin messages; everyone else owns customer and user messages.
        if (msg == null) return false;
        // 助手消息一律显示为「对方」
        if (msg.isAssistantRole()) return false;
        if (isAdmin) {
            return "staff".equalsIgnoreCase(msg.senderRole)
                    || "admin".equalsIgnoreCase(msg.senderRole);
        }
        return "customer".equalsIgnoreCase(msg.senderRole)
                || "user".equalsIgnoreCase(msg.senderRole);
    }

    /** 异步加载图片缩略图（已对 URL 去重，不阻塞 UI）。 */
    private void loadThumbnailAsync(final Context ctx, final String url) {
        // Returns early when the URL is cached or already loading; the key is added under the
        // set's lock so two rows cannot start the same fetch.
        Bitmap cached = thumbCache.get(url);
        if (cached != null && !cached.isRecycled()) return;
        synchronized (loadingUrls) {
            if (loadingUrls.contains(url)) return;
            loadingUrls.add(url);
        }
        imgPool.execute(() -> {
            try {
                byte[] data = ApiClient.fetchBytes(ctx, url);
                if (data == null || data.length <= 0) return;
                // 先看原始尺寸，再决定 sample
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                // The sample size doubles until the longer side fits 540px, e.g. 4000px goes 4000,
                // 2000, 1000, 500, giving 8 and about a 500px bitmap.
                int max = Math.max(opt.outWidth, opt.outHeight);
                int sample = 1;
                int targetPx = 540;
                while (max / sample > targetPx) sample *= 2;
                BitmapFactory.Options real = new BitmapFactory.Options();
                real.inSampleSize = sample;
                // RGB_565 uses two bytes per pixel and drops alpha, halving memory against the
                // default format.
                real.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, real);
                if (bmp != null) {
                    thumbCache.put(url, bmp);
                    // The refresh runs on the main thread and follows to the bottom only if the
                    // list is pinned when it runs, since the row is about to grow.
                    mainHandler.post(() -> {
                        final boolean shouldFollowImageLayout =
                                ChatAutoScrollPolicy.shouldAutoScrollOnLayoutGrow(pinnedToBottom);
                        adapter.notifyDataSetChanged();
                        if (shouldFollowImageLayout) {
                            scheduleScrollToTrueBottom();
                        }
                    });
                }
            } catch (Throwable ignore) {
            } finally {
                // The finally block also runs after an early return or a swallowed error, so a
                // failed key can be retried by a later rebuild.
                synchronized (loadingUrls) { loadingUrls.remove(url); }
            }
        });
    }

    /** 本地文件图片缩略图（尚无远端地址时读取本机文件）。 */
    private void loadLocalThumbnailAsync(final String path) {
        // Same flow as the remote loader but reads the file directly; a path that is not a regular
        // file is skipped and can be retried later.
        if (path == null || path.trim().isEmpty()) return;
        final String key = "localfile://" + path;
        Bitmap cached = thumbCache.get(key);
        if (cached != null && !cached.isRecycled()) return;
        synchronized (loadingUrls) {
            if (loadingUrls.contains(key)) return;
            loadingUrls.add(key);
        }
        imgPool.execute(() -> {
            try {
                File file = new File(path);
                if (!file.isFile()) return;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                int max = Math.max(opt.outWidth, opt.outHeight);
                int sample = 1;
                while (max / sample > 540) sample *= 2;
                BitmapFactory.Options real = new BitmapFactory.Options();
                real.inSampleSize = sample;
                real.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bmp = BitmapFactory.decodeFile(path, real);
                if (bmp != null) {
                    thumbCache.put(key, bmp);
                    mainHandler.post(() -> {
                        final boolean shouldFollowImageLayout =
                                ChatAutoScrollPolicy.shouldAutoScrollOnLayoutGrow(pinnedToBottom);
                        adapter.notifyDataSetChanged();
                        if (shouldFollowImageLayout) {
                            scheduleScrollToTrueBottom();
                        }
                    });
                }
            } catch (Throwable ignore) {
            } finally {
                synchronized (loadingUrls) { loadingUrls.remove(key); }
            }
        });
    }
}
