/*
 * Runs HeartbeatService under Robolectric with shadow Bluetooth. setUp records every broadcast of
 * interest as "ACTION=extra". startWith saves the sensors in MwPref, fires
 * WakefulBroadcastReceiverHr and builds the service from the intent it started. connect and notify
 * then play the sensors' GATT side. The tests check heart-rate, cadence, speed and power values,
 * the command bytes sent to the glasses, reconnects after disconnects and write failures, and
 * shutdown once the sport is paused.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miviria.ionsport.services.HeartbeatService;
import com.miviria.ionsport.services.WakefulBroadcastReceiverHr;
import com.miviria.ionsport.services.utils.MyWatchGattAttributes;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {
    /**
     * These are the standard Bluetooth heart rate measurement, cycling speed and cadence
     * measurement, and cycling power measurement characteristic UUIDs.
     */
    static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    static final UUID POWER_MEASUREMENT = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcast receiver adds to this list while the checks read it, so additions and most
     * reads lock on it.
     */
    private final List<String> got = new ArrayList<>();
    private BluetoothAdapter adapter;
    private HeartbeatService service;

    @Before
    public void setUp() {
        adapter = Ble.on(app);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (got) {
                    // The extra is read under a key equal to the action, giving entries such as
                    // "UPDATE_HEART_BEAT=142".
                    got.add(intent.getAction() + "=" + intent.getStringExtra(intent.getAction()));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"UPDATE_HEART_BEAT", "UPDATE_CADENCE", "UPDATE_SPEED",
                "UPDATE_CYCLING_POWER", "SOMETHING_DISCONNECTED", "DEBUG_CMD1", "DEBUG_CMD2", "DEBUG_CMD3"}) {
            filter.addAction(action);
        }
        app.registerReceiver(receiver, filter);
        // The sport is marked running before each test. tearDown pauses it and stops any service
        // left in the static Consts.heartbeatService, so no service carries over into the next
        // test.
        MWApplication.sportResumed();
    }

    @After
    public void tearDown() {
        MWApplication.sportPaused();
        if (Consts.heartbeatService != null) Consts.heartbeatService.stop("test");
    }

    private boolean has(String broadcast) {
        synchronized (got) {
            return got.contains(broadcast);
        }
    }

    /** Saves the sensors, starts the service as the workout screens do and lets it connect. */
    private void startWith(BluetoothDevice... devices) {
        MwPref pref = new MwPref(app);
        ArrayList<com.miviria.ionsport.datas.MWBleDevice> saved = new ArrayList<>();
        // Sensor types are given 1, 2, 3 and so on in argument order, so the order of devices
        // passed to startWith decides each one's type.
        int type = 1;
        for (BluetoothDevice d : devices) {
            saved.add(Ble.saved(d.getName(), d.getAddress(), type++));
            // Every device advertises the heart rate service UUID at -60, so the service's scan
            // can see it.
            Ble.advertise(adapter, d, -60, Consts.HEART_RATE_SERVICE_UUID);
        }
        pref.tempSensors(saved);
        app.sendBroadcast(new Intent(app, WakefulBroadcastReceiverHr.class));
        Screens.idle();
        // The receiver only starts the service. The test then builds it from that intent and runs
        // onStartCommand itself.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), work.getComponent().getClassName());
        service = Robolectric.buildService(HeartbeatService.class, work).create().startCommand(0, 1).get();
        // One second on the clock lets the first connections run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Screens.idle();
    }

    private BluetoothGatt connect(BluetoothDevice device, BluetoothGattService gattService) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken because every reconnect opens another one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(gattService);
        // The connection change lets the service discover the service added just before it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /**
     * Bytes are passed as ints so values above 127, such as 0xFD, can be written; each is cast to
     * a byte. The callback is called directly, as the device would.
     */
    private static void notify(BluetoothGatt gatt, UUID serviceUuid, UUID uuid, int... bytes) {
        BluetoothGattCharacteristic c = gatt.getService(serviceUuid).getCharacteristic(uuid);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onCharacteristicChanged(gatt, c);
    }

    @Test
    public void readsTheSensorsOfTheSportAndFeedsTheGlasses() {
        BluetoothDevice hr = Ble.device(adapter, "00:11:22:33:44:01", "HR");
        BluetoothDevice cadence = Ble.device(adapter, "00:11:22:33:44:02", "CAD");
        BluetoothDevice glasses = Ble.device(adapter, "00:11:22:33:44:03", "Smart Glasses");
        BluetoothDevice speed = Ble.device(adapter, "00:11:22:33:44:04", "SPD");
        startWith(hr, cadence, glasses, speed);
        assertEquals(service, Consts.heartbeatService);

        BluetoothGatt hrGatt = connect(hr, Ble.service(Consts.HEART_RATE_SERVICE_UUID, HR_MEASUREMENT));
        // Flags 0 mean an 8-bit heart rate, here 142.
        notify(hrGatt, Consts.HEART_RATE_SERVICE_UUID, HR_MEASUREMENT, 0, 142);
        BluetoothGatt cadGatt = connect(cadence, Ble.service(Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT));
        // Flags 0x02 carry crank data: 16-bit revolutions, then a 16-bit event time in 1/1024 s.
        // Here that is 10 revolutions at 0x0400 = 1024, then 12 at 2048, which is 2 turns in 1 s =
        // 120 rpm.
        notify(cadGatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x02, 10, 0, 0x00, 0x04);
        notify(cadGatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x02, 12, 0, 0x00, 0x08);
        BluetoothGatt spdGatt = connect(speed, Ble.service(Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT));
        // Flags 0x01 carry wheel data: 32-bit revolutions, then the event time. Here that is 100
        // at 1024 and then 102 at 2048.
        notify(spdGatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x01, 100, 0, 0, 0, 0x00, 0x04);
        Screens.idle();
        // the first wheel sample has none before it to give a speed
        assertFalse(got.toString(), got.stream().anyMatch(g -> g.startsWith("UPDATE_SPEED")));
        // 2 × 2.096 m = 4.192 m/s, and × 3.6 = 15.09 km/h.
        notify(spdGatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x01, 102, 0, 0, 0, 0x00, 0x08);
        BluetoothGatt vrGatt = connect(glasses, Ble.service(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH,
                MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003));
        Screens.idle();

        assertTrue(got.toString(), has("UPDATE_HEART_BEAT=142"));
        assertTrue(got.toString(), has("UPDATE_CADENCE=120"));
        // 2 turns of a 2096 mm wheel in 1 s
        assertTrue(got.toString(), has("UPDATE_SPEED=15.09"));

        // The last command written to the glasses starts with 0x52, as the check below confirms.
        Screens.waitFor(() -> has("DEBUG_CMD3=cmd3>> 520000000000000000"));
        Screens.waitFor(() -> {
            synchronized (got) {
                // 0x8E is 142, the heart rate sent above.
                for (String g : got) if (g.startsWith("DEBUG_CMD1=cmd1>> 50") && g.endsWith("0000008E00000000")) return true;
            }
            return false;
        });
        // 0x78 is 120, the cadence computed above.
        assertTrue(got.toString(), has("DEBUG_CMD2=cmd2>> 510000000000000078" + "0000000000000000"));
        assertEquals(0x52, shadowOf(vrGatt).getLatestWrittenBytes()[0]);

        // no heart rate for 3 s: it goes to zero
        Screens.waitFor(() -> has("UPDATE_HEART_BEAT=0"));
    }

    @Test
    public void theGlassesChainSkipsACharacteristicWithoutDescriptorsAndStaysOnTheirGatt() {
        BluetoothDevice hr = Ble.device(adapter, "00:11:22:33:44:01", "HR");
        BluetoothDevice cadence = Ble.device(adapter, "00:11:22:33:44:02", "CAD");
        BluetoothDevice glasses = Ble.device(adapter, "00:11:22:33:44:03", "Smart Glasses");
        startWith(hr, cadence, glasses);
        BluetoothGattService vr = Ble.service(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH,
                MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003);
        // a write-only characteristic, with no descriptor, between the two
        vr.getCharacteristics().add(1, new BluetoothGattCharacteristic(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        List<BluetoothGatt> gatts = shadowOf(glasses).getBluetoothGatts();
        BluetoothGatt vrGatt = gatts.get(gatts.size() - 1);
        BluetoothGattCallback callback = shadowOf(vrGatt).getGattCallback();
        List<UUID> written = new ArrayList<>();
        shadowOf(vrGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                callback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                written.add(descriptor.getCharacteristic().getUuid());
                // the strap connects while the glasses' descriptors are being written
                if (written.size() == 1) connect(hr, Ble.service(Consts.HEART_RATE_SERVICE_UUID, HR_MEASUREMENT));
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        });
        connect(glasses, vr);
        assertEquals(Arrays.asList(MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003), written);
    }

    @Test
    public void failedWritesResetTheGlassesAgainAfterTheyReconnect() {
        BluetoothDevice hr = Ble.device(adapter, "00:11:22:33:44:01", "HR");
        BluetoothDevice cadence = Ble.device(adapter, "00:11:22:33:44:02", "CAD");
        BluetoothDevice glasses = Ble.device(adapter, "00:11:22:33:44:03", "Smart Glasses");
        MWApplication.setResumeRecord();
        startWith(hr, cadence, glasses);
        // no heart-rate strap ever connects
        for (int i = 1; i <= 2; i++) {
            List<BluetoothGatt> gatts = shadowOf(glasses).getBluetoothGatts();
            // A non-zero result makes each characteristic write on this GATT fail.
            shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(1);
            connect(glasses, Ble.service(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH,
                    MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002, MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003));
            // The count is copied into a variable the lambda can use.
            long resets = i;
            Screens.waitFor(() -> {
                synchronized (got) {
                    return got.stream().filter(g -> g.equals("SOMETHING_DISCONNECTED=1")).count() == resets;
                }
            });
            // the retry 2 s later, then the next advertisement is connected a second after it
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            Screens.idle();
            // This advertisement stands in the scan the service keeps running, and the second that
            // follows lets the service reconnect for the next round.
            shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                    .onScanResult(0, new ScanResult(glasses, null, -60, 0));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Screens.idle();
        }
    }

    @Test
    public void aComboSensorGivesSpeedAndCadence() {
        BluetoothDevice combo = Ble.device(adapter, "00:11:22:33:44:05", "COMBO");
        startWith(combo);
        BluetoothGatt gatt = connect(combo, Ble.service(Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT));
        // wheel and crank data (flags 0x03): 2 wheel turns and 1 crank turn in 1 s
        notify(gatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x03, 100, 0, 0, 0, 0x00, 0x04, 10, 0, 0x00, 0x04);
        notify(gatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x03, 102, 0, 0, 0, 0x00, 0x08, 11, 0, 0x00, 0x08);
        Screens.idle();
        assertTrue(got.toString(), has("UPDATE_SPEED=15.09"));
        // One crank turn in 1024 ticks is 60 rpm.
        assertTrue(got.toString(), has("UPDATE_CADENCE=60"));
    }

    @Test
    public void reconnectsAfterADisconnectAndEndsWithTheSport() {
        BluetoothDevice hr = Ble.device(adapter, "00:11:22:33:44:01", "HR");
        startWith(hr);
        BluetoothGatt gatt = connect(hr, Ble.service(Consts.HEART_RATE_SERVICE_UUID, HR_MEASUREMENT));

        // A disconnect sends SOMETHING_DISCONNECTED=1 and closes that GATT.
        shadowOf(hr).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Screens.idle();
        assertTrue(has("SOMETHING_DISCONNECTED=1"));
        assertTrue(shadowOf(gatt).isClosed());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Screens.idle();
        // the scan goes on: the next advertisement is connected a second later
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(0, new ScanResult(hr, null, -60, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Screens.idle();
        // A second GATT on the strap shows that it reconnected.
        assertEquals(2, shadowOf(hr).getBluetoothGatts().size());

        BluetoothGatt again = connect(hr, Ble.service(Consts.HEART_RATE_SERVICE_UUID, HR_MEASUREMENT));
        // After the sport is paused, a notification arrives, and the service ends up closing the
        // GATT, clearing Consts.heartbeatService, stopping itself and ending its scan.
        MWApplication.sportPaused();
        notify(again, Consts.HEART_RATE_SERVICE_UUID, HR_MEASUREMENT, 0, 90);
        assertTrue(shadowOf(again).isClosed());
        assertNull(Consts.heartbeatService);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void cadenceAcrossTheCounterWrapAndFiveSamplePower() {
        BluetoothDevice cadence = Ble.device(adapter, "00:11:22:33:44:02", "CAD");
        BluetoothDevice power = Ble.device(adapter, "00:11:22:33:44:06", "PWR");
        startWith(cadence, power);
        BluetoothGatt cadGatt = connect(cadence, Ble.service(Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT));
        // crank event time 65000 then 488 (1/1024 s): one turn in 1024 ticks across the wrap
        notify(cadGatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x02, 7, 0, 0xE8, 0xFD);
        notify(cadGatt, Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID, CSC_MEASUREMENT, 0x02, 8, 0, 0xE8, 0x01);
        Screens.idle();
        assertTrue(got.toString(), has("UPDATE_CADENCE=60"));

        synchronized (got) {
            // The list is cleared so the cadence checks below count only the power meter's values.
            got.clear();
        }
        BluetoothGatt pwrGatt = connect(power, Ble.service(Consts.SERVICE_CYCLING_POWER, POWER_MEASUREMENT));
        int[] watts = {100, 110, 120, 130, 141};
        // crank data (flag 0x20): revolutions 20, 20, 21, 21, 23 at 63.5 s, 63.5 s, 0.5 s (wrapped), 0.5 s, 1.5 s
        int[][] crank = {{20, 0xFE00}, {20, 0xFE00}, {21, 0x0200}, {21, 0x0200}, {23, 0x0600}};
        for (int i = 0; i < watts.length; i++) {
            // The layout is 16-bit flags, then signed 16-bit watts, 16-bit crank revolutions and
            // 16-bit event time, all little-endian. 0xFE00 is 65024/1024 = 63.5 s.
            notify(pwrGatt, Consts.SERVICE_CYCLING_POWER, POWER_MEASUREMENT, 0x20, 0, watts[i], 0,
                    crank[i][0], 0, crank[i][1] & 0xFF, crank[i][1] >> 8);
        }
        Screens.idle();
        // Five samples make one broadcast: (100 + 110 + 120 + 130 + 141) / 5 = 120.2, shown as
        // 120.
        assertTrue(got.toString(), has("UPDATE_CYCLING_POWER=120"));
        synchronized (got) {
            assertEquals(1, got.stream().filter(g -> g.startsWith("UPDATE_CYCLING_POWER")).count());
        }
        // 21 to 23 revolutions from 0x0200 to 0x0600 is 2 turns in 1024 ticks = 120 rpm. 20 to 21
        // across the wrap is 65536 − 65024 + 512 = 1024 ticks for one turn = 60 rpm.
        assertTrue(got.toString(), has("UPDATE_CADENCE=120"));
        assertTrue(got.toString(), has("UPDATE_CADENCE=60"));
    }
}
