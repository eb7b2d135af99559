/*
 * Keeps one long-lived server-sent-events stream open from a foreground service and turns chat
 * events from it into system notifications. onStartCommand starts a single worker thread running
 * runLoop. runLoop picks the admin or user session, confirms it with fetchJSON, then blocks in
 * streamSSE, which splits the stream into events for handleEventJSON, which filters them and calls
 * postMessageNotification. The volatile fields running, immediateReconnect and activeConn are
 * shared between the worker, the main thread and the network callback. A reconnect request or a
 * network change sets immediateReconnect and aborts activeConn, so the loop starts a new
 * connection without backoff.
 */
package cn.fenritec.jianqiao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Foreground service that keeps the live push connection alive while the app is in background. */
public final class ChatPushService extends Service {
    /**
     * ACTION_START only starts the worker when it is not already running; ACTION_RECONNECT only
     * matters when the worker is already running, where it forces a fresh connection.
     */
    public static final String ACTION_START = "cn.fenritec.jianqiao.ACTION_START";
    public static final String ACTION_RECONNECT = "cn.fenritec.jianqiao.ACTION_RECONNECT";

    private static final String CHANNEL_SERVICE = "webchat_service_v2";
    private static final String CHANNEL_MESSAGES = "webchat_messages";
    /**
     * Room notification ids below 2000 or equal to this id are refused in both cancel and post
     * paths, so a room notification can never replace or remove the ongoing service notification.
     */
    private static final int FOREGROUND_NOTIF_ID = NotificationSyncHelper.FOREGROUND_NOTIF_ID;

    /**
     * Set true by onStartCommand before the worker starts and false by onDestroy; read on the
     * worker thread and in the network callback, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Consumed by runLoop after a connection ends: it resets backoff to 2000 ms and skips or cuts
     * short the wait before reconnecting.
     */
    private volatile boolean immediateReconnect = false;
    /**
     * True from an event stream's 200 reply until runLoop sees that attempt end; the settings
     * screen shows it as the channel's state, and only such an attempt starts the backoff over.
     */
    static volatile boolean streamOpen = false;
    /** 当前 SSE 长连接句柄；网络切换或重连请求时调用 disconnect() 强行打断 */
    private volatile HttpURLConnection activeConn = null;
    private Thread workerThread = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Reset before each registration so the first onAvailable after registering is ignored.
     */
    private final AtomicBoolean seenInitialNetwork = new AtomicBoolean(false);

    /**
     * Uses the application context so no caller activity is held; any Throwable from starting the
     * service is swallowed, so the caller gets no signal that the start failed.
     */
    public static void startOrReconnect(Context context, boolean reconnect) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // 已登录时顺带预约一次保活任务
        if (ApiClient.hasAnySession(app)) PushKeepAliveJobService.schedule(app);

        Intent intent = new Intent(app, ChatPushService.class);
        intent.setAction(reconnect ? ACTION_RECONNECT : ACTION_START);
        try {
            app.startForegroundService(intent);
        } catch (Throwable ex) {
            // 启动失败时忽略
        }
    }

    /** 取消指定房间的消息通知（不动前台服务通知） */
    public static void cancelRoomNotification(Context context, String roomToken) {
        if (context == null) return;
        // The same room-to-id mapping is used when posting, so this cancels exactly the
        // notification postMessageNotification created for that room.
        int id = NotificationSyncHelper.notificationIdForRoom(roomToken);
        if (id < NotificationSyncHelper.MESSAGE_NOTIF_ID_MIN || id == FOREGROUND_NOTIF_ID) return;
        try {
            NotificationManager manager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(id);
        } catch (Throwable ignored) {
        }
    }

    /** 取消当前所有的消息通知。 */
    public static void cancelAllMessageNotifications(Context context) {
        if (context == null) return;
        try {
            NotificationManager manager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Walks this app's currently shown notifications and cancels by tag plus id, so tagged
            // notifications are removed too; which ones count as messages is decided by
            // isMessageNotification from id and channel.
            StatusBarNotification[] active = manager.getActiveNotifications();
            if (active == null || active.length == 0) return;
            for (StatusBarNotification sbn : active) {
                if (sbn == null) continue;
                int id = sbn.getId();
                Notification n = sbn.getNotification();
                String channelId = n != null ? n.getChannelId() : null;
                if (NotificationSyncHelper.isMessageNotification(id, channelId)) {
                    manager.cancel(sbn.getTag(), id);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 按会话列表同步系统通知：取消需要取消的房间通知；
     * 必要时清掉全部消息通知。
     */
    public static void reconcileRoomNotifications(Context context, List<Models.RoomInfo> rooms) {
        // An empty list returns early, so an empty room list never triggers the cancel-all branch.
        if (context == null || rooms == null || rooms.isEmpty()) return;
        // Per-room cancels run first, then the cancel-all check is applied to the same list.
        for (String token : NotificationSyncHelper.roomsToCancelOnSync(rooms)) {
            cancelRoomNotification(context, token);
        }
        if (NotificationSyncHelper.shouldCancelAllMessageNotifications(rooms)) {
            cancelAllMessageNotifications(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForegroundSafe posts on CHANNEL_SERVICE in
        // onStartCommand.
        ensureChannels();
        registerNetworkCallback();
        if (ApiClient.hasAnySession(this)) PushKeepAliveJobService.schedule(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including repeated ones, because each
        // startForegroundService call must be answered with startForeground.
        startForegroundSafe();
        // A null intent, as delivered when the system restarts a sticky service, is treated as
        // ACTION_START.
        String action = intent != null ? intent.getAction() : ACTION_START;
        // Only one worker ever runs; a second ACTION_START while running only refreshes the
        // foreground notification.
        if (!running) {
            running = true;
            workerThread = new Thread(this::runLoop, "WebChatPushSSE");
            workerThread.start();
        } else if (ACTION_RECONNECT.equals(action)) {
            immediateReconnect = true;
            interruptConnection();
        }
        return START_STICKY;
    }

    /**
     * 用户从「最近任务」划掉 app 时触发：已登录则预约保活任务并重新拉起服务。
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            // Without any session the service is not restarted and no keep-alive job is scheduled.
            if (!ApiClient.hasAnySession(this)) return;
            PushKeepAliveJobService.schedule(this);
            startOrReconnect(this, false);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before interrupting so the worker exits its loops instead of reconnecting.
        running = false;
        unregisterNetworkCallback();
        interruptConnection();
        if (workerThread != null) workerThread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---------- Network-change hook for instant line switch ----------
    /**
     * 监听默认网络变化：每次 onAvailable 都立刻打断当前 SSE 长连接，进入下一轮 runLoop。
     * <p>
     * 注册时会立即回调一次 onAvailable，用 seenInitialNetwork 跳过这一次。
     */
    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            seenInitialNetwork.set(false);
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // getAndSet makes only the very first callback after registration a no-op;
                    // every later onAvailable forces a reconnect.
                    if (!seenInitialNetwork.getAndSet(true)) return; // 首次注册时跳过
                    if (running) {
                        immediateReconnect = true;
                        interruptConnection();
                    }
                }
            };
            cm.registerDefaultNetworkCallback(cb);
            // Stored only after registration succeeds, so unregisterNetworkCallback never passes a
            // callback that was not registered.
            networkCallback = cb;
        } catch (Throwable ignored) {
            // 注册失败也不影响原有 SSE 重连逻辑
        }
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager.NetworkCallback cb = networkCallback;
        // Cleared before unregistering so a second call returns at once.
        networkCallback = null;
        if (cb == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(cb);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 强行打断当前正在跑的 SSE 长连接——让 worker 退出 readLine() 的阻塞，进入下一轮 runLoop。
     */
    private void interruptConnection() {
        // Snapshot of the volatile field, because the worker may set it to null at the same time.
        HttpURLConnection c = activeConn;
        if (c != null) {
            // disconnect 可能阻塞，用一次性线程异步执行避免阻塞调用方
            new Thread(() -> {
                try { c.disconnect(); } catch (Exception ignored) {
                }
            }).start();
        }
        // The interrupt wakes the worker if it is waiting in sleepInterruptible, for example
        // during backoff or the no-session poll.
        if (workerThread != null) workerThread.interrupt();
    }

    // ---------- Notification channels ----------
    private void ensureChannels() {
        // Creating a channel with an existing id is allowed by the platform and does not duplicate
        // it, so this can run on every onCreate.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE, "舰桥后台消息服务", NotificationManager.IMPORTANCE_LOW);
        serviceChannel.setDescription("保持与舰桥的实时连接，以便及时推送新消息");
        serviceChannel.setShowBadge(false);
        // Sound and vibration are turned off so the ongoing service notification stays silent.
        serviceChannel.setSound(null, null);
        serviceChannel.enableVibration(false);
        manager.createNotificationChannel(serviceChannel);

        NotificationChannel msgChannel = new NotificationChannel(
                CHANNEL_MESSAGES, "舰桥新消息通知", NotificationManager.IMPORTANCE_HIGH);
        msgChannel.setDescription("舰桥的新消息提醒（声音、震动与横幅弹窗）");
        msgChannel.enableVibration(true);
        msgChannel.enableLights(true);
        manager.createNotificationChannel(msgChannel);
    }

    private void startForegroundSafe() {
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the service
        // notification.
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("舰桥")
                .setContentText("已保持在线，新消息将实时提醒")
                .setContentIntent(pi)
                .setOngoing(true);
        // From API 31 this asks the system to show the foreground notification at once rather than
        // after a delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        Notification notification = builder.build();
        // From API 34 startForeground must be given a foreground service type; remote messaging is
        // used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(FOREGROUND_NOTIF_ID, notification);
        }
    }

    // ---------- Connection loop ----------
    private void runLoop() {
        // Backoff in milliseconds; its growth after each wait is computed by
        // KeepAliveHelper.nextReconnectBackoffMs.
        long backoff = KeepAliveHelper.INITIAL_RECONNECT_BACKOFF_MS;
        while (running) {
            try {
                // isEmpty is called directly on both tokens, so a null token would throw and be
                // handled by the outer catch as a failed attempt.
                String adminToken = ApiClient.getAdminSessionToken(this);
                String userToken = ApiClient.getUserSessionToken(this);
                boolean hasAdmin = !adminToken.isEmpty();
                boolean hasUser = !userToken.isEmpty();

                // With no session at all the loop polls every 12 s without touching backoff.
                if (!hasAdmin && !hasUser) {
                    sleepInterruptible(12_000);
                    continue;
                }

                String targetUrl;
                String adminStaffName = "";
                String clientUserId = "";
                // When both sessions exist, the admin session wins.
                boolean isAdmin = hasAdmin;

                if (isAdmin) {
                    JSONObject me = fetchJSON("https://app.example/api/admin/me");
                    // A failed or unauthenticated identity check waits 10 s and retries, skipping
                    // the backoff logic.
                    if (me == null || !me.optBoolean("authenticated", false)) {
                        sleepInterruptible(10_000);
                        continue;
                    }
                    // Kept so handleEventJSON can drop the admin's own messages by staff name.
                    adminStaffName = me.optString("staff_name", "");
                    targetUrl = "https://app.example/api/admin/events";
                } else {
                    JSONObject me = fetchJSON("https://app.example/api/users/me");
                    if (me == null || !me.optBoolean("authenticated", false)) {
                        sleepInterruptible(10_000);
                        continue;
                    }
                    JSONObject user = me.optJSONObject("user");
                    // Kept so handleEventJSON can drop the user's own messages by sender id.
                    clientUserId = user != null ? user.optString("user_id", "") : "";
                    targetUrl = "https://app.example/api/users/events";
                }

                String endpoint = RoomMembersHelper.appendClientTypeQuery(targetUrl, "android");
                try {
                    // streamSSE returns normally on a non-200 reply or end of stream; thrown
                    // errors end the attempt just the same.
                    streamSSE(endpoint, isAdmin, adminStaffName, clientUserId);
                } catch (Exception ignored) {
                    // 进入重连退避流程
                }
                // Reset only after a stream that opened, so attempts that keep failing wait 2 s,
                // 4 s, 8 s and so on up to the helper's cap.
                if (streamOpen) backoff = KeepAliveHelper.INITIAL_RECONNECT_BACKOFF_MS;
                streamOpen = false;
            } catch (Exception ignored) {
                // 任何异常都进入重连退避，不让 worker 线程静默终止
            }

            // onDestroy may have cleared running while the stream was open; leave without
            // sleeping.
            if (!running) break;
            if (immediateReconnect) {
                immediateReconnect = false;
                backoff = KeepAliveHelper.INITIAL_RECONNECT_BACKOFF_MS;
                continue;
            }

            sleepInterruptible(backoff);
            // Checked again after sleeping because an interrupt ends the sleep early when a
            // reconnect is requested.
            if (immediateReconnect) {
                immediateReconnect = false;
                backoff = KeepAliveHelper.INITIAL_RECONNECT_BACKOFF_MS;
                continue;
            }
            backoff = KeepAliveHelper.nextReconnectBackoffMs(backoff);
        }
    }

    private void streamSSE(String url, boolean isAdmin, String staffName, String clientUserId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Published before connecting so interruptConnection can abort even while the connect or
        // response wait is blocking.
        activeConn = conn;
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15_000);
            // A stream that sends nothing for 70 s makes readLine throw a timeout, ending the
            // attempt and returning to runLoop.
            conn.setReadTimeout(70_000);
            conn.setRequestProperty("Accept", "text/event-stream");
            conn.setRequestProperty("Cache-Control", "no-cache");
            ApiClient.applyAuthHeaders(this, conn);
            conn.setRequestProperty("User-Agent", "WebChatAndroid/2.0");

            int code = conn.getResponseCode();
            // Any status other than 200 ends the attempt without reading; the finally block still
            // clears activeConn.
            if (code != 200) return;
            streamOpen = true;

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                StringBuilder eventData = new StringBuilder();
                String eventType = "message";
                // running is checked before each line, so after onDestroy reading stops at the
                // next line or when disconnect breaks the read.
                while (running && (line = reader.readLine()) != null) {
                    // A blank line ends one event: accumulated data is dispatched, then the type
                    // falls back to "message", the default event type.
                    if (line.isEmpty()) {
                        if (eventData.length() > 0) {
                            handleEventJSON(eventType, eventData.toString(), isAdmin, staffName, clientUserId);
                            eventData.setLength(0);
                        }
                        eventType = "message";
                        continue;
                    }
                    if (line.startsWith("event:")) {
                        // For "event: read" the text after the six-character prefix is trimmed to
                        // "read".
                        eventType = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        // Several data lines in one event are joined with newlines, e.g. "data: {"
                        // and "data: }" become "{\n}"; each value is trimmed, and lines with other
                        // prefixes are ignored.
                        if (eventData.length() > 0) eventData.append('\n');
                        eventData.append(line.substring(5).trim());
                    }
                }
            }
        } finally {
            // Cleared before disconnecting so interruptConnection does not act on a finished
            // connection.
            activeConn = null;
            try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    private void handleEventJSON(String eventType, String data, boolean isAdmin, String staffName, String clientUserId) {
        try {
            // 已读类事件：静默清掉对应房间的系统通知，不弹声音/震动
            String cancelRoom = NotificationSyncHelper.parseReadEventRoomToCancel(eventType, data);
            // A non-empty result means a read-type event; that room's notification is removed
            // silently and nothing new is posted.
            if (!cancelRoom.isEmpty()) {
                cancelRoomNotification(this, cancelRoom);
                return;
            }
            // These event types never produce a notification and are dropped before any JSON
            // parsing.
            if ("read".equalsIgnoreCase(eventType) || "read_receipt".equalsIgnoreCase(eventType)
                    || "message_deleted".equalsIgnoreCase(eventType)
                    || "presence".equalsIgnoreCase(eventType)) {
                return;
            }
            // Malformed JSON throws, and the catch below drops the event without a notification.
            JSONObject obj = new JSONObject(data);
            String roomToken = obj.optString("room_token", "");
            String roomName = obj.optString("room_name", "舰桥");
            JSONObject msg = obj.optJSONObject("message");
            // Events without a message object or a room token are ignored.
            if (msg == null || roomToken.isEmpty()) return;

            // Skip system notices and own messages
            String senderRole = msg.optString("sender_role", "");
            String msgType = msg.optString("msg_type", "");
            String senderName = msg.optString("sender_name", "新消息");
            String senderId = msg.optString("sender_id", "");
            if (KeepAliveHelper.isSystemNoticeEvent(senderRole, msgType)) return;
            // Admin's own messages are matched by staff name; the user's own messages are matched
            // by sender id, but only when that id is known.
            if (isAdmin && "staff".equals(senderRole) && senderName.equals(staffName)) return;
            if (!isAdmin && "customer".equals(senderRole) && !clientUserId.isEmpty() && senderId.equals(clientUserId)) return;

            // Skip if user is viewing this room in foreground
            if (AppState.isForeground && roomToken.equals(AppState.activeRoomToken)) return;

            String rawContent = msg.optString("content", "").trim();
            String attachmentName = msg.optString("attachment_name", "").trim();
            String body = MarkdownPreviewFormatter.formatPreview(rawContent);
            // Fallback text when formatting leaves nothing: the attachment name if present,
            // otherwise a generic line.
            if (body.isEmpty()) {
                if (!attachmentName.isEmpty()) body = "[附件] " + attachmentName;
                else body = "收到一条新消息";
            }
            // A 150-character body becomes its first 100 characters plus "...", 103 characters in
            // all.
            if (body.length() > 100) body = body.substring(0, 100) + "...";

            postMessageNotification(roomToken, roomName, senderName, body);
        } catch (Exception ignored) {
        }
    }

    private void postMessageNotification(String roomToken, String roomName, String senderName, String body) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Same id as cancelRoomNotification uses, so each room has one notification slot.
        int id = NotificationSyncHelper.notificationIdForRoom(roomToken);
        if (id < NotificationSyncHelper.MESSAGE_NOTIF_ID_MIN || id == FOREGROUND_NOTIF_ID) return;

        // notify() 之前抓取一次性 wakelock（最长 3 秒），通知提交后释放
        android.os.PowerManager.WakeLock wl = null;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "jianqiao:PushNotifyLock");
                // Not reference-counted with a 3000 ms timeout: the finally block releases it, and
                // if release fails the timeout still frees it.
                wl.setReferenceCounted(false);
                wl.acquire(KeepAliveHelper.NOTIFY_WAKELOCK_TIMEOUT_MS);
            }
        } catch (Throwable ignored) {
            // 获取 wakelock 失败时照常发通知
        }
        try {
            // 点这条通知直接打开对应会话
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("extra_target_url", "https://app.example/r/" + roomToken);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the room's id as request code gives each room its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extra for a repeated room.
            PendingIntent pi = PendingIntent.getActivity(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(this, CHANNEL_MESSAGES)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(roomName + " · " + senderName)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
            // Posting with the room's id replaces any earlier notification for that room rather
            // than stacking a new one.
            manager.notify(id, notification);
        } finally {
            try {
                if (wl != null && wl.isHeld()) wl.release();
            } catch (Throwable ignored) {}
        }
    }

    // ---------- Network helper ----------
    private JSONObject fetchJSON(String spec) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(spec).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            ApiClient.applyAuthHeaders(this, conn);
            conn.setRequestProperty("User-Agent", "WebChatAndroid/2.0");
            // Non-200 replies yield null, which runLoop treats like an unauthenticated session.
            if (conn.getResponseCode() != 200) return null;

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            // Lines are joined without separators, which still yields valid JSON text.
            return new JSONObject(body.toString());
        } catch (Exception ignored) {
            // Any network or parse failure returns null instead of throwing.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void sleepInterruptible(long millis) {
        try {
            // An interrupt from interruptConnection ends the sleep early; the loop then checks
            // running and immediateReconnect.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // Network change or reconnect request wakes the loop.
            Thread.interrupted();
        }
    }
}
