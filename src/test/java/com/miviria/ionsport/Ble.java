/*
 * Helpers for tests that need Bluetooth LE under Robolectric's shadows. on() turns the adapter on
 * with LE support and the scan permissions, device() names a remote device, advertise() queues a
 * scan result that carries one 128-bit service uuid, service() builds a GATT service, and saved()
 * builds an MWBleDevice record. The adapter that the other helpers take is the one on() returns.
 */
package com.miviria.ionsport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.miviria.ionsport.datas.MWBleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The BLE devices of the tests, stood in by Robolectric's Bluetooth shadows.
 */
class Ble {
    /**
     * The uuid that every characteristic built by service() gets as its single descriptor.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Bluetooth on, LE supported, the scan permissions granted. */
    static BluetoothAdapter on(Context ctx) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Grants fine location, which older Android versions require for scans, and BLUETOOTH_SCAN
        // and BLUETOOTH_CONNECT for newer ones, so the code under test passes either check.
        shadowOf((Application) ctx.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow reports the adapter as on without any system prompt.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        // getRemoteDevice accepts only a colon-separated MAC-format address and throws
        // IllegalArgumentException for anything else.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement of device naming service; the next scan reports it. */
    static ScanResult advertise(BluetoothAdapter adapter, BluetoothDevice device, int rssi, UUID service) {
        // 18 bytes hold one advertising structure: a length byte, a type byte and a 16-byte uuid.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // Length 17 counts the type byte plus the 16 uuid bytes, not itself. BLE sends 128-bit
        // uuids low byte first, so the little-endian buffer writes the least significant half
        // first.
        record.put((byte) 17).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // The rssi is passed as given, and the timestamp is 0.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0);
        // The result is queued on the scanner's shadow, so a scan reports it, not this call.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        return result;
    }

    /** A GATT service with one characteristic per uuid, each with a notification descriptor. */
    static BluetoothGattService service(UUID service, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            // Each characteristic supports notify and write-without-response, with write
            // permission.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets its own descriptor instance.
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
        }
        return s;
    }

    /**
     * Builds only a plain data record for code that reads saved sensors, with name, address and
     * sensor type set.
     */
    static MWBleDevice saved(String name, String address, int type) {
        MWBleDevice device = new MWBleDevice();
        device.setName(name);
        device.setAddress(address);
        device.setSensorType(type);
        return device;
    }
}
