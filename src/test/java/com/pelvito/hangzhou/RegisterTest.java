/*
 * Drives the registration screen end to end through the AppFlow helpers and the cloud fake. Each
 * test opens RegisterActivity from home's register button, hands it a scanned device code, and
 * then checks how the screen reacts (progress dialog, alert, toast, finishing) and what the cloud
 * stored. open returns before the code check has answered, so a test that wants to fill the form
 * first passes the screen through accepted. fill puts a complete, valid form in place, so
 * formRules can break one field at a time against a known good baseline.
 */
package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppFlow {
    /**
     * dialog() matches messages with startsWith, so a prefix is enough to pick out this alert.
     */
    private static final String RULES = "\u4e3a\u4e86\u52a0\u5f3a\u63a8\u5e7f"; // the start of the rules text
    private static final String SENT = "\u5df2\u5bc4\u51fa\u9a57\u8b49\u4fe1 \u60a8\u7684\u4fe1\u7bb1\uff0c\u8acb\u6536\u4fe1\u958b\u901a\u3002";
    /**
     * Two separate messages: formRules expects YEAR_WRONG for a year outside the allowed range and
     * DATE_WRONG for a day or month that cannot exist.
     */
    private static final String DATE_WRONG = "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u4e0d\u7b26\u5408\u89c4\u5b9a";
    private static final String YEAR_WRONG = "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u683c\u5f0f\u4e0d\u7b26\u5408\u89c4\u5b9a";

    /** From home: register, then the scan hands in the code. */
    private static RegisterActivity open(MainActivity main, String code) {
        click(main, R.id.img_register);
        RegisterActivity register = next(main, RegisterActivity.class);
        scan(register, code);
        return register;
    }

    /** Waits until the code check answered and the screen stayed. */
    private static RegisterActivity accepted(RegisterActivity register) throws Exception {
        // The progress dialog covers the code check, and waiting for it to close means the answer
        // has arrived. The next check tells acceptance from refusal, because an unknown code
        // finishes the screen.
        waitUntil(() -> !register.dialog.isShowing());
        assertFalse(register.isFinishing());
        return register;
    }

    private static void fill(RegisterActivity register, String email) {
        // ids and values are parallel arrays, so index i of one belongs with index i of the other.
        // 2000-2-29 is a real leap day, so changing only the year to 2001 turns it into an
        // impossible date.
        int[] ids = {R.id.et_name, R.id.et_referral, R.id.et_year, R.id.et_month, R.id.et_day, R.id.et_account,
                R.id.et_password, R.id.et_password_confirm, R.id.et_phone, R.id.et_address};
        String[] values = {"Bo", "ref@example.com", "2000", "2", "29", email, "pw1234", "pw1234", "0911", "Ningbo"};
        for (int i = 0; i < ids.length; i++) type(register, ids[i], values[i]);
    }

    private static AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert is up or its message has another start, so it can serve as a
        // waitUntil condition. String.valueOf turns a null message into "null" rather than
        // throwing.
        return dialog != null && dialog.isShowing()
                && String.valueOf(shadowOf(dialog).getMessage()).startsWith(message) ? dialog : null;
    }

    private static void ok(String message) {
        // Throws NullPointerException if the expected alert is not showing. The looper idle lets
        // the click's posted work (such as finishing) run before the caller asserts.
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerWithScannedCodeThenLogIn() throws Exception {
        MainActivity main = startApp();
        RegisterActivity register = accepted(open(main, "ACU24P0002"));
        // nanoTime makes the address new on every run, so the cloud cannot refuse it as already
        // registered.
        String email = "bo" + System.nanoTime() + "@example.com";
        fill(register, email);
        click(register, R.id.radioButtonFemale);
        click(register, R.id.btn_submit);
        waitUntil(() -> dialog(SENT) != null);
        // The screen waits for the user to confirm the sent alert, and only its OK finishes it.
        assertFalse(register.isFinishing());
        ok(SENT);
        assertTrue(register.isFinishing());
        JSONObject member = cloud.getMember(email);
        assertEquals("ACU24P0002", member.getString("hw_code"));
        // Joining the stored fields into one string lets a single assert compare them all. The
        // female radio button appears as "female", and the date as year-month-day without zero
        // padding.
        assertEquals("Bo female 2000-2-29 ref@example.com 0911 Ningbo pw1234", member.getString("name") + " "
                + member.getString("sex") + " " + member.getString("born_date") + " " + member.getString("referrals")
                + " " + member.getString("phone") + " " + member.getString("address") + " " + member.getString("password"));
        login(main, email, "pw1234");
        assertTrue(texts(main).contains("Bo已登录"));
    }

    @Test
    public void failedScanAndUnknownCodeRefused() throws Exception {
        MainActivity main = startApp();
        // A null code stands for a failed scan: the screen shows an alert and stays until its OK
        // is pressed.
        RegisterActivity register = open(main, null);
        assertFalse(register.isFinishing());
        ok("\u6383\u63cf\u5931\u6557");
        assertTrue(register.isFinishing());

        // an unknown code closes the progress dialog and finishes the screen; while the dialog
        // spins, frames only as time goes on, or the looper never idles
        ShadowChoreographer.setPaused(true);
        RegisterActivity unknown = open(main, "ACU24P9999");
        waitUntil(unknown::isFinishing);
        assertEquals("unknown device code", ShadowToast.getTextOfLatestToast()); // the cloud's "error" text
        assertFalse(unknown.dialog.isShowing());
        // The second round checks that a refusal carried inside a success reply ends the same way:
        // a toast, the dialog closed, and the screen finished.
        cloud.setRefusalsInSuccessReplies(true); // the same refusal in a success reply
        RegisterActivity refused = open(main, "ACU24P9999");
        waitUntil(refused::isFinishing);
        assertEquals("unknown device code", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.dialog.isShowing());
    }

    @Test
    public void rulesDialogAndPolicyLink() throws Exception {
        // CODE is a code the cloud fake knows, so the screen stays open after the check.
        RegisterActivity register = accepted(open(startApp(), CODE));
        click(register, R.id.tvRules);
        ok(RULES);
        assertFalse(register.isFinishing());
        click(register, R.id.tvPolicy);
        // The policy link leaves the app through a VIEW intent instead of showing the page inside
        // the screen.
        Intent browser = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.company.example/privacy-policy/", browser.getDataString());
    }

    /** Each message of the form checks, in their order; phone is not checked. */
    @Test
    public void formRules() throws Exception {
        // Registering EMAIL first means the final submit, once every local check passes, reaches
        // the cloud and is refused there.
        registerMember(EMAIL, PASSWORD, CODE);
        // Built directly rather than through open, so no scan or code check is involved.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, EMAIL);
        Object[][] cases = { // field, bad value, message
                {R.id.et_name, "", "\u59d3\u540d\u8d44\u6599\u672a\u586b\u5165"},
                {R.id.et_referral, "", "\u696d\u52d9\u4ee3\u8868\u8cc7\u6599\u672a\u586b\u5165"},
                {R.id.et_day, "", "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u672a\u586b\u5165"},
                {R.id.et_year, "1911", YEAR_WRONG},
                {R.id.et_year, "2999", YEAR_WRONG},
                {R.id.et_year, "2001", DATE_WRONG}, // no 29 February
                {R.id.et_month, "13", DATE_WRONG},
                {R.id.et_month, "0", DATE_WRONG},
                {R.id.et_day, "0", DATE_WRONG},
                {R.id.et_account, "", "\u5e10\u53f7\u8d44\u6599\u672a\u586b\u5165"},
                {R.id.et_password, "", "\u5bc6\u7801\u8d44\u6599\u672a\u586b\u5165"},
                {R.id.et_password_confirm, "pw", "\u5bc6\u7801\u786e\u8ba4\u4e0d\u4e00\u81f4"},
                {R.id.et_address, "", "\u5730\u5740\u8d44\u6599\u672a\u586b\u5165"}};
        // For each case: remember the field's good text, put in the bad value, submit, compare the
        // toast, then restore the good text. Restoring keeps every case down to exactly one broken
        // field.
        for (Object[] c : cases) {
            int id = (Integer) c[0];
            String good = register.<android.widget.TextView>findViewById(id).getText().toString();
            type(register, id, (String) c[1]);
            // Clears older toasts so a message left from the previous case cannot satisfy this
            // case.
            ShadowToast.reset();
            click(register, R.id.btn_submit);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            type(register, id, good);
        }
        // the form passes (phone empty, 1912): the cloud refuses the known email
        type(register, R.id.et_phone, "");
        // 1912 passes while 1911 gives YEAR_WRONG, which marks the lower edge. December 29 is a
        // valid date, and the empty phone is not checked.
        type(register, R.id.et_year, "1912");
        type(register, R.id.et_month, "12");
        click(register, R.id.btn_submit);
        waitUntil(() -> "email already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        // offline: nothing is checked
        shadowOf((ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(register, R.id.et_name, "");
        click(register, R.id.btn_submit);
        assertEquals("\u7f51\u8def\u8fde\u7ebf\u5f02\u5e38", ShadowToast.getTextOfLatestToast());
    }
}
