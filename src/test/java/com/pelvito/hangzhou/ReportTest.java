/*
 * Tests ReportActivity, which renders a report JSON into an HTML template, saves it as a PDF and
 * offers the saved file. measuredReport asks the cloud fake for a report the way the measuring
 * screen would. mountStorage gives the app writable external storage, and open starts the screen
 * with the reply passed as the "data" extra. html reads the page loaded into the screen's WebView,
 * and generate clicks Generate and checks that the same page went to PdfConverter and that the
 * file was saved under Download. Tests call these in that order, because generate needs both the
 * open screen and the mounted storage.
 */
package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PdfConverter;
import android.webkit.WebView;

import com.pelvito.hangzhou.service.ApiService;
import com.pelvito.hangzhou.service.RealmService;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ReportTest extends AppFlow {
    /**
     * The save toast starts with this text and goes on with the full file path.
     */
    private static final String SAVED = "\u62a5\u544a\u50a8\u5b58\u81f3:";

    /** Logs in, pairs and asks the cloud for a report on 24 readings, as MeasureActivity does. */
    private static JSONObject measuredReport(boolean guest) throws Exception {
        MainActivity main = loggedIn();
        cloud.setPoints(CODE, 5);
        pair(main);
        if (guest) { // as SettingActivity stores GuestActivity's answer
            RealmService.saveGuestInfo("{\"username\":\"Eve\",\"phone\":\"0911\",\"address\":\"Ningbo\","
                    + "\"sex\":\"female\",\"born_date\":\"1990-5-3\",\"weight\":\"50\",\"height\":\"160\"}");
            RealmService.setGuestMode(true);
        }
        JSONArray values = new JSONArray();
        // 24 readings cycling through 60, 61 and 62. The first test expects a reading of 62 to
        // show as high.
        for (int i = 0; i < 24; i++) values.put(60 + i % 3);
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        inTheAfternoon();
        // The guest request sends the stored guest profile with the values. The user request
        // relies on the logged-in account.
        if (guest) ApiService.getsInstance().getGuestReport(values.toString(), RealmService.getGuestFromRealm(), reply::set, null);
        else ApiService.getsInstance().getUserReport(values.toString(), reply::set, null);
        // The reply arrives through the callback, so the helper polls until it has been set.
        waitUntil(() -> reply.get() != null);
        String sent = reply.get().getString("measuretime"); // as the cloud took it, on the 24-hour clock
        // The pattern accepts only hours 15 and 16, so an afternoon time sent on a 12-hour clock
        // would fail here.
        assertTrue(sent, sent.matches("\\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d"));
        return reply.get();
    }

    /** Storage as on a device: public Downloads under the external storage root, mounted, writable. */
    private static Path mountStorage() {
        // The same temp directory serves as both the storage root and the public directory, so
        // Downloads resolves to sd followed by "/Download/".
        Path sd = RuntimeEnvironment.getTempDirectory().create("sd");
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without this grant the app could not write the PDF to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return sd;
    }

    private static ReportActivity open(Object data) {
        // The reply is passed as a string, so the screen has to parse the JSON itself.
        return Robolectric.buildActivity(ReportActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ReportActivity.class).putExtra("data", data.toString())).setup().get();
    }

    private static String html(ReportActivity report) {
        // Returns the HTML most recently handed to loadData on the content view.
        return shadowOf((WebView) report.findViewById(R.id.wvContent)).getLastLoadData().data;
    }

    /** Clicks Generate; checks the PDF went to the converter and returns the saved file's name. */
    private static String generate(ReportActivity report, Path sd, String nameRest) { // nameRest: a regex
        click(report, R.id.btnGenerate);
        // The pattern is the quoted toast prefix and folder, then a date and an hour_minute_second
        // stamp joined by underscores, then nameRest. Group 1 captures the file name alone.
        Matcher saved = Pattern.compile(Pattern.quote(SAVED + sd + "/Download/")
                + "(\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d" + nameRest + ")")
                .matcher(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), saved.matches());
        // Reads the converter's private WebView by reflection, since that is where the printed
        // page was loaded.
        WebView printed = ReflectionHelpers.getField(PdfConverter.getInstance(), "mWebView");
        assertEquals(html(report), shadowOf(printed).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf(printed).getWebViewClient() != null);
        // Open folder becomes enabled only after a save; the first test checks it is disabled
        // before Generate.
        assertTrue(report.findViewById(R.id.btnOpenFolder).isEnabled());
        return saved.group(1);
    }

    @Test
    public void reportFromCloudIsShownSavedAndOpened() throws Exception {
        JSONObject reply = measuredReport(false);
        Path sd = mountStorage();
        ReportActivity report = open(reply);
        String html = html(report);
        assertTrue(html.contains("Measurement report (male)") && html.contains("<td>Amy</td>"));
        assertTrue(html.contains("<li>P3 high</li>") && html.contains("<td>62</td><td>high</td>"));
        // No "${" left means every placeholder in the template was filled.
        assertFalse(html, html.contains("${"));
        assertFalse(report.findViewById(R.id.btnOpenFolder).isEnabled());

        // For a logged-in user, the name after the time stamp is _Amy_, then the report sid, then
        // the account email.
        String file = generate(report, sd, Pattern.quote("_Amy_" + reply.getString("sid") + "_" + EMAIL + ".pdf"));
        click(report, R.id.btnOpenFolder);
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        // The file is shared through the app's FileProvider authority. The first path segment is
        // "download" and the second is the saved file's name.
        assertEquals("content://com.pelvito.hangzhou.fileProvider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals(Arrays.asList("download", file), uri.getPathSegments());
        assertEquals("application/pdf", view.getType());
        // The intent carries exactly the read grant and no other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void templateFollowsSex() throws Exception {
        JSONObject reply = measuredReport(true);
        Path sd = mountStorage();
        ReportActivity report = open(reply);
        String html = html(report);
        // The guest profile was stored as female, and the reply's sex field holds the cloud's
        // value for it. That value picks the female template.
        assertEquals("\u5973", reply.getString("sex"));
        assertTrue(html.contains("Measurement report (female)") && html.contains("<td>Eve</td>"));
        assertFalse(html, html.contains("${"));
        // For a guest, the name ends with the stored born date followed by twelve digits.
        generate(report, sd, Pattern.quote("_Eve_" + reply.getString("sid") + "_1990-5-3") + "\\d{12}\\.pdf");
        // no sex: male default; a missing field stops the filling there
        html = html(open(new JSONObject().put("name", "Bo")));
        assertTrue(html.contains("Measurement report (male)") && html.contains("<td>Bo</td>"));
        assertTrue(html.contains("${Age}") && html.contains("${p1}"));
    }

    @Test
    public void resultListAndCellsFillTheirPlaceholders() throws Exception {
        loggedIn();
        JSONObject data = new JSONObject();
        // Every plain field is filled with "v", so filling reaches the result list and the cells.
        for (String key : "name age sid sex address phone email born measuretime diseaseCode height weight AirValue".split(" ")) {
            data.put(key, "v");
        }
        // cell274 holds cells 1 to 4: a one-item array fills the p column and leaves c blank, and
        // a two-item array fills both. The empty array in cell 3 stops the filling.
        data.put("ACUResult", new JSONArray().put("P1 low").put("P2 high")).put("cell274", new JSONObject()
                .put("1", new JSONArray().put("5")).put("2", new JSONArray().put("6").put("high"))
                .put("3", new JSONArray()).put("4", new JSONArray().put("7")));
        String html = html(open(data));
        assertTrue(html.contains("<ul><li>P1 low</li><li>P2 high</li></ul>"));
        assertTrue(html.contains("<td>5</td><td></td>") && html.contains("<td>6</td><td>high</td>"));
        // an empty cell stops the filling: it and the cells after it stay as they are
        assertTrue(html.contains("<td>${p3}</td><td>${c3}</td>") && html.contains("<td>${p4}</td>"));
    }
}
