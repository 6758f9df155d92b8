/*
 * Drives the guest form through the settings screen under Robolectric: a full entry is stored and
 * shown on home, then cancelled and cleared, and each rejected entry is checked for its toast, its
 * focused field and the screen staying open. The rejected cases share one GuestActivity, and fill
 * rewrites all seven fields each time, so no value carries over from the case before. The accepted
 * submit at the end checks the JSON that the screen hands back in its result intent.
 */
package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.service.RealmService;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GuestTest extends AppFlow {
    /**
     * The order must match the comma-separated fields that fill reads: value i of the split line
     * is typed into FORM[i].
     */
    private static final int[] FORM = {R.id.et_name, R.id.et_year, R.id.et_month, R.id.et_day,
            R.id.et_address, R.id.et_height, R.id.et_weight};

    /** Fills name, year, month, day, address, height, weight from a comma-separated line. */
    private static void fill(GuestActivity guest, String form) {
        // The -1 limit keeps trailing empty fields: "Eve,1990,5,3,Ningbo,170," splits into seven
        // values with an empty weight, whereas the default split would drop it, leave six values,
        // and values[6] would throw.
        String[] values = form.split(",", -1);
        for (int i = 0; i < FORM.length; i++) type(guest, FORM[i], values[i]);
    }

    private static GuestActivity guest(SettingActivity settings, int entry) {
        click(settings, entry);
        return next(settings, GuestActivity.class);
    }

    private static String status(SettingActivity settings) {
        return settings.tv_visiter_status.getText().toString();
    }

    private static void refused(GuestActivity guest, String form, String message, int field) {
        fill(guest, form);
        // Counting toasts before the click lets the next check demand exactly one new toast from
        // this submit, not one left over from the previous case.
        int toasts = ShadowToast.shownToastCount();
        click(guest, R.id.btn_submit);
        assertEquals(form, toasts + 1, ShadowToast.shownToastCount());
        assertEquals(form, message, ShadowToast.getTextOfLatestToast());
        // Each rejection is expected to move focus to the field at fault; the form string doubles
        // as the assertion message, so a failure names its case.
        assertTrue(form, guest.findViewById(field).isFocused());
        assertFalse(form, guest.isFinishing());
    }

    @Test
    public void guestStoredShownAndCleared() throws Exception {
        MainActivity main = loggedIn();
        final SettingActivity settings = SettingsTest.open(main);
        assertEquals("关闭", status(settings));
        GuestActivity guest = guest(settings, R.id.tv_visitor);
        fill(guest, "Eve,1990,5,3,Ningbo,170,60");
        click(guest, R.id.radioButtonFemale);
        click(guest, R.id.btn_submit);
        // Hands the guest screen's result back to settings, which updates the status text
        // asynchronously, hence the wait that follows.
        returnResult(settings, guest);
        waitUntil(() -> "开启".equals(status(settings)));
        assertTrue(RealmService.getGuestMode());
        GuessInfo info = RealmService.getGuestFromRealm();
        assertEquals("Eve female 1990-5-3 Ningbo 170 60", info.username + " " + info.sex + " "
                + info.born_date + " " + info.address + " " + info.height + " " + info.weight);
        SettingsTest.back(main, settings);
        assertTrue(texts(main).contains("访客: Eve"));

        final SettingActivity again = SettingsTest.open(main);
        assertEquals("开启", status(again));
        // With guest mode on, the guest screen is opened from the status line itself instead of
        // the visitor item.
        guest = guest(again, R.id.tv_visiter_status);
        click(guest, R.id.btn_cancel);
        returnResult(again, guest);
        waitUntil(() -> "关闭".equals(status(again)));
        assertFalse(RealmService.getGuestMode());
        assertNull(RealmService.getGuestFromRealm());
        SettingsTest.back(main, again);
        assertFalse(shown(main, R.id.tvGuestName));
    }

    @Test
    public void guestFormRules() throws Exception {
        GuestActivity guest = guest(SettingsTest.open(loggedIn()), R.id.tv_visitor);
        String bad = "出生日期资料不符合规定";
        refused(guest, ",1990,5,3,Ningbo,170,60", "姓名资料未填入", R.id.et_name);
        // An empty day counts as a missing birth date, and focus goes to the year field, not the
        // day field.
        refused(guest, "Eve,1990,5,,Ningbo,170,60", "出生日期资料未填入", R.id.et_year);
        refused(guest, "Eve,1911,5,3,Ningbo,170,60", bad, R.id.et_year);
        // Computed at run time, so the case always submits the year after the current one, which
        // the form must reject.
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        refused(guest, "Eve," + next + ",5,3,Ningbo,170,60", bad, R.id.et_year);
        refused(guest, "Eve,1990,13,3,Ningbo,170,60", bad, R.id.et_month);
        refused(guest, "Eve,1990,0,3,Ningbo,170,60", bad, R.id.et_month);
        refused(guest, "Eve,1990,4,31,Ningbo,170,60", bad, R.id.et_day); // April has 30 days
        refused(guest, "Eve,1990,5,0,Ningbo,170,60", bad, R.id.et_day);
        refused(guest, "Eve,1990,5,3,,170,60", "地址资料未填入", R.id.et_address);
        refused(guest, "Eve,1990,5,3,Ningbo,,60", "身高资料未填入", R.id.et_height);
        refused(guest, "Eve,1990,5,3,Ningbo,170,", "体重资料未填入", R.id.et_weight);
        refused(guest, "Eve,1990,5,3,Ningbo,99,60", "身高资料不符合规定", R.id.et_height);
        refused(guest, "Eve,1990,5,3,Ningbo,251,60", "身高资料不符合规定", R.id.et_height);
        refused(guest, "Eve,1990,5,3,Ningbo,170,29", "体重资料不符合规定", R.id.et_weight);
        refused(guest, "Eve,1990,5,3,Ningbo,170,251", "体重资料不符合规定", R.id.et_weight);

        // the bounds themselves pass (1912 is a leap year); sex stays male without a click
        fill(guest, "Eve,1912,2,29,Ningbo,250,30");
        click(guest, R.id.btn_submit);
        assertTrue(guest.isFinishing());
        // Zero is the value of Activity.RESULT_CANCELED, yet the guest data still travels in the
        // result intent's "guest" extra.
        assertEquals(0, shadowOf(guest).getResultCode());
        JSONObject sent = new JSONObject(shadowOf(guest).getResultIntent().getStringExtra("guest"));
        assertEquals("Eve male 1912-2-29 250 30", sent.getString("username") + " " + sent.getString("sex")
                + " " + sent.getString("born_date") + " " + sent.getString("height") + " " + sent.getString("weight"));
    }
}
