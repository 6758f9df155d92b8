package com.pelvito.hangzhou.service;

import android.text.format.DateFormat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.model.RegisterInfo;
import com.pelvito.hangzhou.networking.CharsetJsonRequest;
import com.pelvito.hangzhou.utility.MainApplication;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All cloud service calls are defined here, including login, registration,
 * uploading user data and getting reports.
 */
public class ApiService {
    /**
     * One request queue per process, created with the application context so no activity is held
     * alive.
     */
    private RequestQueue mRequestQueue;
    private static ApiService sInstance = null;

    /**
     * Every endpoint path is built from this base and ends with a slash.
     */
    public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.backend.example:8000/android/");
    public static final String API_LOGIN_PATH = API_BASE_URL + "MemberShip/login/";
    public static final String API_REGISTER_PATH = API_BASE_URL + "MemberShip/registration/";
    public static final String API_REFRESH_INFO_PATH = API_BASE_URL + "MemberShip/RefreshInfo/";
    public static final String API_QRCODE_CHECK_PATH = API_BASE_URL + "MemberShip/QRCodeCheck/";
    public static final String API_BLUEMATCH_PATH = API_BASE_URL + "MemberShip/BLEMatch/";
    public static final String API_BLUETOOTH_UNMATCH_COMPLETE_PATH = API_BASE_URL + "MemberShip/BLEUnMatchComplete/";
    public static final String API_STOREDATA_HW_CODE_PATH = API_BASE_URL + "ACU24P/StoreDataHWCode/";
    public static final String API_GUEST_REPORT_PATH = API_BASE_URL + "ACU24P/GuestReport/";
    public static final String API_REPORT_PATH = API_BASE_URL + "ACU24P/Report/";

    private ApiService() {
        mRequestQueue = Volley.newRequestQueue(MainApplication.getAppContext());
    }

    /**
     * Lazy singleton without synchronization; it assumes all calls come from one thread, normally
     * the main thread.
     */
    public static ApiService getsInstance(){
        if(sInstance == null){
            sInstance = new ApiService();
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue(){
        return mRequestQueue;
    }

    /**
     * Call login API
     * @param username User name
     * @param password Password
     * @param successListener Callback for successful API call
     * @param errorListener Callback for failed API call
     */
    public void doUserLogin(String username, String password,
                                   Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener){
        // put only throws on a null key or a non-finite number, so the ignored catch never fires
        // here; a null value removes the key.
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("username", username);
            paramObject.put("password", password);
        }catch (JSONException e){}
        // Listeners run on the main thread through Volley's delivery.
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_LOGIN_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Call registration API.
     * @param info RegisterInfo object with user information
     * @param hw_code Asset code stick on the machine
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     */
    public void doUserRegister(RegisterInfo info, String hw_code,
                                   Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener){
        JSONObject paramObject = new JSONObject();
        try {
            // The server username is the email, while the display name is sent as "name".
            paramObject.put("username", info.realmGet$email());
            paramObject.put("email", info.realmGet$email());
            paramObject.put("password", info.realmGet$password());
            paramObject.put("phone", info.realmGet$phone());

            paramObject.put("name", info.realmGet$username());
            paramObject.put("address", info.realmGet$address());
            paramObject.put("sex", info.realmGet$sex());
            paramObject.put("born_date", info.realmGet$born_date());
            // This hw_code is replaced below by the parameter, because a later put on the same key
            // overwrites the earlier value.
            paramObject.put("hw_code", info.realmGet$hw_code());
            paramObject.put("referrals", info.realmGet$referrals());
            paramObject.put("product", "android_24P");
            // The parameter wins over info's hw_code, since it is put last.
            paramObject.put("hw_code", hw_code);
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_REGISTER_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Call this API to refresh user information
     * @param qrcode Asset code
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     *
     */
    public void refreshInfo(String qrcode,
                               Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener){
        JSONObject paramObject = new JSONObject();
        try {
            // The token comes from the stored User; if none is stored the key is left out of the
            // body.
            paramObject.put("token", RealmService.getUserToken());
            paramObject.put("hw_code", qrcode);
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_REFRESH_INFO_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Check asset code.
     * @param qrcode Asset code
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     */
    public void checkQRCode(String qrcode, Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener){
        // No token here, so this check works before login.
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("hw_code", qrcode);
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_QRCODE_CHECK_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Match the Bluetooth device with the asset code
     * @param qrcode Asset code
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     */
    public void bleMatch(String qrcode, Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener){
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("hw_code", qrcode);
            paramObject.put("token", RealmService.getUserToken());
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_BLUEMATCH_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Remove Bluetooth device assignment
     * @param qrcode Asset code
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     */
    public void bleUnmatchComplete(String qrcode, Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener){
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("hw_code", qrcode);
            paramObject.put("token", RealmService.getUserToken());
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_BLUETOOTH_UNMATCH_COMPLETE_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Upload the measured data for the saved hardware code
     * @param ACU_DATA  All values in string
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     */
    public void storeDataHWCode(String ACU_DATA, Response.Listener<JSONObject> successListener,
                                     Response.ErrorListener errorListener){
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("token", RealmService.getUserToken());
            // "HH" is the 24-hour clock, so 14:05 is sent as "14:05".
            paramObject.put("measuretime", DateFormat.format("yyyy-MM-dd HH:mm", new Date()));
            paramObject.put("ACU_Data", ACU_DATA);
            // Asks the server to deduct points for this upload.
            paramObject.put("PointDedution", "YES");
            // Uploads go to the stored paired hardware code, not to one passed in by the caller.
            paramObject.put("hw_code", RealmService.getHWCode());
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_STOREDATA_HW_CODE_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Call guest API to generate report.
     * @param ACU_DATA All values in string
     * @param info GuessInfo object
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     *
     */
    public void getGuestReport(String ACU_DATA, GuessInfo info, Response.Listener<JSONObject> successListener,
                               Response.ErrorListener errorListener){
        // Guest report: measuring settings come from the device owner's saved Settings, and the
        // personal details come from the guest record.
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("ACU_Data", ACU_DATA);

            paramObject.put("measuretime", DateFormat.format("yyyy-MM-dd HH:mm", new Date()));
            paramObject.put("token", RealmService.getUserToken());
            // The report language is fixed to Simplified Chinese.
            paramObject.put("language", "SimplifiedChinese");

            paramObject.put("hw_code", RealmService.getHWCode());
            paramObject.put("AirValue", RealmService.getAirValue());
            // The mode int becomes a string, for example 24 -> "24".
            paramObject.put("measurePointCount", "" + RealmService.getMeasureMode());

            // Location is sent as a nested JSON string, not as an object.
            paramObject.put("locationData", getLocationJsonString());

            paramObject.put("name", info.realmGet$username());
            paramObject.put("born_date", info.realmGet$born_date());
            paramObject.put("address", info.realmGet$address());
            paramObject.put("phone", info.realmGet$phone());
            paramObject.put("height", info.realmGet$height());
            paramObject.put("weight", info.realmGet$weight());
            paramObject.put("sex", info.realmGet$sex());
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_GUEST_REPORT_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Build a JSON string from the saved location
     */
    private String getLocationJsonString(){
        // Null coordinates drop their keys, so the result may be "{}".
        JSONObject object = new JSONObject();
        try {
            object.put("latitude", RealmService.getLatitude());
            object.put("longitude", RealmService.getLongitude());
        }catch (JSONException e){
            Log.e("ERROR", "getLocationJsonString error");
            // This fixed fallback is returned only when put throws, which never happens for string
            // values.
            return "{\"latitude\":\"123\",\"longitude\":\"23\"}";
        }
        return object.toString();

    }

    /**
     * Call user API to generate report.
     * @param ACU_DATA All values in string
     * @param successListener Callback for successful API call
     * @param errorListener  Callback for failed API call
     */
    public void getUserReport(String ACU_DATA, Response.Listener<JSONObject> successListener,
                              Response.ErrorListener errorListener){
        // Same fields as the guest report, but height and weight come from Settings and no
        // personal details are sent.
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("ACU_Data", ACU_DATA);

            paramObject.put("measuretime", DateFormat.format("yyyy-MM-dd HH:mm", new Date()));
            paramObject.put("token", RealmService.getUserToken());
            paramObject.put("language", "SimplifiedChinese");
            paramObject.put("product", "android_24P");

            paramObject.put("hw_code", RealmService.getHWCode());
            paramObject.put("AirValue", RealmService.getAirValue());
            paramObject.put("measurePointCount", "" + RealmService.getMeasureMode());

            paramObject.put("locationData", getLocationJsonString());

            paramObject.put("height", RealmService.getHeight());
            paramObject.put("weight", RealmService.getWeight());
            // Repeats the product key set above; the value is the same, so the put has no effect.
            paramObject.put("product", "android_24P");
        }catch (JSONException e){}
        CharsetJsonRequest request = new CharsetJsonRequest(Request.Method.POST,
                API_REPORT_PATH , paramObject, successListener, errorListener);
        getRequestQueue().add(request);
    }

    /**
     * Builds 24 identical "70" entries as a JSON array string; nothing in this class calls it.
     */
    private String getSampleACUData(){
        JSONArray paramObject = new JSONArray();
        for(int i = 0 ; i< 24; i++){
            paramObject.put("70");
        }
        return  paramObject.toString();
    }
}
