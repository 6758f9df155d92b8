/*
 * Runs the home screen: it picks a layout by the stored screen ratio, shows the login, pairing,
 * battery and points state, and drives the BLE link to a device. A stored hardware code and device
 * address decide how to connect: with no code it opens the pairing screen, with no address it runs
 * a 10-second scan for a device whose name contains the code, and with a known address it connects
 * directly. Connect results and device data arrive as EventBus events on the main thread. A
 * connect triggers a server check of the code after two seconds; on success it runs a light
 * pattern and a battery request, and the reply updates the battery icon. maintainUiState repaints
 * the controls from the login state, the link state and the cached battery value, and most of
 * these steps end by calling it.
 */
package com.pelvito.hangzhou;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvito.hangzhou.events.BleConnectEvent;
import com.pelvito.hangzhou.events.DataReceiveEvent;
import com.pelvito.hangzhou.model.User;
import com.pelvito.hangzhou.service.ApiService;
import com.pelvito.hangzhou.service.RealmService;
import com.pelvito.hangzhou.ui.CustomQuestionDialog;
import com.pelvito.hangzhou.utility.BluetoothUtility;
import com.pelvito.hangzhou.utility.Utility;

import dmax.dialog.SpotsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * EventBus subscriptions are live only between onStart and onStop, so connect or data events
 * posted while the screen is stopped are not delivered here.
 */
public class MainActivity extends AppCompatActivity {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * onActivityResult acts on a login or pairing result only when the result code equals this
     * value.
     */
    public static final int RESULT_SUCCEED = 1;
    public static final int RESULT_CANCELED = 2;

    /**
     * These request codes tell the two activities started for a result apart in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_PAIR = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * These are compared against bluetoothUtility.getConnectionState(); every test in this class
     * checks for STATE_CONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;


    /**
     * ButterKnife fills these fields in onCreate after setContentView, so each of the four layout
     * variants has to contain every one of these ids.
     */
    @BindView(R.id.iv_background)
    ImageView iv_background;

    @BindView(R.id.btnRed)
    Button btnRed;

    @BindView(R.id.tvGuestName)
    TextView tv_guest_name;

    @BindView(R.id.btnDisconnect)
    Button btnDisconnect;

    @BindView(R.id.tv_login)
    TextView tv_login;

    @BindView(R.id.img_login)
    ImageButton btn_login;

    @BindView(R.id.img_bluetooth)
    ImageButton btn_bluetooth;

    @BindView(R.id.img_settings)
    ImageButton btn_settings;

    @BindView(R.id.img_register)
    ImageButton btn_register;

    @BindView(R.id.img_measure)
    ImageButton btn_measure;

    @BindView(R.id.tv_login_state)
    TextView tv_login_state;

    @BindView(R.id.tv_points)
    TextView tv_points;

    @BindView(R.id.tv_not_login)
    TextView tv_not_login;

    @BindView(R.id.tv_bluetooth)
    TextView tv_bluetooth;

    @BindView(R.id.img_battery)
    ImageView img_battery;

    /**
     * Stays null when the device has no Bluetooth adapter; checkBtSupport finishes the activity in
     * that case, and onResume and onDestroy test for null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Blocks scanForDevice from starting a second scan while one is running, and gates the scan
     * callback. Only the first matching device is taken, because a match clears it; button clicks,
     * pairing results and connect events clear it too.
     */
    private boolean mScanning = false;
    /**
     * True from a direct connect attempt until a BleConnectEvent arrives. The 10-second timeout in
     * scanOrConnectToBle reports a failure only while it is still true.
     */
    private boolean mConnecting = false;
    /**
     * An empty string means no address is known, so scanOrConnectToBle scans instead of
     * connecting. It is reloaded from storage in onResume and overwritten when the scan finds a
     * match.
     */
    private String mDeviceAddress;

    /**
     * Alpha used to dim buttons whose action is not available in the current state.
     */
    private float kAlpha = 0.3f;

    BluetoothUtility bluetoothUtility;
    AlertDialog dialog;

    Timer bleTimer;

    /**
     * Reset before each scan and set by the scan callback on a match. The scan timeout shows its
     * failure alert only while it is false.
     */
    private boolean deviceFound = false;
    /**
     * Matched as a substring against scanned device names and sent to the server in
     * checkHwCodeWithServer.
     */
    private String target_hw_code = "";

    /**
     * Last battery value parsed from device data. A disconnect resets it to 0, which maps to the
     * lowest battery icon.
     */
    private int batteryCapacity = 0;

    private int retryCount = 0;

    Location loc;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ratio was stored by getAndSaveDeviceRatio() in an earlier onResume. onCreate runs
        // before onResume, so on the very first launch this falls through to the default layout.
        String ratio = RealmService.getRatio();

        // The match is exact on the two-decimal string. For example, 1280x768 gives 1.6667,
        // formatted as "1.67", and picks the 167 layout, while 1920x1080 gives "1.78" and falls to
        // the default layout.
        if (ratio.equals("1.67")) {
            setContentView(R.layout.activity_main_167);
        } else if (ratio.equals("1.87")) {
            setContentView(R.layout.activity_main_187);
        } else if (ratio.equals("1.92")) {
            setContentView(R.layout.activity_main_192);
        } else {
            setContentView(R.layout.activity_main);
        }

        // This must follow setContentView, because binding looks up the views in whichever layout
        // was just set.
        ButterKnife.bind(this);

        // initialize has to run first, because it creates the dialog and bluetoothUtility that the
        // click listeners and autoConnect use. checkBtSupport may finish the activity, but the
        // remaining calls still run in this onCreate.
        initialize();
        registerEvent();
        checkBtSupport();
        autoConnect();
        checkLocationPermission();
        setupBackground();
    }

    /**
     * Looks up a drawable by the stored name. getIdentifier returns 0 when no drawable has that
     * name, so the background is left without a resource image.
     */
    private void setupBackground() {
        String identifier = RealmService.getDrawableName();
        int resourceImage = getResources().getIdentifier(identifier,
                "drawable", getPackageName());
        iv_background.setImageResource(resourceImage);
    }

    /**
     * Location is read only when the permission is already held. If it is missing and no rationale
     * is needed, a request is made; if a rationale should be shown, nothing is done here.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        3);
            }
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


            try {
                // GPS updates are asked for at most every 120000 ms (2 * 60 * 1000) and after at
                // least 10 m of movement, and each one goes to listener, which stores the
                // coordinates.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        2 * 60 * 1000, 10, listener);

            } catch (java.lang.SecurityException ex) {
                // location updates are optional, ignore
            }

            // The last passive fix seeds the stored coordinates right away, before the first GPS
            // update arrives.
            if (locationManager != null) {
                loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (loc != null) {
                    RealmService.setLocation("" + loc.getLatitude(), "" + loc.getLongitude());
                    Log.e("tag", loc.getLatitude() + " " + loc.getLongitude());
                }
            }
        }
    }

    /**
     * Loads the stored hardware code, builds the pairing spinner dialog and the Bluetooth helper,
     * and sets measure mode 8 when no user is stored.
     */
    private void initialize() {
        target_hw_code = RealmService.getHWCode();

        dialog = new SpotsDialog(this, "配对中");

        if (RealmService.getUserFromRealm() == null) {
            RealmService.setMeasureMode(8);
        }

        bluetoothUtility = new BluetoothUtility(this);
    }

    /**
     * Shifts the settings and register buttons with fixed pixel margins (200 side, 600 top) on
     * screens whose height/width rounds to 1.92, for example 2076x1080.
     */
    private void replaceImage() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().
                getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Same two-decimal format as getAndSaveDeviceRatio. The margins apply only when the string
        // is exactly "1.92".
        String ratio = String.format(Locale.US, "%.2f", (float)height/width);

        if (ratio.equals("1.92")) {
            ConstraintLayout.LayoutParams layoutParams = (
                    ConstraintLayout.LayoutParams) btn_settings.getLayoutParams();
            layoutParams.setMargins(200, 600, 0, 0);
            btn_settings.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams layoutParams2 = (
                    ConstraintLayout.LayoutParams) btn_register.getLayoutParams();
            layoutParams2.setMargins(0, 600, 200, 0);
            btn_register.setLayoutParams(layoutParams2);
        }
    }

    /**
     * Fetches fresh user data only when the network is up, a user is logged in and a hardware code
     * is stored. A reply is saved and the screen is repainted; errors are ignored.
     */
    private void refreshUserInfo() {
        if (Utility.checkNetworkState(this) &&
                RealmService.checkLoginStatus() &&
                !RealmService.getHWCode().equals("")) {

            ApiService.getsInstance().refreshInfo(RealmService.getHWCode(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("refreshInfo", response.toString());

                            RealmService.saveUserToRealm(MainActivity.this, response.toString());
                            maintainUiState();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

        }

    }

    /**
     * Connects to the remembered device one second after startup. The Timer runs
     * scanOrConnectToBle on a background thread, which is why that method posts its dialog work
     * with runOnUiThread.
     */
    private void autoConnect() {
        if (!RealmService.getDeviceAddress().equals("")) {
            mDeviceAddress = RealmService.getDeviceAddress();

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    scanOrConnectToBle();
                }
            }, 1000);
        }
    }

    /**
     * The length check keeps substring(1, 4) in range. For example, a reply of "A138B" gives
     * "138", then 138, and the repaint picks the battery icon from it. Integer.parseInt throws if
     * those three characters are not an integer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataReceiveEvent(DataReceiveEvent event) {
        Log.e("test", event.result);
        if (event.result.length() > 4) {
            // characters 1..3 of the reply carry the battery level
            String string = event.result.substring(1, 4);
            batteryCapacity = Integer.parseInt(string);

            maintainUiState();
        }
    }


    /**
     * A device without BLE only gets a toast and continues. A device with no adapter at all
     * finishes the activity. Otherwise enable() turns the radio on without asking the user.
     */
    private void checkBtSupport() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "此装置不支持BLE", Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "此装置不支持蓝芽", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mBluetoothAdapter.enable();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * onResume turns Bluetooth back on if it was switched off and asks a connected device for its
     * battery. It reloads the code and address from storage, repaints, records the screen ratio
     * for the next onCreate, and refreshes user data when logged in.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        if (bluetoothUtility != null &&
                bluetoothUtility.getConnectionState() == STATE_CONNECTED) {

            bluetoothUtility.getBatteryCapacity();
        }

        target_hw_code = RealmService.getHWCode();
        mDeviceAddress = RealmService.getDeviceAddress();
        maintainUiState();
        getAndSaveDeviceRatio();

        if (checkLoginState()) {
            refreshUserInfo();
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so the stored string can match the literals
     * in onCreate. For example, 2016x1080 gives 1.8667, which is stored as "1.87".
     */
    private void getAndSaveDeviceRatio() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().
                getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        String ratio = String.format(Locale.US, "%.2f", (float)height/width);
        RealmService.updateRatio(ratio);
    }

    /**
     * Drops a live link before unbinding the helper's service, then switches the Bluetooth radio
     * off. locationManager is null when the permission was not held at startup, so the listener is
     * removed only if it was registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bluetoothUtility.getConnectionState() == STATE_CONNECTED) {
            bluetoothUtility.disconnect();
        }
        bluetoothUtility.unbindService();

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Records locally which light command was sent last; it is not read back from the device.
     */
    private boolean redlightOn = false;

    private void registerEvent() {
        btnRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!redlightOn) {
                    bluetoothUtility.flashRedLight();
                    redlightOn = true;
                } else {
                    bluetoothUtility.turnOffLight();
                    redlightOn = false;
                }
            }
        });

        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click handler already runs on the UI thread, so this Runnable runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothUtility.disconnect();
                    }
                });
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens login only when logged out; a successful result repaints the screen
                // through onActivityResult.
                if (!checkLoginState()) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }
        });

        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkLoginState()) {
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    startActivity(intent);
                    // Clearing mScanning lets a later scan start again even if a scan was in
                    // progress when this screen was left.
                    mScanning = false;
                }
            }
        });

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration is offered only while logged out.
                if (!RealmService.checkLoginStatus()) {
                    Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    mScanning = false;
                }
            }
        });

        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning or connecting is attempted only when logged in and not already
                // connected.
                mScanning = false;
                if (!checkLoginState()) {
                    Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    boolean connected = bluetoothUtility.getConnectionState()
                            == STATE_CONNECTED;

                    if (!connected) {
                        scanOrConnectToBle();
                    }
                }

            }
        });

        btn_measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanning = false;

                // Measuring needs a login, a live link and a point count other than 0; each
                // missing condition gets its own message.
                if (checkLoginState() &&
                        (bluetoothUtility.getConnectionState() == STATE_CONNECTED)) {

                    // 检测点数
                    if (RealmService.getPoints(MainActivity.this) == 0) {
                        Utility.showAlertDialog(MainActivity.this, "剩余点数为0无法使用");
                    } else {
                        Intent intent = new Intent(MainActivity.this, MeasureActivity.class);
                        startActivity(intent);
                    }

                } else {
                    Toast.makeText(MainActivity.this, "尚未登录或配对", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores each new fix as latitude and longitude strings; the provider callbacks only log.
     */
    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Double latitude = location.getLatitude();
                Double longitude = location.getLongitude();
                RealmService.setLocation("" + location.getLatitude(), "" + location.getLongitude());

                Log.i("Geo_Location", "Latitude: " + latitude
                        + ", Longitude: " + longitude);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("TAG", "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("TAG", "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("TAG", "onStatusChanged");
        }
    };

    /**
     * There are three paths. With no stored hardware code it opens the pairing screen, whose
     * result starts a scan. With no address it scans. With a known address it connects directly
     * and watches a 10-second timeout.
     */
    private void scanOrConnectToBle() {
        if (!RealmService.getHWCode().equals("")) {
            target_hw_code = RealmService.getHWCode();
            deviceFound = false;

            if (mDeviceAddress.equals("")) {
                // no device address is known, scan for device
                scanForDevice();
            } else {
                // device address is known, directly connect
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
                // The flag is set before the connect call, so a connect event that arrives quickly
                // still clears it and stops the timeout alert.
                mConnecting = true;
                bluetoothUtility.connectToDevice(mDeviceAddress);
                // After 10000 ms it runs on the Timer thread: if no connect event has cleared
                // mConnecting, it shows the failure alert and closes the spinner on the UI thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mConnecting) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showAlertDialog(MainActivity.this,
                                            "无法连接蓝牙装置");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                            mConnecting = false;
                        }

                    }
                }, 10 * 1000);
            }
        } else {
            Intent intent = new Intent(MainActivity.this, PairActivity.class);
            startActivityForResult(intent, REQUEST_PAIR);
        }
    }

    /**
     * The spinner is shown even when a scan is already running, and only a fresh scan arms its own
     * 10-second timeout. An existing link is dropped first, so the scan starts from a disconnected
     * state.
     */
    private void scanForDevice() {
        dialog.show();

        if (!mScanning) {
            mScanning = true;

            if (bluetoothUtility.getConnectionState() == STATE_CONNECTED) {
                bluetoothUtility.disconnect();
            }
            bluetoothUtility.scanLeDevice(true, mLeScanCallback);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!deviceFound && dialog != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Utility.showAlertDialog(MainActivity.this, "无法连接蓝牙装置");
                            }
                        });
                    }

                }
            }, 10 * 1000);
        }
    }

    /**
     * Scan results arrive off the main thread, so the check is posted to the UI thread, where the
     * other code reads and writes these fields. The match is a substring test, so a code "AB12"
     * also matches a device named "XAB123". The first match clears mScanning, so later results are
     * ignored.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((device.getName() != null) && mScanning) {
                                if (device.getName().contains(target_hw_code)) {
                                    deviceFound = true;
                                    mScanning = false;
                                    mDeviceAddress = device.getAddress();

                                    RealmService.setDeviceAddress(mDeviceAddress);

                                    bluetoothUtility.connectToDevice(mDeviceAddress);
                                }
                            }
                        }
                    });
                }
            };


    // Maintain UI states
    final void maintainUiState() {
        // The logged-out branch dims the Bluetooth, measure and settings buttons. The logged-in
        // branch also splits on the link state, and only a live link shows the battery icon and
        // enables measuring.
        if (checkLoginState()) {

            tv_login.setText("已登录");
            tv_login_state.setText(getLoginInfo());
            tv_points.setText(getPoints());

            btn_login.setImageDrawable(getResourceDrawable(R.drawable.btn_login_normal));
            btn_login.setAlpha(kAlpha);

            btn_bluetooth.setAlpha(1.0f);
            tv_not_login.setVisibility(View.GONE);
            btn_settings.setAlpha(1.0f);

            btn_register.setAlpha(kAlpha);

            if (bluetoothUtility.getConnectionState() == STATE_CONNECTED) {
                // The icon comes from the cached batteryCapacity, so it shows the last value
                // received and not a fresh reading.
                img_battery.setImageDrawable(getBatteryDrawable());
                img_battery.setVisibility(View.VISIBLE);
                tv_bluetooth.setText("已配对");
                btn_bluetooth.setAlpha(kAlpha);
                btn_measure.setAlpha(1.0f);

                Log.e("maintainUiState", "connected");
            } else {
                btn_bluetooth.setAlpha(1.0f);
                img_battery.setVisibility(View.GONE);
                tv_bluetooth.setText("装置未连接");

                btn_measure.setAlpha(kAlpha);

                Log.e("maintainUiState", "disconnected");
            }

        } else {
            tv_login.setText("登录");
            btn_login.setAlpha(1.0f);

            btn_measure.setAlpha(kAlpha);
            btn_bluetooth.setAlpha(kAlpha);
            tv_login_state.setText("");
            tv_points.setText("");
            tv_not_login.setVisibility(View.VISIBLE);
            tv_bluetooth.setText("装置未连接");
            btn_settings.setAlpha(kAlpha);
            img_battery.setVisibility(View.GONE);
            btn_register.setAlpha(1.0f);
        }

        getBatteryStateFromDevice();
        // The guest label is updated on every repaint, whatever the login state.
        checkGuestMode();
    }

    /**
     * Shows the stored guest name when guest mode is on and hides the label otherwise.
     */
    private void checkGuestMode() {
        if (RealmService.getGuestMode()) {
            tv_guest_name.setText("访客: " + RealmService.getGuestName());
            tv_guest_name.setVisibility(View.VISIBLE);
        } else {
            tv_guest_name.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_LOGIN:
                if (resultCode == RESULT_SUCCEED) {
                    maintainUiState();
                }
                break;
            case REQUEST_PAIR:
                if (resultCode == RESULT_SUCCEED) {
                    // The pairing screen must return an Intent with a "hw_code" extra on success.
                    // The code is stored and both scan flags are reset, so scanForDevice starts a
                    // new scan for it.
                    String hw_code = data.getStringExtra("hw_code");
                    Log.e("hw_code", hw_code);

                    target_hw_code = hw_code;
                    RealmService.setHWCode(target_hw_code);
                    mScanning = false;
                    deviceFound = false;
                    scanForDevice();
                }
                break;
            default:
                break;
        }

        if ((requestCode == REQUEST_ENABLE_BT) &&
                (resultCode == Activity.RESULT_CANCELED)) {

            mScanning = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void scanBleByCode(String hw_code) {

    }

    /**
     * Called from a Timer thread after a connect, so UI work is posted. A reply without the text
     * "error" stores the login state and code and runs the connected sequence.
     */
    private void checkHwCodeWithServer() {
        if (!Utility.checkNetworkState(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "网路连线异常", Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

        } else {
            // An empty code is only logged; the request is still sent.
            if (target_hw_code == null || target_hw_code.isEmpty()) {
                Log.e(TAG, "target_hw_code 為空");
            }

            ApiService.getsInstance().bleMatch(target_hw_code,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Success is judged by the absence of the text "error" anywhere in the
                            // reply body. A refusal drops the link and closes the spinner.
                            if (!response.toString().contains("error")) {
                                RealmService.saveLoginState(MainActivity.this, response);
                                RealmService.setHWCode(target_hw_code);

                                showConnected();
                                Log.e(TAG, "服务器检测成功");
                            } else {
                                Log.e(TAG, "伺服器有 ERROR");
                                Toast.makeText(MainActivity.this, response.optString("error"), Toast.LENGTH_SHORT).show();
                                bluetoothUtility.disconnect();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utility.handleVolleyError(MainActivity.this, error);
                            bluetoothUtility.disconnect();

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Forgetting the code and address means the next connect attempt opens
                            // the pairing screen again instead of reconnecting.
                            target_hw_code = "";
                            mDeviceAddress = "";
                            RealmService.setHWCode("");
                            RealmService.setDeviceAddress("");
                            maintainUiState();

                            Log.e(TAG, "服务器检测失败");
                        }
                    });
        }
    }

    private boolean checkLoginState() {
        return RealmService.checkLoginStatus();
    }

    /**
     * The remaining points are shown only while a device is connected; otherwise the text prompts
     * pairing.
     */
    private String getPoints() {
        if (bluetoothUtility.getConnectionState() == STATE_CONNECTED) {
            return "剩余点数:" + RealmService.getPoints(this);
        } else {
            return "请配对模块";
        }
    }

    /**
     * Both flags are cleared on any result, so the direct-connect timeout stays silent and further
     * scan results are ignored. A successful connect waits 2000 ms before checking the code with
     * the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleConnectEvent(BleConnectEvent event) {
        mScanning = false;
        mConnecting = false;
        if (event.btConnected) {
            Log.e("MainActivity", "connected");
            Toast.makeText(this, "蓝芽連接", Toast.LENGTH_SHORT).show();

            if (bleTimer != null) {
                bleTimer.cancel();
            }

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    checkHwCodeWithServer();
                }
            }, 2 * 1000);

            retryCount = 0;
        } else {
            Toast.makeText(this, "蓝芽断线", Toast.LENGTH_SHORT).show();

            if (dialog != null) {
                dialog.dismiss();
            }
            Log.e("MainActivity", "disconnected");
            // Resetting the cached battery value means a later connect shows the lowest icon until
            // a new battery reply is parsed.
            batteryCapacity = 0;

            retryCount = 0;

            maintainUiState();
        }
    }

    /**
     * Each step runs on its own Timer thread at a delay from this call: blue light at 0 ms, red at
     * 500, blue at 1000, red at 1500 and all off at 2000. The toast and repaint run at 1000, and
     * the spinner is closed and the battery requested at 3000; the battery reply comes back as a
     * DataReceiveEvent.
     */
    private void showConnected() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothUtility.flashBlueLight();
            }
        }, 0);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothUtility.flashRedLight();
            }
        }, 500);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothUtility.flashBlueLight();
            }
        }, 1000);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothUtility.flashRedLight();
            }
        }, 1500);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothUtility.turnOffAll();
            }
        }, 2000);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                        maintainUiState();
                    }
                });

            }
        }, 1000);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }

                bluetoothUtility.getBatteryCapacity();

            }
        }, 3000);

        retryCount = 0;
    }

    /**
     * Picks the first threshold the value falls under. For example, 138 is not below 136 but is
     * below 141, so it gets ic_battary_3, while 0 gets ic_battary_0 and 146 or more gets
     * ic_battary_5.
     */
    private Drawable getBatteryDrawable() {
        Integer state = getBatteryStateFromDevice();
        int drawableId;

        if (state < 125) {
            drawableId = R.drawable.ic_battary_0;
        } else if (state < 131) {
            drawableId = R.drawable.ic_battary_1;
        } else if (state < 136) {
            drawableId = R.drawable.ic_battary_2;
        } else if (state < 141) {
            drawableId = R.drawable.ic_battary_3;
        } else if (state < 146) {
            drawableId = R.drawable.ic_battary_4;
        } else {
            drawableId = R.drawable.ic_battary_5;
        }

        return getResourceDrawable(drawableId);
    }

    /**
     * A null theme loads the drawable without applying theme attributes.
     */
    private Drawable getResourceDrawable(int drawableId) {
        return ResourcesCompat.getDrawable(getResources(), drawableId, null);
    }

    /**
     * Returns the cached value from the last data event; it does not query the device.
     */
    private Integer getBatteryStateFromDevice() {
        return batteryCapacity;

    }

    /**
     * Returns an empty string when no user is stored, so the login label is cleared.
     */
    private String getLoginInfo() {
        String result = "";
        User user = RealmService.getUserFromRealm();
        if (user != null) {
            result = user.getName() + "已登录";
        }

        return result;
    }

    /**
     * Back asks for confirmation instead of leaving. The confirm button finishes the activity, and
     * the other button's handler does nothing.
     */
    @Override
    public void onBackPressed() {
        CustomQuestionDialog.ctor(this, "提示",
                "您确定要离开全微云APP?", "确认",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

}
