/*
 * Defines the chat client's plain data holders for rooms, members, messages, events and
 * SMS/login/nickname results, plus static helpers that fill them from server JSON and turn them
 * into display text. The parsers read fields with JSON opt* defaults, so a missing key yields an
 * empty string, zero or a fixed fallback instead of an exception. Room lists go from
 * parseRoomsArray into partitionRooms, summarizeRoomTabs and filterRoomsForTab. All three skip
 * null and archived rooms and classify through RoomInfo.isFrequentEffective with the same
 * caller-supplied token set, so tab counts match tab contents. Timestamp text goes through one
 * private parser that backs parseIsoTimestampMillis, formatTimestamp and formatRoomTime.
 * Everything is static, and the only mutable state is the public fields of the holder objects.
 */
package cn.fenritec.jianqiao;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only utility class; the private constructor below keeps it from being instantiated.
 */
public final class Models {

    /**
     * Tab indexes read by filterRoomsForTab. Only TAB_FREQUENT and TAB_INFREQUENT filter there, so
     * TAB_ALL or any other value keeps every non-archived room.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_FREQUENT = 1;
    public static final int TAB_INFREQUENT = 2;

    private Models() {
    }

    /**
     * After trimming, the number must be exactly 11 chars: '1', then '3' to '9', then nine ASCII
     * digits. Null or any other length returns false, and a leading "12" is rejected at the
     * second-digit check.
     */
    public static boolean isValidChinaMobile(String phone) {
        if (phone == null) {
            return false;
        }
        String p = phone.trim();
        if (p.length() != 11) {
            return false;
        }
        if (p.charAt(0) != '1') {
            return false;
        }
        char second = p.charAt(1);
        if (second < '3' || second > '9') {
            return false;
        }
        // Checks the nine remaining positions, indexes 2 through 10; any non-digit, including
        // full-width digits, fails.
        for (int i = 2; i < 11; i++) {
            char ch = p.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a short avatar label from a name. Blank or null input falls back to a fixed
     * one-character text.
     */
    public static String avatarText(String displayName) {
        String name = displayName == null ? "" : displayName.trim();
        if (name.isEmpty()) {
            return "聊";
        }
        char first = name.charAt(0);
        // When the name starts with an ASCII letter or digit, only ASCII alphanumerics are
        // collected and uppercased, skipping spaces and symbols. "alice bob" gives "AL", and "a-b"
        // gives "AB".
        if ((first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z') || (first >= '0' && first <= '9')) {
            StringBuilder asciiBuilder = new StringBuilder(2);
            for (int i = 0; i < name.length() && asciiBuilder.length() < 2; i++) {
                char ch = name.charAt(i);
                if ((ch >= 'A' && ch <= 'Z')
                        || (ch >= 'a' && ch <= 'z')
                        || (ch >= '0' && ch <= '9')) {
                    asciiBuilder.append(Character.toUpperCase(ch));
                }
            }
            // A name with just one ASCII alphanumeric, such as "x中", returns the single letter
            // "X".
            if (asciiBuilder.length() > 0) {
                return asciiBuilder.toString();
            }
        }
        // Other names keep their first two non-whitespace chars as they are, so a two-character
        // CJK name is returned whole.
        StringBuilder builder = new StringBuilder(2);
        for (int i = 0; i < name.length() && builder.length() < 2; i++) {
            char ch = name.charAt(i);
            if (!Character.isWhitespace(ch)) {
                builder.append(ch);
            }
        }
        return builder.length() > 0 ? builder.toString() : "聊";
    }

    /**
     * Maps a key to a palette slot with the 31-multiplier string hash, letting int overflow wrap.
     * The remainder can be negative, and abs keeps it in [0, colorCount). For example, "ab" hashes
     * to 97*31+98 = 3105, which gives slot 0 for 5 colors. Null counts as an empty key (slot 0),
     * and a non-positive count also returns 0.
     */
    public static int avatarColorIndex(String stableKey, int colorCount) {
        if (colorCount <= 0) {
            return 0;
        }
        String key = stableKey == null ? "" : stableKey;
        int hash = 0;
        for (int i = 0; i < key.length(); i++) {
            hash = hash * 31 + key.charAt(i);
        }
        return Math.abs(hash % colorCount);
    }

    /**
     * Returns the trimmed session_token field. Returns "" for a blank body, non-JSON text or a
     * missing field, because parse errors are swallowed.
     */
    public static String extractSessionToken(String responseBody) {
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return "";
        }
        try {
            JSONObject root = new JSONObject(responseBody);
            return root.optString("session_token", "").trim();
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Scales an image into a maxW x maxH box while keeping its aspect ratio, then clamps each side
     * to at least minSize. The result is a two-element {width, height} array.
     */
    public static int[] computeThumbnailSize(int width, int height, int maxW, int maxH, int minSize) {
        // Unknown or invalid source dimensions give a fixed box of at most 180x140, capped by the
        // maxima.
        if (width <= 0 || height <= 0) {
            return new int[] { Math.min(maxW, 180), Math.min(maxH, 140) };
        }
        float ratio = (float) width / height;
        int finalW = maxW;
        int finalH = maxH;
        // Landscape or square images fill the width first and shrink to fit the height only if
        // needed. For 400x200 into 200x150, the ratio is 2.0, so the result is 200x100.
        if (ratio >= 1.0f) {
            finalW = maxW;
            finalH = Math.round(maxW / ratio);
            if (finalH > maxH) {
                finalH = maxH;
                finalW = Math.round(maxH * ratio);
            }
        } else {
            // Portrait images fill the height first. For 300x600 into 200x150, the ratio is 0.5,
            // so the result is 75x150.
            finalH = maxH;
            finalW = Math.round(maxH * ratio);
            if (finalW > maxW) {
                finalW = maxW;
                finalH = Math.round(maxW / ratio);
            }
        }
        // The min is applied after the max, so a minSize larger than maxW or maxH wins, and a very
        // thin image can be distorted to reach minSize.
        finalW = Math.max(minSize, Math.min(maxW, finalW));
        finalH = Math.max(minSize, Math.min(maxH, finalH));
        return new int[] { finalW, finalH };
    }

    /**
     * Formats the current instant as seconds-precision UTC with a literal Z. A fresh formatter per
     * call means no SimpleDateFormat instance is shared between threads.
     */
    public static String nowIsoUtc() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Returns epoch millis, or 0 when the text cannot be parsed, so callers cannot tell an
     * unparseable value from the epoch.
     */
    public static long parseIsoTimestampMillis(String raw) {
        Date d = parseIsoTimestamp(raw);
        return d != null ? d.getTime() : 0L;
    }

    /**
     * Lenient parser for server timestamps. It accepts 'T' or a space as the date/time separator,
     * an optional fraction, and an optional Z, ±hh:mm or ±hhmm suffix. It returns null for null,
     * blank, or text shorter than 16 chars once the suffix and fraction are removed.
     */
    private static Date parseIsoTimestamp(String raw) {
        if (raw == null) {
            return null;
        }
        String compact = raw.trim();
        if (compact.isEmpty()) {
            return null;
        }
        // Replaces every 'T' with a space so a single space-separated pattern covers both forms.
        String normalized = compact.replace('T', ' ');
        TimeZone tz = TimeZone.getDefault();
        // A trailing Z or z means UTC. Without any suffix, the device default zone is used.
        if (normalized.endsWith("Z") || normalized.endsWith("z")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
            tz = TimeZone.getTimeZone("UTC");
        } else {
            // Looks for an offset sign at index 16 or later. This skips the '-' signs inside the
            // date part, which sit at indexes 4 and 7 of yyyy-MM-dd.
            int idx = Math.max(normalized.lastIndexOf('+'), normalized.lastIndexOf('-'));
            if (idx >= 16) {
                String offsetRaw = normalized.substring(idx).trim();
                // A "+08:00" suffix (six chars, colon at index 3) becomes the zone "GMT+08:00".
                // Offsets of any other shape stay in the text and are left to the parse below.
                if (offsetRaw.length() == 6 && offsetRaw.charAt(3) == ':') {
                    tz = TimeZone.getTimeZone("GMT" + offsetRaw);
                    normalized = normalized.substring(0, idx).trim();
                } else if (offsetRaw.length() == 5) {
                    tz = TimeZone.getTimeZone("GMT"
                            + offsetRaw.substring(0, 3)
                            + ":"
                            + offsetRaw.substring(3));
                    normalized = normalized.substring(0, idx).trim();
                }
            }
        }
        // Cuts everything from the first '.' onward, dropping fractional seconds at any precision.
        int dot = normalized.indexOf('.');
        if (dot > 0) {
            normalized = normalized.substring(0, dot);
        }
        // Picks the pattern by length: 19 or more chars parse to the second, 16 to 18 parse to the
        // minute.
        String pattern = "";
        if (normalized.length() >= 19) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else if (normalized.length() >= 16) {
            pattern = "yyyy-MM-dd HH:mm";
        }
        if (pattern.isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat.parse(String) reads from the start and ignores trailing text, so
            // any extra characters after the matched fields do not cause a failure.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ROOT);
            sdf.setTimeZone(tz);
            return sdf.parse(normalized);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Gives "MM-dd HH:mm" in the device zone for parseable input. Otherwise it falls back to
     * slicing the raw text.
     */
    public static String formatTimestamp(String raw) {
        if (raw == null) {
            return "";
        }
        String compact = raw.trim();
        if (compact.isEmpty()) {
            return "";
        }
        Date d = parseIsoTimestamp(compact);
        if (d != null) {
            // The Calendar uses the default zone, so UTC input is shown converted to local time.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(d);
            return String.format(Locale.ROOT, "%02d-%02d %02d:%02d",
                    cal.get(java.util.Calendar.MONTH) + 1,
                    cal.get(java.util.Calendar.DAY_OF_MONTH),
                    cal.get(java.util.Calendar.HOUR_OF_DAY),
                    cal.get(java.util.Calendar.MINUTE));
        }
        // The fallback splits on the first 'T', or on the first space if there is no 'T'.
        int tIdx = compact.indexOf('T');
        if (tIdx < 0) {
            tIdx = compact.indexOf(' ');
        }
        // Requires a non-empty day part and at least five chars after the separator, which is
        // enough for HH:mm.
        if (tIdx > 0 && tIdx + 5 < compact.length()) {
            String day = compact.substring(0, tIdx);
            String time = compact.substring(tIdx + 1);
            if (time.length() >= 5) {
                time = time.substring(0, 5);
                if (day.length() >= 10) {
                    // Takes chars 5 to 10 of the day, which is the MM-dd part of a yyyy-MM-dd day,
                    // followed by the first five time chars.
                    return day.substring(5, 10) + " " + time;
                }
                return time;
            }
        }
        // As a last resort, returns at most the first 16 chars of the trimmed text.
        return compact.length() > 16 ? compact.substring(0, 16) : compact;
    }

    /** 房间列表时间：今天 HH:mm，昨天 昨天，更早 MM-DD */
    public static String formatRoomTime(String raw, long nowMillis) {
        // Compares the message's calendar day with the day of nowMillis in the device zone.
        // Passing nowMillis in lets callers and tests fix the reference time.
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        Date d = parseIsoTimestamp(raw);
        // If the text is unparseable, keeps only the part of formatTimestamp's output before the
        // first space. For its "MM-dd HH:mm" shape, that is just the date.
        if (d == null) {
            String full = formatTimestamp(raw);
            int space = full.indexOf(' ');
            return space > 0 ? full.substring(0, space) : full;
        }
        java.util.Calendar msg = java.util.Calendar.getInstance();
        msg.setTime(d);
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        boolean sameDay = msg.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                && msg.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
        if (sameDay) {
            return String.format(Locale.ROOT, "%02d:%02d",
                    msg.get(java.util.Calendar.HOUR_OF_DAY),
                    msg.get(java.util.Calendar.MINUTE));
        }
        // Steps a copy of now back one day so the year and day-of-year comparison also works
        // across a year boundary. On the first day of a year, yesterday is the last day of the
        // previous year.
        java.util.Calendar yesterday = (java.util.Calendar) now.clone();
        yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = msg.get(java.util.Calendar.YEAR) == yesterday.get(java.util.Calendar.YEAR)
                && msg.get(java.util.Calendar.DAY_OF_YEAR) == yesterday.get(java.util.Calendar.DAY_OF_YEAR);
        if (isYesterday) {
            return "昨天";
        }
        // Anything older than yesterday, including messages from other years and future
        // timestamps, shows only MM-dd with no year.
        return String.format(Locale.ROOT, "%02d-%02d",
                msg.get(java.util.Calendar.MONTH) + 1,
                msg.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /**
     * Uses binary units with one decimal: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Zero or
     * negative sizes give "", which hides the label.
     */
    public static String formatFileSize(long sizeBytes) {
        if (sizeBytes <= 0) {
            return "";
        }
        if (sizeBytes < 1024) {
            return sizeBytes + " B";
        }
        if (sizeBytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", sizeBytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", sizeBytes / (1024.0 * 1024.0));
    }

    /**
     * Mutable room list entry, filled by parseRoomJson and updated in place, for example by
     * applyReadMonotonic. String fields default to "" so display code can call trim without a null
     * check on a fresh instance.
     */
    public static final class RoomInfo {
        /**
         * Room identity and the key looked up in the local frequent-token set. parseRoomsArray
         * drops rooms where it is empty.
         */
        public String token = "";
        public String name = "";
        public String botName = "";
        public String customerName = "";
        public String customerPhone = "";
        /**
         * Raw preview text, which may already start with "sender:". displayPreview handles both
         * forms.
         */
        public String lastPreview = "";
        public String lastMessageAt = "";
        /** 最后一条消息发送者名字 */
        public String lastSenderName = "";
        public String lastSenderRole = "";
        /** 最后一条消息发送者 ID */
        public String lastSenderId = "";
        /** 房间最新消息 ID */
        public long lastMessageId = 0;
        /** 当前用户已读游标 */
        public long lastReadMsgId = 0;
        /**
         * messageCount is stored as received, while the other counts are clamped to zero or more
         * by parseRoomJson.
         */
        public int messageCount = 0;
        public int unreadCount = 0;
        public int memberCount = 0;
        public int onlineCount = 0;
        /** 服务端是否返回 is_frequent；false 表示需回退默认规则 */
        public boolean hasIsFrequentField = false;
        /**
         * Read by isFrequentEffective only when hasIsFrequentField is true.
         */
        public boolean isFrequent = false;
        /**
         * Archived rooms are left out of partitions, tab summaries and tab filters.
         */
        public boolean archived = false;

        /**
         * Falls back to a fixed assistant label when the bot name is null or blank.
         */
        public String effectiveBotName() {
            if (botName == null || botName.trim().isEmpty()) {
                return "项目助手";
            }
            return botName.trim();
        }

        /**
         * Picks the first non-blank of name, customer name and phone, all trimmed. Otherwise it
         * uses a label built from the first 8 chars of the token, or a fixed untitled label if the
         * token is empty.
         */
        public String displayName() {
            if (name != null && !name.trim().isEmpty()) {
                return name.trim();
            }
            if (customerName != null && !customerName.trim().isEmpty()) {
                return customerName.trim();
            }
            if (customerPhone != null && !customerPhone.trim().isEmpty()) {
                return customerPhone.trim();
            }
            return token.isEmpty() ? "未命名会话" : "会话 " + token.substring(0, Math.min(8, token.length()));
        }

        /** 是否有可展示的会话预览 */
        public boolean hasMessagesForPreview() {
            return lastPreview != null && !lastPreview.trim().isEmpty();
        }

        /**
         * Builds a "sender: body" line with the body run through
         * MarkdownPreviewFormatter.formatPreview. It takes care not to print the sender twice when
         * the preview already starts with it.
         */
        public String displayPreview() {
            String raw = lastPreview == null ? "" : lastPreview.trim();
            if (raw.isEmpty()) {
                return "暂无消息";
            }
            String sender = lastSenderName == null ? "" : lastSenderName.trim();
            if (sender.isEmpty()) {
                // With no known sender, only the formatted text is shown, or the fixed empty text
                // if formatting leaves nothing.
                String plain = MarkdownPreviewFormatter.formatPreview(raw);
                return plain.isEmpty() ? "暂无消息" : plain;
            }
            // Adds the sender prefix itself. If the body formats to empty, only the sender name is
            // shown.
            if (!hasSenderPrefix(raw, sender)) {
                String body = MarkdownPreviewFormatter.formatPreview(raw);
                if (body.isEmpty()) {
                    return sender;
                }
                return sender + ": " + body;
            }
            // The preview already starts with the sender, so the code finds the first ASCII or
            // full-width colon after the name.
            int colon = raw.indexOf(':', sender.length());
            int fullColon = raw.indexOf('：', sender.length());
            // Uses the nearer colon when both exist, and otherwise whichever one was found, or -1
            // if neither was.
            int sepIdx = colon >= 0 && fullColon >= 0 ? Math.min(colon, fullColon) : Math.max(colon, fullColon);
            if (sepIdx < 0) {
                return MarkdownPreviewFormatter.formatPreview(raw);
            }
            // Keeps the original separator, including spaces before the colon. For raw "Ann : hi"
            // with sender "Ann", the separator is " :" and the result is "Ann : " plus the
            // formatted "hi".
            String sep = raw.substring(sender.length(), sepIdx + 1);
            String body = raw.substring(sepIdx + 1);
            body = MarkdownPreviewFormatter.formatPreview(body);
            if (body.isEmpty()) {
                return sender;
            }
            return sender + sep + " " + body;
        }

        /**
         * True only when the preview starts with the exact sender text, followed by optional ASCII
         * spaces and then an ASCII or full-width colon. A preview that is only the sender name is
         * false.
         */
        private static boolean hasSenderPrefix(String preview, String sender) {
            if (!preview.startsWith(sender)) {
                return false;
            }
            int idx = sender.length();
            while (idx < preview.length() && preview.charAt(idx) == ' ') {
                idx++;
            }
            if (idx >= preview.length()) {
                return false;
            }
            char ch = preview.charAt(idx);
            return ch == ':' || ch == '：';
        }

        /**
         * The local token set overrides everything. Next, the server's is_frequent wins when it
         * was present. With neither, any message or unread count counts as frequent.
         */
        public boolean isFrequentEffective(Set<String> localFrequentTokens) {
            if (localFrequentTokens != null && localFrequentTokens.contains(token)) {
                return true;
            }
            if (hasIsFrequentField) {
                return isFrequent;
            }
            return isFrequent || messageCount > 0 || unreadCount > 0;
        }

        /** 单调递增已读，返回 false 表示忽略旧值 */
        public boolean applyReadMonotonic(long serverLastReadId, int serverUnread) {
            // A positive id below the stored cursor is stale and is rejected without touching
            // unreadCount. An id of 0 counts as "not given": it is accepted, the cursor is kept,
            // and only the unread count is replaced.
            if (serverLastReadId > 0 && serverLastReadId < lastReadMsgId) {
                return false;
            }
            if (serverLastReadId > lastReadMsgId) {
                lastReadMsgId = serverLastReadId;
            }
            unreadCount = Math.max(0, serverUnread);
            return true;
        }
    }

    /**
     * Two disjoint lists filled by partitionRooms in the input order.
     */
    public static final class PartitionedRooms {
        public final List<RoomInfo> frequent = new ArrayList<>();
        public final List<RoomInfo> infrequent = new ArrayList<>();

        /**
         * Sums unread counts across both lists, treating negative counts as zero.
         */
        public int totalUnread() {
            int sum = 0;
            for (RoomInfo r : frequent) {
                sum += Math.max(0, r.unreadCount);
            }
            for (RoomInfo r : infrequent) {
                sum += Math.max(0, r.unreadCount);
            }
            return sum;
        }
    }

    /**
     * Splits non-null, non-archived rooms by isFrequentEffective, keeping their order. Null input
     * gives two empty lists.
     */
    public static PartitionedRooms partitionRooms(List<RoomInfo> all, Set<String> localFrequentTokens) {
        PartitionedRooms result = new PartitionedRooms();
        if (all == null) {
            return result;
        }
        for (RoomInfo room : all) {
            if (room == null || room.archived) {
                continue;
            }
            if (room.isFrequentEffective(localFrequentTokens)) {
                result.frequent.add(room);
            } else {
                result.infrequent.add(room);
            }
        }
        return result;
    }

    /**
     * Badge text: "" for zero or less, so no badge is shown, and "99+" for 100 or more.
     */
    public static String formatUnreadBadge(int unread) {
        if (unread <= 0) {
            return "";
        }
        if (unread > 99) {
            return "99+";
        }
        return String.valueOf(unread);
    }

    /**
     * Member row holder. role defaults to "customer", and onlineClientTypes is a final list that
     * callers add to rather than replace.
     */
    public static final class RoomMember {
        public String memberId = "";
        public String name = "";
        public String role = "customer";
        public boolean online = false;
        public boolean isSelf = false;
        public String joinedAt = "";
        public String lastSeenAt = "";
        public long lastReadMsgId = 0;
        public String readAt = "";
        public final List<String> onlineClientTypes = new ArrayList<>();
        public String lastClientType = "";
    }

    /**
     * Result of a member-list request. assistant stays null unless it is filled in, so readers
     * must check for null.
     */
    public static final class RoomMembersResult {
        public boolean ok = false;
        public int httpStatus = 0;
        public String errorMessage = "";
        public String roomToken = "";
        public int totalCount = 0;
        public int onlineCount = 0;
        public int offlineCount = 0;
        public final List<RoomMember> members = new ArrayList<>();
        public RoomMember assistant = null;
    }

    /**
     * Room presence counts carried by a push event.
     */
    public static final class PresenceEvent {
        public String roomToken = "";
        public int totalCount = 0;
        public int onlineCount = 0;
        public int offlineCount = 0;
    }

    /**
     * Read receipt for one member, holding the message id up to which that member has read.
     */
    public static final class ReadReceiptEvent {
        public String roomToken = "";
        public String memberId = "";
        public String role = "customer";
        public String name = "";
        public long lastReadMsgId = 0;
        public String readAt = "";
    }

    /**
     * Identifies a deleted message by room token and server id.
     */
    public static final class MessageDeletedEvent {
        public String roomToken = "";
        public long messageId = 0;
    }

    /**
     * One chat message, either from the server or a local draft that is being sent or failed.
     * Local drafts are told apart by sendState and localId, not by id.
     */
    public static final class ChatMessage {
        public static final String VISIBILITY_PUBLIC = "public";
        public static final String VISIBILITY_ADMIN_ONLY = "admin_only";

        /**
         * Values for sendState. STATE_SENT is the default, so parsed server messages count as
         * sent.
         */
        public static final int STATE_SENT = 0;
        public static final int STATE_SENDING = 1;
        public static final int STATE_FAILED = 2;

        /**
         * Server id, which stays 0 for local messages that have not been confirmed.
         */
        public long id = 0;
        /** 本地临时消息 ID */
        public String localId = "";
        /** 客户端发送状态：0 已发送/正常 1 发送中 2 发送失败 */
        public int sendState = STATE_SENT;
        public String roomToken = "";
        public String senderRole = "";
        public String msgType = "";
        /**
         * Defaults to public. parseMessageJson also maps a blank value to public.
         */
        public String visibility = VISIBILITY_PUBLIC;
        public String senderName = "";
        public String senderId = "";
        public String content = "";
        public String attachmentId = "";
        public String attachmentName = "";
        public String attachmentMime = "";
        public long attachmentSize = 0;
        public String attachmentUrl = "";
        /** 本地附件路径 */
        public String localAttachmentPath = "";
        public String failReason = "";
        public String createdAt = "";
        /**
         * Id of the quoted message, with 0 meaning the message is not a reply.
         */
        public long replyToId = 0;

        public boolean isSending() {
            return sendState == STATE_SENDING;
        }

        public boolean isFailed() {
            return sendState == STATE_FAILED;
        }

        /**
         * True for either local, unconfirmed state: still sending or failed.
         */
        public boolean isLocalPendingOrFailed() {
            return sendState == STATE_SENDING || sendState == STATE_FAILED;
        }

        /**
         * Needs both a positive server id and the sent state, so a local draft that has an id but
         * is still pending does not qualify.
         */
        public boolean isServerMessage() {
            return id > 0 && sendState == STATE_SENT;
        }

        /**
         * Any one non-empty attachment field counts, including a local path from a pending upload.
         */
        public boolean hasAttachment() {
            return (attachmentId != null && !attachmentId.isEmpty())
                    || (attachmentName != null && !attachmentName.isEmpty())
                    || (attachmentUrl != null && !attachmentUrl.isEmpty())
                    || (localAttachmentPath != null && !localAttachmentPath.isEmpty());
        }

        /**
         * Decided by the MIME string that AppState.resolveMimeType returns from the file name and
         * declared MIME. Only an "image/" prefix counts.
         */
        public boolean isImageAttachment() {
            String mime = AppState.resolveMimeType(attachmentName, attachmentMime);
            return mime.startsWith("image/");
        }

        public boolean isSystemNotice() {
            return SystemNoticeHelper.isSystemNotice(senderRole, msgType);
        }

        /** 仅客服成员可见（visibility=admin_only） */
        public boolean isAdminOnly() {
            // Compares after trimming and ignoring case, so " ADMIN_ONLY" matches too.
            return visibility != null && VISIBILITY_ADMIN_ONLY.equalsIgnoreCase(visibility.trim());
        }

        /**
         * True for the assistant, bot or ai roles in any case. A sender name containing the fixed
         * assistant word also counts, whatever the role.
         */
        public boolean isAssistantRole() {
            String role = senderRole == null ? "" : senderRole.trim().toLowerCase(Locale.ROOT);
            return "assistant".equals(role)
                    || "bot".equals(role)
                    || "ai".equals(role)
                    || (senderName != null && senderName.contains("助手"));
        }

        public boolean isOfficialStaffRole() {
            String role = senderRole == null ? "" : senderRole.trim().toLowerCase(Locale.ROOT);
            return "staff".equals(role) || "admin".equals(role);
        }

        /**
         * The assistant check comes first, so a staff sender whose name contains the assistant
         * word gets the assistant badge. Other senders get "".
         */
        public String roleBadgeLabel() {
            if (isAssistantRole()) {
                return "项目助手";
            }
            if (isOfficialStaffRole()) {
                return "官方";
            }
            return "";
        }

        /**
         * Builds a one-line quote "> author: body" with at most 48 body chars plus "...". A blank
         * sender name becomes a fixed generic label.
         */
        public String buildQuotePrefix() {
            String author = (senderName == null || senderName.trim().isEmpty()) ? "消息" : senderName.trim();
            String body = MarkdownPreviewFormatter.formatPreview(content);
            if (body.isEmpty()) {
                // A text-less message is quoted by a placeholder: an image tag for images, or a
                // file tag plus the attachment name.
                if (hasAttachment()) {
                    body = isImageAttachment() ? "[图片]" : "[文件] " + (attachmentName == null ? "附件" : attachmentName);
                }
            }
            // Line breaks become spaces so the quote stays on one line. Truncation happens after
            // trimming, so the limit counts visible text.
            body = body.replace('\r', ' ').replace('\n', ' ').trim();
            if (body.length() > 48) {
                body = body.substring(0, 48) + "...";
            }
            return "> " + author + ": " + body;
        }

        /**
         * Returns attachmentUrl unchanged if it is absolute, or joins it to the fixed service
         * host, adding a slash only when it has none. With no URL, it builds the room attachment
         * download path. It returns "" when neither is possible.
         */
        public String resolvedAttachmentUrl(String selectedRoomToken) {
            if (attachmentUrl != null && !attachmentUrl.isEmpty()) {
                if (attachmentUrl.startsWith("http://") || attachmentUrl.startsWith("https://")) {
                    return attachmentUrl;
                }
                if (attachmentUrl.startsWith("/")) {
                    return "https://chat.app.example" + attachmentUrl;
                }
                return "https://chat.app.example/" + attachmentUrl;
            }
            // The message's own room token wins over the currently selected room passed in by the
            // caller.
            String token = roomToken != null && !roomToken.isEmpty() ? roomToken : selectedRoomToken;
            if (token != null && !token.isEmpty() && attachmentId != null && !attachmentId.isEmpty()) {
                // The file name defaults to "file" and is URI-encoded with Uri.encode, so spaces
                // and non-ASCII chars are safe inside the path.
                String filename = attachmentName == null || attachmentName.isEmpty() ? "file" : attachmentName;
                return "https://chat.app.example/api/rooms/" + token
                        + "/attachments/" + attachmentId + "/" + Uri.encode(filename);
            }
            return "";
        }
    }

    /**
     * Parsed reply from a read-sync call. It is meant to be fed into RoomInfo.applyReadMonotonic.
     */
    public static final class ReadSyncResult {
        public boolean ok = false;
        public String roomToken = "";
        public long lastReadMsgId = 0;
        public int unreadCount = 0;
    }

    /**
     * Null gives a result with ok false. Missing fields give 0 or "", and a negative unread count
     * becomes 0.
     */
    public static ReadSyncResult parseReadSyncJson(JSONObject root) {
        ReadSyncResult result = new ReadSyncResult();
        if (root == null) {
            return result;
        }
        result.ok = root.optBoolean("ok", false);
        result.roomToken = root.optString("room_token", "");
        result.lastReadMsgId = root.optLong("last_read_msg_id", 0);
        result.unreadCount = Math.max(0, root.optInt("unread_count", 0));
        return result;
    }

    /**
     * Null gives an empty RoomInfo, whose empty token makes parseRoomsArray skip it.
     */
    public static RoomInfo parseRoomJson(JSONObject o) {
        RoomInfo r = new RoomInfo();
        if (o == null) {
            return r;
        }
        // Each field tries its main key and then a legacy alternative, such as room_token,
        // room_name or last_message_preview. The alternative is used only when the main key is
        // absent.
        r.token = o.optString("token", o.optString("room_token", ""));
        r.name = o.optString("name", o.optString("room_name", ""));
        String botRaw = o.optString("bot_name", "").trim();
        r.botName = botRaw;
        r.customerName = o.optString("customer_name", "");
        r.customerPhone = o.optString("customer_phone", "");
        r.lastPreview = o.optString("last_preview", o.optString("last_message_preview", ""));
        // updated_at stands in for the last message time when the room has no last_message_at.
        r.lastMessageAt = o.optString("last_message_at", o.optString("updated_at", ""));
        r.lastSenderName = o.optString("last_sender_name", "");
        r.lastSenderRole = o.optString("last_sender_role", "");
        r.lastSenderId = o.optString("last_sender_id", "");
        r.lastMessageId = o.optLong("last_message_id", 0);
        r.lastReadMsgId = o.optLong("last_read_msg_id", 0);
        r.messageCount = o.optInt("message_count", 0);
        // Reads unread_count when the key exists, even if it holds 0, and only falls back to
        // unread when it is missing.
        r.unreadCount = o.optInt(o.has("unread_count") ? "unread_count" : "unread", 0);
        r.unreadCount = Math.max(0, r.unreadCount);
        r.memberCount = Math.max(0, o.optInt("member_count", 0));
        r.onlineCount = Math.max(0, o.optInt("online_count", 0));
        // Records whether is_frequent was sent at all, so isFrequentEffective can tell "false"
        // apart from "absent".
        r.hasIsFrequentField = o.has("is_frequent");
        r.isFrequent = o.optBoolean("is_frequent", false);
        r.archived = o.optBoolean("archived", false);
        return r;
    }

    /**
     * Skips non-object entries and rooms without a token, keeping the array order. Null input
     * gives an empty list.
     */
    public static List<RoomInfo> parseRoomsArray(JSONArray arr) {
        List<RoomInfo> rooms = new ArrayList<>();
        if (arr == null) {
            return rooms;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            RoomInfo info = parseRoomJson(o);
            if (!info.token.isEmpty()) {
                rooms.add(info);
            }
        }
        return rooms;
    }

    /**
     * The room token falls back to the caller's room when the message omits room_token. A null
     * fallback becomes "".
     */
    public static ChatMessage parseMessageJson(JSONObject o, String fallbackRoomToken) {
        ChatMessage m = new ChatMessage();
        if (o == null) {
            return m;
        }
        m.id = o.optLong("id", 0);
        m.roomToken = o.optString("room_token",
                fallbackRoomToken == null ? "" : fallbackRoomToken);
        m.senderRole = o.optString("sender_role", "");
        m.msgType = o.optString("msg_type", "");
        String visibility = o.optString("visibility", ChatMessage.VISIBILITY_PUBLIC);
        // Trims visibility and maps blank values to public. Unknown non-blank values are kept as
        // they are.
        m.visibility = visibility == null || visibility.trim().isEmpty()
                ? ChatMessage.VISIBILITY_PUBLIC
                : visibility.trim();
        m.senderName = o.optString("sender_name", "");
        m.senderId = o.optString("sender_id", "");
        m.content = o.optString("content", "");
        m.attachmentId = o.optString("attachment_id", "");
        m.attachmentName = o.optString("attachment_name", "");
        // MIME comes from attachment_mime, with attachment_content_type as a fallback key.
        m.attachmentMime = o.optString("attachment_mime",
                o.optString("attachment_content_type", ""));
        m.attachmentSize = o.optLong("attachment_size", 0);
        m.attachmentUrl = o.optString("attachment_url", "");
        m.createdAt = o.optString("created_at", "");
        // The reply target comes from reply_to_id, with refer_msg_id as a fallback key, and is 0
        // when both are absent.
        m.replyToId = o.optLong("reply_to_id", o.optLong("refer_msg_id", 0));
        return m;
    }

    /**
     * Per-tab room and unread totals from summarizeRoomTabs. allCount always equals frequentCount
     * plus infrequentCount.
     */
    public static final class RoomTabSummary {
        public int allCount;
        public int allUnread;
        public int frequentCount;
        public int frequentUnread;
        public int infrequentCount;
        public int infrequentUnread;
    }

    /**
     * Uses the same skip and classification rules as partitionRooms and filterRoomsForTab, so the
     * badge numbers match what each tab lists. Negative unread counts add 0.
     */
    public static RoomTabSummary summarizeRoomTabs(List<RoomInfo> all, Set<String> localFrequentTokens) {
        RoomTabSummary summary = new RoomTabSummary();
        if (all == null) {
            return summary;
        }
        for (RoomInfo room : all) {
            if (room == null || room.archived) {
                continue;
            }
            int unread = Math.max(0, room.unreadCount);
            summary.allCount++;
            summary.allUnread += unread;
            if (room.isFrequentEffective(localFrequentTokens)) {
                summary.frequentCount++;
                summary.frequentUnread += unread;
            } else {
                summary.infrequentCount++;
                summary.infrequentUnread += unread;
            }
        }
        return summary;
    }

    /**
     * Applies the tab filter first and then a case-insensitive substring search.
     */
    public static List<RoomInfo> filterRoomsForTab(List<RoomInfo> all,
            Set<String> localFrequentTokens,
            int tabIndex,
            String searchQuery) {
        List<RoomInfo> out = new ArrayList<>();
        if (all == null) {
            return out;
        }
        // A blank or null query disables the search and keeps every room left by the tab filter.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        for (RoomInfo room : all) {
            if (room == null || room.archived) {
                continue;
            }
            boolean frequent = room.isFrequentEffective(localFrequentTokens);
            if (tabIndex == TAB_FREQUENT && !frequent) {
                continue;
            }
            if (tabIndex == TAB_INFREQUENT && frequent) {
                continue;
            }
            if (!q.isEmpty()) {
                // The search text joins display name, customer name, phone and the rendered
                // preview. Matches against the sender prefix added by displayPreview are therefore
                // possible.
                String hay = (room.displayName() + " " + room.customerName + " "
                        + room.customerPhone + " " + room.displayPreview()).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) {
                    continue;
                }
            }
            out.add(room);
        }
        return out;
    }

    /**
     * Outcome of an SMS code request. code and errorCode hold the same server code.
     */
    public static final class SmsSendResult {
        public boolean ok = false;
        public int httpStatus = 0;
        public int cooldownSeconds = 0;
        public int expiresIn = 0;
        public int retryAfter = 0;
        public String phoneMasked = "";
        public String code = "";
        public String reason = "";
        public String errorCode = "";
        public String errorMessage = "";

        /**
         * retry_after wins after a success or a cooldown error code (any case). Otherwise a
         * success uses cooldownSeconds or 60, and any other failure gives 0, so no countdown is
         * shown.
         */
        public int effectiveCooldownSeconds() {
            if (retryAfter > 0 && (ok || "SMS_COOLDOWN".equalsIgnoreCase(errorCode))) {
                return retryAfter;
            }
            if (ok) {
                return cooldownSeconds > 0 ? cooldownSeconds : 60;
            }
            return 0;
        }
    }

    /**
     * Success needs a 2xx status and a body whose ok field is not false. A missing ok counts as
     * true.
     */
    public static SmsSendResult parseSmsSendResult(int httpStatus, String body) {
        SmsSendResult result = new SmsSendResult();
        result.httpStatus = httpStatus;
        boolean httpOk = httpStatus >= 200 && httpStatus < 300;
        try {
            // An empty or non-JSON body throws here. The catch then trusts the HTTP status alone
            // and leaves the other fields at their defaults.
            JSONObject root = new JSONObject(body != null ? body : "");
            result.ok = httpOk && root.optBoolean("ok", true);
            // The cooldown defaults to 60 only on success. expiresIn below defaults to 300 either
            // way.
            result.cooldownSeconds = root.optInt("cooldown_seconds", result.ok ? 60 : 0);
            result.expiresIn = root.optInt("expires_in", 300);
            result.retryAfter = root.optInt("retry_after", 0);
            result.phoneMasked = root.optString("phone_masked", "");
            result.code = root.optString("code", "").trim();
            result.reason = root.optString("reason", "").trim();
            result.errorCode = result.code;
            // The error text comes from error, then message. If both are missing, the fallback
            // after the try block applies.
            result.errorMessage = root.optString("error", root.optString("message", ""));
        } catch (Exception e) {
            result.ok = httpOk;
        }
        // A failure without a server message gets an HTTP-status text. A status of 0 or less is
        // treated as a network failure.
        if (!result.ok && result.errorMessage.isEmpty()) {
            result.errorMessage = httpStatus > 0
                    ? "发送验证码失败 (HTTP " + httpStatus + ")"
                    : "网络异常，发送验证码失败";
        }
        return result;
    }

    /**
     * Login state for either a staff admin or a customer. userRooms is a final list that the login
     * parser adds to.
     */
    public static final class AuthState {
        public boolean authenticated = false;
        public boolean isAdmin = false;
        public boolean needNickname = false;
        public boolean offlineCached = false;
        public String staffName = "";
        public String userId = "";
        public String phone = "";
        public String phoneMasked = "";
        public String nickname = "";
        public final List<RoomInfo> userRooms = new ArrayList<>();

        /**
         * The account key comes from LocalSyncPolicy.resolveAccountKey using the role flag and
         * identity fields.
         */
        public String accountKey() {
            return LocalSyncPolicy.resolveAccountKey(isAdmin, staffName, userId, phoneMasked);
        }

        /**
         * Staff show a staff label with their name, or a generic staff label. Customers show
         * nickname, then masked phone, then raw phone, then a generic label.
         */
        public String displayIdentity() {
            if (isAdmin) {
                if (staffName != null && !staffName.isEmpty()) {
                    return "客服 · " + staffName;
                }
                return "客服管理员";
            }
            if (nickname != null && !nickname.isEmpty()) {
                return nickname;
            }
            if (phoneMasked != null && !phoneMasked.isEmpty()) {
                return phoneMasked;
            }
            if (phone != null && !phone.isEmpty()) {
                return phone;
            }
            return "客户";
        }

        /**
         * Names that count as mentions of the current user. Staff without a staff name get one
         * fixed default name, and customers with a blank nickname get an empty list.
         */
        public List<String> selfMentionNames() {
            List<String> names = new ArrayList<>();
            if (isAdmin) {
                String staff = staffName == null ? "" : staffName.trim();
                if (!staff.isEmpty()) {
                    names.add(staff);
                } else {
                    names.add("小禾");
                }
            } else {
                String nick = nickname == null ? "" : nickname.trim();
                if (!nick.isEmpty()) {
                    names.add(nick);
                }
            }
            return names;
        }
    }

    /**
     * Outcome of an SMS login. authState is filled only on success.
     */
    public static final class SmsLoginResult {
        public boolean ok = false;
        public int httpStatus = 0;
        public boolean created = false;
        public String role = "user";
        public String sessionToken = "";
        public String errorCode = "";
        public String errorMessage = "";
        public int retryAfter = 0;
        public final AuthState authState = new AuthState();

        public boolean isAdminRole() {
            return "admin".equalsIgnoreCase(role);
        }
    }

    public static final class NicknameUpdateResult {
        public boolean ok = false;
        public int httpStatus = 0;
        public boolean needNickname = false;
        public String nickname = "";
        public String errorMessage = "";
    }

    /**
     * Unlike parseSmsSendResult, an unreadable body always means failure here, even with a 2xx
     * status.
     */
    public static SmsLoginResult parseSmsLoginResult(int httpStatus, String body) {
        SmsLoginResult result = new SmsLoginResult();
        result.httpStatus = httpStatus;
        try {
            boolean httpOk = httpStatus >= 200 && httpStatus < 300;
            JSONObject root = new JSONObject(body != null ? body : "");
            result.ok = httpOk && root.optBoolean("ok", true);
            result.created = root.optBoolean("created", false);
            // A blank or missing role becomes "user", so only an explicit admin role (any case)
            // takes the staff branch.
            result.role = root.optString("role", "user").trim();
            if (result.role.isEmpty()) {
                result.role = "user";
            }
            result.sessionToken = root.optString("session_token", "").trim();
            result.errorCode = root.optString("code", "");
            result.errorMessage = root.optString("error", root.optString("message", ""));
            result.retryAfter = root.optInt("retry_after", 0);
            // Admins take staff_name and phone_masked from the top level. Customers read their
            // identity from the nested user object.
            if (result.ok) {
                result.authState.authenticated = true;
                if (result.isAdminRole()) {
                    result.authState.isAdmin = true;
                    result.authState.needNickname = false;
                    result.authState.staffName = root.optString("staff_name", "");
                    result.authState.phoneMasked = root.optString("phone_masked", "");
                } else {
                    result.authState.isAdmin = false;
                    result.authState.needNickname = root.optBoolean("need_nickname", false);
                    JSONObject user = root.optJSONObject("user");
                    if (user != null) {
                        result.authState.userId = user.optString("user_id", "");
                        result.authState.phone = user.optString("phone", "");
                        result.authState.phoneMasked = user.optString("phone_masked", "");
                        result.authState.nickname = user.optString("nickname", "");
                    }
                    // The top-level phone_masked fills in when the user object is missing or has
                    // none.
                    if (result.authState.phoneMasked.isEmpty()) {
                        result.authState.phoneMasked = root.optString("phone_masked", "");
                    }
                    // Rooms with no token are dropped by parseRoomsArray before they are added.
                    JSONArray rooms = root.optJSONArray("rooms");
                    if (rooms != null) {
                        result.authState.userRooms.addAll(parseRoomsArray(rooms));
                    }
                }
            }
        } catch (Exception e) {
            result.ok = false;
        }
        if (!result.ok && result.errorMessage.isEmpty()) {
            result.errorMessage = httpStatus > 0
                    ? "登录失败 (HTTP " + httpStatus + ")"
                    : "网络异常，登录失败";
        }
        return result;
    }

    /**
     * Like parseSmsSendResult, a parse failure falls back to the HTTP status alone.
     */
    public static NicknameUpdateResult parseNicknameUpdateResult(int httpStatus, String body) {
        NicknameUpdateResult result = new NicknameUpdateResult();
        result.httpStatus = httpStatus;
        boolean httpOk = httpStatus >= 200 && httpStatus < 300;
        try {
            JSONObject root = new JSONObject(body != null ? body : "");
            result.ok = httpOk && root.optBoolean("ok", true);
            // When the server omits need_nickname, it defaults to the opposite of ok, so a failed
            // save still asks for a nickname.
            result.needNickname = root.optBoolean("need_nickname", !result.ok);
            JSONObject user = root.optJSONObject("user");
            if (user != null) {
                result.nickname = user.optString("nickname", "").trim();
            }
            // A blank nickname in the user object falls back to a top-level nickname field.
            if (result.nickname.isEmpty()) {
                result.nickname = root.optString("nickname", "").trim();
            }
            result.errorMessage = root.optString("error", root.optString("message", ""));
        } catch (Exception e) {
            result.ok = httpOk;
        }
        if (!result.ok && result.errorMessage.isEmpty()) {
            result.errorMessage = httpStatus > 0
                    ? "保存昵称失败 (HTTP " + httpStatus + ")"
                    : "网络异常，保存昵称失败";
        }
        return result;
    }
}
