package com.pelvito.hangzhou;

import static com.pelvito.hangzhou.events.DataReceiveEvent.COMMAND_BATTERY;
import static com.pelvito.hangzhou.events.DataReceiveEvent.COMMAND_FLASH_BLUE;
import static com.pelvito.hangzhou.events.DataReceiveEvent.COMMAND_FLASH_RED;
import static com.pelvito.hangzhou.events.DataReceiveEvent.COMMAND_GET_MEASURE;
import static com.pelvito.hangzhou.events.DataReceiveEvent.COMMAND_MODE_24P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelvito.hangzhou.service.RealmService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MeasureTest extends AppFlow {
    /** The 24 points in measuring order; point n shows img_ctn_display_n. */
    private static final String[] POINTS = ("左手太淵穴 左手神門穴 左手大陵穴 左手陽溪穴 左手腕骨穴 左手陽池穴 "
            + "右手太淵穴 右手神門穴 右手大陵穴 右手陽溪穴 右手腕骨穴 右手陽池穴 左足太白穴 左足太衝穴 左足太溪穴 "
            + "左足束骨穴 左足\u5775虛穴 左足衝陽穴 右足太白穴 右足太衝穴 右足太溪穴 右足束骨穴 右足\u5775虛穴 "
            + "右足衝陽穴").split(" ");
    /** The 8-point mode's points, by number in the 24. */
    private static final int[] EIGHT = {3, 6, 9, 12, 15, 17, 21, 23};

    /** This test's screens still started; stopped as they leave, so they take no events of later tests. */
    private final List<Activity> started = new ArrayList<>();

    private void stop(Activity activity) {
        // remove() is false for a screen already stopped, so a screen stopped in the test and
        // again in stopScreens gets onStop only once.
        if (started.remove(activity)) InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    @After
    public void stopScreens() {
        while (!started.isEmpty()) stop(started.get(0));
    }

    /** Home, logged in and paired with the cloud holding the given points; waits out the pairing's light sequence and battery reply. */
    private MainActivity home(int points) throws Exception {
        MainActivity main = loggedIn();
        started.add(main);
        // The points are set before pairing so that home shows them. home(0) relies on this to get
        // an empty balance.
        cloud.setPoints(CODE, points);
        pair(main);
        // The battery request is the last command of the pairing sequence. Idling afterwards lets
        // its reply be handled before the test goes on.
        waitUntil(() -> device.getWrittenCommands().contains(COMMAND_BATTERY));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens measure from home, with the air value of an earlier calibration stored unless null; home stops under it. */
    private MeasureActivity measure(MainActivity main, String air) {
        // With null no air value is stored, so the measure screen starts by asking for
        // calibration.
        if (air != null) RealmService.setAirValue(air);
        click(main, R.id.img_measure);
        MeasureActivity measure = next(main, MeasureActivity.class);
        started.add(measure);
        // Stopping home keeps it from handling device events while measuring runs.
        stop(main);
        return measure;
    }

    /** Presses start and waits out the countdown until the device was asked to measure and its reply handled. */
    private void press(MeasureActivity m) throws InterruptedException {
        // Earlier presses already sent the measure command, so the wait needs a higher count than
        // this; a plain contains() would pass at once.
        int asked = Collections.frequency(device.getWrittenCommands(), COMMAND_GET_MEASURE);
        click(m, R.id.btn_start_measure);
        waitUntil(() -> Collections.frequency(device.getWrittenCommands(), COMMAND_GET_MEASURE) > asked);
        // Idling lets the reply's screen update land before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the probe's raw reading, presses start and returns what the screen shows. */
    private String read(MeasureActivity m, int raw) throws InterruptedException {
        device.setRawReading(raw);
        press(m);
        return text(m, R.id.tv_measure_value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The prompted point: its name and its image's name. */
    private static String point(MeasureActivity m) {
        // The prompted image is known only by the resource id it was created from. It is turned
        // into its entry name to compare with point(n).
        int image = shadowOf(((ImageButton) m.findViewById(R.id.btn_measure)).getDrawable()).getCreatedFromResId();
        return text(m, R.id.tv_measure_name) + " " + m.getResources().getResourceEntryName(image);
    }

    private static String point(int n) {
        return POINTS[n - 1] + " img_ctn_display_" + n;
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no alert exists lets waitUntil(() -> alert().equals(...)) poll
        // without a null check.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Checks the latest alert's message and presses its button. */
    private static void confirm(String message) {
        assertEquals(message, alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The progress dialogs (upload, re-pair) animate until closed, which would keep an idling looper busy:
     * from here frames come only as time advances.
     */
    private static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Taps the point image, which uploads once all points are read. */
    private static void upload(MeasureActivity m) {
        pauseFrames();
        click(m, R.id.btn_measure);
    }

    /** Opens the options and takes a choice; returns the choice's label. */
    private static String option(MeasureActivity m, int id) {
        click(m, R.id.btn_options);
        Dialog options = ShadowDialog.getLatestDialog();
        Button choice = options.findViewById(id);
        String label = choice.getText().toString();
        choice.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Taking a choice always closes the options dialog.
        assertFalse(options.isShowing());
        return label;
    }

    @Test
    public void measureCalibratesThenReadsThePoints() throws Exception {
        MeasureActivity m = measure(home(5), null);
        assertEquals("剩余点数:5", text(m, R.id.tv_points));
        assertFalse(m.findViewById(R.id.btn_start_measure).isEnabled());
        confirm("感应校正\n第一次使用需要做感应校正");
        waitUntil(() -> text(m, R.id.tv_measure_value).equals("有感应"));
        device.setTouching(false);
        waitUntil(() -> text(m, R.id.tv_measure_value).equals("无感应"));
        device.setTouching(true);
        option(m, R.id.btn_option_sense); // sense testing off: air calibration is asked for
        // The air value is raw / 4 - 235: 1300 / 4 = 325, and 325 - 235 = 90, the value checked
        // below.
        device.setRawReading(1300);
        confirm("空气校正\n第一次使用需要做空气校正，请触碰感应单头并让穴道双头置于空气中");
        assertEquals("开始空气校正", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> text(m, R.id.tv_measure_value).equals("已校正完成"));
        assertEquals("90", RealmService.getAirValue());
        assertEquals(point(EIGHT[0]), point(m));
        assertTrue(m.findViewById(R.id.btn_start_measure).isEnabled());

        // 1500 / 4 - 235 = 140.
        assertEquals("140", read(m, 1500));
        List<Integer> sent = device.getWrittenCommands();
        // Counting from the last mode command leaves out the flashes that pairing sent earlier.
        sent = sent.subList(sent.lastIndexOf(COMMAND_MODE_24P), sent.size()); // from the start's mode command
        assertEquals(3, Collections.frequency(sent, COMMAND_FLASH_BLUE)); // on 3, 2 and 1
        assertTrue(sent.contains(COMMAND_FLASH_RED) && sent.contains(COMMAND_GET_MEASURE));
        assertEquals("", text(m, R.id.tv_count_down));
        click(m, R.id.btn_measure);
        // After point 3, the second of the eight, point 6, is prompted, and the shown value resets
        // to "0".
        assertEquals(point(6), point(m));
        assertEquals("0", text(m, R.id.tv_measure_value));
    }

    @Test
    public void homeRefusesToMeasureWithNoPoints() throws Exception {
        MainActivity main = home(0);
        Intent last = shadowOf(main).peekNextStartedActivity();
        click(main, R.id.img_measure);
        assertEquals("剩余点数为0无法使用", alert());
        // The same intent means no screen was started by the tap.
        assertSame(last, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void lastPointUploadsAndOpensTheReport() throws Exception {
        MeasureActivity m = measure(home(1), "90");
        assertEquals(point(EIGHT[0]), point(m));
        JSONArray values = new JSONArray();
        for (int i = 0; i < 8; i++) {
            // 1000 / 4 - 235 = 15, and each extra 40 raw adds 10, so reading i shows 15 + 10i.
            assertEquals(String.valueOf(15 + 10 * i), read(m, 1000 + 40 * i));
            // In the 8-point mode each reading fills three places of ACU_Data, so eight points
            // send 24 values.
            for (int k = 0; k < 3; k++) values.put(15 + 10 * i);
            if (i < 7) {
                click(m, R.id.btn_measure);
                assertEquals(point(EIGHT[i + 1]), point(m));
            }
        }
        int stored = cloud.getMeasurements().size();
        // With no points left, the cloud refuses the upload.
        cloud.setPoints(CODE, 0);
        upload(m);
        waitUntil(() -> "报告上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(m.isFinishing());
        cloud.setRefusalsInSuccessReplies(true); // the same refusal in a success reply
        upload(m);
        waitUntil(() -> alert().equals("上传失败请重新上传"));
        confirm("上传失败请重新上传");
        cloud.setRefusalsInSuccessReplies(false);
        cloud.setPoints(CODE, 3);
        // The measuretime check below expects an hour of 15 or 16 on the 24-hour clock.
        inTheAfternoon();
        // the network drops once the upload is sent: charged, the report is not asked for
        ConnectivityManager network = (ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The network is taken down right after the tap, so the upload is sent and charged but its
        // reply fails.
        m.findViewById(R.id.btn_measure).performClick();
        shadowOf(network).setActiveNetworkInfo(null);
        waitUntil(() -> "网路连线异常".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(network).setActiveNetworkInfo(online);
        m.onBackPressed(); // leaving asks for the report that was paid for
        // Leaving after a paid upload without a report asks first, and confirming fetches the
        // report.
        confirm("您尚未查看报告");
        waitUntil(m::isFinishing);
        // 3 points minus the one charged for the upload leaves 2.
        assertEquals("剩余点数:2", text(m, R.id.tv_points));
        List<JSONObject> measurements = cloud.getMeasurements();
        // The two refused uploads stored nothing, so only one measurement is added.
        assertEquals(stored + 1, measurements.size());
        String sent = measurements.get(stored).getString("measuretime"); // on the 24-hour clock
        assertTrue(sent, sent.matches("\\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d"));
        assertEquals(values.toString(), measurements.get(stored).getJSONArray("ACU_Data").toString());
        assertEquals(EMAIL, measurements.get(stored).getString("email"));
        JSONObject reply = new JSONObject(next(m, ReportActivity.class).getIntent().getStringExtra("data"));
        assertEquals("Amy", reply.getString("name"));
        assertEquals("15", reply.getJSONObject("cell274").getJSONArray("3").getString(0));
    }

    @Test
    public void optionsDoWhatTheyName() throws Exception {
        MeasureActivity m = measure(home(5), "90");
        assertEquals("Guest mode: off", option(m, R.id.btn_option_guest));
        ShadowActivity.IntentForResult guest = shadowOf(m).peekNextStartedActivityForResult();
        assertEquals(GuestActivity.class.getName(), guest.intent.getComponent().getClassName());
        // The guest form is opened for a result with request code 3.
        assertEquals(3, guest.requestCode);
        // 1234 / 4 = 308.5, which becomes 308, and 308 - 235 = 73.
        assertEquals("73", read(m, 1234));
        click(m, R.id.btn_measure); // on to the second point before the calibration

        assertEquals("Sense adjust: off", option(m, R.id.btn_option_sense));
        waitUntil(() -> text(m, R.id.tv_measure_value).equals("有感应"));
        assertEquals("Sense adjust: on", option(m, R.id.btn_option_sense));

        device.setRawReading(1340);
        option(m, R.id.btn_option_air);
        waitUntil(() -> text(m, R.id.tv_measure_value).equals("已校正完成"));
        // 1340 / 4 - 235 = 100.
        assertEquals("100", RealmService.getAirValue());
        assertEquals("140", read(m, 1500)); // measuring again, not sensing
        click(m, R.id.btn_measure); // kept: the calibration started the points again
        assertEquals(point(EIGHT[1]), point(m));

        option(m, R.id.btn_option_guest);
        assertEquals("测量中无法切换至访客模式", alert());
        // No new screen was started for a result, so while measuring, guest mode cannot be opened.
        assertSame(guest.intent, shadowOf(m).peekNextStartedActivityForResult().intent);

        // The re-pair dialog animates until the link is back.
        pauseFrames();
        option(m, R.id.btn_option_repair);
        assertTrue(m.repairDialog.isShowing());
        waitUntil(() -> !m.repairDialog.isShowing()); // closed once the link is back
        assertTrue(device.isConnected());
        assertTrue(ShadowToast.showedToast("蓝芽连线成功"));
    }

    @Test
    public void leavingWithReadingsAsksFirst() throws Exception {
        MeasureActivity m = measure(home(5), "90");
        read(m, 1234);
        option(m, R.id.btn_option_sense); // the sense test polls the device until it ends
        m.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您还在量测中，确定中断量测?", text(ask, R.id.tv_dialog_message));
        ask.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(ask.isShowing() || m.isFinishing());
        m.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertTrue(m.isFinishing());
        // gone, the screen no longer polls the device
        stop(m);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(m);
        // The first wait lets an in-flight poll finish before the baseline is counted. The second
        // gives any later poll time to come due.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        int asked = Collections.frequency(device.getWrittenCommands(), COMMAND_GET_MEASURE);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, Collections.frequency(device.getWrittenCommands(), COMMAND_GET_MEASURE));
    }

    @Test
    public void readingRulesOverTheTwentyFourPoints() throws Exception {
        MainActivity main = home(5);
        // The mode must be stored before the measure screen opens for it to start at point 1 of
        // 24.
        RealmService.setMeasureMode(24); // as the point setting stores it
        MeasureActivity m = measure(main, "90");
        assertEquals(point(1), point(m));
        assertEquals("15", read(m, 1003)); // raw / 4 - 235, the quarter rounded down
        click(m, R.id.btn_measure);
        assertEquals(point(2), point(m));

        // 1999 / 4 = 499.75, which becomes 499, and 499 - 235 = 264.
        assertEquals("264", read(m, 1999));
        device.setTouching(false);
        // A probe that is not touching shows a miss message in place of a value.
        assertEquals("未正确触碰穴位", read(m, 1999));
        click(m, R.id.btn_measure); // a miss does not advance, though a reading was taken
        assertEquals(point(2), point(m));
        device.setTouching(true);

        // A device that stops answering raises a connection alert after the start press.
        device.setAnswers(false);
        click(m, R.id.btn_start_measure);
        waitUntil(() -> alert().equals("蓝芽通讯异常，请重新连结"));
        device.setAnswers(true);

        device.setCharging(true);
        // While charging, a press shows "0" and a toast, and the point does not advance.
        assertEquals("0", read(m, 1999));
        assertEquals("充电中无法量测", ShadowToast.getTextOfLatestToast());
        click(m, R.id.btn_measure);
        assertEquals(point(2), point(m));
        device.setCharging(false);

        // Point 2 keeps only its last good reading, so 41 replaces the earlier 264.
        JSONArray values = new JSONArray().put(15).put(41);
        assertEquals("41", read(m, 1104)); // replaces the point's 264
        for (int n = 3; n <= 24; n++) {
            click(m, R.id.btn_measure);
            assertEquals(point(n), point(m));
            // 1100 + 4n raw gives 275 + n - 235 = 40 + n; for example, n = 3 gives 1112 and 43.
            assertEquals(String.valueOf(40 + n), read(m, 1100 + 4 * n));
            values.put(40 + n);
        }
        int stored = cloud.getMeasurements().size();
        upload(m);
        waitUntil(m::isFinishing);
        // In the 24-point mode each point sends one value, unlike the threefold values of the
        // 8-point mode.
        assertEquals(values.toString(), cloud.getMeasurements().get(stored).getJSONArray("ACU_Data").toString());
    }
}
