/*
 * Checks through RealmService what the app keeps in Realm and in its shared preferences. It covers
 * the defaults read while no Settings row exists, which setters stick, that a second login leaves
 * a single User row with points reset, and that logout empties the User, Settings and GuessInfo
 * tables. Setup, the cloud field and helpers such as loggedIn, pair, type and click come from
 * AppFlow.
 */
package com.pelvito.hangzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.model.Settings;
import com.pelvito.hangzhou.model.User;
import com.pelvito.hangzhou.service.RealmService;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StorageTest extends AppFlow {

    /**
     * Counts the rows of one Realm table through the default instance, so assertions see what was
     * actually stored rather than what RealmService getters report.
     */
    private static int count(Class<? extends io.realm.RealmObject> type) {
        return Realm.getDefaultInstance().where(type).findAll().size();
    }

    @Test
    public void withoutSettingsRowDefaultsApplyAndUpdatesAreDropped() {
        // No Settings row exists yet, so these reads give the defaults: measure mode 8 and an
        // empty hardware code.
        assertEquals(8, RealmService.getMeasureMode());
        assertEquals("", RealmService.getHWCode());
        RealmService.updatePoint("7");
        RealmService.setGuestMode(true);
        // updatePoint and setGuestMode have just run, yet no Settings row was created and guest
        // mode still reads false.
        assertEquals(0, count(Settings.class));
        assertFalse(RealmService.getGuestMode());

        // Mode 0 does not stick and the read stays 8, while 24 is read back, as is the code given
        // to setHWCode.
        RealmService.setMeasureMode(0);
        assertEquals(8, RealmService.getMeasureMode());
        RealmService.setMeasureMode(24);
        assertEquals(24, RealmService.getMeasureMode());
        RealmService.setHWCode(CODE);
        assertEquals(CODE, RealmService.getHWCode());
        // removeBLE takes the hardware code back to the empty default.
        RealmService.removeBLE();
        assertEquals("", RealmService.getHWCode());
    }

    @Test
    public void loginReplyIsTheOnlyUserAndLogoutRemovesEverything() throws Exception {
        registerMember("bob@example.com", PASSWORD, "");
        MainActivity main = loggedIn();
        cloud.setPoints(CODE, 5);
        pair(main);
        // After pairing, the device's 5 cloud points sit in my_prefs under points; the -1 fallback
        // would show the key is missing.
        SharedPreferences prefs = main.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        assertEquals(5, prefs.getInt("points", -1));
        // a second login (LoginActivity as home starts it) replaces the user and its points
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "bob@example.com");
        type(login, R.id.et_password, PASSWORD);
        type(login, R.id.et_height, "180");
        type(login, R.id.et_weight, "70");
        click(login, R.id.btn_submit);
        waitUntil(() -> login.isFinishing());
        // Still one User row, for the same account, with points back to 0 and the height typed on
        // this login.
        assertEquals(1, count(User.class));
        assertEquals("bob@example.com", RealmService.getUserFromRealm().getUsername());
        assertEquals(0, prefs.getInt("points", -1));
        assertEquals("180", RealmService.getHeight());

        RealmService.saveGuestInfo(new JSONObject().put("username", "Eve").toString());
        RealmService.setGuestMode(true);
        assertTrue(RealmService.getGuestMode());
        // Logout, with a guest record saved and guest mode on, must leave all three tables empty
        // and no token.
        RealmService.logoutUserFromRealm();
        assertEquals(0, count(User.class) + count(Settings.class) + count(GuessInfo.class));
        assertNull(RealmService.getUserToken());
    }
}
