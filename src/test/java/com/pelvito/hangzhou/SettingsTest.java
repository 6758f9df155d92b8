/*
 * Tests the settings screen against a fake cloud and a fake Bluetooth device. open and back
 * reproduce the lifecycle calls a device makes when SettingActivity covers home and later closes,
 * so home's restart and resume code runs just as it would after settings. paired waits until
 * pairing has finished writing, so later tests can count device commands from a known point. Other
 * tests cover the measuring mode choice, updating the user, re-pairing, unpairing, logout, the
 * links, and refusals when no device is bound.
 */
package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelvito.hangzhou.service.RealmService;
import com.pelvito.hangzhou.utility.BluetoothUtility;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppFlow {
    /** Home's settings button; home pauses and stops under SettingActivity, as on a device. */
    static SettingActivity open(MainActivity main) {
        click(main, R.id.img_settings);
        SettingActivity settings = next(main, SettingActivity.class);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping home here is what later lets back() restart and resume it.
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        return settings;
    }

    /** Settings closed: it stops and home comes to the front again. */
    static void back(MainActivity main, SettingActivity settings) {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(settings);
        android.callActivityOnStop(settings);
        android.callActivityOnRestart(main);
        android.callActivityOnStart(main);
        android.callActivityOnResume(main);
        // Runs work posted during home's resume before the caller inspects home.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logged in and paired, the pairing's light sequence and battery request done. */
    private MainActivity paired() throws Exception {
        MainActivity main = loggedIn();
        pair(main);
        // Waiting for command 0 keeps pairing writes out of the counts that later tests take.
        waitUntil(() -> device.getWrittenCommands().contains(0));
        return main;
    }

    private static String alert() {
        // Message of the latest alert; throws if no alert has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void pick(SettingActivity settings, int item) {
        click(settings, R.id.tv_point_setting);
        // Chooses a row of the mode list; row 0 stores 8 and row 1 stores 24.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String browsed(Activity activity, int id) {
        click(activity, id);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void pointSettingStoresAndShowsTheMode() throws Exception {
        SettingActivity settings = open(loggedIn());
        // Before any choice the screen shows mode 8.
        assertEquals("8", settings.tvMeasureMode.getText().toString());
        pick(settings, 1);
        assertEquals(24, RealmService.getMeasureMode());
        assertEquals("24", settings.tvMeasureMode.getText().toString());
        pick(settings, 0);
        assertEquals(8, RealmService.getMeasureMode());
        assertEquals("8", settings.tvMeasureMode.getText().toString());
    }

    @Test
    public void updateUserInfoStoresUserAndPoints() throws Exception {
        MainActivity main = paired();
        // The cloud changes the points after pairing, so the stored value can be 7 only if the
        // update fetched them again.
        cloud.setPoints(CODE, 7);
        SettingActivity settings = open(main);
        click(settings, R.id.tv_update_user);
        waitUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, RealmService.getPoints(settings));
        assertEquals("SN-24P-0001", RealmService.getUserFromRealm().getSerial()); // none at login: bound later
        assertFalse(settings.dialog.isShowing());
    }

    @Test
    public void repairReconnectsTheStoredDevice() throws Exception {
        MainActivity main = paired();
        // Counting the commands written so far lets the sublist below hold only what the repair
        // sent.
        int before = device.getWrittenCommands().size();
        SettingActivity settings = open(main);
        click(settings, R.id.tv_repair);
        waitUntil(() -> "蓝芽连线成功".equals(ShadowToast.getTextOfLatestToast()));
        // blue, red, blue, red, all off: sent on the new link only
        List<Integer> commands = device.getWrittenCommands();
        assertEquals(Arrays.asList(2, 1, 2, 1, 4), commands.subList(before, commands.size()));
        assertTrue(device.isConnected());
        assertFalse(settings.dialog.isShowing());
    }

    @Test
    public void unpairDropsTheLinkAndClearsTheBinding() throws Exception {
        MainActivity main = paired();
        RealmService.setAirValue("512"); // as the air calibration stores it
        SettingActivity settings = open(main);
        click(settings, R.id.tv_logout);
        // Logout is refused while a device is paired: an alert appears, the screen stays, and the
        // login remains.
        assertEquals("请先解除配对", alert());
        assertFalse(settings.isFinishing());
        assertTrue(RealmService.checkLoginStatus());

        click(settings, R.id.tv_disconnect);
        waitUntil(() -> "解除配对成功".equals(ShadowToast.getTextOfLatestToast()));
        // Lets posted disconnect work finish before the link and stored values are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.isConnected());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BluetoothUtility.getsInstance().getConnectionState());
        // Concatenating the three values into "" proves each one is an empty string, since a null
        // would appear as "null".
        assertEquals("", RealmService.getHWCode() + RealmService.getAirValue() + RealmService.getDeviceAddress());
    }

    @Test
    public void logoutClearsTheStoreAndHomeShowsLoggedOut() throws Exception {
        MainActivity main = loggedIn();
        RealmService.saveGuestInfo("{\"username\":\"Eve\"}");
        RealmService.setGuestMode(true);
        // The ratio is read before logout, so the test can show it survives the cleared store.
        String ratio = RealmService.getRatio();
        SettingActivity settings = open(main);
        click(settings, R.id.tv_logout);
        assertTrue(settings.isFinishing());
        assertNull(RealmService.getUserFromRealm());
        assertNull(RealmService.getGuestFromRealm());
        assertNull(RealmService.getHeight()); // a new settings row, holding the ratio only
        assertEquals(ratio, RealmService.getRatio());

        // Closing settings resumes home, which then shows the logged-out labels and hides the
        // guest name.
        back(main, settings);
        assertEquals("登录", ((TextView) main.findViewById(R.id.tv_login)).getText().toString());
        assertTrue(shown(main, R.id.tv_not_login));
        assertFalse(shown(main, R.id.tvGuestName));
    }

    @Test
    public void linksAndCalculationNote() throws Exception {
        SettingActivity settings = open(loggedIn());
        assertEquals("https://www.vendor.example/privacy-policy/", browsed(settings, R.id.tv_policy));
        String token = RealmService.getUserToken();
        // The calculation link ends with this token, so it must exist.
        assertNotNull(token);
        assertEquals("https://web.vendor.example/m/Login/" + token, browsed(settings, R.id.tv_calculation));
        click(settings, R.id.tv_calculation_desc);
        String note = alert();
        // The note is long, so only its start and end are compared.
        assertTrue(note, note.startsWith("为了加强推广与教育中医的保健知识") && note.endsWith("可观看使用者其底下有哪些组员。"));
    }

    @Test
    public void withoutABoundDeviceSettingsRefuse() throws Exception {
        SettingActivity settings = open(loggedIn());
        click(settings, R.id.tv_update_user);
        assertEquals("尚未绑定装置无法更新", alert());
        click(settings, R.id.tv_disconnect);
        assertEquals("蓝芽尚未连接", alert());
        click(settings, R.id.tv_repair);
        assertEquals("请重新扫描QRCode", alert());
        // The refused repair must not have started a connection.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BluetoothUtility.getsInstance().getConnectionState());
    }
}
