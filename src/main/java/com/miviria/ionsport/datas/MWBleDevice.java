package com.miviria.ionsport.datas;

import android.bluetooth.BluetoothDevice;

/**
 * A saved or scanned BLE sensor. Sensor types: 1 heart rate, 2 cadence, 3 smart glasses, 4 speed,
 * 5 speed and cadence combo, 6 power. Saved as JSON in MwPref; the BluetoothDevice of a scan is
 * kept out of it.
 */
public class MWBleDevice {
    private String name;
    private String address;
    private int sensorType;
    private int rssi;
    private transient BluetoothDevice device;
    private transient boolean connectStatus;
    private transient boolean inConnectQueue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSensorType() {
        return sensorType;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isConnect() {
        return connectStatus;
    }

    public void setConnectStatus(boolean connectStatus) {
        this.connectStatus = connectStatus;
    }

    public boolean isInConnectQueue() {
        return inConnectQueue;
    }

    public void setInConnectQueue(boolean inConnectQueue) {
        this.inConnectQueue = inConnectQueue;
    }
}
