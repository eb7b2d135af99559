/*
 * Runs the app's single activity: on launch it restores cookies and asks the server for the login
 * state in the background, then lands on the login screen, the room list or a room. Network and
 * database work is queued on one background executor, and each result is posted back through the
 * main-looper handler before any view is touched. The fields auth, rooms, roomToken, chatView and
 * sse are shared between those two threads. Most room jobs capture roomToken before queuing and
 * compare it again on return, so late results for a room the user has left are dropped. Sending
 * first shows a local optimistic message, which finishSend later swaps for the server copy or
 * marks failed.
 */
package cn.fenritec.jianqiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start: restores the session, then hosts LoginView, a plain room list, ChatView and
 * ConfigView, and joins their callbacks to ApiClient, the local cache and the push clients.
 */
public class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, to tell a
     * gallery or file pick from a camera capture.
     */
    private static final int REQ_PICK = 41;
    private static final int REQ_CAMERA = 42;
    /**
     * Name of the camera output file chosen in onPickAttachment; it has to survive until
     * onActivityResult so the same file can be staged. It is empty until a capture is started.
     */
    String cameraCaptureName = "";
    /**
     * Single-thread executor, so background tasks run one at a time in submission order. For
     * example, the server mark-read queued by a sync runs only after that sync task has finished.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; background tasks post here so that views are only changed on the
     * UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    UiTheme theme;
    /**
     * Session state, starting empty; it is replaced on login, on a cached restore and on logout.
     */
    Models.AuthState auth = new Models.AuthState();
    List<Models.RoomInfo> rooms = new ArrayList<>();
    ChatView chatView;
    /**
     * Token of the room shown in chatView, or empty when no room is open; background results are
     * compared against it to discard stale ones.
     */
    String roomToken = "";
    /**
     * Messages read from the local cache when the room opened; syncRoom takes its newest server id
     * as the starting point for fetching.
     */
    List<Models.ChatMessage> messages = new ArrayList<>();
    /**
     * Last member list fetched for the open room; the member dialog and read-receipt summaries
     * read from it.
     */
    List<Models.RoomMember> members = new ArrayList<>();
    /**
     * Foreground event-stream client; null until startPush creates one, and set back to null on
     * logout.
     */
    ForegroundSseClient sse;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        theme = new UiTheme(false);
        ApiClient.restoreCookiesFromPrefs(this);
        // Queued first, so stale share-cache cleanup runs before the auth fetch on the same
        // single-thread executor.
        io.execute(() -> IncomingShareHelper.cleanupStaleCache(this));
        // The cached identity is read before any network call, so it is ready if the server turns
        // out to be unreachable.
        Models.AuthState cached = ApiClient.loadCachedAuthIdentity(this);
        io.execute(() -> {
            ApiClient.AuthFetchResult r = ApiClient.fetchAuthStateDetailed(this);
            ui.post(() -> {
                // ONLINE_OK takes the server's fresh state and runs the full post-login landing,
                // which also starts push.
                if (r.decision == LocalSyncPolicy.AuthBootDecision.ONLINE_OK) {
                    auth = r.state;
                    landAfterLogin();
                } else if (r.decision == LocalSyncPolicy.AuthBootDecision.OFFLINE_CACHE_OK
                        && cached != null) {
                    // The offline fallback needs both the policy's decision and a cached identity.
                    // It flags the state as offline and goes straight to the room list, without
                    // starting push.
                    auth = cached;
                    auth.offlineCached = true;
                    showRooms();
                } else {
                    // Only an explicit expiry wipes the stored session; every other failure keeps
                    // it and just shows the login screen.
                    if (r.decision == LocalSyncPolicy.AuthBootDecision.EXPIRED_401) {
                        ApiClient.clearSession(this);
                    }
                    showLogin();
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startPush reads this flag to decide whether the event stream should start at once.
        AppState.isForeground = true;
        // The stream runs only while the activity is in the foreground and after a login; onPause
        // stops it again.
        if (auth.authenticated && sse != null) sse.start(auth.isAdmin);
    }

    @Override
    protected void onPause() {
        AppState.isForeground = false;
        if (sse != null) sse.stop();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes openTargetRoomOrList read the new share or target URL instead of the
        // launch intent.
        setIntent(intent);
        // Before login the new intent is only stored; landAfterLogin handles it once the session
        // is ready.
        if (auth.authenticated) openTargetRoomOrList();
    }

    void showLogin() {
        // No room is open on the login screen, so the shared active-room marker is cleared.
        AppState.activeRoomToken = "";
        // The one-element array lets the anonymous callback refer to the view it is being passed
        // to, which a plain local could not do before it is assigned.
        LoginView[] view = new LoginView[1];
        view[0] = new LoginView(this, theme, new LoginView.Callback() {
            @Override public void onRequestSmsCode(String phone) {
                view[0].setSmsSending(true);
                io.execute(() -> {
                    Models.SmsSendResult r;
                    // Any exception from the request becomes a failed result carrying a
                    // network-error message, so the UI branch below only handles one result shape.
                    try {
                        r = ApiClient.sendUserSmsCode(MainActivity.this, phone);
                    } catch (Exception e) {
                        r = new Models.SmsSendResult();
                        r.errorMessage = "网络错误：" + e.getMessage();
                    }
                    Models.SmsSendResult res = r;
                    ui.post(() -> {
                        view[0].setSmsSending(false);
                        if (res.ok) {
                            view[0].showInfo("验证码已发送至 " + res.phoneMasked);
                        } else {
                            // Failures are classified. Only NORMAL_ERROR shows the server's own
                            // message; any other kind tells the user to enter through an invite
                            // link and shows the kind's name.
                            LoginOnboardingPolicy.SmsSendErrorKind kind = LoginOnboardingPolicy
                                    .classifySmsSendError(res.httpStatus, res.errorCode, res.reason);
                            view[0].showError(kind == LoginOnboardingPolicy.SmsSendErrorKind.NORMAL_ERROR
                                    ? res.errorMessage : "请通过邀请链接进入（" + kind + "）");
                        }
                        // The cooldown starts on success and on failure alike, whenever the result
                        // reports a positive number of seconds.
                        int cd = res.effectiveCooldownSeconds();
                        if (cd > 0) view[0].startSmsCooldown(cd);
                    });
                });
            }

            @Override public void onSubmitSmsLogin(String phone, String smsCode) {
                view[0].setLoading(true);
                io.execute(() -> {
                    Models.SmsLoginResult r;
                    try {
                        r = ApiClient.userSmsLogin(MainActivity.this, phone, smsCode, "");
                    } catch (Exception e) {
                        r = new Models.SmsLoginResult();
                        r.errorMessage = "网络错误：" + e.getMessage();
                    }
                    Models.SmsLoginResult res = r;
                    ui.post(() -> {
                        view[0].setLoading(false);
                        if (!res.ok) {
                            view[0].showError(res.errorMessage);
                            return;
                        }
                        // The login view is destroyed before the session is replaced and
                        // navigation continues.
                        view[0].destroy();
                        auth = res.authState;
                        // Marked authenticated here so that onResume and onNewIntent treat the
                        // session as live.
                        auth.authenticated = true;
                        landAfterLogin();
                    });
                });
            }

            @Override public void onPhoneChanged(String phone) {
            }
        });
        setContentView(view[0]);
    }

    void landAfterLogin() {
        // Push starts on every landing, including when a nickname prompt comes back here, which is
        // why startPush stops any earlier stream first.
        startPush();
        // The policy decides the landing from the admin flag, the nickname requirement and the
        // user's rooms.
        LoginOnboardingPolicy.PostLoginLanding landing = LoginOnboardingPolicy
                .resolvePostLoginLanding(auth.isAdmin, auth.needNickname, auth.userRooms);
        if (landing.getAction() == LoginOnboardingPolicy.LandingAction.PROMPT_NICKNAME) {
            promptNickname();
        } else if (landing.getAction() == LoginOnboardingPolicy.LandingAction.OPEN_SINGLE_ROOM
                && !getIntent().hasExtra("extra_target_url")) {
            // The single-room shortcut is skipped when the intent carries a target URL, so a deep
            // link wins over the default room.
            openRoom(landing.getSingleRoom());
        } else {
            openTargetRoomOrList();
        }
    }

    void startPush() {
        ChatPushService.startOrReconnect(this, false);
        PushKeepAliveJobService.schedule(this);
        // The old client is stopped before its reference is replaced, so an earlier stream does
        // not keep running unreferenced.
        if (sse != null) sse.stop();
        sse = new ForegroundSseClient(this, new SseListener());
        // During onCreate's landing this flag may still be false; in that case onResume starts the
        // stream later.
        if (AppState.isForeground) sse.start(auth.isAdmin);
    }

    void promptNickname() {
        EditText input = new EditText(this);
        // The dialog cannot be cancelled, and every failure path below opens it again, so the
        // prompt returns until a nickname is accepted.
        new AlertDialog.Builder(this).setTitle("请输入您的称呼或昵称").setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", (d, w) -> {
                    // Validation runs locally first; invalid input shows the error and reopens the
                    // dialog without contacting the server.
                    LoginOnboardingPolicy.NicknameValidationResult v =
                            LoginOnboardingPolicy.validateNicknameInput(input.getText().toString());
                    if (!v.getValid()) {
                        toast(v.getErrorMessage());
                        promptNickname();
                        return;
                    }
                    io.execute(() -> {
                        try {
                            Models.NicknameUpdateResult r =
                                    ApiClient.updateUserNickname(this, v.getNormalized());
                            ui.post(() -> {
                                if (!r.ok) {
                                    toast(r.errorMessage);
                                    promptNickname();
                                    return;
                                }
                                auth.nickname = r.nickname;
                                auth.needNickname = false;
                                // needNickname is cleared before landing again, so the policy does
                                // not route back to this prompt.
                                landAfterLogin();
                            });
                        } catch (Exception e) {
                            ui.post(() -> { toast(e.getMessage()); promptNickname(); });
                        }
                    });
                }).show();
    }

    void openTargetRoomOrList() {
        // An incoming share takes priority over a target URL.
        IncomingShareHelper.RawShareRequest share = IncomingShareHelper.extractFromIntent(getIntent());
        if (share != null) {
            IncomingShareHelper.clearConsumedShareIntent(getIntent());
            showRooms();
            io.execute(() -> {
                // Staging runs on the executor. A null payload posts nothing, so only the room
                // list stays on screen.
                IncomingShareHelper.StagedSharePayload payload = IncomingShareHelper.stageIncomingShare(this, share);
                if (payload != null) ui.post(() -> showShareTarget(payload));
            });
            return;
        }
        String target = getIntent().getStringExtra("extra_target_url");
        // The extra is removed right after it is read, so the same link is not opened again on a
        // later landing.
        getIntent().removeExtra("extra_target_url");
        // An empty token means the target named no room, and the code falls back to the list.
        String token = LoginOnboardingPolicy.extractRoomTokenFromInput(target);
        if (!token.isEmpty()) {
            // A bare RoomInfo holding only the token is used when the room is not in the loaded
            // list. A loaded room with the same token replaces it, so that its name and bot name
            // are shown.
            Models.RoomInfo room = new Models.RoomInfo();
            room.token = token;
            for (Models.RoomInfo r : rooms) if (token.equals(r.token)) room = r;
            openRoom(room);
        } else {
            showRooms();
        }
    }

    // ---- incoming share ----
    void showShareTarget(IncomingShareHelper.StagedSharePayload payload) {
        // The array holder lets the listener's background tasks reach the dialog they were created
        // for.
        ShareTargetDialog[] dialog = new ShareTargetDialog[1];
        dialog[0] = new ShareTargetDialog(this, theme, payload, rooms, ApiClient.getPinnedRoomOrder(this),
                new ShareTargetDialog.Listener() {
                    @Override public void onConfirmSend(Models.RoomInfo room) {
                        io.execute(() -> {
                            try {
                                // Files are sent one by one in payload order and the text comes
                                // last. An exception on any send skips the rest and shows the
                                // failure in the still-open dialog.
                                for (IncomingShareHelper.StagedShareFile f : payload.getFiles()) {
                                    ApiClient.sendFileMessage(MainActivity.this, room.token, f.getDisplayName(),
                                            f.getMimeType(), f.getFile(), auth.isAdmin);
                                }
                                // Empty shared text is skipped, so a share with only files sends
                                // no text message.
                                if (!payload.getSharedText().isEmpty()) {
                                    ApiClient.sendTextMessage(MainActivity.this, room.token, payload.getSharedText(),
                                            auth.isAdmin);
                                }
                                ui.post(() -> {
                                    dialog[0].dismissCompleted();
                                    // Staged files are cleaned up here after every send succeeded,
                                    // and in onCancelled.
                                    IncomingShareHelper.cleanupStagedPayload(payload);
                                    openRoom(room);
                                });
                            } catch (Exception e) {
                                ui.post(() -> dialog[0].setSendingState(false, "发送失败：" + e.getMessage()));
                            }
                        });
                    }

                    @Override public void onCancelled() {
                        IncomingShareHelper.cleanupStagedPayload(payload);
                    }

                    @Override public void onRequestRefreshRooms() {
                        io.execute(() -> {
                            try {
                                List<Models.RoomInfo> fresh = ApiClient.fetchRooms(MainActivity.this, auth.isAdmin);
                                ui.post(() -> dialog[0].updateRooms(fresh, ApiClient.getPinnedRoomOrder(MainActivity.this)));
                            } catch (Exception e) {
                                ui.post(() -> toast("房间列表加载失败：" + e.getMessage()));
                            }
                        });
                    }
                });
        dialog[0].show();
    }

    // ---- room list ----
    int tab = Models.TAB_ALL;
    LinearLayout roomList;

    void showRooms() {
        // Closing an open room first clears chatView and roomToken; the event listener relies on
        // these to choose between updating a chat and reloading the list.
        closeRoom();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        // Each button stores its index in tab, and renderRooms passes that value to
        // filterRoomsForTab.
        String[] tabs = {"全部", "常用", "不常用"};
        for (int i = 0; i < tabs.length; i++) {
            final int ti = i;
            Button b = new Button(this);
            b.setText(tabs[i]);
            b.setOnClickListener(v -> { tab = ti; renderRooms(); });
            bar.addView(b);
        }
        Button settings = new Button(this);
        settings.setText("设置");
        settings.setOnClickListener(v -> showConfig());
        bar.addView(settings);
        root.addView(bar);
        roomList = new LinearLayout(this);
        roomList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(roomList);
        root.addView(scroll);
        setContentView(root);
        // Cached rooms for this account are rendered at once; loadRooms then refreshes them from
        // the server and renders again.
        String key = auth.accountKey();
        rooms = LocalCacheDb.getInstance(this).loadRooms(key);
        renderRooms();
        loadRooms();
    }

    void loadRooms() {
        io.execute(() -> {
            try {
                List<Models.RoomInfo> fresh = ApiClient.fetchRooms(this, auth.isAdmin);
                // Cache and notifications are updated on the executor, while rooms itself is
                // replaced only on the main thread, where renderRooms reads it.
                LocalCacheDb.getInstance(this).replaceRooms(auth.accountKey(), fresh);
                ChatPushService.reconcileRoomNotifications(this, fresh);
                ui.post(() -> { rooms = fresh; renderRooms(); });
            } catch (Exception e) {
                ui.post(() -> toast("房间列表加载失败：" + e.getMessage()));
            }
        });
    }

    void renderRooms() {
        // Returns early if showRooms has not yet created the list container.
        if (roomList == null) return;
        roomList.removeAllViews();
        Models.RoomTabSummary s = Models.summarizeRoomTabs(rooms, Collections.emptySet());
        TextView head = new TextView(this);
        // The header counts all three tabs and the total unread across all rooms, whatever tab is
        // selected.
        head.setText("全部 " + s.allCount + " · 常用 " + s.frequentCount + " · 不常用 "
                + s.infrequentCount + " · 未读 " + Models.formatUnreadBadge(
                Models.partitionRooms(rooms, Collections.emptySet()).totalUnread()));
        roomList.addView(head);
        List<String> pins = ApiClient.getPinnedRoomOrder(this);
        // Rows are first filtered by the current tab, then ordered by the helper together with the
        // pinned tokens.
        List<Models.RoomInfo> shown = RoomListSortHelper.filterAndSortRooms(
                Models.filterRoomsForTab(rooms, Collections.emptySet(), tab, ""), pins, "");
        for (Models.RoomInfo room : shown) {
            TextView row = new TextView(this);
            String badge = Models.formatUnreadBadge(room.unreadCount);
            // Each row shows a pin marker, the name, the time relative to now and an optional
            // unread badge on its first line, and the preview on a second line.
            row.setText((RoomListSortHelper.isPinned(pins, room.token) ? "📌 " : "") + room.displayName()
                    + "  " + Models.formatRoomTime(room.lastMessageAt, System.currentTimeMillis())
                    + (badge.isEmpty() ? "" : "  (" + badge + ")") + "\n" + room.displayPreview());
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(v -> openRoom(room));
            // A long press flips the pin, toasts the new state from the returned boolean and
            // re-renders at once.
            row.setOnLongClickListener(v -> {
                toast(ApiClient.togglePinnedRoom(this, room.token) ? "已置顶" : "已取消置顶");
                renderRooms();
                return true;
            });
            roomList.addView(row);
        }
    }

    // ---- settings ----
    void showConfig() {
        // An open room is closed first, so that onBackPressed finds the ConfigView and returns to
        // the list.
        closeRoom();
        ConfigView[] cv = new ConfigView[1];
        cv[0] = new ConfigView(this, theme, new ConfigView.Callback() {
            @Override public void onReconnectPushClick() {
                // true requests a forced reconnect here, while login passes false.
                ChatPushService.startOrReconnect(MainActivity.this, true);
                cv[0].refreshDynamicStatuses();
            }
            @Override public void onScanQrClick() {
                QrScanActivity.start(MainActivity.this, auth.isAdmin);
            }
            @Override public void onClearCacheClick() {
                toast("已清理 " + FileDownloader.clearCache(MainActivity.this) + " 个文件");
                cv[0].refreshDynamicStatuses();
            }
            @Override public void onUpdateCheckClick() {
                io.execute(() -> {
                    String answer;
                    try {
                        org.json.JSONObject latest = ApiClient.fetchLatestVersion(MainActivity.this);
                        // Compares the server's integer version_code with the built one; optInt
                        // reads a missing field as 0. For example, server 12 against build 11
                        // reports a new version, while 11 or 0 reports up to date.
                        answer = latest.optInt("version_code") > BuildConfig.VERSION_CODE
                                ? "发现新版本 v" + latest.optString("version_name") + "（当前 v" + BuildConfig.VERSION_NAME + "）"
                                : "已是最新版本 v" + BuildConfig.VERSION_NAME;
                    } catch (Exception e) {
                        answer = "检查更新失败：" + e.getMessage();
                    }
                    String shown = answer;
                    ui.post(() -> toast(shown));
                });
            }
            @Override public void onLogoutClick() {
                // The admin flag is captured before the background logout, because auth is
                // replaced afterwards on the main thread.
                boolean admin = auth.isAdmin;
                io.execute(() -> {
                    ApiClient.logout(MainActivity.this, admin);
                    ui.post(() -> {
                        // Once the server logout returns, the session, push connection,
                        // notifications and stream are all cleared before the login screen is
                        // shown.
                        ApiClient.clearSession(MainActivity.this);
                        ChatPushService.startOrReconnect(MainActivity.this, true);
                        ChatPushService.cancelAllMessageNotifications(MainActivity.this);
                        if (sse != null) sse.stop();
                        sse = null;
                        auth = new Models.AuthState();
                        showLogin();
                    });
                });
            }
        });
        // bind fills the settings view from the current session before the view is shown.
        cv[0].bind(auth);
        setContentView(cv[0]);
    }

    @Override
    public void onBackPressed() {
        // The first child of the content frame is whatever setContentView installed last, so
        // instanceof can pick out the settings screen.
        View shown = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Back from a room or from settings returns to the list; from the list or the login screen
        // it falls through to the default handling.
        if (chatView != null || shown instanceof ConfigView) showRooms();
        else super.onBackPressed();
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // ---- chat room ----
    void closeRoom() {
        // The view and both room markers are cleared together, so pending background results fail
        // their token check.
        if (chatView != null) chatView.destroy();
        chatView = null;
        roomToken = "";
        AppState.activeRoomToken = "";
    }

    void openRoom(Models.RoomInfo room) {
        closeRoom();
        roomToken = room.token;
        AppState.activeRoomToken = roomToken;
        // Existing notifications for this room are cleared as soon as it opens.
        ChatPushService.cancelRoomNotification(this, roomToken);
        chatView = new ChatView(this, theme, new RoomCallback());
        chatView.configure(room.token, room.displayName(), "", auth.isAdmin);
        chatView.setBotName(room.effectiveBotName());
        setContentView(chatView);
        String key = auth.accountKey();
        // Cached messages, capped at the initial page size, are shown before the server sync runs.
        messages = LocalCacheDb.getInstance(this).loadLatestMessages(key, roomToken,
                LocalSyncPolicy.PAGE_SIZE_INITIAL);
        chatView.setMessages(messages, true);
        // Both of these capture roomToken, so they must run after it was set above.
        syncRoom();
        loadMembers();
    }

    void syncRoom() {
        // Token and account key are captured on the main thread; the worker keeps using these
        // copies even if the user switches rooms.
        final String token = roomToken;
        final String key = auth.accountKey();
        io.execute(() -> {
            try {
                LocalCacheDb db = LocalCacheDb.getInstance(this);
                // The plan is built from the newest server id among the cached messages; the
                // policy picks full or incremental mode, the page limit and the page cap.
                LocalSyncPolicy.SyncPlan plan = LocalSyncPolicy.planRoomSync(
                        ChatSendStateHelper.extractLatestServerId(messages));
                List<Models.ChatMessage> got = new ArrayList<>();
                long after = plan.getAfterId();
                // Incremental mode pages forward from the after id; full mode stops after the
                // first request.
                for (int page = 1; ; page++) {
                    List<Models.ChatMessage> batch = ApiClient.fetchMessages(this, token,
                            plan.getLimit(), 0L, after);
                    got.addAll(batch);
                    if (plan.getMode() == LocalSyncPolicy.SyncMode.INITIAL_FULL) break;
                    // The policy gets the batch size, the limit, the page number and the page cap,
                    // and answers DONE, a full fallback, or continue.
                    LocalSyncPolicy.IncrementalStepAction step = LocalSyncPolicy.nextIncrementalStep(
                            batch.size(), plan.getLimit(), page, plan.getMaxPages());
                    if (step == LocalSyncPolicy.IncrementalStepAction.DONE) break;
                    if (step == LocalSyncPolicy.IncrementalStepAction.FALLBACK_FULL_LATEST) {
                        // The fallback discards everything gathered so far and replaces it with
                        // one latest page fetched with no after id.
                        got = ApiClient.fetchMessages(this, token, LocalSyncPolicy.PAGE_SIZE_INITIAL, 0L, 0L);
                        break;
                    }
                    // To continue, the cursor moves to the newest server id in the batch just
                    // received.
                    after = ChatSendStateHelper.extractLatestServerId(batch);
                }
                // Messages are written to the cache before the UI step, so they are kept even if
                // the room was left in the meantime.
                db.upsertServerMessages(key, token, got);
                List<Models.ChatMessage> fresh = got;
                ui.post(() -> {
                    // After caching, results for a room that is no longer open are dropped.
                    if (chatView == null || !token.equals(roomToken)) return;
                    chatView.mergeServerMessages(fresh, false);
                    // Only a full sync decides whether older history exists: a page at the limit
                    // means there may be more.
                    if (plan.getMode() == LocalSyncPolicy.SyncMode.INITIAL_FULL) {
                        chatView.setHasMore(fresh.size() >= plan.getLimit());
                    }
                    // The read position is the higher of the newest ids in the cached and the
                    // fetched lists.
                    markRead(Math.max(ChatSendStateHelper.extractLatestServerId(messages),
                            ChatSendStateHelper.extractLatestServerId(fresh)));
                });
            } catch (Exception e) {
                ui.post(() -> toast("消息加载失败：" + e.getMessage()));
            }
        });
    }

    void markRead(long last) {
        final String token = roomToken;
        // Non-positive ids mean there is nothing to report, so neither the server call nor the
        // notification cancel happens.
        if (last <= 0) return;
        // The server call is queued on the executor, while the notification is cancelled right
        // away on the calling thread.
        io.execute(() -> ApiClient.markRoomRead(this, auth.isAdmin, token, last));
        ChatPushService.cancelRoomNotification(this, token);
    }

    void loadMembers() {
        final String token = roomToken;
        io.execute(() -> {
            try {
                Models.RoomMembersResult r = ApiClient.fetchRoomMembers(this, token);
                ui.post(() -> {
                    // A failed result or a room change keeps the previous member list.
                    if (chatView == null || !r.ok || !token.equals(roomToken)) return;
                    members = r.members;
                    chatView.setRoomMembers(r.members, r.assistant);
                    chatView.updateRoomMemberCount(r.totalCount);
                });
            } catch (Exception ignored) {
                // Members stay as they were when offline.
            }
        });
    }

    void sendText(String text, long quotedId, String visibility, String localIdOrNull) {
        final String token = roomToken;
        final String key = auth.accountKey();
        // A null local id means a new message: an optimistic copy with a fresh id and the current
        // timestamp is built. A non-null id is a retry that reuses the failed message's id.
        Models.ChatMessage local = localIdOrNull == null
                ? ChatSendStateHelper.createOptimisticTextMessage(token, text, auth,
                        java.time.Instant.now().toString())
                : null;
        final String localId = local != null ? local.localId : localIdOrNull;
        // A new message is cached and shown, and the composer and quote are cleared before the
        // network call starts.
        if (local != null) {
            local.replyToId = quotedId;
            LocalCacheDb.getInstance(this).upsertLocalMessage(key, local);
            chatView.appendOptimisticMessage(local);
            chatView.clearInput();
            chatView.clearQuote();
        } else {
            // A retry only sets the stored and shown state back to sending; text, quote and
            // visibility come from the caller.
            LocalCacheDb.getInstance(this).markLocalMessageSending(key, token, localId);
            chatView.markLocalMessageState(localId, Models.ChatMessage.STATE_SENDING, "");
        }
        io.execute(() -> {
            try {
                // Both outcomes go through finishSend with the same local id, so the optimistic
                // row is either replaced or marked failed.
                Models.ChatMessage sent = ApiClient.sendTextMessage(this, token, text, auth.isAdmin,
                        quotedId, visibility);
                finishSend(key, token, localId, sent, null);
            } catch (Exception e) {
                finishSend(key, token, localId, null, e);
            }
        });
    }

    /** Runs on the io thread: stores the send's outcome and shows it in the open room. */
    void finishSend(String key, String token, String localId, Models.ChatMessage sent, Exception error) {
        LocalCacheDb db = LocalCacheDb.getInstance(this);
        if (error == null) {
            // The database swap happens on the io thread before the view update is posted.
            db.replaceLocalWithServerMessage(key, token, localId, sent);
            ui.post(() -> { if (chatView != null) chatView.replaceLocalMessageWithServer(localId, sent); });
            return;
        }
        // The exception message is sanitized before it is stored and shown as the failure reason.
        String reason = ChatSendStateHelper.sanitizeFailReason(error.getMessage());
        db.markLocalMessageFailed(key, token, localId, reason);
        ui.post(() -> { if (chatView != null) chatView.markLocalMessageState(localId, Models.ChatMessage.STATE_FAILED, reason); });
    }

    void sendFile(Uri uri) {
        // The URI's last path segment is used as the display name, with a fixed fallback when
        // there is none. The mime type is resolved from that name and the resolver's type.
        String name = uri.getLastPathSegment() == null ? "附件文件" : uri.getLastPathSegment();
        sendStaged(name, AppState.resolveMimeType(name, getContentResolver().getType(uri)), localId -> {
            // The stream is opened and closed inside the stager, which sendStaged calls on the
            // executor with the generated local id.
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                return LocalCacheDb.stageOutboxAttachment(this, localId, name, in);
            }
        });
    }

    /** Stages the photo that the camera wrote through AttachmentContentProvider and sends it. */
    void sendCameraCapture(String captureName) {
        // The display name comes from the current time; captureName only locates the file under
        // the camera captures root.
        String name = MediaPickerHelper.formatCameraDisplayName(System.currentTimeMillis());
        File capture = new File(AttachmentContentProvider.cameraCapturesRoot(this), captureName);
        sendStaged(name, "image/jpeg",
                localId -> MediaPickerHelper.stageCameraCaptureWithExifFix(this, capture, localId, name));
    }

    /**
     * Copies an attachment into outbox storage for a given local id and returns the staged file;
     * if it throws, sendStaged passes the error to finishSend.
     */
    interface Stager {
        File stage(String localId) throws Exception;
    }

    void sendStaged(String name, String mime, Stager stager) {
        final String token = roomToken;
        final String key = auth.accountKey();
        io.execute(() -> {
            // The local id is generated before staging, so the staged file and the optimistic
            // message share it.
            String localId = ChatSendStateHelper.generateLocalId();
            try {
                File staged = stager.stage(localId);
                Models.ChatMessage local = ChatSendStateHelper.createOptimisticAttachmentMessage(token,
                        name, mime, staged.length(), staged.getAbsolutePath(), auth,
                        java.time.Instant.now().toString(), localId);
                LocalCacheDb.getInstance(this).upsertLocalMessage(key, local);
                ui.post(() -> { if (chatView != null) chatView.appendOptimisticMessage(local); });
                Models.ChatMessage sent = ApiClient.sendFileMessage(this, token, name, mime, staged,
                        auth.isAdmin);
                finishSend(key, token, localId, sent, null);
            } catch (Exception e) {
                finishSend(key, token, localId, null, e);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored when the pick was cancelled or when no room is open, since sending
        // uses roomToken.
        if (resultCode != RESULT_OK || chatView == null) return;
        if (requestCode == REQ_CAMERA) {
            // Camera results use the file named before launch rather than the returned intent.
            sendCameraCapture(cameraCaptureName);
            return;
        }
        if (requestCode != REQ_PICK || data == null) return;
        // Picked URIs are capped at the composer maximum; when the pick was truncated a notice is
        // shown and only the kept URIs are sent.
        MediaPickerHelper.PickedAndroidUriResult picked = MediaPickerHelper.extractUrisFromResultIntent(
                data, ChatComposerState.MAX_MULTI_PICK_COUNT);
        if (picked.getTruncated()) {
            toast(MediaPickerHelper.formatMultiPickLimitNotice(ChatComposerState.MAX_MULTI_PICK_COUNT));
        }
        // Each URI becomes its own message, staged and sent in its own executor task.
        for (Uri uri : picked.getUris()) sendFile(uri);
    }

    /**
     * Routes the chat view's actions to this activity's sending, picking, history paging and
     * message handling.
     */
    class RoomCallback implements ChatView.Callback {
        @Override public void onSendText(String text, long quotedId, String visibility) {
            sendText(text, quotedId, visibility, null);
        }

        @Override public void onPickAttachment(int pickKind) {
            if (pickKind == ChatComposerState.PICK_CAMERA) {
                cameraCaptureName = MediaPickerHelper.generateCameraTempFileName();
                // The new temp name is stored before launch so onActivityResult can find the
                // capture, and the write-permission flag lets the camera app write to the provider
                // URI.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT,
                                AttachmentContentProvider.uriForCameraCapture(cameraCaptureName))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_CAMERA);
                return;
            }
            if (pickKind == ChatComposerState.PICK_IMAGE) {
                // The SDK level chooses between the photo picker and the legacy gallery intent;
                // both return under REQ_PICK.
                startActivityForResult(MediaPickerHelper.shouldUseAndroidPhotoPicker(Build.VERSION.SDK_INT)
                        ? MediaPickerHelper.buildPhotoPickerIntent(MediaStore.getPickImagesMaxLimit())
                        : MediaPickerHelper.buildLegacyGalleryMultiPickIntent(), REQ_PICK);
                return;
            }
            // Other kinds use a generic chooser for openable content, whose mime type,
            // multi-select flag and title depend on the pick kind.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType(ChatComposerState.mimeTypeForPickKind(pickKind));
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ChatComposerState.allowsMultipleSelection(pickKind));
            startActivityForResult(Intent.createChooser(pick,
                    ChatComposerState.chooserTitleForPickKind(pickKind)), REQ_PICK);
        }

        @Override public void onClearCacheClick() {
            FileDownloader.clearCache(MainActivity.this);
            chatView.clearMemoryThumbCache();
        }

        @Override public void onRefreshClick() {
            syncRoom();
            loadMembers();
        }

        @Override public void onLoadMoreClick(long beforeId) {
            final String token = roomToken;
            // Older history is read from the local cache first, and the policy decides whether
            // that is enough or the server must be asked.
            List<Models.ChatMessage> local = LocalCacheDb.getInstance(MainActivity.this)
                    .loadOlderServerMessages(auth.accountKey(), token, beforeId, LocalSyncPolicy.PAGE_SIZE_INITIAL);
            boolean more = LocalCacheDb.getInstance(MainActivity.this)
                    .getSyncMeta(auth.accountKey(), token).hasMoreHistory;
            if (LocalSyncPolicy.planOlderHistoryLoad(local.size(), LocalSyncPolicy.PAGE_SIZE_INITIAL, more)
                    == LocalSyncPolicy.HistoryLoadSource.LOCAL_ONLY) {
                chatView.prependMessages(local);
                // When only local data is used, more history is assumed if the stored flag says so
                // or if a full page came back.
                chatView.setHasMore(more || local.size() >= LocalSyncPolicy.PAGE_SIZE_INITIAL);
                return;
            }
            io.execute(() -> {
                try {
                    // The server page is fetched before beforeId with no after id, then cached
                    // together with a new has-more flag.
                    List<Models.ChatMessage> older = ApiClient.fetchMessages(MainActivity.this, token,
                            LocalSyncPolicy.PAGE_SIZE_INITIAL, beforeId, 0L);
                    LocalCacheDb db = LocalCacheDb.getInstance(MainActivity.this);
                    db.upsertServerMessages(auth.accountKey(), token, older);
                    // A full page of PAGE_SIZE_INITIAL means more may exist; a shorter page marks
                    // the end of history.
                    boolean hasMore = older.size() >= LocalSyncPolicy.PAGE_SIZE_INITIAL;
                    db.updateHasMoreHistory(auth.accountKey(), token, hasMore);
                    ui.post(() -> {
                        if (chatView == null) return;
                        chatView.prependMessages(older);
                        chatView.setHasMore(hasMore);
                    });
                } catch (Exception e) {
                    ui.post(() -> toast("加载失败：" + e.getMessage()));
                }
            });
        }

        @Override public void onOpenAttachment(Models.ChatMessage msg) {
            // The attachment URL is resolved against the current room token, and both download
            // callbacks post to the main handler before touching UI.
            FileDownloader.downloadToCache(MainActivity.this, msg.resolvedAttachmentUrl(roomToken), msg.attachmentName,
                    msg.attachmentMime, new FileDownloader.CacheCallback() {
                        @Override public void onSuccess(File f, String name, String mime, boolean fromCache) {
                            ui.post(() -> DocumentViewerActivity.open(MainActivity.this, f, name, mime));
                        }
                        @Override public void onError(String message) {
                            ui.post(() -> toast(message));
                        }
                    });
        }

        @Override public void onBackClick() {
            showRooms();
        }

        @Override public void onMoreClick() {
            StringBuilder sb = new StringBuilder();
            // The dialog lists the names from the last loaded member list, one per line.
            for (Models.RoomMember m : members) sb.append(m.name).append('\n');
            new AlertDialog.Builder(MainActivity.this).setTitle("成员 " + members.size())
                    .setMessage(sb.toString()).setPositiveButton("确定", null).show();
        }

        @Override public void onReadReceiptClick(Models.ChatMessage msg) {
            // The summary splits members into read and unread for this message; read members are
            // shown with their formatted read time.
            ReadReceiptHelper.MessageReadSummary s = ReadReceiptHelper.computeMessageReadSummary(msg, members);
            StringBuilder sb = new StringBuilder();
            for (Models.RoomMember m : s.getReadMembers()) {
                sb.append(m.name).append(" 已读 ").append(ReadReceiptHelper.formatReadAt(m.readAt)).append('\n');
            }
            for (Models.RoomMember m : s.getUnreadMembers()) sb.append(m.name).append(" 未读\n");
            new AlertDialog.Builder(MainActivity.this).setTitle(s.getLabel())
                    .setMessage(sb.toString()).setPositiveButton("确定", null).show();
        }

        @Override public void onFailedMessageClick(Models.ChatMessage msg) {
            // The retry reuses the failed message's content, quote, visibility and local id, which
            // sends sendText down its retry branch.
            sendText(msg.content, msg.replyToId, msg.visibility, msg.localId);
        }

        @Override public void onDeleteMessage(Models.ChatMessage msg) {
            final String token = roomToken;
            io.execute(() -> {
                try {
                    // The cache and the view are changed only when the server confirms the
                    // deletion; a false result leaves both unchanged.
                    if (ApiClient.deleteRoomMessage(MainActivity.this, token, msg.id)) {
                        LocalCacheDb.getInstance(MainActivity.this).deleteMessage(auth.accountKey(), token, msg.id);
                        ui.post(() -> { if (chatView != null) chatView.removeMessageById(msg.id); });
                    }
                } catch (Exception e) {
                    ui.post(() -> toast("删除失败：" + e.getMessage()));
                }
            });
        }
    }

    /**
     * Each handler posts to the main handler before it reads roomToken or touches views.
     */
    class SseListener implements ForegroundSseClient.Listener {
        @Override public void onPresenceEvent(String token, int total, int online, int offline) {
            ui.post(() -> { if (chatView != null && token.equals(roomToken)) chatView.updateRoomMemberCount(total); });
        }

        @Override public void onMessageEvent(String token, String roomName, Models.ChatMessage msg) {
            ui.post(() -> {
                // A message for the open room is cached, shown and marked read at once; a message
                // for another room reloads the list, but only once a list has been built.
                if (chatView != null && token.equals(roomToken)) {
                    LocalCacheDb.getInstance(MainActivity.this).upsertServerMessage(auth.accountKey(), token, msg);
                    chatView.appendOrUpdateMessage(msg);
                    markRead(msg.id);
                } else if (roomList != null) {
                    loadRooms();
                }
            });
        }

        @Override public void onReadEvent(String token, long lastReadMsgId, int unreadCount) {
            // Read changes only affect the list, so they trigger a reload only when no chat is
            // open.
            ui.post(() -> { if (chatView == null) loadRooms(); });
        }

        @Override public void onReadReceiptEvent(Models.ReadReceiptEvent ev) {
            // Receipts for the open room refetch the members, whose read times feed the receipt
            // summaries.
            ui.post(() -> { if (chatView != null && ev.roomToken.equals(roomToken)) loadMembers(); });
        }

        @Override public void onMessageDeletedEvent(String token, long messageId) {
            ui.post(() -> {
                // A deletion is applied to the cache for any room, and to the view only when that
                // room is open.
                LocalCacheDb.getInstance(MainActivity.this).deleteMessage(auth.accountKey(), token, messageId);
                if (chatView != null && token.equals(roomToken)) chatView.removeMessageById(messageId);
            });
        }

        @Override public void onAuthExpired() {
            // When the stream reports an expired session, the stored session is cleared and the
            // login screen is shown.
            ui.post(() -> { ApiClient.clearSession(MainActivity.this); showLogin(); });
        }
    }
}
