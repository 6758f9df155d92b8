/*
 * Static helpers that keep app state in the default Realm database and in the "my_prefs" shared
 * preferences. Most methods treat the first Settings row as a single settings record. Getters read
 * a field of that row, fall back to a default when no row exists, and close their Realm. Setters
 * change the row inside a transaction and often create it if it is missing. User and GuessInfo
 * rows hold the account and guest data, and login status is true exactly when any User row exists.
 * Points and serial number live in shared preferences and are written from server JSON by
 * saveUserToRealm and saveLoginState.
 */
package com.pelvito.hangzhou.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.model.Settings;
import com.pelvito.hangzhou.model.User;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no fields, so the Realm file and the preferences are
 * the only state shared between calls; each Realm-backed method opens its own default instance.
 */
public class RealmService {

    /**
     * Clears the paired hardware code, air value and Bluetooth address to empty strings in one
     * transaction, so getHWCode, getAirValue and getDeviceAddress then return "". Unlike the
     * setters below it never creates a Settings row, so one must already exist.
     */
    public static void removeBLE(){
        final Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            Settings settings = realm.where(Settings.class).findFirst();
            settings.setPairdHwCode("");
            settings.setAirValue("");
            settings.setBtAddress("");
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }


    /**
     * Writes the point count only onto an existing Settings row and never creates one; with no
     * row, or while this thread's instance is already in a transaction, it only closes the Realm.
     */
    public static void updatePoint(String point){
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        // Realm throws on beginTransaction when a transaction is already open on the instance, so
        // this check skips the write rather than nesting.
        if(!realm.isInTransaction() && results.size() > 0) {
            Settings settings = results.get(0);
            try {
                realm.beginTransaction();
                settings.setPointCount(point);
                realm.commitTransaction();
            } finally {
                realm.close();
            }
        } else {
            realm.close();
        }
    }

    /**
     * Returns "0" both when no Settings row exists and when the stored ratio is null.
     */
    public static String getRatio(){
        String ratio = "0";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if(results.size() > 0){
            Settings settings = results.get(0);
            ratio = settings.getRatio() == null ? "0": settings.getRatio();
        }
        realm.close();
        return ratio;
    }

    /**
     * Updates the ratio on the first Settings row, or creates that row when none exists, so after
     * any call outside a transaction getRatio returns the given value.
     */
    public static void updateRatio(String ratio){
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if(!realm.isInTransaction() ) {
            if(results.size() > 0){
                Settings settings = results.get(0);
                try {
                    realm.beginTransaction();
                    settings.setRatio(ratio);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            }else{
                try {
                    realm.beginTransaction();
                    Settings settings = realm.createObject(Settings.class);
                    settings.setRatio(ratio);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            }
        } else {
            realm.close();
        }
    }

    /**
     * Parses infoString as a JSON object into a new GuessInfo row; executeTransaction commits when
     * execute returns and cancels the write if it throws. Existing rows are kept, so repeated
     * calls add rows while getGuestName and getGuestFromRealm read only the first.
     */
    public static void saveGuestInfo(final String infoString) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.createObjectFromJson(GuessInfo.class, infoString);
            }
        });
        realm.close();
    }


    /**
     * Upsert of the background drawable name done inside executeTransaction, so the query, the
     * optional createObject and the write happen in one transaction.
     */
    public static void setDrawableName(final String drawableName) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Settings> results = realm.where(Settings.class).findAll();
                if (results.size() > 0) {
                    Settings settings = results.get(0);
                    settings.setDrawableName(drawableName);
                } else {
                    Settings settings = realm.createObject(Settings.class);
                    settings.setDrawableName(drawableName);
                }
            }
        });
        realm.close();
    }

    /**
     * The default "bg_home_3x" is used only when no Settings row exists; when a row exists its
     * stored name is returned unchanged, with no null fallback.
     */
    public static String getDrawableName(){
        String bg = "bg_home_3x";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if(results.size() > 0){
            Settings settings = results.get(0);
            bg = settings.getDrawableName();
        }
        realm.close();
        return bg;
    }

    /**
     * Changes guest mode only on an existing Settings row; with no row the call has no effect and
     * getGuestMode keeps returning false.
     */
    public static void setGuestMode(final boolean guestMode){
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if(results.size() > 0){
            Settings settings = results.get(0);
            try {
                realm.beginTransaction();
                settings.setGuestMode(guestMode);
                realm.commitTransaction();
            } finally {
                realm.close();
            }

        } else {
            realm.close();
        }
    }
    /**
     * False when no Settings row exists; otherwise the stored flag.
     */
    public static boolean getGuestMode(){
        boolean guestMode = false;
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if(results.size() > 0){
            Settings settings = results.get(0);
            guestMode = settings.getGuestMode();
        }
        realm.close();
        return guestMode;
    }

    /**
     * The results are queried before the transaction, but deleteAllFromRealm must itself run
     * inside one, hence executeTransaction; afterwards getGuestName returns "".
     */
    public static void deleteGuestInfo(){
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<GuessInfo> results = realm.where(GuessInfo.class).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();

            }
        });
        realm.close();
    }


    /**
     * Returns "" when no GuessInfo row exists; otherwise the username of the first row.
     */
    public static String getGuestName(){
        String name = "";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<GuessInfo> results = realm.where(GuessInfo.class).findAll();
        if(results.size() > 0){
            GuessInfo guest = results.get(0);
            name = guest.getUsername();
        }
        realm.close();
        return name;
    }

    /**
     * Both coordinates are written in one transaction, so readers never see a new latitude paired
     * with an old longitude; the whole write is skipped if a transaction is already open on this
     * instance.
     */
    public static void setLocation(final String latitude, final String longitude) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Settings> results = realm.where(Settings.class).findAll();
                    if (results.size() > 0) {
                        Settings settings = results.get(0);
                        settings.setLongitude(longitude);
                        settings.setLatitude(latitude);
                    } else {
                        Settings settings = realm.createObject(Settings.class);
                        settings.setLongitude(longitude);
                        settings.setLatitude(latitude);
                    }
                }
            });
        }
        realm.close();
    }

    /**
     * Login status depends only on whether any User row exists; the token is not checked.
     * saveUserToRealm makes it true and logoutUserFromRealm makes it false.
     */
    public static boolean checkLoginStatus() {
        boolean isLogin = false;
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<User> results = realm.where(User.class).findAll();
        if (results.size() > 0) {
            isLogin = true;
        }
        realm.close();
        return isLogin;
    }

    /**
     * Null when no User row exists, so callers must handle a missing token.
     */
    public static String getUserToken() {
        String token = null;
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<User> results = realm.where(User.class).findAll();
        if (results.size() > 0) {
            User user = results.get(0);
            token = user.getToken();
        }
        realm.close();
        return token;
    }

    /**
     * Reads points from shared preferences, not Realm, with 0 when the key is absent; the value is
     * written by saveUserToRealm and saveLoginState.
     */
    public static int getPoints(Activity context){
        SharedPreferences sharedPref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        return sharedPref.getInt("points",0);
    }

    /**
     * "0" applies only when no Settings row exists; a row's stored height is returned as is, and
     * getWeight follows the same rule.
     */
    public static String getHeight() {
        String height = "0";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            height = settings.getHeight();
        }
        realm.close();
        return height;
    }

    public static String getWeight() {
        String weight = "0";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            weight = settings.getWeight();
        }
        realm.close();
        return weight;
    }

    /**
     * Replaces every User row with one built from jsonString in a single transaction, so a commit
     * never leaves zero or two users. It then copies "points" into preferences. When a transaction
     * is already open, both steps are skipped.
     */
    public static void saveUserToRealm(Activity context, final String jsonString) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            try {
                realm.beginTransaction();
                realm.delete(User.class);
                realm.createObjectFromJson(User.class, jsonString);
                realm.commitTransaction();
            } finally {
                // The Realm is closed before the preferences step, which does not need it.
                realm.close();
            }


            SharedPreferences sharedPref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
            try {
                // getString coerces a JSON number to text, so both {"points":"120"} and
                // {"points":120} end up as the int 120 in preferences.
                JSONObject object = new JSONObject(jsonString);
                if(object.has("points")){
                    String point = object.getString("points");
                    // commit() writes the preferences to disk synchronously on the calling thread,
                    // unlike apply().
                    sharedPref.edit().putInt("points",Integer.parseInt(point)).commit();
                }

            } catch (JSONException e) {
                Log.e("error",e.toString());
            }
        }
    }

    /**
     * Both keys are read before anything is written, so if either "serial_number" or "points" is
     * missing the JSONException is logged and neither preference changes.
     */
    public static void saveLoginState(Activity context,JSONObject jsonObject) {
        SharedPreferences sharedPref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        try {
            String serial = jsonObject.getString("serial_number");
            String point = jsonObject.getString("points");
            sharedPref.edit().putInt("points",Integer.parseInt(point)).putString("serial_number",serial).commit();
        } catch (JSONException e) {
            Log.e("error",e.toString());
        }
    }

    /**
     * The instance is left open because a managed Realm object can be read only while its Realm is
     * open; closing here would make the returned User unusable.
     */
    public static User getUserFromRealm() {
        User user = null;
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<User> results = realm.where(User.class).findAll();
        if (results.size() > 0) {
            user = results.get(0);

        }
        return user;
    }

    /**
     * Same pattern as getUserFromRealm: returns the first GuessInfo as a managed object from an
     * instance left open, or null when none exists.
     */
    public static GuessInfo getGuestFromRealm() {
        GuessInfo guest = null;
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<GuessInfo> results = realm.where(GuessInfo.class).findAll();
        if (results.size() > 0){
            guest = results.get(0);
        }
        return guest;
    }

    /**
     * Deletes all User, Settings and GuessInfo rows in one transaction, so afterwards
     * checkLoginStatus is false and the Settings getters return their defaults. The points and
     * serial_number preferences are not touched here.
     */
    public static void logoutUserFromRealm() {
        final Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.delete(User.class);
            realm.delete(Settings.class);
            realm.delete(GuessInfo.class);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }


    /**
     * Returns "" both when no Settings row exists and when no hardware code is stored, so an empty
     * result means nothing is paired.
     */
    public static String getHWCode() {
        String hw_code = "";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            hw_code = settings.getPairdHwCode() == null ? "" : settings.getPairdHwCode();
        }
        realm.close();
        return hw_code;
    }
    /**
     * Serial number written by saveLoginState; "" when it was never stored.
     */
    public static String getSerial(Activity context){
        SharedPreferences sharedPref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        return sharedPref.getString("serial_number","");
    }

    /**
     * Upserts height on the first Settings row, creating the row when absent; the write is skipped
     * entirely while a transaction is open on this instance.
     */
    public static void setUserHeight(final String height) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Settings> results = realm.where(Settings.class).findAll();
                    if (results.size() > 0) {
                        Settings settings = results.get(0);
                        settings.setHeight(height);
                    } else {
                        Settings settings = realm.createObject(Settings.class);
                        settings.setHeight(height);
                    }
                }
            });

        }
        realm.close();
    }

    /**
     * Same upsert as setUserHeight, for weight.
     */
    public static void setUserWeight(final String weight) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Settings> results = realm.where(Settings.class).findAll();
                    if (results.size() > 0) {
                        Settings settings = results.get(0);
                        settings.setWeight(weight);
                    } else {
                        Settings settings = realm.createObject(Settings.class);
                        settings.setWeight(weight);
                    }
                }
            });

        }
        realm.close();
    }


    /**
     * Same upsert pattern, storing the paired hardware code that getHWCode reads and removeBLE
     * clears.
     */
    public static void setHWCode(final String hw_code) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Settings> results = realm.where(Settings.class).findAll();
                    if (results.size() > 0) {
                        Settings settings = results.get(0);
                        settings.setPairdHwCode(hw_code);
                    } else {
                        Settings settings = realm.createObject(Settings.class);
                        settings.setPairdHwCode(hw_code);
                    }
                }
            });

        }
        realm.close();
    }

    /**
     * Same upsert pattern for the air value that getAirValue reads and removeBLE clears.
     */
    public static void setAirValue(final String airValue) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Settings> results = realm.where(Settings.class).findAll();
                    if (results.size() > 0) {
                        Settings settings = results.get(0);
                        settings.setAirValue(airValue);
                    } else {
                        Settings settings = realm.createObject(Settings.class);
                        settings.setAirValue(airValue);
                    }
                }
            });

        }
        realm.close();
    }
    /**
     * "" for no row or a null stored value.
     */
    public static String getAirValue(){
        String airvalue = "";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            airvalue = settings.getAirValue() == null ? "" : settings.getAirValue();
        }
        realm.close();
        return airvalue;
    }

    /**
     * "0" as text when no row exists or the stored latitude is null; getLongitude below applies
     * the same rule.
     */
    public static String getLatitude(){
        String lat = "0";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            lat = settings.getLatitude() == null ? "0" : settings.getLatitude();
        }
        realm.close();
        return lat;
    }

    public static String getLongitude(){
        String lng = "0";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            lng = settings.getLongitude() == null ? "0" : settings.getLongitude();
        }
        realm.close();
        return lng;
    }

    /**
     * With no Settings row the result is 8; a row storing 3 yields 3.
     */
    public static int getMeasureMode(){
        // a stored mode of 0 counts as unset and falls back to 8
        int mode = 8;
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            if(settings.getMeasureMode() != 0){
                mode = settings.getMeasureMode();
            }
        }
        realm.close();
        return mode;
    }

    /**
     * Upsert like updateRatio but with manual begin and commit; each branch closes in its own
     * finally, and the else branch only closes when a transaction is already open.
     */
    public static void setMeasureMode(final int measureMode) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            final RealmResults<Settings> results = realm.where(Settings.class).findAll();
            if (results.size() > 0) {
                Settings settings = results.get(0);
                try {
                    realm.beginTransaction();
                    settings.setMeasureMode(measureMode);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            } else {
                try {
                    realm.beginTransaction();
                    Settings settings = realm.createObject(Settings.class);
                    settings.setMeasureMode(measureMode);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            }

        } else {
            realm.close();
        }
    }




    /**
     * Stores the Bluetooth address on the first Settings row, creating it if absent, with the same
     * transaction guard and close handling as setMeasureMode.
     */
    public static void setDeviceAddress(final String deviceAddress) {
        final Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) {
            final RealmResults<Settings> results = realm.where(Settings.class).findAll();
            if (results.size() > 0) {
                Settings settings = results.get(0);
                try {
                    realm.beginTransaction();
                    settings.setBtAddress(deviceAddress);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            } else {
                try {
                    realm.beginTransaction();
                    Settings settings = realm.createObject(Settings.class);
                    settings.setBtAddress(deviceAddress);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            }

        } else {
            realm.close();
        }
    }

    /**
     * "" when no row exists or no address is stored, including after removeBLE.
     */
    public static String getDeviceAddress() {
        String address = "";
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Settings> results = realm.where(Settings.class).findAll();
        if (results.size() > 0) {
            Settings settings = results.get(0);
            address = settings.getBtAddress() == null ? "" : settings.getBtAddress();
        }
        realm.close();
        return  address;
    }
}
