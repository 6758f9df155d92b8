/*
 * Tests start-up: EntryActivity measures the screen, stores a height-to-width ratio and chooses
 * its splash background, then MainActivity reads the stored ratio to choose its own background and
 * button margin. Other tests cover home storing the last known and updated locations only while it
 * is alive, and home's back button asking for confirmation before it finishes.
 */
package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvito.hangzhou.service.RealmService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppFlow {

    private static int background(Activity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.iv_background);
        // Resource id of the drawable shown in the background view, compared with the R.drawable
        // constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashStoresRatioAndBackgroundAndHomeFollowsThem() throws Exception {
        // screen (dp at mdpi = pixels), ratio, splash background, home background, home layout's button margin
        Object[][] screens = {
                {"w540dp-h1038dp", "1.92", R.drawable.bg_title_3_3x, R.drawable.bg_home_3x, 48},
                {"w360dp-h640dp", "1.78", R.drawable.bg_title_3_m, R.drawable.bg_home, 32},
                {"w768dp-h1280dp", "1.67", R.drawable.bg_title_3_m, R.drawable.bg_home_m, 24},
                {"w540dp-h1008dp", "1.87", R.drawable.bg_title_3_m, R.drawable.bg_home_m, 40}};
        for (Object[] screen : screens) {
            // At mdpi one dp is one pixel, so the qualifier sizes are the pixel sizes the ratio is
            // computed from.
            RuntimeEnvironment.setQualifiers(screen[0] + "-mdpi");
            Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
            assertEquals(screen[1], RealmService.getRatio());
            assertEquals(screen[2], background(entry));
            // Home is built after the entry screen, so it reads the ratio stored in this round.
            MainActivity main = startApp();
            assertEquals(screen[3], background(main));
            int margin = ((ViewGroup.MarginLayoutParams) main.findViewById(R.id.img_login).getLayoutParams()).topMargin;
            // The screen qualifier serves as the failure message, naming the row that failed.
            assertEquals(screen[0].toString(), screen[4], margin);
        }
        assertTrue(texts(startApp()).contains("登录"));
    }

    @Test
    public void homeStoresTheLastKnownAndUpdatedLocation() throws Exception {
        // Without this grant home could not read any location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location last = new Location(LocationManager.PASSIVE_PROVIDER);
        last.setLatitude(30.25);
        last.setLongitude(120.5);
        // Home reads this passive-provider location when it starts.
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, last);
        MainActivity main = startApp();
        assertEquals("30.25", RealmService.getLatitude());
        assertEquals("120.5", RealmService.getLongitude());

        Location update = new Location(LocationManager.GPS_PROVIDER);
        update.setLatitude(31.0);
        update.setLongitude(121.75);
        // Delivers the fix to registered listeners, and the looper idle runs their callbacks.
        shadowOf(manager).simulateLocation(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31.0", RealmService.getLatitude());
        assertEquals("121.75", RealmService.getLongitude());

        // home closed: it takes no more updates (this one comes after the 2 minutes asked for)
        lifecycle(main).pause().stop().destroy();
        update.setLatitude(32.5);
        // Moves the fix 180 s later, more than the 2 minutes asked for, so it would reach any
        // listener still registered. The latitude staying at 31.0 shows home unregistered when it
        // was destroyed.
        update.setElapsedRealtimeNanos(update.getElapsedRealtimeNanos() + 180_000_000_000L);
        shadowOf(manager).simulateLocation(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31.0", RealmService.getLatitude());
    }

    @Test
    public void backOnHomeAsksBeforeLeaving() throws Exception {
        MainActivity main = startApp();
        // Back shows a confirm dialog. Cancel closes it and keeps home, and confirm finishes home.
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertTrue(main.isFinishing());
    }
}
