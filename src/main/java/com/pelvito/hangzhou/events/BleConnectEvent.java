package com.pelvito.hangzhou.events;

/**
 * Define Bluetooth connecting events, carrying whether the Bluetooth device is connected.
 *
 */
public class BleConnectEvent {
    /**
     * True when the device reports a connection, false on disconnect; final so subscribers cannot
     * change it after posting.
     */
    public final boolean btConnected;

    public BleConnectEvent(boolean btConnected) {
        this.btConnected = btConnected;
    }
}
