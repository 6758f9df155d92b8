package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelvito.hangzhou.model.User;
import com.pelvito.hangzhou.service.RealmService;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppFlow {
    private static final String REFUSED = "wrong user name or password"; // the cloud's "error" text

    private static LoginActivity openLogin(MainActivity main) {
        click(main, R.id.img_login);
        return next(main, LoginActivity.class);
    }

    private static void submit(LoginActivity login, String account, String password, String height, String weight) {
        type(login, R.id.et_account, account);
        type(login, R.id.et_password, password);
        type(login, R.id.et_height, height);
        type(login, R.id.et_weight, weight);
        // Without the reset, a submit that shows no toast would leave the previous case's text as
        // the latest, and showedToast would also match older messages.
        ShadowToast.reset();
        click(login, R.id.btn_submit);
    }

    @Test
    public void loginStoresUserAndHomeShowsIt() throws Exception {
        registerMember(EMAIL, PASSWORD, CODE);
        MainActivity main = startApp();
        assertFalse(texts(main).contains("已登录"));
        login(main, EMAIL, PASSWORD);
        User user = RealmService.getUserFromRealm();
        assertEquals(EMAIL, user.getUsername());
        assertEquals("Amy", user.getName());
        assertEquals("male", user.getSex());
        assertFalse(RealmService.getUserToken().isEmpty());
        // The points kept for the context must match those on the stored user record.
        assertEquals(user.getPoints(), RealmService.getPoints(main));
        assertEquals("170", RealmService.getHeight());
        assertEquals("60", RealmService.getWeight());
        String home = texts(main);
        // All three texts must appear among home's texts; passing the joined text as the message
        // prints all of it on failure.
        assertTrue(home, home.contains("已登录\n") && home.contains("Amy已登录") && home.contains("请配对模块"));
    }

    @Test
    public void refusedLoginForgotPasswordAndCancel() throws Exception {
        registerMember(EMAIL, PASSWORD, CODE);
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        submit(login, EMAIL, "wrong", "100", "250"); // range limits pass
        // The refusal comes back from the cloud asynchronously, so the test polls until the
        // cloud's error text is the latest toast.
        waitUntil(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the progress dialog is dismissed and the screen stays open for another
        // try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        cloud.setRefusalsInSuccessReplies(true); // the same refusal in a success reply
        ShadowChoreographer.setPaused(true); // the spinner's frames only as time goes on, or the looper never idles while it spins
        submit(login, EMAIL, "wrong", "170", "60");
        waitUntil(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        // Neither refusal path may leave the app marked as logged in.
        assertFalse(RealmService.checkLoginStatus());

        click(login, R.id.btn_forget_password);
        // The forgot-password button launches a browser view intent rather than a screen of the
        // app; it is read here without being started.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://web.healthapp.example/Forgot/", browser.getDataString());

        click(login, R.id.btn_cancel);
        assertTrue(login.isFinishing());
        // Cancel finishes with RESULT_CANCELED; returnResult delivers it to home, which must still
        // show the plain login label and not the logged-in one.
        assertEquals(MainActivity.RESULT_CANCELED, shadowOf(login).getResultCode());
        returnResult(main, login);
        assertTrue(texts(main).contains("登录\n") && !texts(main).contains("已登录"));
    }

    /** Each message of the form checks; only the first failing field is reported. */
    @Test
    public void formRules() throws Exception {
        LoginActivity login = openLogin(startApp());
        // Each row fills all four fields, so no earlier value leaks into a case; the rows show
        // that height is refused at 99 and 251 and weight at 29 and 251.
        String[][] cases = { // account, password, height, weight, message
                {"", "", "", "", "帐号资料未填入"},
                {EMAIL, "", "170", "60", "密码资料未填入"},
                {EMAIL, "p", "", "", "身高资料未填入"},
                {EMAIL, "p", "170", "", "体重资料未填入"},
                {EMAIL, "p", "99", "60", "身高资料不符合规定"},
                {EMAIL, "p", "251", "60", "身高资料不符合规定"},
                {EMAIL, "p", "170", "29", "体重资料不符合规定"},
                {EMAIL, "p", "170", "251", "体重资料不符合规定"}};
        for (String[] c : cases) {
            submit(login, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // a missing "@" only warns: the next check still speaks
        submit(login, "amy", "", "170", "60");
        // showedToast searches every toast since the reset, because the format warning is followed
        // by the password message, which becomes the latest.
        assertTrue(ShadowToast.showedToast("帐号格式不符"));
        assertEquals("密码资料未填入", ShadowToast.getTextOfLatestToast());
        // offline: nothing is checked
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, even an all-empty form yields the connection message instead of
        // the account check.
        submit(login, "", "", "", "");
        assertEquals("網路不穩定，請保持網路暢通。", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(RealmService.checkLoginStatus());
    }
}
