/*
 * The host's part for a person at the keyboard: starts the stub server (stubs/StubServer.java) and
 * MainActivity under Robolectric, reads typed actions from standard input and prints the texts on
 * screen after each. Not a test: the test command does not run it. Start: see the README.
 * Actions: tap <text> | long <text> | type [<hint>=]<text> | back | wait [seconds] (the app's clock moves with it)
 *   | scroll top|bottom (the list on screen)
 *   | pick <file> (answers the last picker or camera request) | share <mime> <file|text>...
 *   | view <url> | notes | note <n> (taps a notification) | shot <png> | say/qr/release (to the stub) | quit
 */
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import cn.fenritec.jianqiao.UiIcons;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/**
 * Runs as a JUnit test so that Robolectric builds the Android environment. Native graphics lets
 * shot draw real pixels. With the paused looper, nothing posted to the main thread runs until
 * settle or idleMainLooper lets it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppRunner {
    /**
     * Runs the one test through JUnitCore so the runner can start as a plain program. The exit
     * code is 0 only when the test finished without failure; a failing action inside the loop is
     * caught and does not count.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppRunner.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Activities from bottom to top, with MainActivity at index 0. The last entry is treated as
     * the one on screen, and deliver and settle never remove index 0.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * The last start-for-result that left the app, such as a picker or camera request. settle
     * records it and pick answers and clears it.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Used by deliver to hand intents to MainActivity, and by settle to skip intents that would
     * start MainActivity again.
     */
    private ActivityController<cn.fenritec.jianqiao.MainActivity> main;
    /**
     * The toast printed last time, compared by identity so each toast is printed once instead of
     * after every action.
     */
    private CharSequence lastToast;
    /**
     * One controller per service class, so a later start of the same class goes to the existing
     * instance instead of creating a new one.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The stub keeps its files under target/stub and is seeded from stubs/seed.txt. It starts
        // before MainActivity is set up.
        StubServer stub = StubServer.start(new File("target/stub"), new File("stubs/seed.txt"));
        // setup() takes the activity through create, start and resume, so it has a window and
        // views before the first print.
        main = Robolectric.buildActivity(cn.fenritec.jianqiao.MainActivity.class).setup();
        stack.add(main.get());
        // Two seconds, which is 20 steps of 100 ms, let startup work run before the first screen
        // is printed.
        settle(2);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading ends at end of input or at a line that is just quit.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Splits into at most two parts: the action word and the rest. For example, "tap Send
            // now" gives cmd tap and arg "Send now". An empty line reaches act with an empty cmd
            // and is reported as unknown.
            String[] p = line.trim().split("\\s+", 2);
            String arg = p.length > 1 ? p[1] : "";
            try {
                // false means the action changed nothing in the app (for example shot, qr or a
                // failed lookup), so the clock is not moved and the screen is not printed again.
                if (!act(stub, p[0], arg)) continue;
                settle(1);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Performs one action on the top activity or on the dialog over it. It returns true when the
     * app may have changed, so run then moves the clock by one second and prints the screen.
     */
    private boolean act(StubServer stub, String cmd, String arg) throws Exception {
        Activity top = stack.get(stack.size() - 1);
        switch (cmd) {
            case "tap": case "long": {
                View v = find(arg);
                if (v == null) { System.out.println("! no view shows " + arg); return false; }
                // Climbs from the matched view, often a plain TextView, to the nearest ancestor
                // that takes the gesture. It stops at a direct child of an AdapterView, because
                // list rows are tapped through the list.
                while (!(cmd.equals("tap") ? v.isClickable() : v.isLongClickable())
                        && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                    v = (View) v.getParent();
                }
                // A row of a list is tapped with performItemClick, so the list's item listener
                // runs with the row's position. A long press on a row falls through to
                // performLongClick.
                if (v.getParent() instanceof AdapterView && cmd.equals("tap")) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    list.performItemClick(v, list.getPositionForView(v), 0);
                } else if (cmd.equals("tap")) {
                    v.performClick();
                } else {
                    v.performLongClick();
                }
                return true;
            }
            case "type": {
                // "type Name=Ann" targets the last field whose hint contains "Name". "type hello"
                // has no '=' and types into the focused field, or the first field if none has
                // focus.
                int eq = arg.indexOf('=');
                EditText field = null;
                for (View v : views(root())) {
                    if (!(v instanceof EditText)) continue;
                    CharSequence hint = ((EditText) v).getHint();
                    if (eq < 0 ? v.hasFocus() || field == null
                            : hint != null && hint.toString().contains(arg.substring(0, eq))) field = (EditText) v;
                }
                if (field == null) { System.out.println("! no field"); return false; }
                // Focus moves to the typed field, so a later "type" without a hint goes to the
                // same field.
                field.requestFocus();
                field.setText(eq < 0 ? arg : arg.substring(eq + 1));
                return true;
            }
            case "back": {
                // Back closes the latest dialog if it is still showing; otherwise the top activity
                // handles back itself.
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) d.dismiss(); else top.onBackPressed();
                return true;
            }
            // Without a number, waits three seconds. A non-number throws and is printed by run.
            case "wait": settle(arg.isEmpty() ? 3 : Integer.parseInt(arg)); return true;
            case "pick": {
                if (request == null) { System.out.println("! nothing asked for a file"); return false; }
                Intent asked = request.intent;
                // A chooser carries the real request in EXTRA_INTENT, so the camera output Uri is
                // looked for there first, then on the request itself.
                Intent inner = asked.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri output = (inner != null ? inner : asked).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Intent data = null;
                // A camera-style request with an output Uri gets the file's bytes written to that
                // Uri and no result data. Any other request gets the file's Uri as data.
                if (output != null) {
                    try (OutputStream out = top.getContentResolver().openOutputStream(output)) {
                        out.write(Files.readAllBytes(new File(arg).toPath()));
                    }
                } else {
                    data = new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile()));
                }
                // The result is matched to the request by passing back the same intent that was
                // started.
                Shadows.shadowOf(top).receiveResult(asked, Activity.RESULT_OK, data);
                request = null;
                return true;
            }
            case "share": {
                // The first word is the MIME type. Each later word is an attachment if it names an
                // existing file; otherwise it joins the text. For example, "share image/png a.png
                // b.png hi" sends ACTION_SEND_MULTIPLE with two streams and the text "hi".
                String[] s = arg.split("\\s+");
                ArrayList<Uri> files = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                for (int i = 1; i < s.length; i++) {
                    File f = new File(s[i]);
                    if (f.isFile()) files.add(Uri.fromFile(f.getAbsoluteFile()));
                    else text.append(text.length() > 0 ? " " : "").append(s[i]);
                }
                Intent share = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(s[0]);
                if (files.size() > 1) share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                else if (files.size() == 1) share.putExtra(Intent.EXTRA_STREAM, files.get(0));
                if (text.length() > 0) share.putExtra(Intent.EXTRA_TEXT, text.toString());
                deliver(share);
                return true;
            }
            case "scroll": {
                // Takes the first list or scroll view in tree order. Any argument other than top
                // scrolls to the bottom.
                for (View v : views(root())) {
                    if (v instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v;
                        list.setSelection(arg.equals("top") ? 0 : list.getCount() - 1);
                        return true;
                    }
                    if (v instanceof ScrollView) {
                        ((ScrollView) v).fullScroll(arg.equals("top") ? View.FOCUS_UP : View.FOCUS_DOWN);
                        return true;
                    }
                }
                System.out.println("! nothing to scroll");
                return false;
            }
            case "view": deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))); return true;
            case "notes": case "note": {
                // notes prints every posted notification as "[index] title: text". "note n"
                // delivers the content intent of the notification at index n, and an index out of
                // range does nothing.
                List<Notification> all = Shadows.shadowOf((NotificationManager)
                        top.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
                for (int i = 0; i < all.size(); i++) {
                    Notification n = all.get(i);
                    if (cmd.equals("notes")) {
                        System.out.println("[" + i + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    } else if (i == Integer.parseInt(arg) && n.contentIntent != null) {
                        // The PendingIntent's saved intent always goes to MainActivity through
                        // deliver, whatever component it names.
                        deliver(Shadows.shadowOf(n.contentIntent).getSavedIntent());
                    }
                }
                // Only note can change the app; notes just lists.
                return cmd.equals("note");
            }
            case "shot": {
                View v = root();
                // Width and height are at least 1, because a bitmap cannot be created with a zero
                // size before the view is laid out.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                        Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                return false;
            }
            case "say": {
                // Splits into two words and the rest, and a typed \n becomes a line break. Fewer
                // than three parts, or a false answer from the stub, prints the no-room message.
                String[] s = arg.split("\\s+", 3);
                System.out.println(s.length == 3 && stub.say(s[0], s[1], s[2].replace("\\n", "\n")) ? "sent" : "! no such room");
                return true;
            }
            case "qr": System.out.println("QR payload: " + stub.createQrLogin(new File(arg))); return false;
            case "release": {
                // Needs a number and then a word; missing parts throw and are printed by run.
                String[] s = arg.split("\\s+");
                stub.release(Integer.parseInt(s[0]), s[1]);
                return false;
            }
            default: System.out.println("! unknown action " + cmd); return false;
        }
    }

    /** Hands an intent to MainActivity as the system would, bringing it to the front. */
    private void deliver(Intent intent) {
        while (stack.size() > 1) stack.remove(stack.size() - 1).finish();
        // Only MainActivity is left on the stack at this point, so root() and print() show the
        // activity that receives the intent.
        main.newIntent(intent);
    }

    /** Runs the main looper and background work; starts what the app asked the system to start. */
    private void settle(int seconds) throws Exception {
        // Each step sleeps 100 ms of real time for background threads and moves the main looper
        // clock by 100 ms. For example, settle(3) makes 30 steps, 3 seconds in both.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Taken before any new activity is pushed, because started activities and requests are
        // recorded on the activity that started them.
        Activity top = stack.get(stack.size() - 1);
        // Drains every started service. Intents without a component are skipped, because no class
        // can be built from them.
        for (Intent s; (s = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (s.getComponent() == null) continue;
            Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
            // As on a device, a running service gets each later start command itself.
            ServiceController<? extends Service> running = services.get(c);
            // The first start creates the service and sends onStartCommand with flags 0 and start
            // id 1. Later starts go to the same controller with the new intent.
            if (running == null) services.put(c, Robolectric.buildService(c, s).create().startCommand(0, 1));
            else running.withIntent(s).startCommand(0, 1);
        }
        // Peeked before the loop, because getNextStartedActivity consumes the queue. It is kept
        // only if an intent that leaves the app follows.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(top).peekNextStartedActivityForResult();
        for (Intent next; (next = Shadows.shadowOf(top).getNextStartedActivity()) != null; ) {
            // Activities of the app's own package are built and pushed, except MainActivity, which
            // already exists. Anything else is printed as a system request with its action, type
            // and data.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                if (next.getComponent().getClassName().equals(main.get().getClass().getName())) continue;
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(c, next).setup().get());
            } else {
                if (asked != null) request = asked;
                System.out.println("[system] " + next.getAction() + " " + next.getType()
                        + (next.getData() != null ? " " + next.getData() : ""));
            }
        }
        // Finished activities on top are popped and their result is passed to the one below, as
        // for startActivityForResult. receiveResult throws when the popped activity was not
        // started for a result, and that is ignored.
        while (stack.size() > 1 && stack.get(stack.size() - 1).isFinishing()) {
            Activity done = stack.remove(stack.size() - 1);
            ShadowActivity shadow = Shadows.shadowOf(done);
            try {
                Shadows.shadowOf(stack.get(stack.size() - 1))
                        .receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            } catch (RuntimeException notForResult) {
                // it was started without asking for a result
            }
        }
        // Runs whatever the new activities, services and results posted before the screen is
        // printed.
        ShadowLooper.idleMainLooper();
        print();
    }

    /**
     * A showing dialog covers the activity, so its window is searched and printed instead.
     */
    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return stack.get(stack.size() - 1).getWindow().getDecorView();
    }

    /** The view showing exactly this text (a clickable one first), else the first that holds it. */
    private View find(String text) {
        // An exact match on a clickable view wins at once. Otherwise the first exact match is
        // used, then the first label that contains the text. Labels are trimmed, and empty labels
        // are skipped.
        View exact = null;
        View partial = null;
        for (View v : views(root())) {
            String t = label(v).trim();
            if (t.isEmpty()) continue;
            if (t.equals(text) && v.isClickable()) return v;
            if (exact == null && t.equals(text)) exact = v;
            if (partial == null && t.contains(text)) partial = v;
        }
        return exact != null ? exact : partial;
    }

    /** A view's text, else its description, else the name of the icon it draws, as <ICON_...>. */
    private static String label(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v.getContentDescription() != null) return v.getContentDescription().toString();
        if (v instanceof ImageView) return "<image>";
        // Icon views draw without text, so the private iconType is read by reflection and matched
        // to a public ICON_ constant of UiIcons with the same int value.
        if (!(v instanceof UiIcons.IconView)) return "";
        try {
            Field type = UiIcons.IconView.class.getDeclaredField("iconType");
            type.setAccessible(true);
            for (Field f : UiIcons.class.getFields()) {
                if (f.getName().startsWith("ICON_") && f.getInt(null) == type.getInt(v)) return "<" + f.getName() + ">";
            }
        } catch (ReflectiveOperationException e) {
            // an icon without a known name is not labelled
        }
        return "";
    }

    private static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE is left out together with all of its children. The rest
        // are listed depth-first, each parent before its children.
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private void print() {
        // The header names the top activity's class. Text views get one line each, fields are
        // shown as [hint: text], and other labelled views are written inline, each followed by a
        // space.
        StringBuilder screen = new StringBuilder("----- " + stack.get(stack.size() - 1).getClass().getSimpleName() + "\n");
        for (View v : views(root())) {
            if (!(v instanceof TextView)) {
                if (!label(v).isEmpty()) screen.append(label(v)).append(' ');
                continue;
            }
            TextView t = (TextView) v;
            if (v instanceof EditText) {
                screen.append("[").append(t.getHint() != null ? t.getHint() : "").append(": ").append(t.getText()).append("]\n");
            } else if (t.getText().length() > 0) {
                screen.append(t.getText()).append('\n');
            }
        }
        // Ends the screen with a newline even when it closes with inline labels.
        if (screen.charAt(screen.length() - 1) != '\n') screen.append('\n');
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed only when the latest toast object differs from the one seen at the
        // previous print.
        if (toast != null && toast != lastToast) screen.append("(toast) ").append(toast).append('\n');
        lastToast = toast;
        System.out.print(screen);
        System.out.flush();
    }
}
