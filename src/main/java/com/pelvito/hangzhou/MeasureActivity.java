/*
 * Drives a Bluetooth probe through a timed point-by-point measurement, then uploads the readings
 * and opens a report. Device replies arrive as EventBus events on the main thread.
 * onDataReceiveEvent reads each one by measure_mode (air calibration, sense test, or an 8- or
 * 24-point run) and stores converted values in measureData at current_measure_phase. The start
 * button runs a three-second countdown and triggers the device, and the point button accepts the
 * reading and moves on. With one value per point, uploadData charges points and generateReport
 * fetches the report, while a five-second countDownTimer turns a lingering progress dialog into a
 * retry prompt.
 */
package com.pelvito.hangzhou;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.service.ApiService;
import com.pelvito.hangzhou.service.RealmService;
import com.pelvito.hangzhou.ui.CustomQuestionDialog;
import com.pelvito.hangzhou.ui.OptionDialog;
import com.pelvito.hangzhou.utility.BluetoothUtility;
import com.pelvito.hangzhou.utility.Utility;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasureActivity extends AppCompatActivity {

    @BindView(R.id.iv_measuring) ImageView ivMeasuring;
    @BindView(R.id.btn_start_measure) Button btnStartMeasure;
    @BindView(R.id.btn_measure) ImageButton btnMeasure;
    @BindView(R.id.tv_measure_value) TextView tvResult;
    @BindView(R.id.tvGuestName) TextView tvGuestName;
    @BindView(R.id.tv_count_down) TextView tvCountDown;
    @BindView(R.id.tv_measure_name) TextView tvMeasureName;
    @BindView(R.id.tv_points) TextView tvPoints;
    @BindView(R.id.btn_options) Button btnOptions;

    /**
     * Mirrors RealmService's guest flag; generateReport uses it to choose getGuestReport over
     * getUserReport, and it is passed to OptionDialog.
     */
    private boolean guest_mode = false;

    /**
     * These two values equal the number of entries in measurePoint8 and measurePoint24, and
     * btnMeasure compares measureData.size() against measure_mode to detect a finished run, so
     * they double as point counts.
     */
    private final int MEASURE_MODE_8 = 8;
    private final int MEASURE_MODE_24 = 24;
    /**
     * AIR and SENSE are not point runs; onDataReceiveEvent branches on them before the 8/24
     * branch.
     */
    private final int MEASURE_MODE_AIR  = 0;
    private final int MEASURE_MODE_SENSE = 1;
    private final int MEASURE_MODE_NONE = -1;

    /**
     * These codes must match the ints OptionDialog passes to onClickListener, which switches on
     * them.
     */
    private final int OPTION_ADJUST = 0;
    private final int OPTION_AIR_ADJUST = 1;
    private final int OPTION_RE_MATCH = 2;
    private final int OPTION_GUEST = 3;

    /**
     * Index in measureData where the next reading is written. It advances only when btnMeasure
     * accepts a reading, so measuring the same point again overwrites the same slot.
     */
    private int current_measure_phase = 0;
    /**
     * Stays NONE until onCreate picks AIR or the stored mode; any value other than 8 makes
     * setupMeasureScene use the 24-point list.
     */
    private int measure_mode = MEASURE_MODE_NONE;
    /**
     * Mode to return to when a sense test ends; startSenseTesting saves it and stopSenseTesting
     * restores it.
     */
    private int previous_mode = MEASURE_MODE_AIR;

    /**
     * Upload and report progress dialog; the watchdog in startCountDown treats it still showing
     * after 5 s as a failed request.
     */
    AlertDialog dialog;
    AlertDialog repairDialog;

    /**
     * Upload and report watchdog; each startCountDown call replaces it and stopCountDownTimer
     * cancels it.
     */
    Timer countDownTimer;
    private Timer senseTimer;

    /**
     * Raw reply of the last valid point reading. Non-empty means a reading is waiting for
     * btnMeasure to accept it, and accepting clears it again.
     */
    private String measureValueCache = "";
    private BluetoothUtility utility;
    private String TAG = MeasureActivity.class.getSimpleName();

    /**
     * True from a start tap until a reply arrives or the 15 s timeout fires; blocks a second
     * countdown while the device is measuring.
     */
    private boolean isTesting = false;
    private boolean isSenseTesting = false;
    /**
     * Holds the 15 s reply timeout. onDataReceiveEvent cancels and nulls it so the next start tap
     * builds a new Timer, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer measureTimer;

    /**
     * Set from the raw reply characters in the AIR branch, or from the stored converted value in
     * onCreate.
     */
    private String air_measure = "";

    //對應的結果
    private List<String> measureData = new ArrayList<>();

    /**
     * Built once in initializeMeasurePointArray; entry i describes the point whose reading goes to
     * measureData index i.
     */
    private List<Map<String, String>> measurePoint8;
    private List<Map<String, String>> measurePoint24;
    /**
     * Set once the server accepts the upload; onBackPressed uses it to tell a charged session from
     * an uncharged one.
     */
    private boolean deductPoints = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A ratio of "1.67" picks an alternate layout. Both layouts must contain every view bound
        // above, because ButterKnife's required bindings throw when a view is missing.
        if(RealmService.getRatio().equals("1.67")){
            setContentView(R.layout.activity_measure_167);
        }
        else {
            setContentView(R.layout.activity_measure);
        }

        ButterKnife.bind(this);
        utility = BluetoothUtility.getsInstance();

        // Must run before setupMeasureScene below, which reads these lists.
        initializeMeasurePointArray();

        dialog = new SpotsDialog(this, "上传分析中");
        repairDialog = new SpotsDialog(this, "重新配对中");

        // The count comes from local storage and is refreshed from the server response in
        // uploadData.
        tvPoints.setText("剩余点数:" + RealmService.getPoints(this));

        guest_mode = RealmService.getGuestMode();
        //是否已有氣值
        if(RealmService.getAirValue().equals("")) {
            // With no stored air value the session starts in AIR mode with the start button
            // disabled, and checkAirAdjustment at the end of onCreate prompts for calibration.
            measure_mode = MEASURE_MODE_AIR;
            btnStartMeasure.setEnabled(false);
        }
        else {
            //已有, 讀取最新一筆
            air_measure = RealmService.getAirValue();
            // Resumes in the stored mode and shows the first point, since measureData is still
            // empty here.
            measure_mode = RealmService.getMeasureMode();
            setupMeasureScene();
        }

        btnMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The last reading is stored as soon as it arrives, so after the final point the
                // size already equals measure_mode and this upload fires on the same tap that
                // accepts that reading. The AIR check is needed because an empty list has size 0,
                // equal to MEASURE_MODE_AIR.
                if(measureData.size() == measure_mode && measure_mode != MEASURE_MODE_AIR){
                    Log.e(TAG, "測試結束：" + measureData.toString());
                    tvResult.setText("量测完成");
                    // isSubmitting is set in uploadData and only cleared on an upload error or a
                    // refusal. This blocks repeated uploads from extra taps while a request is in
                    // flight.
                    if(!isSubmitting) {
                        dialog.show();
                        uploadData();
                    }
                }

                // A reading is accepted only if one is cached, no measurement is in flight, and
                // the display shows neither the wrong-point message nor "0". Since getMeasureValue
                // maps raw 940 to 943 to 0, those readings are refused too.
                if(!measureValueCache.equals("") && isTesting == false &&
                        !tvResult.getText().equals("未正确触碰穴位") && !tvResult.getText().equals("0"))
                {
                    measureValueCache = "";// 先把快取清空
                    // Advancing makes the next reading append instead of overwrite. Example: after
                    // the third point, size is 3 and the phase is 2; accepting sets the phase to
                    // 3, and setupMeasureScene shows the point at index 3.
                    current_measure_phase++;

                    if (measureData.size() < measure_mode)
                        setupMeasureScene();
                }
            }
        });

        btnStartMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkAirAdjustment returns true when calibration is still needed and shows its
                // own prompt, so measuring waits until calibration is done.
                if (!checkAirAdjustment()) {
                    if (isSubmitting == false && isTesting == false) {
                        Log.e(TAG, "phase: " + current_measure_phase);
                        startMeasureProcedure();
                        isTesting = true;
                    }

                    //timeout, reset condition after 15s
                    if (measureTimer == null)
                        measureTimer = new Timer();

                    // If no reply has cleared isTesting within 15 s, the task clears it and posts
                    // a Bluetooth error alert to the UI thread.
                    measureTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isTesting) {
                                isTesting = false;
                                MeasureActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.showAlertDialog(MeasureActivity.this, "蓝芽通讯异常，请重新连结");
                                    }
                                });
                            }
                        }
                    }, 15000);
                }
            }
        });

        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OptionDialog gets guest_mode and isSenseTesting so it can reflect the current
                // state. This local dialog shadows the upload dialog field only inside this
                // handler.
                OptionDialog dialog = OptionDialog.ctor(MeasureActivity.this, guest_mode, isSenseTesting, new OptionDialog.OptionInterface() {
                    @Override
                    public void onClickListener(int option) {

                        switch(option){
                            // Toggles a sense test. On stop, measure_mode is read from
                            // RealmService after stopSenseTesting has restored previous_mode, so
                            // the stored mode wins.
                            case OPTION_ADJUST:
                                if(!isSenseTesting) {
                                    isSenseTesting = true;
                                    startSenseTesting();
                                }else {
                                    isSenseTesting = false;
                                    stopSenseTesting();
                                    measure_mode = RealmService.getMeasureMode();
                                }
                                break;

                            // Starts air calibration at once, without the prompts
                            // checkAirAdjustment shows.
                            case OPTION_AIR_ADJUST:
                                setupAirMeasureScene();
                                break;

                            case OPTION_RE_MATCH:
                                bleRepair();
                                break;

                            // Switching to guest mode is refused once any reading is stored;
                            // otherwise GuestActivity starts with request code 3, which
                            // onActivityResult matches.
                            case OPTION_GUEST:
                                if(measureData.size() > 0){
                                    MeasureActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utility.showAlertDialog(MeasureActivity.this, "测量中无法切换至访客模式");
                                        }
                                    });
                                    break;
                                }else {
                                    startActivityForResult(new Intent(MeasureActivity.this, GuestActivity.class), 3);
                                }
                                break;
                        }
                    }
                });

                dialog.show();
            }
        });

        checkAirAdjustment();
        checkGuestMode();
    }

    /**
     * Cancels any armed watchdog first, so only one is ever pending. After 5 s, if the progress
     * dialog is still showing, the task dismisses it and posts a retry alert whose listener does
     * nothing.
     */
    private void startCountDown(){

        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if(dialog != null && dialog.isShowing()){

                    dialog.dismiss();

                    MeasureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlertDialogWithOnclickListener(MeasureActivity.this, "上传失败请重新上传", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    });

                }
            }
        }, 5000);
    }

    /**
     * Calibration is needed when the mode is AIR or no air value is stored. If no sense test has
     * been done in this instance, it asks for one first; otherwise it asks for air calibration. It
     * returns whether calibration was needed, whichever prompt was shown.
     */
    private boolean checkAirAdjustment(){

        boolean showAir = false;
        if (measure_mode == MEASURE_MODE_AIR || RealmService.getAirValue().equals("")) {
            showAir = true;

            // isSenseTestingDone lives only in this instance and is set only from this prompt, so
            // every new MeasureActivity asks for the sense test first.
            if(!isSenseTestingDone) {
                Utility.showAlertDialogWithOnclickListener(MeasureActivity.this,
                        "感应校正\n" +
                        "第一次使用需要做感应校正", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSenseTesting();
                        isSenseTesting = true;
                        isSenseTestingDone = true;
                    }
                });
            }else {

                // Stays disabled until an air reply arrives; the AIR branch re-enables it whether
                // calibration succeeded or failed.
                btnStartMeasure.setEnabled(false);
                Utility.showAlertDialogWithOnclickListener(MeasureActivity.this,
                        "空气校正\n" +
                                "第一次使用需要做空气校正，请触碰感应单头并让穴道双头置于空气中", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setupAirMeasureScene();
                            }
                        });
            }
        }

        return showAir;
    }

    /**
     * Converts characters 2 to 5 of the cached reply. It appends when current_measure_phase equals
     * the list size and otherwise overwrites that slot. Example: phase 0, empty list, "1000" at
     * those positions, so "15" is appended.
     */
    private void saveMeasureValueToArray(){
        if (!measureValueCache.equals("")) {
            if (current_measure_phase == measureData.size()) {
                measureData.add(getMeasureValue(Integer.parseInt(measureValueCache.substring(2, 6))));
            } else {
                measureData.set(current_measure_phase, getMeasureValue(Integer.parseInt(measureValueCache.substring(2, 6))));
            }
        }
    }

    /**
     * When connected it only disconnects, and the resulting disconnect event sees reConnecting and
     * reconnects. When not connected it connects directly. repairDialog closes at the end of the
     * connect event's light sequence.
     */
    private void bleRepair(){

        reConnecting = true;
        repairDialog.show();
        BluetoothUtility utility = BluetoothUtility.getsInstance();
        if(utility != null) {
            if (utility.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                utility.disconnect();
            } else {
                // Connects straight away, so reConnecting is cleared here because no disconnect
                // event needs to act on it.
                utility.connectToDevice(RealmService.getDeviceAddress());
                reConnecting = false;
            }
        }
    }

    /**
     * Set by bleRepair so the next disconnect event triggers a reconnect, and cleared once used.
     */
    private boolean reConnecting = false;
    private Timer repairTimer;
    /**
     * Any repairTimer is cancelled first. On connect the probe blinks blue, red, blue, red at 1.0,
     * 1.5, 2.0 and 2.5 s, each on its own Timer, then turns off at 3 s and shows a toast and
     * closes both progress dialogs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleConnectEvent(BleConnectEvent event) {

        if(repairTimer != null){
            repairTimer.cancel();
            repairTimer = null;
        }

        if(event.btConnected) {
            // 让灯亮三秒钟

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
                    utility.turnOffAll();
                    MeasureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MeasureActivity.this, "蓝芽连线成功", Toast.LENGTH_SHORT).show();
                            dismissDialog();
                        }
                    });
                }
            }, 3000);
            Log.e("MeasureActivity", "connected");

            reConnecting = false;
        }
        else {
            // Only a disconnect caused by bleRepair reconnects; any other disconnect just shows a
            // toast.
            Log.e("MeasureActivity", "disconnected");
            Toast.makeText(MeasureActivity.this, "蓝芽断开", Toast.LENGTH_SHORT).show();
            if(reConnecting) {
                utility.connectToDevice(RealmService.getDeviceAddress());
                reConnecting = false;
            }

        }
    }

    /**
     * Only request 3 (GuestActivity) is handled. Result code 0 with a "guest" extra replaces the
     * stored guest data and turns guest mode on. Code 0 without that extra changes nothing. Any
     * other code deletes the guest data and turns guest mode off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 3){
            if(resultCode == 0){
                if(data != null && data.getExtras() != null && data.getExtras().containsKey("guest")){
                    String guestInfo = data.getExtras().getString("guest");
                    RealmService.deleteGuestInfo();
                    RealmService.saveGuestInfo(guestInfo);
                    RealmService.setGuestMode(true);
                    guest_mode = true;

                    MeasureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkGuestMode();
                        }
                    });
                }
            }
            else {
                //離開訪客模式
                RealmService.deleteGuestInfo();
                RealmService.setGuestMode(false);
                guest_mode = false;
                checkGuestMode();
            }
        }
    }

    /**
     * Reads the stored flag, not the guest_mode field.
     */
    private void checkGuestMode(){
        if(RealmService.getGuestMode()){
            tvGuestName.setText("访客: " + RealmService.getGuestName());
        }
        else {
            tvGuestName.setText("");
        }
    }

    /**
     * Reads a whole asset into a String, sizing the buffer by available() and decoding with the
     * platform default charset. Returns the empty string if opening or reading throws IOException.
     */
    public String loadData(String inFile) {
        String tContents = "";

        try {
            InputStream stream = getAssets().open(inFile);

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);
        } catch (IOException e) {
        }

        return tContents;

    }

    /**
     * Puts the probe in measure mode, then independent Timers count 3, 2, 1. The blue light is on
     * for the first half of each second (250 to 750, 1000 to 1500 and 2000 to 2500 ms), red
     * flashes at 2750 ms, and startMeasure is sent at 3000 ms along with the measuring image. The
     * reply arrives later as a DataReceiveEvent. Air calibration uses the same sequence.
     */
    private void startMeasureProcedure(){

        // 顯示紅燈，並且提示測試中
        utility.measureMode();
        // "0" is a value btnMeasure refuses, so an older cached reading cannot be accepted until a
        // new reply replaces this text.
        tvResult.setText("0");

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                countDownWithText("3", true);
            }
        }, 250);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                countDownWithText("3", false);

            }
        }, 750);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                countDownWithText("2", true);

            }
        }, 1000);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                countDownWithText("2", false);

            }
        }, 1500);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                countDownWithText("1", true);

            }
        }, 2000);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                countDownWithText("1", false);

            }
        }, 2500);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                utility.flashRedLight();
            }
        }, 2750);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                utility.startMeasure();
                MeasureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivMeasuring.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 3000);
    }

    /**
     * Called from Timer threads, so only the label update is posted to the UI thread. Empty text
     * turns all probe lights off and clears the label; otherwise ledon chooses a blue flash or
     * lights off.
     */
    private void countDownWithText(final String text, boolean ledon){

        if(text.equals("")){
            utility.turnOffAll();
        }
        else if(ledon){
            utility.flashBlueLight();
        }
        else {
            utility.turnOffLight();
        }

        MeasureActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tvCountDown.setText(text);
            }
        });
    }

    /**
     * Saves the current mode, switches the probe to sense mode and sends startMeasure every 500
     * ms, starting after 500 ms, until stopSenseTesting or onDestroy cancels senseTimer. The sense
     * branch of onDataReceiveEvent shows each reply.
     */
    private void startSenseTesting(){

        previous_mode = measure_mode;
        measure_mode = MEASURE_MODE_SENSE;

        utility.senseMode();
        senseTimer = new Timer();
        senseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                utility.startMeasure();
            }
        }, 500, 500);
    }

    /**
     * Restores the saved mode and rechecks calibration, which prompts for air calibration when no
     * air value is stored.
     */
    private void stopSenseTesting(){
        if(senseTimer != null){
            senseTimer.cancel();
            senseTimer = null;
        }
        tvResult.setText("0");
        countDownWithText("", false);
        measure_mode = previous_mode;
        checkAirAdjustment();
    }

    /**
     * Integer division truncates: raw 1000 gives 250 minus 235, which is 15; raw 941 gives 0; raw
     * 900 gives -10. The same conversion produces point values and the stored air value.
     */
    private String getMeasureValue(int rawValue){

        int value = (rawValue / 4) - 235;
        return String.valueOf(value);
    }

    /**
     * The reply is routed to the AIR branch of onDataReceiveEvent by measure_mode.
     */
    private void setupAirMeasureScene(){

        measure_mode = MEASURE_MODE_AIR;
        Toast.makeText(this, "开始空气校正", Toast.LENGTH_SHORT).show();
        startMeasureProcedure();
    }

    private void setupSenseScene(){

    }

    private void showSenseResult(boolean sense){

        if(sense)
            tvResult.setText("有感应");
        else
            tvResult.setText("无感应");
    }

    /**
     * The next point is the entry at index measureData.size(); once every point has a value
     * nothing changes. The drawable is found by the entry's image name through getIdentifier.
     */
    private void setupMeasureScene(){

        List<Map<String, String>> data;

        if(measure_mode == MEASURE_MODE_8) {
            data = measurePoint8;
        }
        else {
            data = measurePoint24;
        }

        if(data.size() != measureData.size()){
            Map<String, String> point = data.get(measureData.size());
            Log.e(TAG, point.toString());
            btnMeasure.setImageResource(getResources().getIdentifier(point.get("image"), "drawable", getPackageName()));
            tvMeasureName.setText(point.get("name"));
            tvResult.setText("0");
        }
    }

    private boolean isSubmitting = false;
    /**
     * Set when a report response arrives; lets onBackPressed finish without asking.
     */
    private boolean isReportGenerated = false;
    private boolean isSenseTestingDone = false;

    /**
     * EventBus delivers this on the main thread. A "1" at position 2 of the reply marks a valid
     * reading, and positions 2 to 5 hold the raw number; measure_mode picks the branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataReceiveEvent(DataReceiveEvent event) {

        Log.e("MeasureActivity", event.result);

        // A reply containing "C" stops both tests and returns before the shared cleanup below.
        // Because isTesting is cleared here, the 15 s timeout shows no alert.
        if(event.result.contains("C")){
            Toast.makeText(MeasureActivity.this,  "充电中无法量测", Toast.LENGTH_SHORT).show();
            isSenseTesting = false;
            isTesting = false;
            countDownWithText("", false);
            return;
        }

        // A successful calibration stores the converted value, drops any readings, resets to phase
        // 0, returns to the stored mode and shows the first point. A failed one clears the stored
        // value while measure_mode stays AIR, so the next start tap goes through
        // checkAirAdjustment again.
        if(measure_mode == MEASURE_MODE_AIR){
            if(event.result.substring(2, 3).equals("1")){
                air_measure = event.result.substring(2, 6);
                RealmService.setAirValue(""+ getMeasureValue(Integer.parseInt(air_measure)));
                measureData.clear();//清空量测结果
                current_measure_phase = 0;
                measure_mode = RealmService.getMeasureMode();
                setupMeasureScene();
                tvResult.setText("已校正完成");
                btnStartMeasure.setEnabled(true);
            }
            else {// 空氣校正失敗
                tvResult.setText("空气校正失败");
                RealmService.setAirValue("");
                btnStartMeasure.setEnabled(true);
            }

            countDownWithText("", false);

        }else if(measure_mode == MEASURE_MODE_SENSE) {

            // Each poll overwrites the result text, so the label follows the latest reply.
            if(event.result.contains("A"))
                showSenseResult(true);
            else
                showSenseResult(false);
        }else if(measure_mode == MEASURE_MODE_8 || measure_mode == MEASURE_MODE_24 ) {

                // A valid reading is cached for btnMeasure and stored at once. An invalid one
                // shows the wrong-point message, which btnMeasure refuses to accept.
                if (event.result.substring(2, 3).equals("1")) {
                    tvResult.setText(getMeasureValue(Integer.parseInt(event.result.substring(2, 6))));
                    measureValueCache = event.result;
                    utility.turnOffAll();
                    saveMeasureValueToArray();
                }else {
                    tvResult.setText("未正确触碰穴位");
                }

                countDownWithText("", false);
        }

        // Shared cleanup for every reply that reaches this point: ends the test, hides the
        // measuring image and cancels the 15 s timeout.
        isTesting = false;
        ivMeasuring.setVisibility(View.GONE);
        if(measureTimer != null){
            measureTimer.cancel();
            measureTimer = null;
        }
    }

    /**
     * Returns without setting isSubmitting when offline, so a later tap can try again. The
     * watchdog is armed before the request is sent.
     */
    private void uploadData(){

        if(!Utility.checkNetworkState(this)){
            Toast.makeText(this, "网路连线异常", Toast.LENGTH_SHORT).show();
            return;
        }

        isSubmitting = true;
        try {
            // measureData.toString() gives text such as [15, 20], which parses as a JSONArray of
            // numbers.
            JSONArray object = new JSONArray(measureData.toString());
            startCountDown();
            ApiService.getsInstance().storeDataHWCode(getDataFromJsonArray(object), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    // manage store data response
                    if(!response.toString().contains("error")) {
                        try {
                            String points = response.getString("points");
                            RealmService.updatePoint(points);
                            MeasureActivity.this.tvPoints.setText("剩余点数:" + points);

                        }catch(JSONException e){
                            Log.e(TAG, e.toString());
                        }

                        // Set even when the points field could not be read; generateReport then
                        // continues with the same readings.
                        deductPoints = true;
                        generateReport();
                    } else {
                        // refused: the countdown still shows the retry prompt, and a tap uploads again
                        isSubmitting = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isSubmitting = false;
                    dialog.dismiss();
                    MeasureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MeasureActivity.this, "报告上传失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * In 8-point mode each value is repeated three times, so [15, 20] becomes [15, 15, 15, 20, 20,
     * 20] and eight readings become 24 entries. Other modes send the array unchanged. A
     * JSONException from get is ignored for that element.
     */
    private String getDataFromJsonArray(JSONArray jsonArray){

        String jsonString;
        JSONArray array = new JSONArray();
        if(measure_mode == MEASURE_MODE_8){
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    array.put(jsonArray.get(i));
                    array.put(jsonArray.get(i));
                    array.put(jsonArray.get(i));
                } catch (JSONException e) {
                }
            }

            jsonString = array.toString();
        }else {
            jsonString = jsonArray.toString();
        }

        return jsonString;
    }

    /**
     * Sends the same readings to the guest or user report endpoint depending on guest_mode,
     * re-arming the watchdog first. On success it marks the report generated, opens ReportActivity
     * with the response JSON under "data", stops the watchdog and finishes this activity. A
     * missing guest record only shows a toast.
     */
    private void generateReport(){

        if(!Utility.checkNetworkState(this)){
            Toast.makeText(this, "网路连线异常", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONArray object = new JSONArray(measureData.toString());

            if(guest_mode){

                GuessInfo info = RealmService.getGuestFromRealm();
                if(info != null) {

                    startCountDown();
                    ApiService.getsInstance().getGuestReport(getDataFromJsonArray(object), info, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            isReportGenerated = true;
                            Log.e(TAG, response.toString());

                            Intent intent = new Intent(MeasureActivity.this, ReportActivity.class);
                            intent.putExtra("data", response.toString());
                            startActivity(intent);
                            stopCountDownTimer();

                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if(dialog != null)
                                dialog.dismiss();
                            Utility.handleVolleyError(MeasureActivity.this, error);
                        }
                    });

                }else {
                    Toast.makeText(this, "访客资料无法取得", Toast.LENGTH_SHORT).show();
                }
            }else {

                startCountDown();
                ApiService.getsInstance().getUserReport(getDataFromJsonArray(object), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        isReportGenerated = true;
                        Log.e(TAG, response.toString());

                        Intent intent = new Intent(MeasureActivity.this, ReportActivity.class);
                        intent.putExtra("data", response.toString());
                        startActivity(intent);
                        stopCountDownTimer();

                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dialog.dismiss();
                        Utility.handleVolleyError(MeasureActivity.this, error);
                    }
                });
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Registered only between onStart and onStop, so device events that arrive while the screen is
     * stopped are not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Also turns the probe lights off, closes the progress dialog and cancels the watchdog, so
        // a pending retry prompt is not shown.
        EventBus.getDefault().unregister(this);
        utility.turnOffAll();
        super.onStop();

        if(dialog != null){
            dialog.dismiss();
        }

        stopCountDownTimer();
    }

    @Override
    protected void onDestroy() {
        // a sense test still running would go on polling the device after the screen is gone
        if(senseTimer != null){
            senseTimer.cancel();
            senseTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Closes both progress dialogs; called at the end of the connect light sequence.
     */
    final void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
        }

        if(repairDialog != null){
            repairDialog.dismiss();
        }
    }

    private void stopCountDownTimer(){
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Each entry maps "image" to a drawable name and "name" to the label shown for that point.
     * List order is both the measuring order and the order of the uploaded values. The 8-point
     * list repeats the 24-point entries with display images 3, 6, 9, 12, 15, 17, 21 and 23, in the
     * same order.
     */
    private void initializeMeasurePointArray(){

        measurePoint8 = new ArrayList<>();
        Map<String, String> item = new HashMap<>();
        item.put("image", "img_ctn_display_3");
        item.put("name", "左手大陵穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_6");
        item.put("name", "左手陽池穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_9");
        item.put("name", "右手大陵穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_12");
        item.put("name", "右手陽池穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_15");
        item.put("name", "左足太溪穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_17");
        item.put("name", "左足\u5775虛穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_21");
        item.put("name", "右足太溪穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_23");
        item.put("name", "右足\u5775虛穴");
        measurePoint8.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_1");
        item.put("name", "左手太淵穴");
        // The first 24-point entry is built before the list exists and added right after it is
        // created.
        measurePoint24 = new ArrayList<>();
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_2");
        item.put("name", "左手神門穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_3");
        item.put("name", "左手大陵穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_4");
        item.put("name", "左手陽溪穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_5");
        item.put("name", "左手腕骨穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_6");
        item.put("name", "左手陽池穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_7");
        item.put("name", "右手太淵穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_8");
        item.put("name", "右手神門穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_9");
        item.put("name", "右手大陵穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_10");
        item.put("name", "右手陽溪穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_11");
        item.put("name", "右手腕骨穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_12");
        item.put("name", "右手陽池穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_13");
        item.put("name", "左足太白穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_14");
        item.put("name", "左足太衝穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_15");
        item.put("name", "左足太溪穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_16");
        item.put("name", "左足束骨穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_17");
        item.put("name", "左足\u5775虛穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_18");
        item.put("name", "左足衝陽穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_19");
        item.put("name", "右足太白穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_20");
        item.put("name", "右足太衝穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_21");
        item.put("name", "右足太溪穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_22");
        item.put("name", "右足束骨穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_23");
        item.put("name", "右足\u5775虛穴");
        measurePoint24.add(item);

        item = new HashMap<>();
        item.put("image", "img_ctn_display_24");
        item.put("name", "右足衝陽穴");
        measurePoint24.add(item);
    }

    @Override
    public void onBackPressed(){

        // Leaving with stored readings that were not charged yet asks for confirmation. Confirming
        // finishes the activity and drops the unsaved readings. Once charged, a report not yet
        // shown is asked for again.
        if(measureData.size() > 0 && !deductPoints){
            //量测中離開前需確認
            CustomQuestionDialog.ctor(this, "提示", "您还在量测中，确定中断量测?", "确认", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();

        }else if(measureData.size()== 0 || isReportGenerated || !deductPoints) {

            // After the first branch, this is reached when there are no readings or a report was
            // generated; both branches finish.
            if(air_measure == "")
                finish();
            else {
                finish();
            }
        }else {
            // The session was charged but no report was shown; confirming asks for the report
            // again instead of leaving.
            Utility.showAlertDialogWithOnclickListener(this, "您尚未查看报告", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    generateReport();
                }
            });
        }
    }
}
