/*
 * Keeps one Bluetooth LE connection to the first saved sensor of type 3 and exposes it through the
 * static self handle. Connecting leads to service discovery, then to enabling notifications on
 * 0003, then to a chained read of each entry in GROUPS; each answer is broadcast before the next
 * group is asked for. Local broadcasts restart the reads or end the service, and writeCommand
 * sends commands on 0002 once discovery has set it.
 */
package com.miviria.ionsport.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.services.utils.MyWatchGattAttributes;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.UUID;

/**
 * The GATT client of the saved smart glasses (sensor type 3). Once connected it reads their
 * configuration groups: it writes 0x20 and the group to characteristic 0002, and the glasses
 * answer on 0003 with the group's 8 bytes, broadcast as PREF_VR_SETTING_REFRESH. Commands go to
 * 0002. PREF_WATCH_SETTING_REFRESH reads the groups again; PREF_WATCH_SERVICE_DESTROY ends it.
 */
public class MyWatchService extends Service {
    private static final String TAG = MyWatchService.class.getSimpleName();
    /**
     * The descriptor written in onServicesDiscovered to switch on notifications of 0003, which
     * carry the glasses' answers.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte CMD_READ_CONFIG = 0x20;
    /**
     * The normal group and the cycle page.
     */
    private static final byte[] GROUPS = {0x00, 0x02};

    /**
     * Set in onCreate and cleared in onDestroy, so getServiceObject returns null whenever the
     * service is not alive.
     */
    private static MyWatchService self = null;

    private BluetoothGatt mGatt = null;
    private BluetoothGattCharacteristic mChar0002 = null;
    /**
     * Index into GROUPS of the group last asked for; readConfigs sets it to 0 and each accepted
     * answer moves it on.
     */
    private int readIdx = 0;

    public static MyWatchService getServiceObject() {
        return self;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is PREF_WATCH_SERVICE_DESTROY, the only
            // other action in its filter.
            if ("PREF_WATCH_SETTING_REFRESH".equals(intent.getAction())) {
                readConfigs();
            } else {
                disconnect();
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        IntentFilter filter = new IntentFilter("PREF_WATCH_SETTING_REFRESH");
        filter.addAction("PREF_WATCH_SERVICE_DESTROY");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mGatt == null)
            connect();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        disconnect();
        self = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect() {
        // Only the first saved sensor of type 3 is used; with none, mGatt stays null and
        // writeCommand returns false.
        for (MWBleDevice sensor : new MwPref(this).getTempSensors()) {
            if (sensor.getSensorType() == 3) {
                Log.e(TAG, "connect>> " + sensor.getAddress());
                BluetoothDevice device = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter().getRemoteDevice(sensor.getAddress());
                mGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                return;
            }
        }
        Log.e(TAG, "no smart glasses saved");
    }

    /**
     * True when the command was handed to the glasses.
     */
    public boolean writeCommand(byte[] command) {
        Log.e(TAG, "writeCommand>> " + Consts.byteArrayToHexString(command));
        if (mGatt == null || mChar0002 == null)
            return false;
        mChar0002.setValue(command);
        return mGatt.writeCharacteristic(mChar0002);
    }

    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        // Clearing both fields lets the next onStartCommand connect again and makes writeCommand
        // refuse until discovery runs again.
        mGatt = null;
        mChar0002 = null;
    }

    private void readConfigs() {
        readIdx = 0;
        // Only the first group is asked for here; each answer in onCharacteristicChanged asks for
        // the next. With GROUPS {0x00, 0x02} this writes {0x20, 0x00}, then on its answer {0x20,
        // 0x02}, and the chain stops when readIdx reaches 2.
        writeCommand(new byte[]{CMD_READ_CONFIG, GROUPS[readIdx]});
    }

    private void broadcastConfig(byte[] config) {
        Intent intent = new Intent("PREF_VR_SETTING_REFRESH");
        intent.putExtra("PREF_VR_SETTING_REFRESH", config);
        // sendBroadcast is global, unlike the local receiver registered in onCreate, so listeners
        // register with a Context.
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (gatt == mGatt) {
                Log.e(TAG, "disconnected " + status);
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);
            // Without the service neither characteristic is set, so commands keep failing and no
            // reads start.
            if (service == null)
                return;
            mChar0002 = service.getCharacteristic(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002);
            BluetoothGattCharacteristic answers = service.getCharacteristic(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003);
            gatt.setCharacteristicNotification(answers, true);
            BluetoothGattDescriptor desc = answers.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(desc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The first read waits until the notification switch has been written, so its answer
            // can arrive on 0003.
            readConfigs();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Answers shorter than 8 bytes or not led by 0x20 are dropped without moving readIdx,
            // so the chain stalls until readConfigs runs again.
            if (!MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(characteristic.getUuid())
                    || value == null || value.length < 8 || value[0] != CMD_READ_CONFIG)
                return;
            // The whole value goes out, the leading command byte included.
            broadcastConfig(value);
            if (++readIdx < GROUPS.length)
                writeCommand(new byte[]{CMD_READ_CONFIG, GROUPS[readIdx]});
        }
    };
}
