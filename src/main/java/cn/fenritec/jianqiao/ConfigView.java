/*
 * A settings screen built entirely in code as a vertical LinearLayout: a fixed header, then a
 * scrolling column with a profile card, two grouped cards of tappable setting rows and a logout
 * card. The constructor builds every view once and keeps the status labels that rows return, so
 * bind and refreshDynamicStatuses can later rewrite their text and color in place. Rows either
 * forward clicks to the host through Callback or open system settings screens and dialogs
 * themselves, using KeepAliveHelper to build intents and falling back to the app details page when
 * a launch throws.
 */
package cn.fenritec.jianqiao;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Until bind or refreshDynamicStatuses runs, every label shows the placeholder text set in the
 * constructor.
 */
public final class ConfigView extends LinearLayout {
    private final UiTheme theme;
    private final Callback callback;

    /**
     * The final TextView fields are assigned in the constructor and never replaced, so the later
     * update methods always write to the views already on screen.
     */
    private final TextView nameView;
    private final TextView phoneView;
    private final TextView avatarView;
    private final TextView roleBadgeView;
    /**
     * These five status labels are the right-hand text views returned by addSettingRow, kept so
     * their text can change after construction.
     */
    private final TextView notifStatusView;
    private final TextView batteryStatusView;
    private final TextView pushStatusView;
    private final TextView cacheSizeView;
    private final TextView versionStatusView;

    public ConfigView(Context context, UiTheme theme, Callback callback) {
        super(context);
        this.theme = theme;
        this.callback = callback;
        setOrientation(VERTICAL);
        setBackgroundColor(theme.bgPrimary);

        FrameLayout header = new FrameLayout(context);
        header.setBackgroundColor(theme.bgHeader);
        // The header is full width with a fixed 50dp height.
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(context, 50)));
        TextView title = new TextView(context);
        title.setText("配置");
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(theme.textPrimary);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.gravity = Gravity.CENTER;
        header.addView(title, tl);

        View divider = new View(context);
        divider.setBackgroundColor(theme.divider);
        // A one-pixel line, not converted from dp, separates the header from the scroll area.
        addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the inner column to the viewport height even when its content is
        // shorter.
        scrollView.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll view all the vertical space left below the
        // header and divider.
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(VERTICAL);
        inner.setPadding(UiTheme.dp(context, 14), UiTheme.dp(context, 14),
                UiTheme.dp(context, 14), UiTheme.dp(context, 24));
        scrollView.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 用户信息卡片
        LinearLayout profileCard = makeCard(context);
        profileCard.setOrientation(HORIZONTAL);
        profileCard.setGravity(Gravity.CENTER_VERTICAL);
        profileCard.setPadding(UiTheme.dp(context, 16), UiTheme.dp(context, 16),
                UiTheme.dp(context, 16), UiTheme.dp(context, 16));
        inner.addView(profileCard, makeCardLp(context, 0));

        avatarView = new TextView(context);
        avatarView.setText("舰桥");
        avatarView.setTextSize(16);
        avatarView.setTypeface(Typeface.DEFAULT_BOLD);
        avatarView.setTextColor(Color.WHITE);
        avatarView.setGravity(Gravity.CENTER);
        // Palette entry 0 is only the initial look; bind picks entry 0 or 1 depending on the admin
        // flag.
        avatarView.setBackground(UiTheme.rounded(UiTheme.AVATAR_PALETTE[0],
                UiTheme.dp(context, 12)));
        int avSize = UiTheme.dp(context, 50);
        LayoutParams avLp = new LayoutParams(avSize, avSize);
        avLp.rightMargin = UiTheme.dp(context, 14);
        profileCard.addView(avatarView, avLp);

        LinearLayout profileInfo = new LinearLayout(context);
        profileInfo.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the name and phone column take all the width left beside the
        // fixed 50dp avatar.
        profileCard.addView(profileInfo, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        profileInfo.addView(nameRow, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        nameView = new TextView(context);
        nameView.setText("已登录");
        nameView.setTextSize(17);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextColor(theme.textPrimary);
        nameRow.addView(nameView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The badge has no background until bind assigns a rounded one based on the role.
        roleBadgeView = new TextView(context);
        roleBadgeView.setText("客户");
        roleBadgeView.setTextSize(11);
        roleBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        roleBadgeView.setPadding(UiTheme.dp(context, 7), UiTheme.dp(context, 2),
                UiTheme.dp(context, 7), UiTheme.dp(context, 2));
        LayoutParams rbLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rbLp.leftMargin = UiTheme.dp(context, 8);
        nameRow.addView(roleBadgeView, rbLp);

        phoneView = new TextView(context);
        phoneView.setText("手机号已验证");
        phoneView.setTextSize(13);
        phoneView.setTextColor(theme.textSecondary);
        LayoutParams pLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pLp.topMargin = UiTheme.dp(context, 4);
        profileInfo.addView(phoneView, pLp);

        // ── 消息推送与后台保活 ──
        inner.addView(makeSectionTitle(context, "消息推送与后台保活"));

        LinearLayout group1 = makeCard(context);
        inner.addView(group1, makeCardLp(context, 0));

        // The status text starts as a placeholder and is replaced by refreshDynamicStatuses with
        // the real permission state.
        notifStatusView = addSettingRow(context, group1,
                "系统通知权限", "允许声音与横幅提醒",
                "检查中", false, v -> openNotificationSettings(context));
        addInnerDivider(context, group1);
        batteryStatusView = addSettingRow(context, group1,
                "后台保活与电池优化",
                "一键忽略电池优化、小米等厂商自启动与加锁引导",
                "检查中", false, v -> showKeepAliveWizardDialog(context));
        addInnerDivider(context, group1);
        // This is the only row built with the accent color; the others start in the secondary text
        // color.
        pushStatusView = addSettingRow(context, group1,
                "实时消息通道", "前台与后台长连接状态，点击重连",
                "在线", true, v -> callback.onReconnectPushClick());

        // ── 应用与工具 ──
        inner.addView(makeSectionTitle(context, "应用与工具"));

        LinearLayout group2 = makeCard(context);
        inner.addView(group2, makeCardLp(context, 0));

        // The returned status view is discarded because this row's label never changes.
        addSettingRow(context, group2, "扫一扫登录电脑端",
                "扫码授权网页端或 Windows 桌面端",
                "打开扫码", false, v -> callback.onScanQrClick());
        addInnerDivider(context, group2);
        cacheSizeView = addSettingRow(context, group2, "清理本地附件缓存",
                "释放已预览的图片与文档缓存", "0 B", false,
                v -> callback.onClearCacheClick());
        addInnerDivider(context, group2);
        versionStatusView = addSettingRow(context, group2, "检查版本更新",
                "当前版本 " + resolveVersionName(context),
                "检查更新", false, v -> callback.onUpdateCheckClick());

        // ── 退出登录 ──
        LinearLayout logoutCard = makeCard(context);
        logoutCard.setGravity(Gravity.CENTER);
        logoutCard.setPadding(UiTheme.dp(context, 16), UiTheme.dp(context, 14),
                UiTheme.dp(context, 16), UiTheme.dp(context, 14));
        // The listener sits on the whole card, so a tap anywhere inside it triggers logout, not
        // only a tap on the label.
        logoutCard.setOnClickListener(v -> callback.onLogoutClick());
        TextView logoutLabel = new TextView(context);
        logoutLabel.setText("退出登录");
        logoutLabel.setTextSize(16);
        logoutLabel.setTypeface(Typeface.DEFAULT_BOLD);
        logoutLabel.setTextColor(theme.badgeRed);
        logoutLabel.setGravity(Gravity.CENTER);
        logoutCard.addView(logoutLabel, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 20dp top margin sets the logout card apart from the group above; the other cards
        // pass 0 and rely on section titles for spacing.
        LayoutParams logoutLp = makeCardLp(context, UiTheme.dp(context, 20));
        inner.addView(logoutCard, logoutLp);
    }

    // ── 辅助工厂 ────────────────────────────────────────────────────────

    private LinearLayout makeCard(Context context) {
        // Cards are vertical by default and get a rounded background with a 1-unit border in the
        // divider color and a 12dp corner radius; callers change the orientation when needed.
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setBackground(UiTheme.roundedBordered(theme.bgCard, theme.divider,
                1, UiTheme.dp(context, 12)));
        return card;
    }

    private LayoutParams makeCardLp(Context context, int mt) {
        // Gives full width, content height and the given top margin; the margin is in pixels, so
        // callers convert dp before passing it.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = mt;
        return lp;
    }

    private TextView makeSectionTitle(Context context, String text) {
        // Section titles use small bold secondary text, with 16dp of top padding to separate them
        // from the card above.
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(theme.textSecondary);
        tv.setPadding(UiTheme.dp(context, 4), UiTheme.dp(context, 16),
                UiTheme.dp(context, 4), UiTheme.dp(context, 6));
        return tv;
    }

    private void addInnerDivider(Context context, LinearLayout parent) {
        // A one-pixel line indented 16dp on the left, matching the rows' left padding, so the
        // separator starts where the row text starts.
        View sep = new View(context);
        sep.setBackgroundColor(theme.divider);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = UiTheme.dp(context, 16);
        parent.addView(sep, lp);
    }

    private TextView addSettingRow(Context context, LinearLayout parent,
            String title, String subtitle, String status,
            boolean statusAccent, OnClickListener handler) {
        // Each row is a horizontal line: a weighted text column, a status label, then a 16dp arrow
        // icon; the handler is on the whole row.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UiTheme.dp(context, 16), UiTheme.dp(context, 13),
                UiTheme.dp(context, 12), UiTheme.dp(context, 13));
        row.setOnClickListener(handler);
        parent.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(VERTICAL);
        row.addView(textCol, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(15);
        titleView.setTextColor(theme.textPrimary);
        textCol.addView(titleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Passing null or an empty subtitle leaves only the title, which makes the row shorter.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView descView = new TextView(context);
            descView.setText(subtitle);
            descView.setTextSize(12);
            descView.setTextColor(theme.textMuted);
            LayoutParams dp2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dp2.topMargin = UiTheme.dp(context, 2);
            textCol.addView(descView, dp2);
        }

        TextView statusView = new TextView(context);
        statusView.setText(status);
        statusView.setTextSize(13);
        // statusAccent only picks the initial color; refreshDynamicStatuses may later set other
        // colors on the returned view.
        statusView.setTextColor(statusAccent ? theme.accentGreen : theme.textSecondary);
        LayoutParams sp2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp2.leftMargin = UiTheme.dp(context, 8);
        row.addView(statusView, sp2);

        UiIcons.IconView arrow = UiIcons.create(context, UiIcons.ICON_CHEVRON_RIGHT,
                theme.textMuted, 1.6f);
        LayoutParams ap = new LayoutParams(UiTheme.dp(context, 16), UiTheme.dp(context, 16));
        ap.leftMargin = UiTheme.dp(context, 4);
        row.addView(arrow, ap);

        return statusView; // 返回值用于动态更新状态
    }

    // ── 数据绑定 ────────────────────────────────────────────────────────

    public void bind(Models.AuthState authState) {
        // With no state or an unauthenticated one, the identity views keep whatever they showed
        // before and only the system-derived statuses are refreshed.
        if (authState == null || !authState.authenticated) {
            refreshDynamicStatuses();
            return;
        }
        String name = authState.displayIdentity();
        nameView.setText(name);
        // The avatar text comes from the same display name shown in nameView, so both always match
        // after a bind.
        avatarView.setText(Models.avatarText(name));
        // Admins get the official badge colors and avatar palette entry 0; everyone else gets the
        // assistant badge colors and entry 1.
        if (authState.isAdmin) {
            roleBadgeView.setText("官方管理员");
            roleBadgeView.setTextColor(theme.officialBadgeText);
            roleBadgeView.setBackground(UiTheme.rounded(theme.officialBadgeBg,
                    UiTheme.dp(getContext(), 6)));
            avatarView.setBackground(UiTheme.rounded(UiTheme.AVATAR_PALETTE[0],
                    UiTheme.dp(getContext(), 12)));
        } else {
            roleBadgeView.setText("客户账号");
            roleBadgeView.setTextColor(theme.assistantBadgeText);
            roleBadgeView.setBackground(UiTheme.rounded(theme.assistantBadgeBg,
                    UiTheme.dp(getContext(), 6)));
            avatarView.setBackground(UiTheme.rounded(UiTheme.AVATAR_PALETTE[1],
                    UiTheme.dp(getContext(), 12)));
        }
        // The masked number is preferred whenever it is non-empty, so phoneMasked must not be
        // null; the raw phone is used only when the masked one is empty.
        String phone = !authState.phoneMasked.isEmpty() ? authState.phoneMasked : authState.phone;
        // If both numbers are empty, or the raw one is null, a generic verified-session line is
        // shown instead of a number.
        phoneView.setText(phone != null && !phone.isEmpty()
                ? "绑定手机：" + phone : "当前会话已通过安全认证");
        refreshDynamicStatuses();
    }

    /**
     * Reads each system-derived state again on every call, so the labels reflect settings the user
     * may have changed outside the app since the last refresh.
     */
    public void refreshDynamicStatuses() {
        Context ctx = getContext();
        boolean enabled = isNotificationsEnabled(ctx);
        notifStatusView.setText(enabled ? "已开启" : "未开启");
        notifStatusView.setTextColor(enabled ? theme.accentGreen : theme.badgeRed);

        boolean ignoring = KeepAliveHelper.isIgnoringBatteryOptimizations(ctx);
        batteryStatusView.setText(ignoring ? "已放行" : "建议设置");
        // Rows not yet allowed show a fixed warning color rather than the red used for disabled
        // notifications.
        batteryStatusView.setTextColor(ignoring ? theme.accentGreen : 0xFFD97706);

        // The push label follows ChatPushService's event stream: online and green only while it
        // is open.
        boolean online = ChatPushService.streamOpen;
        pushStatusView.setText(online ? "实时在线" : "未连接");
        pushStatusView.setTextColor(online ? theme.accentGreen : theme.badgeRed);

        long cacheSize = FileDownloader.getCacheSizeBytes(ctx);
        // A size of zero or below shows "0 B" instead of going through formatFileSize.
        cacheSizeView.setText(cacheSize > 0 ? Models.formatFileSize(cacheSize) : "0 B");

        versionStatusView.setText("v" + resolveVersionName(ctx));
    }

    // ── 系统工具 ────────────────────────────────────────────────────────

    private static boolean isNotificationsEnabled(Context ctx) {
        try {
            NotificationManager mgr = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager or any exception counts as enabled, so the row then
            // shows the enabled state.
            return mgr == null ? true : mgr.areNotificationsEnabled();
        } catch (Exception ignored) { return true; }
    }

    private static String resolveVersionName(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // Only a non-null, non-empty versionName is returned; a missing package, a null name
            // or an exception all lead to the fixed fallback string below.
            if (info != null && info.versionName != null && !info.versionName.isEmpty()) {
                return info.versionName;
            }
        } catch (Exception ignored) {}
        return "2.5.11";
    }

    private static void openNotificationSettings(Context ctx) {
        try {
            Intent intent = new Intent();
            // The action and extra are given as literal strings; if no activity handles them,
            // startActivity throws and the app details page opens instead.
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", ctx.getPackageName());
            ctx.startActivity(intent);
        } catch (Exception ignored) {
            openAppDetails(ctx);
        }
    }

    /** 后台保活向导弹窗。 */
    private void showKeepAliveWizardDialog(Context ctx) {
        // The battery state is read once when the dialog opens, so the first item's label does not
        // change while the dialog stays open.
        boolean ignoring = KeepAliveHelper.isIgnoringBatteryOptimizations(ctx);
        String[] items = new String[] {
                "1. 一键忽略电池优化（" + (ignoring ? "已放行" : "未放行") + "）",
                "2. 去开启自启动 / 无限制省电（适配小米等机型）",
                "3. 查看多任务加锁提示"
        };
        new AlertDialog.Builder(ctx)
                .setTitle("后台保活与电池优化")
                .setItems(items, (dialog, which) -> {
                    // The item index maps directly to the array order above: 0 requests the
                    // battery whitelist, 1 opens auto-start settings and 2 shows the lock guide.
                    if (which == 0) requestBatteryWhitelist(ctx);
                    else if (which == 1) openVendorAutoStartSettings(ctx);
                    else if (which == 2) showLockTaskGuideDialog(ctx);
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private static void requestBatteryWhitelist(Context ctx) {
        // When the app is already exempt, a toast explains this and no settings screen opens.
        if (KeepAliveHelper.isIgnoringBatteryOptimizations(ctx)) {
            Toast.makeText(ctx, "已加入电池优化白名单，无需重复设置",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Three levels of fallback: the direct whitelist request, then the general battery
        // settings intent, then app details, each tried only when the one before throws.
        try {
            ctx.startActivity(KeepAliveHelper.buildBatteryWhitelistIntent(ctx.getPackageName()));
        } catch (Exception e) {
            try {
                ctx.startActivity(KeepAliveHelper.buildBatterySettingsFallbackIntent());
            } catch (Exception ignored) {
                openAppDetails(ctx);
            }
        }
    }

    private static void openVendorAutoStartSettings(Context ctx) {
        List<Intent> intents = KeepAliveHelper.buildVendorAutoStartIntents(
                KeepAliveHelper.currentManufacturer(), ctx.getPackageName());
        PackageManager pm = ctx.getPackageManager();
        // Candidates are tried in list order and only the first one that resolves to an activity
        // is launched; a launch that throws moves on to the next.
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            try {
                if (pm != null && intent.resolveActivity(pm) != null) {
                    ctx.startActivity(intent);
                    // The hint toast appears only when the launched intent is the last candidate;
                    // for example, with three candidates where the first two do not resolve, the
                    // third opens and the toast follows.
                    if (i == intents.size() - 1) {
                        Toast.makeText(ctx, "请在应用信息中将省电策略设为无限制并开启自启动",
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } catch (Exception ignored) {}
        }
        // Reached when no candidate resolves, when the package manager is null or when every
        // launch throws.
        openAppDetails(ctx);
    }

    private static void showLockTaskGuideDialog(Context ctx) {
        String guide = KeepAliveHelper.buildLockTaskGuideText(
                KeepAliveHelper.currentManufacturer());
        // The guide text depends on the manufacturer reported at call time, and the dialog only
        // offers a dismiss button.
        new AlertDialog.Builder(ctx)
                .setTitle("多任务加锁与保活指引")
                .setMessage(guide)
                .setPositiveButton("我知道了", null)
                .show();
    }

    /**
     * The last fallback for every settings launch; if this also fails, the tap silently does
     * nothing.
     */
    private static void openAppDetails(Context ctx) {
        try {
            ctx.startActivity(KeepAliveHelper.buildAppDetailsIntent(ctx.getPackageName()));
        } catch (Exception ignored) {}
    }

    /**
     * Implemented by the host screen: reconnect comes from the push row, scan from the scan row,
     * clear cache and update check from their rows, and logout from the bottom card; this view
     * never calls refreshDynamicStatuses after a callback, so the host must do so to update the
     * labels.
     */
    public interface Callback {
        void onReconnectPushClick();
        void onScanQrClick();
        void onClearCacheClick();
        void onUpdateCheckClick();
        void onLogoutClick();
    }
}
