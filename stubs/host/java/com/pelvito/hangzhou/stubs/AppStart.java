// Start runner (not part of the test suite): starts the app under Robolectric the way Android
// does, with the cloud and device stand-ins up, and prints what the home screen shows.
package com.pelvito.hangzhou.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvito.hangzhou.EntryActivity;
import com.pelvito.hangzhou.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Launches EntryActivity and follows its splash into MainActivity, which it returns. */
    public static MainActivity start() throws InterruptedException {
        Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent next = null;
        for (int waited = 0; next == null && waited < 5000; waited += 100) {
            Thread.sleep(100);
            next = shadowOf(entry).getNextStartedActivity();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The texts of the visible TextViews (buttons included) under a view, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void run() throws Exception {
        CloudService cloud = new CloudService();
        cloud.start();
        new DeviceStandIn("ACU24P0001");
        MainActivity main = start();
        System.out.println("Home screen:\n" + visibleTexts(main.getWindow().getDecorView()));
        cloud.stop();
    }
}
