package com.miviria.ionsport.datas;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A cycling power measurement (GATT characteristic 0x2A63): 16-bit flags, the instantaneous power
 * in watts, then the optional fields the flags announce, crank revolution data among them.
 */
public class PowerMeasure {
    private static final int FLAG_PEDAL_POWER_BALANCE = 0x01;
    private static final int FLAG_ACCUMULATED_TORQUE = 0x04;
    private static final int FLAG_WHEEL_REVOLUTION = 0x10;
    private static final int FLAG_CRANK_REVOLUTION = 0x20;

    private int instantaneousPower;
    private int crankRevolutions;
    private float crankRevolutionsEventTime;

    /**
     * Null when the value is too short for its flags.
     */
    public static PowerMeasure decode(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 4)
            return null;
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        PowerMeasure measure = new PowerMeasure();
        measure.instantaneousPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        int offset = 4;
        if ((flags & FLAG_PEDAL_POWER_BALANCE) != 0)
            offset += 1;
        if ((flags & FLAG_ACCUMULATED_TORQUE) != 0)
            offset += 2;
        if ((flags & FLAG_WHEEL_REVOLUTION) != 0)
            offset += 6;
        if ((flags & FLAG_CRANK_REVOLUTION) != 0) {
            if (value.length < offset + 4)
                return null;
            measure.crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            measure.crankRevolutionsEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2) / 1024f;
        }
        return measure;
    }

    public int getInstantaneousPower() {
        return instantaneousPower;
    }

    /**
     * The cumulative crank revolutions (16-bit, wraps).
     */
    public int getCrankRevolutions() {
        return crankRevolutions;
    }

    /**
     * The time of the last crank event in seconds (wraps every 64 s).
     */
    public float getCrankRevolutionsEventTime() {
        return crankRevolutionsEventTime;
    }
}
