/*
 * Keeps a per-account SQLite cache of chat rooms, messages and per-room sync bounds, plus an
 * outbox folder of staged attachment files. Every database method is synchronized on the one
 * shared instance, swallows all errors, and does nothing or returns empty or default results when
 * a key is null or empty. Messages share one table keyed by account, room and a row key:
 * "s:<server id>" for server-confirmed rows and "l:<local id>" for outgoing ones. An outgoing
 * message is written with upsertLocalMessage, moves between the sending and failed states, and is
 * finally swapped for its server row by replaceLocalWithServerMessage. Each server insert widens
 * the room's recorded max and min server ids, which getSyncMeta returns for incremental sync and
 * older-history paging.
 */
package cn.fenritec.jianqiao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalCacheDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "jianqiao_local_cache.db";
    /**
     * Raising this value runs onUpgrade. Only the step from 1 to 2 keeps existing data; every
     * other path drops and rebuilds all three tables.
     */
    private static final int DB_VERSION = 2;

    private static final String TABLE_ROOMS = "cached_rooms";
    private static final String TABLE_MESSAGES = "cached_messages";
    private static final String TABLE_SYNC_META = "room_sync_meta";

    /**
     * Volatile, so the unlocked first check in getInstance never sees a partly built instance.
     */
    private static volatile LocalCacheDb INSTANCE;

    /**
     * In-memory copy of one room_sync_meta row. The defaults match the column defaults and are
     * what getSyncMeta returns when no row exists, so an unseen room reads as max 0, min 0, with
     * more history still to fetch.
     */
    public static final class SyncMeta {
        public long maxServerId = 0L;
        public long minServerId = 0L;
        public boolean hasMoreHistory = true;
        public long lastSyncAt = 0L;
    }

    /**
     * Double-checked lazy creation. The application context is stored rather than the caller's
     * context, so passing an Activity does not keep it alive.
     */
    public static LocalCacheDb getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (LocalCacheDb.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalCacheDb(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    private LocalCacheDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        try {
            // Lets readers run alongside a writer. If the platform rejects the setting, the helper
            // still works in its default journal mode.
            setWriteAheadLoggingEnabled(true);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rooms are keyed by account and token, so one device can cache several accounts side by
        // side. Columns that the mappers always fill are NOT NULL with defaults, so rows written
        // by older code still read back as 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ROOMS + " ("
                + "account_key TEXT NOT NULL,"
                + "token TEXT NOT NULL,"
                + "name TEXT,"
                + "bot_name TEXT,"
                + "customer_name TEXT,"
                + "customer_phone TEXT,"
                + "last_preview TEXT,"
                + "last_message_at TEXT,"
                + "last_sender_name TEXT,"
                + "last_sender_role TEXT,"
                + "last_sender_id TEXT,"
                + "last_message_id INTEGER NOT NULL DEFAULT 0,"
                + "last_read_msg_id INTEGER NOT NULL DEFAULT 0,"
                + "message_count INTEGER NOT NULL DEFAULT 0,"
                + "unread_count INTEGER NOT NULL DEFAULT 0,"
                + "member_count INTEGER NOT NULL DEFAULT 0,"
                + "online_count INTEGER NOT NULL DEFAULT 0,"
                + "has_is_frequent INTEGER NOT NULL DEFAULT 0,"
                + "is_frequent INTEGER NOT NULL DEFAULT 0,"
                + "archived INTEGER NOT NULL DEFAULT 0,"
                + "sort_order INTEGER NOT NULL DEFAULT 0,"
                + "updated_at_ms INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (account_key, token)"
                + ")");

        // row_key, not server_id, is in the primary key. A server row and a local row for the same
        // message can therefore coexist until replaceLocalWithServerMessage removes the local one.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + " ("
                + "account_key TEXT NOT NULL,"
                + "room_token TEXT NOT NULL,"
                + "row_key TEXT NOT NULL,"
                + "server_id INTEGER NOT NULL DEFAULT 0,"
                + "local_id TEXT NOT NULL DEFAULT '',"
                + "send_state INTEGER NOT NULL DEFAULT 0,"
                + "sender_role TEXT,"
                + "msg_type TEXT,"
                + "visibility TEXT NOT NULL DEFAULT 'public',"
                + "sender_name TEXT,"
                + "sender_id TEXT,"
                + "content TEXT,"
                + "attachment_id TEXT,"
                + "attachment_name TEXT,"
                + "attachment_mime TEXT,"
                + "attachment_size INTEGER NOT NULL DEFAULT 0,"
                + "attachment_url TEXT,"
                + "local_attachment_path TEXT,"
                + "fail_reason TEXT,"
                + "created_at TEXT,"
                + "created_ts_ms INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (account_key, room_token, row_key)"
                + ")");

        // Its column order matches the filters and sort in loadLatestMessages and
        // loadOlderServerMessages: account, room, send_state equal to 0, then a server_id range or
        // order.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_cached_messages_room_server ON " + TABLE_MESSAGES
                + " (account_key, room_token, send_state, server_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_cached_messages_local ON " + TABLE_MESSAGES
                + " (account_key, local_id)");

        // One row per account and room, written only through updateSyncMetaLocked.
        // has_more_history defaults to 1, so paging stays allowed until told otherwise.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SYNC_META + " ("
                + "account_key TEXT NOT NULL,"
                + "room_token TEXT NOT NULL,"
                + "max_server_id INTEGER NOT NULL DEFAULT 0,"
                + "min_server_id INTEGER NOT NULL DEFAULT 0,"
                + "has_more_history INTEGER NOT NULL DEFAULT 1,"
                + "last_sync_at INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (account_key, room_token)"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from version 1 adds the visibility column and returns, keeping the cached data. If
        // the ALTER throws, for example because the column already exists, control falls through
        // to the full drop and rebuild below, which empties the cache.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN visibility TEXT NOT NULL DEFAULT 'public'");
                return;
            } catch (Throwable ignored) {
            }
        }
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROOMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC_META);
        onCreate(db);
    }

    /**
     * Makes the account's room list match the given list exactly: it deletes every cached room for
     * the account, then inserts the new ones inside one transaction.
     */
    public synchronized void replaceRooms(String accountKey, List<Models.RoomInfo> rooms) {
        // A null list is ignored, but an empty list still runs and clears all of the account's
        // rooms.
        if (accountKey == null || accountKey.isEmpty() || rooms == null) return;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.delete(TABLE_ROOMS, "account_key = ?", new String[]{accountKey});
            long nowMs = System.currentTimeMillis();
            // The list index becomes sort_order, so loadRooms returns the same order. Skipped
            // entries still use up an index; for [A, null, C], A gets 0 and C gets 2.
            for (int i = 0; i < rooms.size(); i++) {
                Models.RoomInfo room = rooms.get(i);
                if (room == null || room.token == null || room.token.isEmpty()) continue;
                ContentValues values = toRoomValues(accountKey, room, i, nowMs);
                db.insertWithOnConflict(TABLE_ROOMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // If anything above throws, this line is never reached, so endTransaction rolls back
            // and the previous room list survives intact.
            db.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            try {
                // Guards against db being null when getWritableDatabase itself failed, and against
                // ending a transaction that never began.
                if (db != null && db.inTransaction()) db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes or replaces a single room and always gives it sort_order 0, which puts it level with
     * the first room of the last full replace. For [A, B, C] followed by upsertRoom(C), A and C
     * both have 0 and last_message_id DESC decides which comes first.
     */
    public synchronized void upsertRoom(String accountKey, Models.RoomInfo room) {
        if (accountKey == null || accountKey.isEmpty() || room == null || room.token == null || room.token.isEmpty()) return;
        try {
            getWritableDatabase().insertWithOnConflict(TABLE_ROOMS,
                    null,
                    toRoomValues(accountKey, room, 0, System.currentTimeMillis()),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds RoomInfo objects in cached order. sort_order and updated_at_ms are used only for
     * ordering or bookkeeping and are not copied back. On any read error the rooms gathered so far
     * are returned.
     */
    public synchronized List<Models.RoomInfo> loadRooms(String accountKey) {
        ArrayList<Models.RoomInfo> rooms = new ArrayList<>();
        if (accountKey == null || accountKey.isEmpty()) return rooms;
        try (Cursor cursor = getReadableDatabase().query(TABLE_ROOMS,
                null,
                "account_key = ?",
                new String[]{accountKey},
                null,
                null,
                "sort_order ASC, last_message_id DESC")) {
            while (cursor.moveToNext()) {
                Models.RoomInfo room = new Models.RoomInfo();
                room.token = optStr(cursor, "token");
                room.name = optStr(cursor, "name");
                room.botName = optStr(cursor, "bot_name");
                room.customerName = optStr(cursor, "customer_name");
                room.customerPhone = optStr(cursor, "customer_phone");
                room.lastPreview = optStr(cursor, "last_preview");
                room.lastMessageAt = optStr(cursor, "last_message_at");
                room.lastSenderName = optStr(cursor, "last_sender_name");
                room.lastSenderRole = optStr(cursor, "last_sender_role");
                room.lastSenderId = optStr(cursor, "last_sender_id");
                room.lastMessageId = optLong(cursor, "last_message_id");
                room.lastReadMsgId = optLong(cursor, "last_read_msg_id");
                room.messageCount = optInt(cursor, "message_count");
                room.unreadCount = optInt(cursor, "unread_count");
                room.memberCount = optInt(cursor, "member_count");
                room.onlineCount = optInt(cursor, "online_count");
                room.hasIsFrequentField = optInt(cursor, "has_is_frequent") != 0;
                room.isFrequent = optInt(cursor, "is_frequent") != 0;
                room.archived = optInt(cursor, "archived") != 0;
                rooms.add(room);
            }
        } catch (Throwable ignored) {
        }
        return rooms;
    }

    /**
     * Stores a batch of server-confirmed messages and widens the room's sync bounds in the same
     * transaction, so the bounds never cover ids that were not saved.
     */
    public synchronized void upsertServerMessages(String accountKey, String roomToken, List<Models.ChatMessage> messages) {
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()
                || messages == null || messages.isEmpty()) return;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            long maxServerId = 0L;
            long minServerId = Long.MAX_VALUE;
            for (Models.ChatMessage message : messages) {
                // Rows with no positive id cannot get a server row key and are skipped without
                // stopping the batch.
                if (message == null || message.id <= 0) continue;
                // Mutates the caller's objects: they leave this method marked as sent, with no
                // failure reason, and tied to this room.
                message.roomToken = roomToken;
                // send_state: 0 = sent, 1 = sending, 2 = failed
                message.sendState = Models.ChatMessage.STATE_SENT;
                message.failReason = "";
                // The key "s:<id>" makes re-delivery of the same server message overwrite its row
                // instead of duplicating it.
                ContentValues values = toMessageValues(accountKey, roomToken, serverRowKey(message.id), message);
                db.insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // For ids 105, 98 and 120, max ends at 120 and min at 98. These are merged with
                // the stored bounds and never shrink them.
                if (message.id > maxServerId) maxServerId = message.id;
                if (message.id < minServerId) minServerId = message.id;
            }
            // max stays 0 only when every entry was skipped, and then the sync row is left
            // untouched. The ternary is a second guard for that same case.
            if (maxServerId > 0L) {
                updateSyncMetaLocked(db, accountKey, roomToken, maxServerId, minServerId == Long.MAX_VALUE ? 0L : minServerId, null);
            }
            db.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            try {
                if (db != null && db.inTransaction()) db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Rejects an invalid id early, then delegates. The nested synchronized call re-enters the same
     * monitor.
     */
    public synchronized void upsertServerMessage(String accountKey, String roomToken, Models.ChatMessage message) {
        if (message == null || message.id <= 0) return;
        upsertServerMessages(accountKey, roomToken, Collections.singletonList(message));
    }

    /**
     * Stores an outgoing message under "l:<localId>" with whatever send state and failure reason
     * it carries. Calling it again with the same localId replaces the row.
     */
    public synchronized void upsertLocalMessage(String accountKey, Models.ChatMessage message) {
        if (accountKey == null || accountKey.isEmpty()
                || message == null
                || message.roomToken == null || message.roomToken.isEmpty()
                || message.localId == null || message.localId.isEmpty()) return;
        try {
            getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES,
                    null,
                    toMessageValues(accountKey, message.roomToken, localRowKey(message.localId), message),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Swaps an outgoing row for its confirmed server row in one transaction, so readers see either
     * the local row or the server row, never both and never neither. With a null or id-less
     * serverMessage, only the local row is removed.
     */
    public synchronized void replaceLocalWithServerMessage(String accountKey,
                                                           String roomToken,
                                                           String localId,
                                                           Models.ChatMessage serverMessage) {
        if (accountKey == null || accountKey.isEmpty() || roomToken == null || roomToken.isEmpty()) return;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            if (localId != null && !localId.isEmpty()) {
                db.delete(TABLE_MESSAGES,
                        "account_key = ? AND room_token = ? AND row_key = ?",
                        new String[]{accountKey, roomToken, localRowKey(localId)});
            }
            if (serverMessage != null && serverMessage.id > 0) {
                serverMessage.roomToken = roomToken;
                serverMessage.sendState = Models.ChatMessage.STATE_SENT;
                serverMessage.failReason = "";
                db.insertWithOnConflict(TABLE_MESSAGES,
                        null,
                        toMessageValues(accountKey, roomToken, serverRowKey(serverMessage.id), serverMessage),
                        SQLiteDatabase.CONFLICT_REPLACE);
                // Passing the id as both candidates lets updateSyncMetaLocked raise max or lower
                // min only if this id lies outside the current range.
                updateSyncMetaLocked(db, accountKey, roomToken, serverMessage.id, serverMessage.id, null);
            }
            db.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            try {
                if (db != null && db.inTransaction()) db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Affects only the local row for this localId. State 2 makes loadLatestMessages list it among
     * the pending rows, and a null reason is stored as empty.
     */
    public synchronized void markLocalMessageFailed(String accountKey, String roomToken, String localId, String reason) {
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()
                || localId == null || localId.isEmpty()) return;
        try {
            ContentValues values = new ContentValues();
            values.put("send_state", 2);
            values.put("fail_reason", reason == null ? "" : reason);
            getWritableDatabase().update(TABLE_MESSAGES,
                    values,
                    "account_key = ? AND room_token = ? AND row_key = ?",
                    new String[]{accountKey, roomToken, localRowKey(localId)});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Puts a local row back into state 1, for example before a retry, and clears the failure text.
     * Nothing happens when no such row exists.
     */
    public synchronized void markLocalMessageSending(String accountKey, String roomToken, String localId) {
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()
                || localId == null || localId.isEmpty()) return;
        try {
            ContentValues values = new ContentValues();
            values.put("send_state", 1);
            values.put("fail_reason", "");
            getWritableDatabase().update(TABLE_MESSAGES,
                    values,
                    "account_key = ? AND room_token = ? AND row_key = ?",
                    new String[]{accountKey, roomToken, localRowKey(localId)});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches on the server_id column, not row_key. The positive-id guard matters because local
     * rows store server_id 0, so deleting id 0 would remove every outgoing message in the room.
     */
    public synchronized void deleteMessage(String accountKey, String roomToken, long serverId) {
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()
                || serverId <= 0L) return;
        try {
            getWritableDatabase().delete(TABLE_MESSAGES,
                    "account_key = ? AND room_token = ? AND server_id = ?",
                    new String[]{accountKey, roomToken, String.valueOf(serverId)});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes only the local row. Any staged outbox file must be removed separately with
     * deleteOutboxFileQuietly.
     */
    public synchronized void deleteLocalMessage(String accountKey, String roomToken, String localId) {
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()
                || localId == null || localId.isEmpty()) return;
        try {
            getWritableDatabase().delete(TABLE_MESSAGES,
                    "account_key = ? AND room_token = ? AND row_key = ?",
                    new String[]{accountKey, roomToken, localRowKey(localId)});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns every row still in state 1 into state 2 across all rooms of the account. This covers
     * sends cut off when the process stopped. A null or empty reason is replaced by a fixed
     * default message.
     */
    public synchronized void downgradeAllSendingToFailed(String accountKey, String failReason) {
        if (accountKey == null || accountKey.isEmpty()) return;
        try {
            ContentValues values = new ContentValues();
            values.put("send_state", 2);
            values.put("fail_reason", failReason == null || failReason.isEmpty() ? "发送中断，请点击重试" : failReason);
            getWritableDatabase().update(TABLE_MESSAGES,
                    values,
                    "account_key = ? AND send_state = ?",
                    new String[]{accountKey, String.valueOf(1)});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns one list: the newest sent messages in ascending server id order, followed by every
     * sending or failed message, so outgoing items always appear after the confirmed history.
     */
    public synchronized List<Models.ChatMessage> loadLatestMessages(String accountKey, String roomToken, int limit) {
        ArrayList<Models.ChatMessage> sent = new ArrayList<>();
        ArrayList<Models.ChatMessage> pending = new ArrayList<>();
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()) {
            return sent;
        }

        // A limit of 0 or less still loads one sent message, never an unlimited page.
        int safeLimit = Math.max(1, limit);
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGES,
                null,
                "account_key = ? AND room_token = ? AND send_state = ? AND server_id > 0",
                new String[]{accountKey, roomToken, String.valueOf(0)},
                null,
                null,
                "server_id DESC",
                String.valueOf(safeLimit))) {
            while (cursor.moveToNext()) {
                sent.add(fromMessageCursor(cursor));
            }
        } catch (Throwable ignored) {
        }
        // The query reads newest first so that LIMIT keeps the latest rows. Reversing then gives
        // display order; with limit 2 and ids 7, 8, 9 stored, the result is 8, 9.
        Collections.reverse(sent);

        // Pending rows are not limited and are ordered by created_ts_ms. row_key breaks ties
        // between rows stamped in the same millisecond.
        try (Cursor cursor = db.query(TABLE_MESSAGES,
                null,
                "account_key = ? AND room_token = ? AND send_state != ?",
                new String[]{accountKey, roomToken, String.valueOf(0)},
                null,
                null,
                "created_ts_ms ASC, row_key ASC")) {
            while (cursor.moveToNext()) {
                pending.add(fromMessageCursor(cursor));
            }
        } catch (Throwable ignored) {
        }

        ArrayList<Models.ChatMessage> merged = new ArrayList<>(sent.size() + pending.size());
        merged.addAll(sent);
        merged.addAll(pending);
        return merged;
    }

    /**
     * Loads one older page for scrolling back. For beforeServerId 500, limit 3 and stored ids up
     * to 499, it reads 499, 498, 497 and returns 497, 498, 499. The bound is exclusive and must be
     * positive.
     */
    public synchronized List<Models.ChatMessage> loadOlderServerMessages(String accountKey,
                                                                         String roomToken,
                                                                         long beforeServerId,
                                                                         int limit) {
        ArrayList<Models.ChatMessage> messages = new ArrayList<>();
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()
                || beforeServerId <= 0L) return messages;
        try (Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES,
                null,
                "account_key = ? AND room_token = ? AND send_state = ? AND server_id > 0 AND server_id < ?",
                new String[]{accountKey, roomToken, String.valueOf(0), String.valueOf(beforeServerId)},
                null,
                null,
                "server_id DESC",
                String.valueOf(Math.max(1, limit)))) {
            while (cursor.moveToNext()) {
                messages.add(fromMessageCursor(cursor));
            }
        } catch (Throwable ignored) {
        }
        Collections.reverse(messages);
        return messages;
    }

    /**
     * Returns a fresh SyncMeta every time. Missing keys, a missing row or a read error all give
     * the defaults, so callers never see null.
     */
    public synchronized SyncMeta getSyncMeta(String accountKey, String roomToken) {
        SyncMeta meta = new SyncMeta();
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()) return meta;
        try (Cursor cursor = getReadableDatabase().query(TABLE_SYNC_META,
                null,
                "account_key = ? AND room_token = ?",
                new String[]{accountKey, roomToken},
                null,
                null,
                null,
                "1")) {
            if (cursor.moveToFirst()) {
                meta.maxServerId = optLong(cursor, "max_server_id");
                meta.minServerId = optLong(cursor, "min_server_id");
                meta.hasMoreHistory = optInt(cursor, "has_more_history") != 0;
                meta.lastSyncAt = optLong(cursor, "last_sync_at");
            }
        } catch (Throwable ignored) {
        }
        return meta;
    }

    /**
     * Passes 0 for both bounds, which updateSyncMetaLocked treats as no new id: max stays the
     * larger value and min is kept. Only the flag and last_sync_at change, and a missing row is
     * created with bounds 0.
     */
    public synchronized void updateHasMoreHistory(String accountKey, String roomToken, boolean hasMoreHistory) {
        if (accountKey == null || accountKey.isEmpty()
                || roomToken == null || roomToken.isEmpty()) return;
        try {
            updateSyncMetaLocked(getWritableDatabase(), accountKey, roomToken, 0L, 0L, hasMoreHistory);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Empties all three tables for every account at once, or leaves them unchanged if any delete
     * fails. Outbox files are not touched; clearOutboxDir handles those.
     */
    public synchronized void clearAll() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.delete(TABLE_ROOMS, null, null);
            db.delete(TABLE_MESSAGES, null, null);
            db.delete(TABLE_SYNC_META, null, null);
            db.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            try {
                if (db != null && db.inTransaction()) db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Creates the folder on demand, and the result of mkdirs is not checked. Because it lives in
     * the app cache directory, the system may remove staged files when storage runs low.
     */
    public static File getOutboxDir(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "outbox");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Copies the picked content into the outbox under "<localId>_<cleaned name>", so files for
     * different messages do not collide. A file with the same name is overwritten. The input
     * stream is read to its end but not closed, so closing it is the caller's job. A null stream
     * raises an IOException with a fixed message.
     */
    public static File stageOutboxAttachment(Context context, String localId, String originalName, InputStream inputStream) throws IOException {
        if (inputStream == null) throw new IOException("无法读取所选文件");
        File dir = getOutboxDir(context);
        String safeName = sanitizeFilename(originalName);
        String safeLocalId = localId == null || localId.isEmpty() ? ChatSendStateHelper.generateLocalId() : localId;
        File outFile = new File(dir, safeLocalId + "_" + safeName);
        try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            // read returns -1 at end of stream. Because the buffer is never empty, a read of 0
            // does not occur, and stopping at 0 or less ends the copy cleanly.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        }
        return outFile;
    }

    /**
     * Blank paths are ignored, and only regular files are deleted, so a directory path is left
     * alone. Failures are swallowed.
     */
    public static void deleteOutboxFileQuietly(String localAttachmentPath) {
        if (localAttachmentPath == null || localAttachmentPath.trim().isEmpty()) return;
        try {
            File file = new File(localAttachmentPath);
            if (file.isFile()) file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Deletes only the files directly inside the outbox, not subfolders. It uses the same path as
     * getOutboxDir but does not create the folder when it is absent.
     */
    public static void clearOutboxDir(Context context) {
        if (context == null) return;
        try {
            File dir = new File(context.getApplicationContext().getCacheDir(), "outbox");
            if (!dir.isDirectory()) return;
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f == null || !f.isFile()) continue;
                f.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trims the name, then replaces each run of path separators, characters not allowed in file
     * names, and whitespace with one underscore. "  my file/a.txt " becomes "my_file_a.txt". Names
     * longer than 80 characters keep their last 80, so the extension survives. A blank name
     * becomes "attachment.bin".
     */
    private static String sanitizeFilename(String originalName) {
        String safeName = originalName == null || originalName.trim().isEmpty() ? "attachment.bin" : originalName.trim();
        safeName = safeName.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (safeName.length() > 80) safeName = safeName.substring(safeName.length() - 80);
        return safeName.isEmpty() ? "attachment.bin" : safeName;
    }

    /**
     * Merges new id bounds into the room's sync row, reading the old row first and then rewriting
     * it whole. It must run on the caller's open database. Query errors are not caught here and
     * reach the caller's catch, which rolls back any surrounding transaction.
     */
    private void updateSyncMetaLocked(SQLiteDatabase db,
                                      String accountKey,
                                      String roomToken,
                                      long candidateMaxServerId,
                                      long candidateMinServerId,
                                      Boolean hasMoreHistory) {
        long prevMax = 0L;
        long prevMin = 0L;
        boolean prevHasMore = true;
        try (Cursor cursor = db.query(TABLE_SYNC_META,
                null,
                "account_key = ? AND room_token = ?",
                new String[]{accountKey, roomToken},
                null,
                null,
                null,
                "1")) {
            if (cursor.moveToFirst()) {
                prevMax = optLong(cursor, "max_server_id");
                prevMin = optLong(cursor, "min_server_id");
                prevHasMore = optInt(cursor, "has_more_history") != 0;
            }
        }

        // With a stored max of 100 and a candidate of 120, the new max is 120. A candidate of 0
        // leaves it at 100.
        long nextMax = Math.max(prevMax, candidateMaxServerId);
        long nextMin = prevMin;
        // A stored min of 0 means "unset", so the first positive candidate is taken as it is.
        // After that, min can only go down: stored 50 with candidate 98 stays 50.
        if (candidateMinServerId > 0L) {
            nextMin = prevMin > 0L ? Math.min(prevMin, candidateMinServerId) : candidateMinServerId;
        }
        // A null flag keeps the stored value, so plain message upserts never reset history paging.
        boolean nextHasMore = hasMoreHistory == null ? prevHasMore : hasMoreHistory;

        ContentValues values = new ContentValues();
        values.put("account_key", accountKey);
        values.put("room_token", roomToken);
        values.put("max_server_id", nextMax);
        values.put("min_server_id", nextMin);
        values.put("has_more_history", nextHasMore ? 1 : 0);
        // Refreshed on every merge, including flag-only updates.
        values.put("last_sync_at", System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_SYNC_META, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The "s:" and "l:" prefixes keep server ids and local ids in separate key spaces, so a local
     * id that looks like a number cannot clash with a server row.
     */
    private static String serverRowKey(long serverId) {
        return "s:" + serverId;
    }

    private static String localRowKey(String localId) {
        return "l:" + localId;
    }

    /**
     * Stores null text as empty strings, matching optStr on the way back. The unread, member and
     * online counts are clamped at 0, but message_count is stored as given.
     */
    private static ContentValues toRoomValues(String accountKey, Models.RoomInfo room, int sortOrder, long cachedAtMs) {
        ContentValues values = new ContentValues();
        values.put("account_key", accountKey);
        values.put("token", nonNull(room.token));
        values.put("name", nonNull(room.name));
        values.put("bot_name", nonNull(room.botName));
        values.put("customer_name", nonNull(room.customerName));
        values.put("customer_phone", nonNull(room.customerPhone));
        values.put("last_preview", nonNull(room.lastPreview));
        values.put("last_message_at", nonNull(room.lastMessageAt));
        values.put("last_sender_name", nonNull(room.lastSenderName));
        values.put("last_sender_role", nonNull(room.lastSenderRole));
        values.put("last_sender_id", nonNull(room.lastSenderId));
        values.put("last_message_id", room.lastMessageId);
        values.put("last_read_msg_id", room.lastReadMsgId);
        values.put("message_count", room.messageCount);
        values.put("unread_count", Math.max(0, room.unreadCount));
        values.put("member_count", Math.max(0, room.memberCount));
        values.put("online_count", Math.max(0, room.onlineCount));
        values.put("has_is_frequent", room.hasIsFrequentField ? 1 : 0);
        values.put("is_frequent", room.isFrequent ? 1 : 0);
        values.put("archived", room.archived ? 1 : 0);
        values.put("sort_order", sortOrder);
        values.put("updated_at_ms", cachedAtMs);
        return values;
    }

    /**
     * Shared by the server and local write paths. rowKey decides which kind of row this becomes,
     * and send_state comes straight from the message.
     */
    private static ContentValues toMessageValues(String accountKey,
                                                 String roomToken,
                                                 String rowKey,
                                                 Models.ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("account_key", accountKey);
        values.put("room_token", roomToken);
        values.put("row_key", rowKey);
        // Outgoing messages without a server id store 0. deleteMessage and the sent-message
        // queries rely on that by requiring ids above 0.
        values.put("server_id", Math.max(0L, message.id));
        values.put("local_id", nonNull(message.localId));
        values.put("send_state", message.sendState);
        values.put("sender_role", nonNull(message.senderRole));
        values.put("msg_type", nonNull(message.msgType));
        // Only two values are ever written; any other visibility on the object is stored as
        // "public".
        values.put("visibility", message.isAdminOnly()
                ? "admin_only"
                : "public");
        values.put("sender_name", nonNull(message.senderName));
        values.put("sender_id", nonNull(message.senderId));
        values.put("content", nonNull(message.content));
        values.put("attachment_id", nonNull(message.attachmentId));
        values.put("attachment_name", nonNull(message.attachmentName));
        values.put("attachment_mime", nonNull(message.attachmentMime));
        values.put("attachment_size", Math.max(0L, message.attachmentSize));
        values.put("attachment_url", nonNull(message.attachmentUrl));
        values.put("local_attachment_path", nonNull(message.localAttachmentPath));
        values.put("fail_reason", nonNull(message.failReason));
        values.put("created_at", nonNull(message.createdAt));
        // If the creation time cannot be parsed, the current time is used. Each rewrite of such a
        // row therefore restamps it and can move it within the pending order.
        long createdAtMs = Models.parseIsoTimestampMillis(message.createdAt);
        if (createdAtMs <= 0L) createdAtMs = System.currentTimeMillis();
        values.put("created_ts_ms", createdAtMs);
        return values;
    }

    /**
     * Rebuilds a message from any row of the messages table. row_key and created_ts_ms are not
     * copied back, and visibility read as blank falls back to "public".
     */
    private static Models.ChatMessage fromMessageCursor(Cursor cursor) {
        Models.ChatMessage message = new Models.ChatMessage();
        message.id = optLong(cursor, "server_id");
        message.localId = optStr(cursor, "local_id");
        message.sendState = optInt(cursor, "send_state");
        message.roomToken = optStr(cursor, "room_token");
        message.senderRole = optStr(cursor, "sender_role");
        message.msgType = optStr(cursor, "msg_type");
        String visibility = optStr(cursor, "visibility").trim();
        message.visibility = visibility.isEmpty() ? "public" : visibility;
        message.senderName = optStr(cursor, "sender_name");
        message.senderId = optStr(cursor, "sender_id");
        message.content = optStr(cursor, "content");
        message.attachmentId = optStr(cursor, "attachment_id");
        message.attachmentName = optStr(cursor, "attachment_name");
        message.attachmentMime = optStr(cursor, "attachment_mime");
        message.attachmentSize = optLong(cursor, "attachment_size");
        message.attachmentUrl = optStr(cursor, "attachment_url");
        message.localAttachmentPath = optStr(cursor, "local_attachment_path");
        message.failReason = optStr(cursor, "fail_reason");
        message.createdAt = optStr(cursor, "created_at");
        return message;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * A missing column or SQL NULL becomes "", so cursors over tables that lack a column still map
     * cleanly.
     */
    private static String optStr(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        return (idx < 0 || cursor.isNull(idx)) ? "" : nonNull(cursor.getString(idx));
    }

    /**
     * A missing column or SQL NULL reads as 0, the same value the integer column defaults would
     * give.
     */
    private static long optLong(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        return (idx < 0 || cursor.isNull(idx)) ? 0L : cursor.getLong(idx);
    }

    /**
     * Used for counts and for 0/1 flags, which callers turn into booleans by comparing with 0.
     */
    private static int optInt(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        return (idx < 0 || cursor.isNull(idx)) ? 0 : cursor.getInt(idx);
    }
}
