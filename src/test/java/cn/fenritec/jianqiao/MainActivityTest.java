package cn.fenritec.jianqiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as the user drives it, on the stub server: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static int nextPhone = 100;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubApiTest.stub();
    }

    @Test
    public void startWithoutSessionShowsLogin() throws Exception {
        start(new Intent());
        await(() -> content() instanceof LoginView);
    }

    @Test
    public void smsCodeAndNicknameLandOnTheRoomList() throws Exception {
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
        type("发消息", "今天开会吗");
        tap("发送");
        await(() -> {
            for (Models.ChatMessage m : ApiClient.fetchMessages(ctx, "demo-room-01", 50, 0, 0)) {
                if ("今天开会吗".equals(m.content)) return true;
            }
            return null;
        });
        assertTrue(StubApiTest.stub().say("demo-room-01", "老王", "下午三点开会"));
        await(() -> find("下午三点开会"));
    }

    @Test
    public void pickedFileIsSentToTheRoom() throws Exception {
        signedIn();
        start(new Intent());
        await(() -> find("售后服务")).performClick();
        await(() -> content() instanceof ChatView);
        java.io.File file = new java.io.File(ctx.getCacheDir(), "报价单.txt");
        java.nio.file.Files.write(file.toPath(), "单价 12 元".getBytes("UTF-8"));
        java.lang.reflect.Field plus = ChatView.class.getDeclaredField("plusBtn");
        plus.setAccessible(true);
        ((View) plus.get(content())).performClick();
        tap("文件");
        Intent asked = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)));
        await(() -> {
            for (Models.ChatMessage m : ApiClient.fetchMessages(ctx, "demo-room-02", 50, 0, 0)) {
                if ("报价单.txt".equals(m.attachmentName)) return true;
            }
            return null;
        });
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
        tap("检查版本更新");
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(BuildConfig.VERSION_NAME));
        activity.onBackPressed();
        assertFalse(content() instanceof ConfigView);
        tap("设置");
        tap("退出登录");
        await(() -> content() instanceof LoginView);
        assertFalse(ApiClient.fetchAuthStateDetailed(ctx).state.authenticated);
    }

    private void signedIn() throws Exception {
        StubApiTest.signIn(ctx);
        assertTrue(ApiClient.updateUserNickname(ctx, "小王").ok);
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private View content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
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
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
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
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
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
