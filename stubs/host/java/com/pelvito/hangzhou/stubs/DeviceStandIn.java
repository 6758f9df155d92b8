// Stand-in for the measuring module (not the real device): plays it through Robolectric's
// Bluetooth shadows for JUnit tests and the start runner.
package com.pelvito.hangzhou.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The module: advertises "HZ-" + device code at ADDRESS, accepts GATT connections while in range,
 * and answers the commands written to its write characteristic with notifications. Everything it
 * does runs on the main looper. Create it before the app scans or connects.
 */
public class DeviceStandIn {

    public static final String ADDRESS = "C8:FD:19:4A:00:01";
    /** Main-looper period of the check for running LE scans. */
    public static final long POLL_MS = 100;

    // The module's own GATT layout and command codes.
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int CMD_BATTERY = 0, CMD_GET_MEASURE = 5, CMD_START_SENSE = 6, CMD_MODE_24P = 7;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> writtenCommands = new CopyOnWriteArrayList<>();
    private final Set<BluetoothAdapter.LeScanCallback> scanned = new HashSet<>();

    private volatile int batteryLevel = 140;
    private volatile boolean touching = true;
    private volatile int rawReading = 1234;
    private volatile boolean charging = false;
    private volatile boolean inRange = true;
    private volatile boolean answers = true;
    private volatile boolean senseMode = false;

    /** One GATT client of the app: its own callback, and the module's notify characteristic. */
    private static class Link {
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        BluetoothGattCharacteristic notify;
        boolean notifying;
    }

    private Link current;
    private Link pending;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            pump();
            handler.postDelayed(this, POLL_MS);
        }
    };

    public DeviceStandIn(String deviceCode) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("HZ-" + deviceCode);
        // Called inside connectGatt, right after the shadow stored the app's callback.
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                offer(gatt);
            }
        });
        handler.postDelayed(poll, POLL_MS);
    }

    public void setBatteryLevel(int level) { batteryLevel = level; }
    public void setTouching(boolean touching) { this.touching = touching; }
    /** Four digits; the app takes it only when it starts with 1 (1000..1999). */
    public void setRawReading(int raw) { rawReading = raw; }
    public void setCharging(boolean charging) { this.charging = charging; }
    public void setAnswers(boolean answers) { this.answers = answers; }
    public List<Integer> getWrittenCommands() { return new ArrayList<>(writtenCommands); }
    public boolean isConnected() { return current != null && shadow(current.gatt).isConnected(); }

    /** Out of range: no scan results, connections wait, and a live link drops (on the looper). */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!DeviceStandIn.this.inRange && isConnected()) {
                    shadow(current.gatt).notifyDisconnection(ADDRESS);
                }
                pump();
            }
        });
    }

    /** Delivers the advertisement to each new LE scan and completes a waiting connection. */
    private void pump() {
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        Set<BluetoothAdapter.LeScanCallback> running = new HashSet<>(shadowAdapter.getLeScanCallbacks());
        scanned.retainAll(running);
        if (!inRange) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : running) {
            if (scanned.add(callback)) {
                callback.onLeScan(device, -50, new byte[0]);
            }
        }
        if (pending != null) {
            Link link = pending;
            pending = null;
            accept(link);
        }
    }

    /** Stops the scan polling and the connection hook. */
    public void release() {
        handler.removeCallbacks(poll);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(null);
    }

    private static ShadowBluetoothGatt shadow(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    private void offer(BluetoothGatt gatt) {
        final Link link = new Link();
        link.gatt = gatt;
        link.app = shadow(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        link.notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(link.notify);
        shadow(gatt).addDiscoverableService(service);
        shadow(gatt).allowCharacteristicNotification(link.notify);
        // The shadow calls back synchronously on connect, discovery and writes; this tap sees them.
        shadow(gatt).setGattCallback(new Tap(link));
        // The link comes up later, as over the air, once connectGatt has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                accept(link);
            }
        });
    }

    private void accept(Link link) {
        if (shadow(link.gatt).isClosed()) {
            return;
        }
        if (!inRange) {
            pending = link;
            return;
        }
        current = link;
        shadow(link.gatt).notifyConnection(ADDRESS);
    }

    private class Tap extends BluetoothGattCallback {
        private final Link link;

        Tap(Link link) { this.link = link; }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            link.app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            link.app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCC.equals(descriptor.getUuid())) {
                link.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            link.app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (WRITE.equals(characteristic.getUuid()) && value != null && value.length > 0) {
                received(link, value[0] & 0xFF);
            }
            link.app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private void received(final Link link, int command) {
        writtenCommands.add(command);
        if (command == CMD_START_SENSE) {
            senseMode = true;
        } else if (command == CMD_MODE_24P) {
            senseMode = false;
        }
        final String reply = replyTo(command);
        if (reply == null || !answers) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyApp(link, reply);
            }
        });
    }

    /**
     * Battery "#133V"; reading "#0" + four digits, "#00000" without skin contact; sense "#000A0"
     * with contact, "#000N0" without. Charging appends "C". Other commands get no reply. Sense
     * replies are six characters, with digits at 1..3 and no '1' at 2, so a late one parsed as a
     * reading or as a battery level cannot throw.
     */
    private String replyTo(int command) {
        String tail = charging ? "C" : "";
        if (command == CMD_BATTERY) {
            return String.format(Locale.US, "#%03d", batteryLevel) + (charging ? "C" : "V");
        } else if (command == CMD_GET_MEASURE && senseMode) {
            return (touching ? "#000A0" : "#000N0") + tail;
        } else if (command == CMD_GET_MEASURE) {
            return (touching ? String.format(Locale.US, "#0%04d", rawReading) : "#00000") + tail;
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private void notifyApp(Link link, String reply) {
        if (link != current || !link.notifying || !shadow(link.gatt).isConnected()) {
            return;
        }
        byte[] value = reply.getBytes(StandardCharsets.UTF_8);
        link.notify.setValue(value);
        if (Build.VERSION.SDK_INT >= 33) {
            link.app.onCharacteristicChanged(link.gatt, link.notify, value);
        } else {
            link.app.onCharacteristicChanged(link.gatt, link.notify);
        }
    }
}
