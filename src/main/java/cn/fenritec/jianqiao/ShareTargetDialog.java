/*
 * Shows a bottom-sheet dialog where the user picks a chat room to receive content already staged
 * for sharing, previews that content, and confirms before sending. The constructor builds the
 * whole view tree in code, then loads rooms through updateRooms, which runs applyFilter to rebuild
 * filteredRooms; the adapter and the row click handler both read from filteredRooms. Tapping a row
 * opens a confirmation alert, and confirming switches the sheet into a sending state and passes
 * the room to the Listener. The host then ends the flow with setSendingState(false, ...) or
 * dismissCompleted, and can push fresh data at any time through updateRooms. Closing the sheet
 * before any send was confirmed reports onCancelled.
 */
package cn.fenritec.jianqiao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ShareTargetDialog {
    /**
     * Callbacks to the host; every call site here checks the listener for null first, so a null
     * listener is allowed. onConfirmSend arrives with the sending overlay already visible, and the
     * sheet stays locked until the host calls setSendingState(false, ...) or dismissCompleted.
     */
    public interface Listener {
        void onConfirmSend(Models.RoomInfo targetRoom);

        void onCancelled();

        void onRequestRefreshRooms();
    }

    private final Context ctx;
    private final UiTheme theme;
    private final IncomingShareHelper.StagedSharePayload payload;
    private final IncomingShareHelper.ShareSummary summary;
    private final Listener listener;
    private final Dialog dialog;

    private final Button cancelHeaderBtn;
    private final EditText searchEdit;
    private final Button clearSearchBtn;
    private final ListView listView;
    private final RoomPickAdapter adapter;
    private final LinearLayout emptyBox;
    private final TextView emptyTextView;
    private final Button refreshBtn;
    private final LinearLayout sendingOverlay;
    private final TextView sendingStatusView;

    /**
     * Owned copies of the caller's room list and pinned tokens; updateRooms replaces their
     * contents in place, so the final references never change.
     */
    private final List<Models.RoomInfo> allRooms = new ArrayList<>();
    private final List<String> pinnedOrder = new ArrayList<>();
    /**
     * Filter result shown in the list; getCount, getView and the click handler all index into it,
     * so it must be rebuilt only together with notifyDataSetChanged in applyFilter.
     */
    private final List<Models.RoomInfo> filteredRooms = new ArrayList<>();

    /**
     * True while the overlay is up; it blocks row taps and the header cancel button.
     */
    private boolean sendingInProgress = false;
    /**
     * Once true it is never set back to false in this class, so after the first confirmed send no
     * later dismissal reports onCancelled, even if setSendingState(false, ...) reopens the list.
     */
    private boolean confirmedSendStarted = false;

    public ShareTargetDialog(Context ctx,
                      UiTheme theme,
                      IncomingShareHelper.StagedSharePayload payload,
                      List<Models.RoomInfo> rooms,
                      List<String> pinnedOrder,
                      Listener listener) {
        this.ctx = ctx;
        this.theme = theme;
        this.payload = payload;
        // Computed once and reused for both the preview card and the confirmation message.
        this.summary = IncomingShareHelper.formatShareSummary(payload.getFiles(), payload.getSharedText());
        this.listener = listener;

        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps close the sheet at first; setSendingState turns this off for the duration
        // of a send.
        dialog.setCanceledOnTouchOutside(true);
        // Closing the sheet before a send was confirmed counts as a cancel.
        dialog.setOnDismissListener(d -> {
            if (!confirmedSendStarted && listener != null) {
                listener.onCancelled();
            }
        });

        FrameLayout root = new FrameLayout(ctx);

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(theme.bgPrimary);
        float radius = UiTheme.dp(ctx, 16);
        // GradientDrawable takes x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the two top corners are rounded, matching a sheet anchored to the
        // bottom of the screen.
        panelBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        panel.setBackground(panelBg);
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Draws a small bar at the top of the sheet; no touch handling is attached to it.
        LinearLayout handleRow = new LinearLayout(ctx);
        handleRow.setGravity(Gravity.CENTER);
        handleRow.setPadding(0, UiTheme.dp(ctx, 8), 0, UiTheme.dp(ctx, 2));
        View handle = new View(ctx);
        handle.setBackground(UiTheme.rounded(theme.divider, UiTheme.dp(ctx, 3)));
        handleRow.addView(handle, new LinearLayout.LayoutParams(UiTheme.dp(ctx, 36), UiTheme.dp(ctx, 4)));
        panel.addView(handleRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout headerRow = new LinearLayout(ctx);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 10));

        TextView title = new TextView(ctx);
        title.setText("发送到舰桥聊天室");
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(theme.textPrimary);
        // Weight 1 with zero width lets the title take all spare space, pushing the cancel button
        // to the right edge.
        headerRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        cancelHeaderBtn = new Button(ctx);
        cancelHeaderBtn.setText("取消");
        cancelHeaderBtn.setTextSize(13);
        cancelHeaderBtn.setAllCaps(false);
        cancelHeaderBtn.setTextColor(theme.textSecondary);
        cancelHeaderBtn.setBackground(UiTheme.roundedBordered(
                theme.bgCard,
                theme.divider,
                1,
                UiTheme.dp(ctx, 8)
        ));
        cancelHeaderBtn.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 2));
        // Button has built-in minimum sizes; both the TextView and View minimums are cleared so
        // the compact pill fits the 32dp row height set below.
        cancelHeaderBtn.setMinWidth(0);
        cancelHeaderBtn.setMinimumWidth(0);
        cancelHeaderBtn.setMinHeight(0);
        cancelHeaderBtn.setMinimumHeight(0);
        // The button is also disabled while sending, and this check keeps a click from dismissing
        // mid-send.
        cancelHeaderBtn.setOnClickListener(v -> {
            if (sendingInProgress) {
                return;
            }
            dismiss();
        });
        headerRow.addView(cancelHeaderBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                UiTheme.dp(ctx, 32)
        ));
        panel.addView(headerRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        View divider = new View(ctx);
        divider.setBackgroundColor(theme.divider);
        panel.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        ));

        LinearLayout previewRow = new LinearLayout(ctx);
        previewRow.setOrientation(LinearLayout.HORIZONTAL);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        previewRow.setBackground(UiTheme.roundedBordered(
                theme.bgCard,
                theme.divider,
                1,
                UiTheme.dp(ctx, 12)
        ));
        previewRow.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 10), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 10));
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        previewLp.leftMargin = UiTheme.dp(ctx, 14);
        previewLp.rightMargin = UiTheme.dp(ctx, 14);
        previewLp.topMargin = UiTheme.dp(ctx, 10);

        TextView badge = new TextView(ctx);
        // Returns a short label for a text-only share, a count for several files, or an extension
        // for a single file.
        String badgeText = resolvePreviewBadgeText(payload);
        badge.setText(badgeText);
        badge.setTextSize(11);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(ctx, 8)));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 42), UiTheme.dp(ctx, 42));
        badgeLp.rightMargin = UiTheme.dp(ctx, 10);
        previewRow.addView(badge, badgeLp);

        LinearLayout previewText = new LinearLayout(ctx);
        previewText.setOrientation(LinearLayout.VERTICAL);
        TextView previewTitle = new TextView(ctx);
        previewTitle.setText(summary.getTitle());
        previewTitle.setTextSize(14.5f);
        previewTitle.setTypeface(Typeface.DEFAULT_BOLD);
        previewTitle.setTextColor(theme.textPrimary);
        previewTitle.setSingleLine(true);
        // Ellipsizing in the middle keeps both the start and the end of a long title visible.
        previewTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        previewText.addView(previewTitle);

        TextView previewSubtitle = new TextView(ctx);
        String subtitle = summary.getSubtitle();
        // Appends a note about the per-send file limit when the staged payload was cut down to it.
        if (payload.getTruncatedByLimit()) {
            subtitle = subtitle + "（单次最多发送 9 个）";
        }
        previewSubtitle.setText(subtitle);
        previewSubtitle.setTextSize(12);
        previewSubtitle.setTextColor(theme.textSecondary);
        previewSubtitle.setSingleLine(true);
        previewSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams previewSubLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        previewSubLp.topMargin = UiTheme.dp(ctx, 2);
        previewText.addView(previewSubtitle, previewSubLp);
        previewRow.addView(previewText, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));
        panel.addView(previewRow, previewLp);

        LinearLayout searchRow = new LinearLayout(ctx);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(UiTheme.roundedBordered(
                theme.bgInput,
                theme.divider,
                1,
                UiTheme.dp(ctx, 10)
        ));
        searchRow.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 4));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiTheme.dp(ctx, 40)
        );
        searchLp.leftMargin = UiTheme.dp(ctx, 14);
        searchLp.rightMargin = UiTheme.dp(ctx, 14);
        searchLp.topMargin = UiTheme.dp(ctx, 10);
        searchLp.bottomMargin = UiTheme.dp(ctx, 8);

        searchEdit = new EditText(ctx);
        searchEdit.setHint("搜索聊天室名称或客户...");
        searchEdit.setTextSize(14);
        searchEdit.setTextColor(theme.textPrimary);
        searchEdit.setHintTextColor(theme.textMuted);
        // Removing the EditText background drops its default underline; the surrounding row draws
        // the bordered box instead.
        searchEdit.setBackground(null);
        searchEdit.setSingleLine(true);
        searchEdit.setPadding(0, 0, UiTheme.dp(ctx, 6), 0);
        searchRow.addView(searchEdit, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));

        clearSearchBtn = new Button(ctx);
        clearSearchBtn.setText("清除");
        clearSearchBtn.setTextSize(11.5f);
        clearSearchBtn.setAllCaps(false);
        clearSearchBtn.setTextColor(theme.textSecondary);
        clearSearchBtn.setBackground(UiTheme.rounded(theme.bgSection, UiTheme.dp(ctx, 6)));
        clearSearchBtn.setPadding(UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 2));
        clearSearchBtn.setMinWidth(0);
        clearSearchBtn.setMinimumWidth(0);
        clearSearchBtn.setMinHeight(0);
        clearSearchBtn.setMinimumHeight(0);
        // Hidden until the query holds non-blank text; the text watcher below toggles it.
        clearSearchBtn.setVisibility(View.GONE);
        // Setting empty text fires afterTextChanged, which hides this button again and refilters
        // with an empty query.
        clearSearchBtn.setOnClickListener(v -> searchEdit.setText(""));
        searchRow.addView(clearSearchBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                UiTheme.dp(ctx, 26)
        ));
        panel.addView(searchRow, searchLp);

        // The list area is fixed at 48% of the screen height, e.g. a 2000 px tall display gives
        // round(960.0) = 960 px.
        int listHeight = Math.round(ctx.getResources().getDisplayMetrics().heightPixels * 0.48f);
        FrameLayout listContainer = new FrameLayout(ctx);
        listContainer.setBackgroundColor(theme.bgCard);

        listView = new ListView(ctx);
        listView.setDivider(new ColorDrawable(theme.divider));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(Color.TRANSPARENT);
        adapter = new RoomPickAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (sendingInProgress) {
                return;
            }
            // Guards against a position that no longer exists in filteredRooms.
            if (position < 0 || position >= filteredRooms.size()) {
                return;
            }
            Models.RoomInfo target = filteredRooms.get(position);
            showConfirmSendDialog(target);
        });
        // The list and the empty box share this FrameLayout and both use listHeight, so the sheet
        // keeps the same height when applyFilter swaps one for the other.
        listContainer.addView(listView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                listHeight
        ));

        // applyFilter keeps exactly one of emptyBox and listView visible.
        emptyBox = new LinearLayout(ctx);
        emptyBox.setOrientation(LinearLayout.VERTICAL);
        emptyBox.setGravity(Gravity.CENTER);
        emptyBox.setPadding(UiTheme.dp(ctx, 20), UiTheme.dp(ctx, 24), UiTheme.dp(ctx, 20), UiTheme.dp(ctx, 24));
        emptyBox.setVisibility(View.GONE);
        emptyTextView = new TextView(ctx);
        emptyTextView.setText("暂无可选聊天室");
        emptyTextView.setTextSize(13.5f);
        emptyTextView.setTextColor(theme.textMuted);
        emptyTextView.setGravity(Gravity.CENTER);
        emptyBox.addView(emptyTextView);

        refreshBtn = new Button(ctx);
        refreshBtn.setText("刷新会话列表");
        refreshBtn.setTextSize(13);
        refreshBtn.setAllCaps(false);
        refreshBtn.setTextColor(Color.WHITE);
        refreshBtn.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(ctx, 8)));
        refreshBtn.setPadding(UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 6), UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 6));
        refreshBtn.setMinHeight(0);
        refreshBtn.setMinimumHeight(0);
        // Only asks the host for fresh data; the new rooms arrive later through updateRooms.
        refreshBtn.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onRequestRefreshRooms();
            }
        });
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                UiTheme.dp(ctx, 34)
        );
        refreshLp.topMargin = UiTheme.dp(ctx, 12);
        emptyBox.addView(refreshBtn, refreshLp);
        listContainer.addView(emptyBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                listHeight
        ));
        panel.addView(listContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Added to root after the panel so it draws on top; setClickable(true) makes it consume
        // touches, so rows under it cannot be tapped while sending.
        sendingOverlay = new LinearLayout(ctx);
        sendingOverlay.setOrientation(LinearLayout.VERTICAL);
        sendingOverlay.setGravity(Gravity.CENTER);
        // ARGB color string with a partial alpha, giving a translucent dark backdrop over the
        // sheet.
        sendingOverlay.setBackgroundColor(Color.parseColor("#B3000000"));
        sendingOverlay.setClickable(true);
        sendingOverlay.setVisibility(View.GONE);
        ProgressBar overlayProgress = new ProgressBar(ctx);
        sendingOverlay.addView(overlayProgress, new LinearLayout.LayoutParams(
                UiTheme.dp(ctx, 34),
                UiTheme.dp(ctx, 34)
        ));
        sendingStatusView = new TextView(ctx);
        sendingStatusView.setText("正在发送...");
        sendingStatusView.setTextSize(14);
        sendingStatusView.setTypeface(Typeface.DEFAULT_BOLD);
        sendingStatusView.setTextColor(Color.WHITE);
        sendingStatusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sendingLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        sendingLp.topMargin = UiTheme.dp(ctx, 10);
        sendingOverlay.addView(sendingStatusView, sendingLp);
        root.addView(sendingOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button reacts to the trimmed text, but applyFilter receives the query
                // untrimmed.
                String query = s != null ? s.toString() : "";
                clearSearchBtn.setVisibility(query.trim().isEmpty() ? View.GONE : View.VISIBLE);
                applyFilter(query);
            }
        });

        // Must run after listView, adapter, emptyBox, emptyTextView, refreshBtn and searchEdit
        // exist, because applyFilter touches all of them.
        updateRooms(rooms, pinnedOrder);

        dialog.setContentView(root);
        // Window settings are applied after setContentView; getWindow can return null, in which
        // case the dialog keeps its default placement.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded top corners show instead of
            // a rectangular frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Resizing for the soft keyboard keeps the search field and list reachable while
            // typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * With no files it returns the text label; with several files it returns the count plus a
     * suffix, e.g. 3 files give "3" followed by that suffix; with one file it uses the uppercased
     * extension of its display name.
     */
    private String resolvePreviewBadgeText(IncomingShareHelper.StagedSharePayload payload) {
        if (payload.getFiles().isEmpty()) {
            return "文本";
        }
        if (payload.getFiles().size() > 1) {
            return payload.getFiles().size() + "个";
        }
        // Locale.ROOT keeps the uppercase conversion independent of the device language.
        String ext = DocFormat.extractExtension(payload.getFiles().get(0).getDisplayName()).toUpperCase(Locale.ROOT);
        // A name whose extracted extension is empty falls back to the generic file label.
        if (ext.isEmpty()) {
            return "文件";
        }
        // Keeps the badge to at most four characters, e.g. an extension uppercased to MARKDOWN is
        // shown as MARK.
        if (ext.length() > 4) {
            return ext.substring(0, 4);
        }
        return ext;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Does nothing when the sheet is already hidden, and swallows any exception from dismiss, so
     * it can be called in any state. A successful dismissal fires the dismiss listener set in the
     * constructor.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    public void dismissCompleted() {
        // Set before dismiss() so the dismiss listener sees a started send and does not report
        // onCancelled.
        confirmedSendStarted = true;
        sendingInProgress = false;
        dismiss();
    }

    /**
     * Null lists are treated as empty. The current search text is reapplied, so a refresh keeps
     * the user's filter.
     */
    public void updateRooms(List<Models.RoomInfo> newRooms, List<String> newPinnedOrder) {
        allRooms.clear();
        if (newRooms != null) {
            allRooms.addAll(newRooms);
        }
        pinnedOrder.clear();
        if (newPinnedOrder != null) {
            pinnedOrder.addAll(newPinnedOrder);
        }
        applyFilter(searchEdit.getText() != null ? searchEdit.getText().toString() : "");
    }

    /**
     * Locks the sheet while sending: back-press and outside taps stop closing it, the cancel
     * button is disabled and dimmed, and the overlay blocks the list. Passing false unlocks all of
     * these but leaves confirmedSendStarted as it was.
     */
    public void setSendingState(boolean sending, String statusText) {
        sendingInProgress = sending;
        if (sending) {
            confirmedSendStarted = true;
        }
        dialog.setCancelable(!sending);
        dialog.setCanceledOnTouchOutside(!sending);

        cancelHeaderBtn.setEnabled(!sending);
        cancelHeaderBtn.setAlpha(sending ? 0.45f : 1.0f);

        sendingOverlay.setVisibility(sending ? View.VISIBLE : View.GONE);
        // A null or blank status leaves the previous overlay text in place; otherwise the trimmed
        // text replaces it.
        if (statusText != null && !statusText.trim().isEmpty()) {
            sendingStatusView.setText(statusText.trim());
        }
    }

    private void applyFilter(String query) {
        filteredRooms.clear();
        // Ordering and matching, including how pinned tokens and the query are applied, come from
        // IncomingShareHelper.filterTargetRooms.
        filteredRooms.addAll(IncomingShareHelper.filterTargetRooms(allRooms, pinnedOrder, query));
        adapter.notifyDataSetChanged();

        boolean empty = filteredRooms.isEmpty();
        if (empty) {
            listView.setVisibility(View.GONE);
            emptyBox.setVisibility(View.VISIBLE);
            // A blank or whitespace-only query counts as not searching. With no query, the message
            // and the refresh button appear together, because the room list itself is empty. With
            // a query, only the no-match message is shown.
            boolean searching = query != null && !query.trim().isEmpty();
            emptyTextView.setText(searching ? "未找到匹配的聊天室" : "当前暂无可用聊天室，可点击刷新重试");
            refreshBtn.setVisibility(searching ? View.GONE : View.VISIBLE);
        } else {
            emptyBox.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null room is ignored. Choosing cancel in the alert closes only the alert and leaves the
     * sheet open for another pick.
     */
    private void showConfirmSendDialog(Models.RoomInfo targetRoom) {
        if (targetRoom == null) {
            return;
        }
        // The message combines the cached share summary with the room's display name.
        String message = IncomingShareHelper.buildConfirmMessage(summary, targetRoom.displayName());
        AlertDialog confirm = new AlertDialog.Builder(ctx)
                .setTitle("确认发送")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认发送", (d, w) -> {
                    // The sending state is entered before the listener runs, so
                    // confirmedSendStarted is already true if the host dismisses the sheet from
                    // inside onConfirmSend.
                    setSendingState(true, "正在发送...");
                    if (listener != null) {
                        listener.onConfirmSend(targetRoom);
                    }
                })
                .create();
        confirm.show();
        // AlertDialog creates its buttons only once it is shown, so the styling has to follow
        // show(); the null checks cover a button that is not present.
        Button positive = confirm.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(theme.accentGreen);
            positive.setTypeface(Typeface.DEFAULT_BOLD);
        }
        Button negative = confirm.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setTextColor(theme.textSecondary);
        }
    }

    /**
     * Reads filteredRooms and pinnedOrder directly from the outer dialog, so it always reflects
     * the latest applyFilter run.
     */
    private final class RoomPickAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredRooms.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredRooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they are not stable across filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call builds a fresh row and ignores convertView, so no view state carries over
            // between positions.
            Models.RoomInfo room = filteredRooms.get(position);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Pinned status is looked up by the room's token in the same pinnedOrder list used for
            // filtering, and it drives both the row background and the tag below.
            boolean pinned = RoomListSortHelper.isPinned(pinnedOrder, room.token);
            row.setBackgroundColor(pinned ? theme.bgPinnedRow : theme.bgCard);
            row.setPadding(
                    UiTheme.dp(ctx, 14),
                    UiTheme.dp(ctx, 11),
                    UiTheme.dp(ctx, 14),
                    UiTheme.dp(ctx, 11)
            );

            // The palette length is passed so the returned index is meant to fall within
            // AVATAR_PALETTE; the color depends only on the room token and that length.
            int avatarColor = UiTheme.AVATAR_PALETTE[
                    Models.avatarColorIndex(room.token, UiTheme.AVATAR_PALETTE.length)];
            TextView avatar = new TextView(ctx);
            avatar.setText(Models.avatarText(room.displayName()));
            avatar.setTextSize(14);
            avatar.setTypeface(Typeface.DEFAULT_BOLD);
            avatar.setTextColor(Color.WHITE);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(UiTheme.rounded(avatarColor, UiTheme.dp(ctx, 8)));
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(
                    UiTheme.dp(ctx, 40),
                    UiTheme.dp(ctx, 40)
            );
            avatarLp.rightMargin = UiTheme.dp(ctx, 12);
            row.addView(avatar, avatarLp);

            LinearLayout info = new LinearLayout(ctx);
            info.setOrientation(LinearLayout.VERTICAL);

            LinearLayout nameRow = new LinearLayout(ctx);
            nameRow.setOrientation(LinearLayout.HORIZONTAL);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView name = new TextView(ctx);
            name.setText(room.displayName());
            name.setTextSize(15);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setTextColor(theme.textPrimary);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            nameRow.addView(name, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            ));

            // The pin tag is added after the weighted name view, so a long name ellipsizes instead
            // of pushing the tag out of the row.
            if (pinned) {
                TextView pinTag = new TextView(ctx);
                pinTag.setText("置顶");
                pinTag.setTextSize(10.5f);
                pinTag.setTextColor(theme.accentGreen);
                pinTag.setBackground(UiTheme.rounded(theme.assistantBadgeBg, UiTheme.dp(ctx, 4)));
                pinTag.setPadding(UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 5), UiTheme.dp(ctx, 1));
                LinearLayout.LayoutParams pinLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                pinLp.leftMargin = UiTheme.dp(ctx, 6);
                nameRow.addView(pinTag, pinLp);
            }
            info.addView(nameRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            TextView preview = new TextView(ctx);
            preview.setText(room.displayPreview());
            preview.setTextSize(12.5f);
            preview.setTextColor(theme.textMuted);
            preview.setSingleLine(true);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            previewLp.topMargin = UiTheme.dp(ctx, 3);
            info.addView(preview, previewLp);

            row.addView(info, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            ));

            return row;
        }
    }
}
