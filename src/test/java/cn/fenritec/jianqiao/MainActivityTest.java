package cn.fenritec.jianqiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as the user drives it, on the stub server: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static int nextPhone = 100;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private android.app.Activity top;

    /** Each test starts signed out: Robolectric resets the prefs, not the CookieManager that mirrors them. */
    @Before
    public void setUp() throws Exception {
        StubApiTest.stub();
        ApiClient.clearSession(ctx);
    }

    /** Stops this test's app and lets its background calls end, so neither reaches the next test's session. */
    @After
    public void tearDown() throws Exception {
        if (controller == null) return;
        controller.pause().stop().destroy();
        activity.io.shutdown();
        activity.io.awaitTermination(20, TimeUnit.SECONDS);
    }

    @Test
    public void startWithoutSessionShowsLogin() throws Exception {
        start(new Intent());
        await(() -> content() instanceof LoginView);
    }

    @Test
    public void smsCodeAndNicknameLandOnTheRoomListAndLogoutEndsTheEventStream() throws Exception {
        start(new Intent());
        await(() -> content() instanceof LoginView);
        String phone = "13700000" + (nextPhone++);
        type("手机号", phone);
        tap("获取验证码");
        String code = await(() -> StubApiTest.stub().lastSmsCode(phone));
        type("验证码", code);
        tap("登录");
        AlertDialog nickname = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        type("", "");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        type("", "小李");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> find("舰桥项目群"));
        ServiceController<ChatPushService> push = startPushService();
        assertTrue(awaitNotification("demo-room-01", "在吗") != null);
        tap("设置");
        await(() -> find("实时在线"));
        tap("退出登录");
        await(() -> content() instanceof LoginView);
        for (Intent next; (next = Shadows.shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            push.withIntent(next).startCommand(0, 2);
        }
        // With no session the push worker waits between polls; while it reads the old stream it does not.
        await(() -> threadsNamed("WebChatPushSSE").stream().anyMatch(t -> t.getState() == Thread.State.TIMED_WAITING));
        assertTrue(StubApiTest.stub().say("demo-room-01", "老王", "有人吗"));
        await(() -> threadsNamed("ForegroundSSE").isEmpty());
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("房间列表加载失败"));
        assertTrue(notificationShowing("有人吗") == null);
        push.destroy();
    }

    @Test
    public void staffPhoneSignsInAsAdminAndSendsAnAdminOnlyMessage() throws Exception {
        start(new Intent());
        type("手机号", "13900000001");
        tap("获取验证码");
        String code = await(() -> StubApiTest.stub().lastSmsCode("13900000001"));
        type("验证码", code);
        tap("登录");
        tap("舰桥项目群");
        assertTrue(activity.auth.isAdmin && ShadowDialog.getLatestDialog() == null);
        tap("🔒 隐身");
        type("隐身发言", "客户看不到这条");
        tap("发送");
        awaitMessage("demo-room-01", m -> m.isAdminOnly() && "客户看不到这条".equals(m.content));
        StubApiTest.signIn(ctx);
        assertTrue(ApiClient.fetchMessages(ctx, "demo-room-01", 50, 0, 0).stream()
                .noneMatch(m -> "客户看不到这条".equals(m.content)));
    }

    @Test
    public void savedSessionOpensRoomsAndPinnedRoomComesFirst() throws Exception {
        signedIn();
        start(new Intent());
        await(() -> find("售后服务")).performLongClick();
        assertTrue(rowTexts().startsWith("📌 售后服务"));
        find("售后服务").performLongClick();
        assertTrue(rowTexts().startsWith("舰桥项目群"));
    }

    @Test
    public void chatSendsAndReceivesMessages() throws Exception {
        signedIn();
        start(new Intent());
        await(() -> find("舰桥项目群")).performClick();
        await(() -> content() instanceof ChatView);
        // A quick pause and resume leaves one event stream, not the old one beside the new.
        controller.pause().resume();
        await(() -> threadsNamed("ForegroundSSE").size() == 1);
        type("发消息", "今天开会吗");
        tap("发送");
        awaitMessage("demo-room-01", m -> "今天开会吗".equals(m.content));
        assertTrue(StubApiTest.stub().say("demo-room-01", "老王", "下午三点开会"));
        await(() -> find("下午三点开会"));
    }

    @Test
    public void pickedFileIsSentToTheRoom() throws Exception {
        signedIn();
        start(new Intent());
        await(() -> find("售后服务")).performClick();
        await(() -> content() instanceof ChatView);
        File file = new File(ctx.getCacheDir(), "报价单.txt");
        Files.write(file.toPath(), "单价 12 元".getBytes(StandardCharsets.UTF_8));
        java.lang.reflect.Field plus = ChatView.class.getDeclaredField("plusBtn");
        plus.setAccessible(true);
        ((View) plus.get(content())).performClick();
        tap("文件");
        Intent asked = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        awaitMessage("demo-room-02", m -> "报价单.txt".equals(m.attachmentName));
    }

    @Test
    public void notificationLinkOpensItsRoom() throws Exception {
        signedIn();
        start(new Intent().putExtra("extra_target_url", "https://app.example/r/demo-room-02"));
        await(() -> content() instanceof ChatView);
        assertEquals("demo-room-02", AppState.activeRoomToken);
    }

    @Test
    public void settingsAnswerThenLogOut() throws Exception {
        signedIn();
        start(new Intent());
        tap("设置");
        await(() -> content() instanceof ConfigView);
        // No push service runs here, so the channel row does not claim to be online.
        assertTrue(find("未连接") != null);
        tap("检查版本更新");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已是最新版本"));
        StubApiTest.stub().release(BuildConfig.VERSION_CODE + 1, "9.9.9");
        try {
            tap("检查版本更新");
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("发现新版本 v9.9.9"));
        } finally {
            StubApiTest.stub().release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME);
        }
        activity.onBackPressed();
        assertFalse(content() instanceof ConfigView);
        tap("设置");
        tap("退出登录");
        await(() -> content() instanceof LoginView);
        assertFalse(ApiClient.fetchAuthStateDetailed(ctx).state.authenticated);
    }

    @Test
    public void sharedTextAndFilesArriveInThePickedRoom() throws Exception {
        signedIn();
        ArrayList<Uri> files = new ArrayList<>();
        for (String name : new String[] {"甲.txt", "乙.txt"}) {
            File f = new File("target", name).getAbsoluteFile();
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            files.add(Uri.fromFile(f));
        }
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files).putExtra(Intent.EXTRA_TEXT, "请查收"));
        await(() -> find("共 2 个文件 + 附带文字"));
        tap("售后服务");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> {
            StringBuilder got = new StringBuilder();
            for (Models.ChatMessage m : ApiClient.fetchMessages(ctx, "demo-room-02", 50, 0, 0)) {
                got.append(m.attachmentName).append(m.content).append(' ');
            }
            return got.toString().contains("甲.txt 乙.txt 请查收");
        });
        await(() -> content() instanceof ChatView);
    }

    @Test
    public void messageNotificationOpensItsRoomAndGoesWhenRead() throws Exception {
        signedIn();
        start(new Intent());
        await(() -> find("售后服务"));
        ServiceController<ChatPushService> push = startPushService();
        Notification shown = awaitNotification("demo-room-02", "请看合同");
        assertTrue(shown != null);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.newIntent(Shadows.shadowOf(shown.contentIntent).getSavedIntent());
        await(() -> "demo-room-02".equals(AppState.activeRoomToken) && content() instanceof ChatView);
        await(() -> Shadows.shadowOf(nm).getAllNotifications().stream().noneMatch(n -> n == shown));
        push.destroy();
    }

    @Test
    public void qrImageSignsTheWebSessionIn() throws Exception {
        File png = new File(ctx.getCacheDir(), "qr.png");
        StubApiTest.stub().createQrLogin(png);
        signedIn();
        start(new Intent());
        tap("设置");
        tap("打开扫码");
        top = Robolectric.buildActivity(QrScanActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        File none = new File(ctx.getCacheDir(), "none.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(none)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        pickQrImage(none);
        await(() -> "未识别到有效二维码".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        pickQrImage(png);
        tap("确认登录");
        await(() -> "已确认授权电脑端登录".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void refusedEventStreamsAreTriedLessAndLessOften() throws Exception {
        Map<String, List<Long>> tries = new ConcurrentHashMap<>();
        // The JVM's client asks this cache first: it answers each event stream 503, as a server that refuses them.
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (!uri.getPath().endsWith("/events")) return null;
                tries.computeIfAbsent(uri.getHost(), h -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis());
                return new Refused();
            }
            @Override public CacheRequest put(URI uri, URLConnection conn) {
                return null;
            }
        });
        try {
            signedIn();
            start(new Intent());
            ServiceController<ChatPushService> push = startPushService();
            // Push service, then the screen's own stream: the third try waits 4 s after the second, not 2 s.
            for (String host : new String[] {"app.example", "chat.fenritec.cn"}) {
                List<Long> at = await(() -> tries.containsKey(host) && tries.get(host).size() >= 3 ? tries.get(host) : null);
                assertTrue(host + " " + at, at.get(2) - at.get(1) > 3000);
            }
            push.destroy();
        } finally {
            ResponseCache.setDefault(null);
        }
    }

    /** A 503 reply with no body. */
    private static final class Refused extends SecureCacheResponse {
        @Override public Map<String, List<String>> getHeaders() {
            Map<String, List<String>> h = new HashMap<>();
            h.put(null, Collections.singletonList("HTTP/1.1 503 Service Unavailable"));
            return h;
        }
        @Override public InputStream getBody() {
            return new ByteArrayInputStream(new byte[0]);
        }
        @Override public String getCipherSuite() {
            return null;
        }
        @Override public List<java.security.cert.Certificate> getLocalCertificateChain() {
            return null;
        }
        @Override public List<java.security.cert.Certificate> getServerCertificateChain() {
            return null;
        }
        @Override public java.security.Principal getPeerPrincipal() {
            return null;
        }
        @Override public java.security.Principal getLocalPrincipal() {
            return null;
        }
    }

    private void pickQrImage(File picked) throws Exception {
        tap("从相册选择二维码");
        Shadows.shadowOf(top).receiveResult(Shadows.shadowOf(top).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private void signedIn() throws Exception {
        StubApiTest.signIn(ctx);
        assertTrue(ApiClient.updateUserNickname(ctx, "小王").ok);
    }

    /** Starts ChatPushService as the system would for the app's first start request. */
    private ServiceController<ChatPushService> startPushService() {
        Intent push = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(ChatPushService.class, push).create().startCommand(0, 1);
    }

    /** The live threads with this name, such as an event stream's worker. */
    private static List<Thread> threadsNamed(String name) {
        List<Thread> named = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) named.add(t);
        }
        return named;
    }

    /** Has the stub say text into room until a notification shows it, or gives null after 20 s. */
    private Notification awaitNotification(String room, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The service's event stream may still be opening, so the message is said again until it tells.
            if (i % 20 == 0) assertTrue(StubApiTest.stub().say(room, "老王", text));
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            Notification shown = notificationShowing(text);
            if (shown != null) return shown;
        }
        return null;
    }

    /** The posted notification whose text holds text, or null. */
    private Notification notificationShowing(String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) return n;
        }
        return null;
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private View content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits until the stub's room holds a message that test accepts. */
    private void awaitMessage(String room, java.util.function.Predicate<Models.ChatMessage> test) throws Exception {
        await(() -> ApiClient.fetchMessages(ctx, room, 50, 0, 0).stream().anyMatch(test));
    }

    /** Runs the main looper until probe gives something other than null or false. */
    private static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T got = probe.call();
            if (got != null && !Boolean.FALSE.equals(got) && !"".equals(got)) return got;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView()
                : (top != null ? top : activity).getWindow().getDecorView();
    }

    /** The shown view whose text (or a field whose hint) is this, else the first that holds it, or null. */
    private View find(String text) {
        return find(root(), text, false);
    }

    private static View find(View root, String text, boolean field) {
        View partial = null;
        for (View v : shown(root)) {
            if (!(v instanceof TextView) || field != v instanceof EditText) continue;
            String s = String.valueOf(field ? ((TextView) v).getHint() : ((TextView) v).getText()).trim();
            if (s.equals(text)) return v;
            if (partial == null && s.contains(text)) partial = v;
        }
        return partial;
    }

    private static java.util.List<View> shown(View v) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private void tap(String text) throws Exception {
        View v = await(() -> find(text));
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private void type(String hint, String text) throws Exception {
        ((EditText) await(() -> find(root(), hint, true))).setText(text);
    }

    /** The room rows under the summary line, in order. */
    private String rowTexts() throws Exception {
        ShadowLooper.idleMainLooper();
        ViewGroup list = (ViewGroup) find("全部 ").getParent();
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < list.getChildCount(); i++) s.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return s.toString();
    }
}
