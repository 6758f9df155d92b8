/*
 * Event carrying a string received over Bluetooth in the final field result, set once by the
 * constructor; the static ints 0 to 8 give distinct codes for battery, light, power, measure,
 * sense, mode and air commands.
 */
package com.pelvito.hangzhou.events;

/**
 * Define Bluetooth data receiving events.
 *
 */
public class DataReceiveEvent {
    public final static int COMMAND_BATTERY = 0;
    public final static int COMMAND_FLASH_RED = 1;
    public final static int COMMAND_FLASH_BLUE = 2;
    public final static int COMMAND_LIGHT_OFF = 3;
    public final static int  COMMAND_TURN_OFF = 4;
    public final static int COMMAND_GET_MEASURE = 5;
    public final static int COMMAND_START_SENSE = 6;
    public final static int COMMAND_MODE_24P = 7;
    public final static int COMMAND_AIR_ADJUST = 8;

    public final String result;

    public DataReceiveEvent(String result) {
        this.result = result;
    }
}
