/*
 * Drives ApiClient's network calls against one in-process StubServer over HTTPS. stub() starts the
 * server lazily, once per JVM, and every test calls it in setUp before anything else. signIn
 * registers a fresh phone number through the SMS flow, reading the code from the stub rather than
 * from a text message. Each test therefore signs in as its own user, so SMS cooldowns and per-user
 * read state don't carry over between tests.
 */
package cn.fenritec.jianqiao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

/** ApiClient's own calls against the stub server (stubs/StubServer.java), one job each. */
@RunWith(RobolectricTestRunner.class)
public class StubApiTest {
    /**
     * This field is static so that every test class in the JVM shares one server; a second start
     * would fail because port 443 is already bound.
     */
    private static StubServer stub;
    /**
     * Each call takes the next suffix, giving 11-digit numbers such as 13800000100 that pass the
     * stub's "1 plus ten digits" check; past 999 the number would have twelve digits.
     */
    private static int nextPhone = 100;
    private Context ctx;

    /** One stub per JVM, shared by the tests that need the server. */
    static synchronized StubServer stub() throws Exception {
        // The method is synchronized so that two callers cannot both see null and both try to bind
        // the port.
        if (stub == null) {
            stub = StubServer.start(new File("target/stub"), new File("stubs/seed.txt"));
        }
        return stub;
    }

    /** Signs a new user in through the SMS code the stub printed. */
    static String signIn(Context ctx) throws Exception {
        // A new number avoids the stub's 60-second resend cooldown for a phone that was already
        // used.
        String phone = "13800000" + (nextPhone++);
        assertTrue(ApiClient.sendUserSmsCode(ctx, phone).ok);
        // The empty nickname leaves any existing nickname unchanged.
        Models.SmsLoginResult login = ApiClient.userSmsLogin(ctx, phone, stub().lastSmsCode(phone), "");
        assertTrue(login.errorMessage, login.ok);
        return phone;
    }

    @Before
    public void setUp() throws Exception {
        stub();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void smsSignInChecksTheCodeAndCooldown() throws Exception {
        String phone = "13800000" + (nextPhone++);
        assertTrue(ApiClient.sendUserSmsCode(ctx, phone).ok);
        Models.SmsSendResult again = ApiClient.sendUserSmsCode(ctx, phone);
        assertFalse(again.ok);
        // Resending within the cooldown is refused, and the reply carries the remaining wait in
        // seconds.
        assertTrue(again.retryAfter > 0);
        String code = stub().lastSmsCode(phone);
        // This picks a six-digit code that is guaranteed to differ from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertFalse(ApiClient.userSmsLogin(ctx, phone, wrong, "").ok);
        Models.SmsLoginResult login = ApiClient.userSmsLogin(ctx, phone, code, "");
        assertTrue(login.ok);
        assertTrue(ApiClient.hasAnySession(ctx));
        assertTrue(ApiClient.fetchAuthState(ctx).authenticated);
    }

    @Test
    public void roomsTextsPagingDeleteReadAndMembers() throws Exception {
        signIn(ctx);
        List<Models.RoomInfo> rooms = ApiClient.fetchRooms(ctx, false);
        // The stub keeps rooms in seed order, so the first seeded room comes first.
        assertEquals("demo-room-01", rooms.get(0).token);
        String room = rooms.get(0).token;
        Models.ChatMessage first = ApiClient.sendTextMessage(ctx, room, "第一条", false);
        Models.ChatMessage second = ApiClient.sendTextMessage(ctx, room, "第二条", false, first.id);
        assertEquals(first.id, second.replyToId);
        // With limit 1 and no cursors, the stub returns the newest message.
        List<Models.ChatMessage> latest = ApiClient.fetchMessages(ctx, room, 1, 0, 0);
        assertEquals(second.id, latest.get(0).id);
        // before_id = second.id gives the message just older than it.
        List<Models.ChatMessage> older = ApiClient.fetchMessages(ctx, room, 1, second.id, 0);
        assertEquals("第一条", older.get(0).content);
        // after_id = first.id returns the oldest messages after that id, which here is the reply.
        assertEquals(second.id, ApiClient.fetchMessages(ctx, room, 50, 0, first.id).get(0).id);

        assertTrue(ApiClient.deleteRoomMessage(ctx, room, second.id));
        for (Models.ChatMessage m : ApiClient.fetchMessages(ctx, room, 50, 0, 0)) {
            assertFalse(m.id == second.id && "第二条".equals(m.content));
        }
        // The message is posted as another member, so it counts as unread for the signed-in user
        // until it is marked read.
        assertTrue(stub().say(room, "老王", "收到"));
        long theirs = ApiClient.fetchMessages(ctx, room, 1, 0, 0).get(0).id;
        Models.ReadSyncResult read = ApiClient.markRoomRead(ctx, false, room, theirs);
        assertEquals(theirs, read.lastReadMsgId);
        assertEquals(0, read.unreadCount);
        Models.RoomMembersResult members = ApiClient.fetchRoomMembers(ctx, room);
        assertTrue(members.ok);
        // The count includes at least the signed-in user and 老王, because the stub adds every new
        // user to every room.
        assertTrue(members.totalCount >= 2);
        // The stub answers 404 for an unknown room, and ApiClient turns that into null.
        assertNull(ApiClient.markRoomRead(ctx, false, "no-such-room", 1));
    }

    @Test
    public void fileUploadComesBackByteForByte() throws Exception {
        signIn(ctx);
        // The non-ASCII file name checks that the name survives the multipart upload and the URL
        // encoding intact.
        File file = new File(ctx.getCacheDir(), "报告.csv");
        byte[] bytes = "名称,数量\n苹果,3\n".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        Models.ChatMessage sent =
                ApiClient.sendFileMessage(ctx, "demo-room-02", file.getName(), "text/csv", file, false);
        assertEquals("报告.csv", sent.attachmentName);
        assertArrayEquals(bytes, ApiClient.fetchBytes(ctx, sent.resolvedAttachmentUrl("demo-room-02")));
    }

    @Test
    public void qrSignInOfAWebSession() throws Exception {
        signIn(ctx);
        String payload = stub().createQrLogin(new File("target/stub/qr.png"));
        String qrId = QrLoginContract.parseQrLoginId(payload);
        // Confirming before scanning is refused, because the sign-in is still pending.
        assertFalse(ApiClient.qrConfirm(ctx, qrId, true).ok);
        QrLoginContract.QrScanResult scan = ApiClient.qrScan(ctx, qrId, "");
        assertTrue(scan.errorMessage, scan.ok);
        assertTrue(ApiClient.qrConfirm(ctx, qrId, true).ok);
        // The first scan moved the sign-in out of pending, so a second scan is rejected.
        assertFalse(ApiClient.qrScan(ctx, qrId, "").ok);
        assertFalse(ApiClient.qrScan(ctx, "unknownqrid00000", "").ok);
    }
}
