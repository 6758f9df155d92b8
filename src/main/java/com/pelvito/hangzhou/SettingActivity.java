/*
 * Settings screen for guest mode, the 8- or 24-point measure mode, refreshing account data,
 * rebinding or unbinding the Bluetooth device, logging out and opening web pages. Stored values go
 * through RealmService, network calls through ApiService, and the device through the
 * BluetoothUtility singleton. Network and rebind work shows a shared spinner, which a later
 * callback closes through dismissDialog. The click handlers set the unbind flag, and
 * BleConnectEvent handling reads it to decide whether a dropped link is reconnected. Those events
 * arrive only between onStart and onStop.
 */
package com.pelvito.hangzhou;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvito.hangzhou.events.BleConnectEvent;
import com.pelvito.hangzhou.service.ApiService;
import com.pelvito.hangzhou.service.RealmService;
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

public class SettingActivity extends AppCompatActivity {
    @BindView(R.id.tv_disconnect) TextView tvDisconnect;
    @BindView(R.id.tv_logout) TextView tvLogout;
    @BindView(R.id.tv_update_user) TextView tvUpdateUser;
    @BindView(R.id.tv_repair) TextView tvRepair;
    @BindView(R.id.tv_policy) TextView tvPolicy;
    @BindView(R.id.tv_point_setting) TextView tvPointSetting;
    @BindView(R.id.tvMeasureMode) TextView tvMeasureMode;
    @BindView(R.id.tv_visiter_status) TextView tv_visiter_status;
    @BindView(R.id.tv_visitor) TextView tvVisitorMode;
    @BindView(R.id.tv_calculation) TextView tvCalculation;
    @BindView(R.id.tv_calculation_desc) TextView tvCalculationDescription;
    /**
     * Set true when a repair starts and set back to false once a connected event arrives.
     */
    Boolean reConnecting = false;
    /**
     * When true, a disconnected event does not start a reconnect; the unmatch paths set it, and a
     * repair or a failed unmatch request clears it.
     */
    Boolean unbind = false;
    /**
     * Cancelled and set to null when a connected event arrives, if a timer is held.
     */
    Timer bleTimer;
    /**
     * One spinner shared by every handler and closed only through dismissDialog.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Views must be bound before setupOnClickEvents runs, since the listeners are attached to
        // these fields.
        ButterKnife.bind(this);
        setupOnClickEvents();

        dialog = new SpotsDialog(this);

        refreshUI();
    }

    /**
     * Reads guest mode and measure mode back from storage into the labels; called at start, after
     * a point mode choice and 300 ms after a guest screen result.
     */
    private void refreshUI(){
        if (RealmService.getGuestMode()){
            tv_visiter_status.setText("开启");
        }else {
            tv_visiter_status.setText("关闭");
        }
        // Concatenating with an empty string turns the stored mode into text, so 24 is shown as
        // "24".
        tvMeasureMode.setText(""+RealmService.getMeasureMode());
    }

    private void setupOnClickEvents() {
        // request code 3 identifies the guest screen result in onActivityResult
        tv_visiter_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SettingActivity.this, GuestActivity.class), 3);
            }
        });

        // Both guest labels open the same screen with the same request code, so their results are
        // handled alike.
        tvVisitorMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SettingActivity.this, GuestActivity.class), 3);
            }
        });

        tvCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://web.vendor.example/m/Login/";
                String token = RealmService.getUserToken();
                // The stored token is added to the end of the base address as its last path part,
                // and the page opens in an outside viewer.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + token));
                startActivity(browserIntent);
            }
        });

        tvCalculationDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "为了加强推广与教育中医的保健知识与健康方法，因此建立寓教娱乐推广竞赛系统，注册时，业务代表帐号可向销售Allone275设备的人员取得，当使用者注册成功时，即成为寓教娱乐推广竞赛中的业务代表，同时也与注册时所输入的业务代表帐号建立关系并成为其底下的组员。在功能设定中的寓教娱乐推广统计系统可观看使用者其底下有哪些组员。";
                Utility.showAlertDialog(SettingActivity.this, msg);
            }
        });

        tvPointSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("穴位模式");
                // The item index picks the stored value: index 0 stores 8 and index 1 stores 24.
                // Closing the list without a choice stores nothing.
                builder.setItems(new CharSequence[]
                                {"8p", "24p"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0:
                                        RealmService.setMeasureMode(8);
                                        break;

                                    case 1:
                                        RealmService.setMeasureMode(24);
                                        break;
                                }
                                refreshUI();
                            }
                        });
                builder.create().show();
            }
        });

        tvUpdateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first, so no spinner appears while offline.
                if (!Utility.checkNetworkState(SettingActivity.this)){
                    Toast.makeText(SettingActivity.this, "网路连线异常", Toast.LENGTH_SHORT).show();
                    return;
                }

                String hwCode = RealmService.getHWCode();
                // An empty hardware code means no device is bound, and the refresh request takes
                // that code, so nothing is sent.
                if (hwCode.equals("")){
                    Utility.showAlertDialog(SettingActivity.this, "尚未绑定装置无法更新");
                    return;
                }

                dialog.show();
                ApiService.getsInstance().refreshInfo(hwCode, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("refreshInfo", response.toString());
                        // The whole response is saved as the user record in text form, before the
                        // toast and before the spinner closes.
                        RealmService.saveUserToRealm(SettingActivity.this, response.toString());
                        Toast.makeText(SettingActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                        dismissDialog();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SettingActivity.this, "网路不稳定，请保持网路畅通。", Toast.LENGTH_SHORT).show();

                        dismissDialog();
                    }
                });

            }
        });

        tvRepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repair reconnects to the stored device address, so a missing hardware code
                // ends the action.
                if (RealmService.getHWCode().equals("")){
                    Utility.showAlertDialog(SettingActivity.this, "请重新扫描QRCode");
                    return;
                }

                reConnecting = true;
                // Clearing unbind makes the disconnected event this may cause trigger a reconnect
                // instead of being ignored.
                unbind = false;
                // The spinner stays up until the final step of the connected event, about three
                // seconds after the link is made.
                dialog.show();

                // a connected device is dropped first; the disconnect event then reconnects it
                BluetoothUtility utility = BluetoothUtility.getsInstance();
                if (utility != null){
                    int connectionState = utility.getConnectionState();
                    if (connectionState == BluetoothProfile.STATE_CONNECTED){
                        utility.disconnect();
                    }else {
                        utility.connectToDevice(RealmService.getDeviceAddress());
                    }
                }
            }
        });

        tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hwCode = RealmService.getHWCode();
                // With no hardware code there is nothing to unmatch on the server, so any live or
                // pending link is simply dropped locally, with unbind set so it is not reconnected.
                if (hwCode.equals("")){
                    Utility.showAlertDialog(SettingActivity.this, "蓝芽尚未连接");
                    BluetoothUtility utility = BluetoothUtility.getsInstance();
                    // A missing utility instance counts as disconnected, so no method is called on
                    // it.
                    int connectionState = utility == null ? BluetoothProfile.STATE_DISCONNECTED : utility.getConnectionState();
                    // Connecting and connected states both lead to a disconnect here.
                    if (connectionState != BluetoothProfile.STATE_DISCONNECTED){
                        unbind = true;
                        utility.disconnect();
                    }
                    return;
                }

                if (!Utility.checkNetworkState(SettingActivity.this)){
                    Toast.makeText(SettingActivity.this, "网路连线异常", Toast.LENGTH_SHORT).show();
                    return;
                }

                dialog.show();
                // Set before the request, so the disconnect event from the response handler does
                // not start a reconnect. It is reset when the request fails, as the device stays
                // bound.
                unbind = true;
                ApiService.getsInstance().bleUnmatchComplete(hwCode, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        BluetoothUtility utility = BluetoothUtility.getsInstance();
                        if (utility != null) {
                            // Because unbind is already true, the disconnected event this produces
                            // starts no reconnect.
                            utility.disconnect();
                        }
                        dismissDialog();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingActivity.this, "解除配对成功", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The local binding is cleared only after the server confirmed the
                        // unmatch.
                        removeBinding();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utility.showAlertDialog(SettingActivity.this, "网路不稳定，请保持网路畅通。");
                        unbind = false;
                        dismissDialog();
                    }
                });
            }
        });

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is allowed only when the device is fully disconnected; a connecting or
                // connected state asks the user to unmatch first. With no utility instance the
                // click does nothing.
                BluetoothUtility utility = BluetoothUtility.getsInstance();
                if (utility != null) {
                    int connectionState = utility.getConnectionState();
                    if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        RealmService.logoutUserFromRealm();
                        // After the user is logged out, the screen ratio is measured from the
                        // current window and saved, then the screen closes.
                        getAndSaveDeviceRatio();
                        finish();
                    } else {
                        Utility.showAlertDialog(SettingActivity.this, "请先解除配对");
                    }
                }
            }
        });

        tvPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy/"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Stores height divided by width rounded to two decimals; for example 1920x1080 gives "1.78".
     * The format uses a fixed locale, so the decimal separator is always a dot.
     */
    private void getAndSaveDeviceRatio(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        // The float cast comes before the division so the fraction is kept; integer division would
        // give 1 for 1920x1080.
        String screenAspectRatio = String.format(Locale.US, "%.2f", (float)screenHeight / screenWidth);
        RealmService.updateRatio(screenAspectRatio);
    }

    /**
     * Clears the stored device binding; called only from a successful unmatch response.
     */
    private void removeBinding(){
        RealmService.removeBLE();
    }

    /**
     * Closes the shared spinner; dismissing a dialog that is not showing has no effect.
     */
    private void dismissDialog(){
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs on the main thread for each connection change reported while the screen is between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleConnectEvent(BleConnectEvent event) {
        final BluetoothUtility utility = BluetoothUtility.getsInstance();

        if (event.btConnected) {
            Log.e("MeasureActivity", "connected");
            reConnecting = false;

            if (bleTimer != null){
                bleTimer.cancel();
                bleTimer = null;
            }

            // alternate blue and red lights on the device to signal the connection
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    utility.flashBlueLight();
                }
            }, 1000);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    utility.flashRedLight();
                }
            }, 1500);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    utility.flashBlueLight();
                }
            }, 2000);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    utility.flashRedLight();
                }
            }, 2500);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The last step turns all lights off, then moves to the main thread to show
                    // the toast and close the spinner left open by a repair.
                    utility.turnOffAll();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingActivity.this, "蓝芽连线成功", Toast.LENGTH_SHORT).show();
                            dismissDialog();
                        }
                    });
                }
            }, 3000);

        } else {
            Log.e("MeasureActivity", "disconnected");
            // After a repair disconnects the device, this branch makes the reconnect; after an
            // unmatch, unbind stops it.
            if (!unbind){
                utility.connectToDevice(RealmService.getDeviceAddress());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 is the value of RESULT_CANCELED; with a guest extra it turns guest mode
        // on, and any other code turns it off.
        if (requestCode == 3) {
            if (resultCode == 0) {
                // Code 0 without a guest extra changes nothing.
                if (data != null
                        && data.getExtras() != null
                        && data.getExtras().containsKey("guest")) {
                    final String guestInfo = data.getExtras().getString("guest");

                    // Storage work runs on a background thread in a set order: the old guest
                    // record is deleted, the new one saved, then the mode flag set.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            RealmService.deleteGuestInfo();
                            RealmService.saveGuestInfo(guestInfo);
                            RealmService.setGuestMode(true);
                        }
                    });

                    // The label is refreshed on the main thread 300 ms after the background write
                    // was started.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                        }
                    }, 300);

                }
            } else {
                // Any result code other than 0 clears the stored guest data and turns guest mode
                // off.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        RealmService.deleteGuestInfo();
                        RealmService.setGuestMode(false);
                    }
                });

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshUI();
                            }
                        });
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means connection events reach this screen
        // only while it is visible, so a drop while it is hidden starts no reconnect from here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before the superclass call, pairing with the register in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
