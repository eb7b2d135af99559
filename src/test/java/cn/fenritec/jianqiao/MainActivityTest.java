package cn.fenritec.jianqiao;

import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithoutSessionShowsLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50 && activity.findViewById(android.R.id.content) != null; i++) {
            ShadowLooper.idleMainLooper();
            View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (content instanceof LoginView) return;
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertTrue("LoginView not shown", false);
    }
}
