package com.pelvito.hangzhou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.model.RegisterInfo;
import com.pelvito.hangzhou.model.Settings;
import com.pelvito.hangzhou.model.User;
import com.pelvito.hangzhou.stubs.AppStart;
import com.pelvito.hangzhou.stubs.CloudService;
import com.pelvito.hangzhou.stubs.DeviceStandIn;

import io.realm.Realm;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app from its start against the cloud and device stand-ins: one cloud for the whole run
 * (ApiService reads its address once), a fresh store and device for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {
    protected static final String CODE = "ACU24P0001";
    protected static final String EMAIL = "amy@example.com";
    protected static final String PASSWORD = "secret";

    protected static CloudService cloud;
    protected DeviceStandIn device;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUpStandIns() throws Exception {
        // Started lazily by the first test and then kept for the rest of the run.
        if (cloud == null) {
            cloud = new CloudService();
            cloud.start();
        }
        // Reset for each test, since the cloud outlives the tests.
        cloud.setRefusalsInSuccessReplies(false);
        // Every stored model is cleared, so each test starts logged out and unpaired.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(User.class);
                realm.delete(Settings.class);
                realm.delete(GuessInfo.class);
                realm.delete(RegisterInfo.class);
            }
        });
        device = new DeviceStandIn(CODE);
        // the screens of earlier tests stay registered on the bus: each test gets a new one
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @After
    public void releaseDevice() {
        device.release();
        // Undoes any change made by inTheAfternoon.
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone to one where it is now 15 o'clock (put back after the test). */
    protected static void inTheAfternoon() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // For example, at 20 UTC the offset is (15 - 20 + 24) % 24 = 19, so it becomes -5 (UTC-5,
        // 15 local). At 3 UTC it is 12 (UTC+12).
        int offset = (15 - hour + 24) % 24;
        // The offset is converted from hours to milliseconds; the range is -11 to +12.
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "afternoon"));
    }

    /** Runs the main looper and real time until the condition holds (fails after 20 s). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again so that running out of time fails the test.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected static MainActivity startApp() throws InterruptedException {
        return AppStart.start();
    }

    protected static String texts(Activity activity) {
        return AppStart.visibleTexts(activity.getWindow().getDecorView());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the caller started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity caller, Class<T> type) {
        // Only peeked, so a failed check leaves the queue as it was. getNextStartedActivity below
        // then consumes it.
        Intent intent = shadowOf(caller).peekNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started",
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        shadowOf(caller).getNextStartedActivity();
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished child's result back to the caller that started it for result. */
    protected static void returnResult(Activity caller, Activity child) {
        // Consumes the caller's next start-for-result, which must be the child's.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ShadowActivity shadow = shadowOf(child);
        shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the QR scan result the camera would give to PairActivity, which answers its caller. */
    protected static void scan(Activity caller, String contents) {
        Intent pairIntent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, pairIntent).setup().get();
        Intent scanIntent = shadowOf(pair).getNextStartedActivityForResult().intent;
        // A null contents value is a cancelled scan with no data.
        shadowOf(pair).receiveResult(scanIntent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents));
        returnResult(caller, pair);
    }

    /** Registers a member straight with the cloud stand-in. */
    protected static void registerMember(String email, String password, String hwCode) throws Exception {
        JSONObject member = new JSONObject().put("username", email).put("email", email)
                .put("password", password).put("name", "Amy").put("phone", "0912345678")
                .put("address", "Hangzhou").put("sex", "male").put("born_date", "1980-5-6")
                .put("referrals", "ref").put("hw_code", hwCode);
        // Posted straight to the cloud, bypassing the app. The result is not checked.
        HttpURLConnection connection = (HttpURLConnection) new URL(cloud.getBaseUrl()
                + "MemberShip/registration/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(member.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and waits for the reply.
        connection.getResponseCode();
    }

    /** From home: logs in through LoginActivity with height 170 and weight 60. */
    protected static void login(MainActivity main, String email, String password) throws Exception {
        click(main, R.id.img_login);
        final LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.et_account, email);
        type(login, R.id.et_password, password);
        type(login, R.id.et_height, "170");
        type(login, R.id.et_weight, "60");
        click(login, R.id.btn_submit);
        // Login goes to the cloud off the main thread, so the test waits for LoginActivity to
        // finish.
        waitUntil(() -> login.isFinishing());
        // Drops the login start so a later returnResult does not take it.
        shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), shadowOf(login).getResultCode(), null);
    }

    /** A member logged in on a freshly started app. */
    protected static MainActivity loggedIn() throws Exception {
        registerMember(EMAIL, PASSWORD, CODE);
        MainActivity main = startApp();
        login(main, EMAIL, PASSWORD);
        return main;
    }

    /** From home, logged in: pairs the stand-in device through the QR scan and waits until home shows it. */
    protected static void pair(final MainActivity main) throws Exception {
        click(main, R.id.img_bluetooth);
        scan(main, CODE);
        waitUntil(() -> texts(main).contains("已配对"));
    }

    /** The controller that built the activity, to run its lifecycle as Android would. */
    protected static ActivityController<MainActivity> lifecycle(MainActivity main) {
        // The shadow keeps its controller in a private field.
        return ReflectionHelpers.getField(shadowOf(main), "controller");
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible. A missing view counts as not shown.
        return view != null && view.isShown();
    }
}
