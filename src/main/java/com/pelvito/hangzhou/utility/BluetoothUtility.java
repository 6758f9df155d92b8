/*
 * Manages the BLE connection to the module. The constructor records itself as the shared instance.
 * Scans stop themselves after a timeout. connectToDevice opens a GATT client on the main thread,
 * and its callbacks step through connect, service discovery and the notification descriptor write
 * before the link counts as connected. Commands are posted to the main thread and dropped unless
 * connected. mBluetoothGatt, mWriteCharacteristic and mConnectionState are shared between caller
 * and callback threads, and each callback ignores any GATT object other than the current one.
 */
package com.pelvito.hangzhou.utility;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvito.hangzhou.events.BleConnectEvent;
import com.pelvito.hangzhou.events.DataReceiveEvent;

import java.nio.charset.Charset;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * BLE link to the measuring module. Commands are single bytes written to WRITE_UUID, and the
 * module answers with text notifications on NOTIFY_UUID. Connection changes are posted on EventBus
 * as BleConnectEvent, and every reply as DataReceiveEvent.
 */
public class BluetoothUtility {

    private final static String TAG = BluetoothUtility.class.getSimpleName();

    /**
     * UART-style layout of the module: one service, a write characteristic for commands and a
     * notify characteristic for replies.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This is the client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the module send notifications.
     */
    public final static UUID CCC_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A started scan is stopped after this many ms even if the caller never stops it.
     */
    private final static long SCAN_PERIOD = 10 * 1000;

    /**
     * Set by the latest constructor, so getsInstance returns null until one is built and the most
     * recent one afterwards.
     */
    private static BluetoothUtility sInstance;

    private final Context mContext;
    /**
     * Null when the system gives no BluetoothManager; scanLeDevice and connectToDevice then return
     * at once.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    // GATT work and the scan timeout run on the main thread; callers may be Timer threads.
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because callers' threads read these fields while GATT callbacks and main-thread
     * runnables write them.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private volatile BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * STATE_CONNECTED only once notifications are on, which is when BleConnectEvent(true) is
     * posted. Every BleConnectEvent(false) comes with STATE_DISCONNECTED.
     */
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * The callback of the running scan, kept so that the timeout stops the same scan; null when
     * none is running.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback;

    /**
     * Removed whenever a scan stops, so the timeout of an old scan cannot end a newer one.
     */
    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public BluetoothUtility(Activity activity) {
        mContext = activity.getApplicationContext();
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        sInstance = this;
    }

    public static BluetoothUtility getsInstance() {
        return sInstance;
    }

    /**
     * With enable, any running scan is stopped first and a fresh 10000 ms timeout is armed.
     * Without it, the callback passed in is stopped and the stored one is cleared.
     */
    public void scanLeDevice(boolean enable, BluetoothAdapter.LeScanCallback callback) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (enable) {
            stopScan();
            mScanCallback = callback;
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(callback);
        } else {
            mHandler.removeCallbacks(mStopScan);
            mBluetoothAdapter.stopLeScan(callback);
            mScanCallback = null;
        }
    }

    /**
     * Does nothing unless a scan is running; called by the timeout and before connecting or
     * unbinding.
     */
    private void stopScan() {
        mHandler.removeCallbacks(mStopScan);
        if (mScanCallback != null && mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
            mScanCallback = null;
        }
    }

    /**
     * Any earlier connection is closed and a fresh one is opened, so the result always arrives as
     * a BleConnectEvent.
     */
    public void connectToDevice(final String address) {
        // checkBluetoothAddress wants upper-case "00:11:22:AA:BB:CC", so the lower-case form is
        // rejected and logged.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "connectToDevice: invalid address " + address);
            return;
        }
        // Set before posting, so a disconnect() just after sees CONNECTING and sets DISCONNECTED;
        // the posted task then sees that and returns.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // disconnect() may have cancelled the attempt before it started
                if (mConnectionState != BluetoothProfile.STATE_CONNECTING) {
                    return;
                }
                stopScan();
                // The old client is closed and cleared first, so its late callbacks fail the gatt
                // != mBluetoothGatt check.
                closeGatt();
                // autoConnect false makes one direct attempt; a failure comes back as
                // STATE_DISCONNECTED in the callback.
                mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address)
                        .connectGatt(mContext, false, mGattCallback);
            }
        });
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * A live link is dropped and reports BleConnectEvent(false) through the GATT callback. An
     * attempt that has not connected yet is just cancelled.
     */
    public void disconnect() {
        // Only a fully connected link is dropped through the callback. During discovery or the
        // descriptor write the client is closed directly and no BleConnectEvent(false) is posted.
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        } else {
            closeGatt();
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * Ends scanning and any link at once; since mBluetoothGatt becomes null, later callbacks of
     * the closed client are ignored.
     */
    public void unbindService() {
        stopScan();
        closeGatt();
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * The field is cleared before close, so other threads stop using the client before it shuts
     * down.
     */
    private void closeGatt() {
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Each of these sends one command code from DataReceiveEvent through writeCommand.
     */
    public void flashBlueLight() {
        writeCommand(DataReceiveEvent.COMMAND_FLASH_BLUE);
    }

    public void flashRedLight() {
        writeCommand(DataReceiveEvent.COMMAND_FLASH_RED);
    }

    public void turnOffLight() {
        writeCommand(DataReceiveEvent.COMMAND_LIGHT_OFF);
    }

    public void turnOffAll() {
        writeCommand(DataReceiveEvent.COMMAND_TURN_OFF);
    }

    public void getBatteryCapacity() {
        writeCommand(DataReceiveEvent.COMMAND_BATTERY);
    }

    public void measureMode() {
        writeCommand(DataReceiveEvent.COMMAND_MODE_24P);
    }

    public void senseMode() {
        writeCommand(DataReceiveEvent.COMMAND_START_SENSE);
    }

    public void startMeasure() {
        writeCommand(DataReceiveEvent.COMMAND_GET_MEASURE);
    }

    /**
     * The command code goes out as one byte. Commands given while not connected are dropped.
     */
    private void writeCommand(final int command) {
        // The state is checked when the task runs on the main thread, not at call time, so a
        // command sent while connecting is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = mBluetoothGatt;
                BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
                if (mConnectionState != BluetoothProfile.STATE_CONNECTED || gatt == null
                        || characteristic == null) {
                    Log.e(TAG, "not connected, command dropped: " + command);
                    return;
                }
                // The cast keeps the low eight bits only, so a code of 0x131 goes out as 0x31.
                characteristic.setValue(new byte[]{(byte) command});
                gatt.writeCharacteristic(characteristic);
            }
        });
    }

    private void onReply(byte[] value) {
        // Each notification is decoded on its own as UTF-8 and posted as one reply; notifications
        // are not joined.
        String reply = new String(value, Charset.forName("UTF-8"));
        Log.e(TAG, "reply: " + reply);
        EventBus.getDefault().post(new DataReceiveEvent(reply));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // callbacks of a connection already replaced or closed are ignored
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "connected, discovering services");
                // A link at this point is not yet usable; the state stays CONNECTING until the
                // descriptor write succeeds.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "disconnected, status " + status);
                // Covers both a dropped link and a failed attempt, and both post
                // BleConnectEvent(false).
                closeGatt();
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                EventBus.getDefault().post(new BleConnectEvent(false));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            // Each lookup turns a missing service, characteristic or descriptor into null instead
            // of throwing.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify =
                    service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
            BluetoothGattDescriptor descriptor =
                    notify != null ? notify.getDescriptor(CCC_DESCRIPTOR_UUID) : null;
            mWriteCharacteristic = service != null ? service.getCharacteristic(WRITE_UUID) : null;

            // Short-circuiting means notifications are enabled locally only when everything else
            // is present. The disconnect leads to STATE_DISCONNECTED and so to
            // BleConnectEvent(false).
            if (status != BluetoothGatt.GATT_SUCCESS || mWriteCharacteristic == null
                    || descriptor == null || !gatt.setCharacteristicNotification(notify, true)) {
                Log.e(TAG, "module service not found, status " + status);
                gatt.disconnect();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result arrives in onDescriptorWrite, which completes the connection.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "enabling notifications failed, status " + status);
                gatt.disconnect();
                return;
            }
            // The state changes only here, after the module has accepted the notification setting.
            mConnectionState = BluetoothProfile.STATE_CONNECTED;
            EventBus.getDefault().post(new BleConnectEvent(true));
        }

        // Android 13 and later call the three-argument form, earlier versions the two-argument one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // Uses the value delivered with the callback instead of reading it from the
            // characteristic.
            if (gatt == mBluetoothGatt && NOTIFY_UUID.equals(characteristic.getUuid())) {
                onReply(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (gatt == mBluetoothGatt && NOTIFY_UUID.equals(characteristic.getUuid())) {
                // This form reads the value stored on the characteristic.
                onReply(characteristic.getValue());
            }
        }
    };
}
