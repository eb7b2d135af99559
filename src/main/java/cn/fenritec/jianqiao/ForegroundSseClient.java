/*
 * Keeps one long-lived HTTP event stream open on a background thread and turns its Server-Sent
 * Events into Listener calls on the main thread. start launches a worker running runLoop, which
 * builds the user or admin endpoint, calls stream, and sleeps with a doubling backoff between
 * attempts. stream parses the event and data lines and hands each finished event to dispatchEvent,
 * which classifies it by event name or by JSON shape. start, stop and the worker share the
 * volatile started flag and activeConn, so dropping the connection from any thread forces a
 * reconnect or ends the loop.
 */
package cn.fenritec.jianqiao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ForegroundSseClient {

    /**
     * Every callback is posted through mainHandler, so implementations run on the main looper,
     * never on the stream thread.
     */
    public interface Listener {
        void onPresenceEvent(String roomToken, int totalCount, int onlineCount, int offlineCount);

        void onMessageEvent(String roomToken, String roomName, Models.ChatMessage msg);

        void onReadEvent(String roomToken, long lastReadMsgId, int unreadCount);

        void onReadReceiptEvent(Models.ReadReceiptEvent ev);

        void onMessageDeletedEvent(String roomToken, long messageId);

        void onAuthExpired();
    }

    private final Context appCtx;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Listener listener;
    /**
     * Written by start and stop, and by the worker itself on a 401; the worker re-checks it
     * between lines and between attempts.
     */
    private volatile boolean started = false;
    /**
     * Read at each connection attempt to pick the endpoint path, so changing it only takes effect
     * on the next connect.
     */
    private volatile boolean isAdmin = false;
    /**
     * The current worker; a worker that is no longer this one (after stop, or stop and start)
     * leaves its loop, so only one stream runs.
     */
    private volatile Thread worker;
    /** Set by stream on a 200 reply; runLoop starts the backoff over only after such an attempt. */
    private boolean streamOpened;
    /**
     * Set only while stream is running, so interruptConnection can close the live request from
     * another thread.
     */
    private volatile HttpURLConnection activeConn;

    public ForegroundSseClient(Context ctx, Listener listener) {
        this.appCtx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /**
     * When already running, this only records the new role and drops the current connection; the
     * loop then reconnects to the endpoint for that role instead of a second worker being started.
     */
    public synchronized void start(boolean isAdmin) {
        this.isAdmin = isAdmin;
        if (started) {
            interruptConnection();
            return;
        }
        started = true;
        worker = new Thread(this::runLoop, "ForegroundSSE");
        worker.start();
    }

    /**
     * Disconnecting unblocks a worker stuck in readLine; the loop then sees started false and
     * exits.
     */
    public synchronized void stop() {
        started = false;
        interruptConnection();
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * disconnect runs on its own short thread, so the caller, often the main thread, does not wait
     * on it.
     */
    private void interruptConnection() {
        HttpURLConnection c = activeConn;
        if (c != null) {
            new Thread(() -> {
                try {
                    c.disconnect();
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    private void runLoop() {
        // Failed attempts sleep 2s, 4s, 8s, 16s, then 30s at most; a stream that opened resets
        // it, so the wait after a dropped stream is 2s.
        long backoff = KeepAliveHelper.INITIAL_RECONNECT_BACKOFF_MS;
        while (started && worker == Thread.currentThread()) {
            String url = null;
            boolean urlReady = false;
            try {
                // With no session the loop polls every 3 s and skips the backoff entirely.
                if (!ApiClient.hasAnySession(appCtx)) {
                    sleepQuiet(3000L);
                    continue;
                }
                String base = "https://chat.fenritec.cn";
                url = base
                        + (isAdmin ? "/api/admin/events" : "/api/users/events");
                url = RoomMembersHelper.appendClientTypeQuery(url, "android");
                urlReady = true;
            } catch (Exception ignored) {
            }
            // Once a stream opened, the backoff starts over whatever ended it
            if (urlReady) {
                try {
                    stream(url);
                } catch (Exception ignored) {
                }
                if (streamOpened) backoff = KeepAliveHelper.INITIAL_RECONNECT_BACKOFF_MS;
                streamOpened = false;
            }
            // Checked before sleeping so a 401, stop or newer worker ends the loop without
            // waiting out the backoff.
            if (!started || worker != Thread.currentThread()) {
                break;
            }
            sleepQuiet(backoff);
            backoff = KeepAliveHelper.nextReconnectBackoffMs(backoff);
        }
    }

    private void stream(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        activeConn = c;
        try {
            c.setRequestMethod("GET");
            c.setConnectTimeout(15000);
            // With no bytes for 70 s, readLine throws, runLoop swallows it, and a fresh connection
            // is made.
            c.setReadTimeout(70000);
            c.setRequestProperty("Accept", "text/event-stream");
            c.setRequestProperty("Cache-Control", "no-cache");
            ApiClient.applyAuthHeaders(appCtx, c);
            c.setRequestProperty("User-Agent", "WebChatAndroid/2.0");

            int code = c.getResponseCode();
            // Clearing started ends runLoop for good; only a later start call resumes streaming.
            if (code == 401) {
                started = false;
                if (listener != null) {
                    mainHandler.post(listener::onAuthExpired);
                }
                return;
            }
            if (code != 200) {
                return;
            }
            streamOpened = true;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                String eventType = "message";
                StringBuilder dataBuf = new StringBuilder();
                // Per SSE framing a blank line ends an event: buffered data is sent and the type
                // resets to "message". Data lines are joined with newlines, and other lines such
                // as comments or ids are ignored. An event with no trailing blank line when the
                // stream ends is dropped.
                while (started && worker == Thread.currentThread() && (line = br.readLine()) != null) {
                    if (line.isEmpty()) {
                        if (dataBuf.length() > 0) {
                            dispatchEvent(eventType, dataBuf.toString());
                            dataBuf.setLength(0);
                        }
                        eventType = "message";
                        continue;
                    }
                    if (line.startsWith("event:")) {
                        eventType = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        if (dataBuf.length() > 0) {
                            dataBuf.append('\n');
                        }
                        dataBuf.append(line.substring(5).trim());
                    }
                }
            }
        } finally {
            // Cleared before disconnecting so interruptConnection cannot act on a finished
            // request.
            activeConn = null;
            try {
                c.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An explicit event name wins; otherwise the JSON shape decides, and the order matters. For
     * example, {"room_token":"r","member_id":5,"last_read_msg_id":9} matches the read-receipt test
     * before the plainer read test, which also keys on last_read_msg_id. Anything that fails to
     * parse is dropped.
     */
    private void dispatchEvent(String eventName, String data) {
        try {
            JSONObject j = new JSONObject(data);
            String room = j.optString("room_token", "");
            boolean presenceShape = j.has("total_count") || j.has("member_count");
            if ("presence".equalsIgnoreCase(eventName)
                    || ((!j.has("message")
                    && !j.has("last_read_msg_id")
                    && presenceShape)
                    && j.has("online_count"))) {
                Models.PresenceEvent ev = RoomMembersHelper.parsePresenceEventJson(data);
                if (ev != null && !ev.roomToken.isEmpty() && listener != null) {
                    mainHandler.post(() -> listener.onPresenceEvent(
                            ev.roomToken, ev.totalCount, ev.onlineCount, ev.offlineCount));
                }
                return;
            }
            if ("read_receipt".equalsIgnoreCase(eventName)
                    || (!j.has("message") && j.has("member_id") && j.has("last_read_msg_id"))) {
                Models.ReadReceiptEvent rr = ReadReceiptHelper.parseReadReceiptEventJson(data);
                if (rr != null && !rr.roomToken.isEmpty() && listener != null) {
                    mainHandler.post(() -> listener.onReadReceiptEvent(rr));
                }
                return;
            }
            if ("message_deleted".equalsIgnoreCase(eventName)
                    || (!j.has("message") && !j.has("last_read_msg_id")
                    && j.has("message_id"))) {
                Models.MessageDeletedEvent md =
                        ReadReceiptHelper.parseMessageDeletedEventJson(data);
                if (md != null && !md.roomToken.isEmpty() && md.messageId > 0
                        && listener != null) {
                    mainHandler.post(() ->
                            listener.onMessageDeletedEvent(md.roomToken, md.messageId));
                }
                return;
            }
            if ("read".equalsIgnoreCase(eventName)
                    || (!j.has("message") && j.has("last_read_msg_id"))) {
                long lastRead = j.optLong("last_read_msg_id", 0);
                int unread = j.optInt("unread_count", 0);
                if (!room.isEmpty() && listener != null) {
                    mainHandler.post(() -> listener.onReadEvent(room, lastRead, unread));
                }
                return;
            }
            // Fallback: only payloads with a nested message object and a non-empty room token
            // reach onMessageEvent.
            JSONObject m = j.optJSONObject("message");
            if (m == null || room.isEmpty()) {
                return;
            }
            String roomName = j.optString("room_name", "");
            Models.ChatMessage msg = Models.parseMessageJson(m, room);
            if (listener != null) {
                mainHandler.post(() -> listener.onMessageEvent(room, roomName, msg));
            }
        } catch (Exception ignored) {
        }
    }

    private void sleepQuiet(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Clears the interrupt flag so the next sleep is not cut short too; runLoop then
            // re-reads started.
            Thread.interrupted();
        }
    }
}
