package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.pelvito.hangzhou.service.RealmService;
import com.pelvito.hangzhou.stubs.DeviceStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

public class PairTest extends AppFlow {
    /**
     * No device in range carries this code at first.
     */
    private static final String UNKNOWN = "ACU99X0009";

    private static void opensPair(MainActivity main) {
        click(main, R.id.img_bluetooth);
        assertEquals(PairActivity.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Bluetooth button with no stored code: PairActivity opens; the scanned code is stored. */
    private static void pairWith(MainActivity main, String code) {
        opensPair(main);
        scan(main, code);
        // The scanned code is stored right away, before any device is found.
        assertEquals(code, RealmService.getHWCode());
    }

    private static boolean alerted(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert may be an old one, so it must still be showing and carry this message.
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }

    private static int battery(MainActivity main) {
        // The battery icon is known only by the resource id its drawable was created from.
        return shadowOf(((ImageView) main.findViewById(R.id.img_battery)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pairsConnectsAndAutoConnectsOnRestart() throws Exception {
        final MainActivity main = loggedIn();
        cloud.setPoints(CODE, 37);
        pairWith(main, CODE);
        // Six commands make up the pairing sequence.
        waitUntil(() -> device.getWrittenCommands().size() >= 6);
        // blue, red, blue, red, all off, then the battery is asked
        assertEquals(Arrays.asList(2, 1, 2, 1, 4, 0), device.getWrittenCommands());
        assertTrue(device.isConnected());
        assertEquals(DeviceStandIn.ADDRESS, RealmService.getDeviceAddress());
        assertEquals("SN-24P-0001", RealmService.getSerial(main));
        assertEquals(37, RealmService.getPoints(main));
        String home = texts(main);
        assertTrue(home, home.contains("已配对") && home.contains("剩余点数:37"));

        // the app is closed and started again: it connects to the stored address by itself
        lifecycle(main).pause().stop().destroy();
        // Destroying home drops the link, so the restart below has to reconnect on its own.
        assertFalse(device.isConnected());
        final MainActivity again = startApp();
        waitUntil(() -> texts(again).contains("已配对"));
        assertTrue(device.isConnected());
    }

    @Test
    public void unknownCodeFindsNoDeviceThenIsRefusedByTheCloud() throws Exception {
        registerMember(EMAIL, PASSWORD, CODE);
        final MainActivity main = startApp();
        click(main, R.id.img_bluetooth);
        // Without a login, the Bluetooth button shows a toast and does not open pairing.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        login(main, EMAIL, PASSWORD);
        // the only device in range carries another code: none is taken, the scan times out
        pairWith(main, UNKNOWN);
        waitUntil(() -> alerted("无法连接蓝牙装置"));
        assertFalse(device.isConnected());
        // When no device was found, no address is stored.
        assertEquals("", RealmService.getDeviceAddress());

        // a device with that code is found and connected, but BLEMatch refuses the code: in a
        // success reply the link drops and the spinner closes, the code kept
        device.release();
        device = new DeviceStandIn(UNKNOWN);
        cloud.setRefusalsInSuccessReplies(true);
        ShadowChoreographer.setPaused(true); // the spinner's frames only as time goes on, or the looper never idles
        click(main, R.id.img_bluetooth);
        waitUntil(() -> ShadowToast.showedToast("unknown device code") && !device.isConnected());
        assertFalse(main.dialog.isShowing());
        // A refusal inside a success reply drops the link but keeps the stored code.
        assertEquals(UNKNOWN, RealmService.getHWCode());
        // in a refusal reply the code and address are cleared as well
        cloud.setRefusalsInSuccessReplies(false);
        click(main, R.id.img_bluetooth);
        // A refusal reply clears the stored code, so the wait polls until it is empty.
        waitUntil(() -> RealmService.getHWCode().isEmpty());
        assertEquals("", RealmService.getDeviceAddress());
        assertFalse(device.isConnected());
        assertTrue(texts(main).contains("装置未连接"));
        // so the next tap starts pairing again, and a code with no device in range is reported
        opensPair(main);
        // The old alert already has the same message, so the wait below needs a newer alert before
        // it can pass.
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        scan(main, CODE);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first && alerted("无法连接蓝牙装置"));
    }

    @Test
    public void storedDeviceOutOfRangeTimesOutOnStart() throws Exception {
        MainActivity main = loggedIn();
        pair(main);
        waitUntil(() -> device.getWrittenCommands().size() >= 6);
        lifecycle(main).pause().stop().destroy();
        device.setInRange(false);
        final MainActivity again = startApp();
        waitUntil(() -> alerted("无法连接蓝牙装置"));
        assertFalse(device.isConnected());
        assertTrue(texts(again).contains("装置未连接"));
        // After the timeout, the stored address stays.
        assertEquals(DeviceStandIn.ADDRESS, RealmService.getDeviceAddress());
    }

    @Test
    public void batteryReplySetsTheIcon() throws Exception {
        final MainActivity main = loggedIn();
        // Levels map to icons as checked here: 133 gives ic_battary_2, 150 gives ic_battary_5 and
        // 120 gives ic_battary_0.
        device.setBatteryLevel(133);
        pair(main);
        waitUntil(() -> battery(main) == R.drawable.ic_battary_2);
        assertTrue(shown(main, R.id.img_battery));
        // home asks again each time it comes back to the front
        device.setBatteryLevel(150);
        // Each return to the front asks the device for its battery again.
        lifecycle(main).pause().resume();
        waitUntil(() -> battery(main) == R.drawable.ic_battary_5);
        device.setBatteryLevel(120);
        lifecycle(main).pause().resume();
        waitUntil(() -> battery(main) == R.drawable.ic_battary_0);
    }

    @Test
    public void redLightTogglesAndDisconnectDropsTheLink() throws Exception {
        MainActivity main = loggedIn();
        pair(main);
        waitUntil(() -> device.getWrittenCommands().size() >= 6);
        click(main, R.id.btnRed);
        click(main, R.id.btnRed);
        // red light, then light off
        assertEquals(Arrays.asList(1, 3), device.getWrittenCommands().subList(6, 8));
        click(main, R.id.btnDisconnect);
        assertFalse(device.isConnected());
        assertTrue(texts(main).contains("装置未连接"));
    }
}
