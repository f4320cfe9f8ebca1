/*
 * Runs as a background job service that scans for Bluetooth LE devices, connects to those whose
 * address matches a sensor saved in MwPref, and relays their readings. Scan results pass through
 * findDevice, putInConnectQueue and connectDevice into one shared GATT callback. That callback
 * subscribes to heart rate, cycling speed and cadence, or cycling power notifications, or, for a
 * device with the MyWatch service, walks its descriptors one write at a time. Readings are kept in
 * fields and broadcast as intents, while a 200 ms timer started after the descriptor walk packs
 * them into 0x50, 0x51 and 0x52 frames written to the MyWatch 0002 characteristic. Disconnects and
 * GATT errors schedule a rescan two seconds later, and a notification, write or paused tick while
 * the app is not in a sport tears down every connection and stops the service.
 */
package com.miviria.ionsport.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.miviria.ionsport.MWApplication;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.datas.PowerMeasure;
import com.miviria.ionsport.services.utils.MyWatchGattAttributes;
import com.miviria.ionsport.services.utils.PeriodicTask;
import com.miviria.ionsport.utils.M1Logger;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.movisens.smartgattlib.Characteristics;
import com.movisens.smartgattlib.attributes.CyclingSpeedCadenceMeasurement;
import com.movisens.smartgattlib.helper.AbstractAttribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Also acts as a PeriodicTask: the recording service calls run to pull the latest heart rate,
 * while start and shutdown do nothing.
 */
public class HeartbeatService extends MyJobIntentService implements PeriodicTask {

    private static final String TAG = HeartbeatService.class.getSimpleName();
    /**
     * Identifies this job when enqueueWork hands it to the job base class.
     */
    static final int JOB_ID = 20200520;
    /**
     * Guards startScan against starting a second scan; only stopScan clears it.
     */
    private boolean isScanning = false;
    /**
     * One hour in milliseconds (3,600,000); stopSchedule ends a scan after this long.
     */
    private static final int SCAN_PERIOD = 1000 * 60 * 60;
    /**
     * Set in onCreate to the newest instance; getServiceObj and LocalBinder both return it.
     */
    private static HeartbeatService self;
    private BluetoothAdapter.LeScanCallback legacyScanCallback;
    private ScanCallback lollipopScanCallback;
    private ScanCallback scanCallbackNew = null;
    private BluetoothManager bluetoothManager;

    /**
     * These UUIDs are built at construction from 16-bit assigned numbers through
     * convertFromInteger; the measurement UUID is what onCharacteristicChanged matches heart rate
     * notifications against.
     */
    public UUID HEART_RATE_SERVICE_UUID = convertFromInteger(0x180D);
    public UUID HEART_RATE_MEASUREMENT_CHAR_UUID = convertFromInteger(0x2A37);
    public UUID HEART_RATE_CONTROL_POINT_CHAR_UUID = convertFromInteger(0x2A39);
    /**
     * The client configuration descriptor; writing an enable value to it switches on notifications
     * for its characteristic.
     */
    public UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = convertFromInteger(0x2902);

    /**
     * Checked only when a device has no heart rate service; CSC_MEASUREMENT notifications feed
     * calculateRpm.
     */
    public UUID SERVICE_CYCLING_SPEED_AND_CADENCE_UUID = convertFromInteger(0x1816);
    public UUID CSC_FEATURE = convertFromInteger(0x2A5C);
    public UUID CSC_MEASUREMENT = convertFromInteger(0x2A5B);

    /**
     * Checked only when neither heart rate nor CSC is present; CYCLING_POWER_MEASUREMENT feeds
     * calculatePower and calculatePowerCad.
     */
    public UUID SERVICE_CYCLING_POWER = convertFromInteger(0x1818);
    public UUID CYCLING_POWER_MEASUREMENT = convertFromInteger(0x2A63);
    public UUID CYCLING_POWER_VECTOR = convertFromInteger(0x2A64);
    public UUID CYCLING_POWER_FEATURE = convertFromInteger(0x2A65);
    public UUID CYCLING_POWER_CONTROL_POINT = convertFromInteger(0x2A66);

    private BluetoothAdapter bluetoothAdapter;
    private M1Logger logger;
    private MwPref mwPref;
    /**
     * Sensors saved in MwPref; findDevice matches scan results against their addresses, and
     * checkNeedConnect replaces the list with a fresh copy.
     */
    private ArrayList<MWBleDevice> tempSensors = null;
    /**
     * The saved sensor of type 3, picked by sendToMiniVR and cleared by resetVr.
     */
    private MWBleDevice miniVR = null;
    /**
     * Cursors of the descriptor walk: _bc_idx points into _bcs, _bd_idx to the next descriptor in
     * _bds.
     */
    int _bc_idx = 0;
    int _bd_idx = 0;
    /**
     * Wheel value from MwPref, multiplied by wheel revolutions in calculateRpm to give a distance
     * in millimetres.
     */
    int mCalibrationFactor = 0;
    /**
     * Prefixed to every debug logger line so lines from different instances can be told apart.
     */
    int service_id = hashCode();
    /**
     * Value written to each descriptor in the walk: the notification value if the current
     * characteristic has PROPERTY_NOTIFY, otherwise the indication value.
     */
    byte[] _d_s_val;
    private final IBinder mBinder = new LocalBinder();
    /**
     * All characteristics of the MyWatch service, in the order the walk visits them.
     */
    private List<BluetoothGattCharacteristic> _bcs;
    /**
     * _bc02 is the target of every frame written by sendToMiniVR; _bc03 and _bc04 are only stored.
     */
    private BluetoothGattCharacteristic _bc02, _bc03, _bc04;
    /**
     * Descriptors of the characteristic the walk is on; setNextDescriptor sets it to null when the
     * walk ends, and a null value sends later write callbacks straight to checkConnect.
     */
    private List<BluetoothGattDescriptor> _bds;

    // Expands a 16-bit Bluetooth SIG short UUID into the full base UUID.
    public UUID convertFromInteger(int i) {
        // For 0x180D: 0x180D shifted left 32 is 0x0000180D00000000, OR the MSB gives
        // 0x0000180D00001000, so with the LSB the result is 0000180d-0000-1000-8000-00805f9b34fb.
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        // Every caller passes a 16-bit value, so the value is non-negative and the shift puts it
        // in bits 32 to 47 of the high half.
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Publishes this instance; checkNeedConnect reads a null Consts.heartbeatService as the
        // signal to tear down instead of rescanning.
        self = this;
        Consts.heartbeatService = this;
        mContext = this;
        // May be null; every logger call in this class checks for that first.
        logger = ((MWApplication) getApplicationContext()).getDebugLogger();
        if(logger != null)
            logger.info(service_id + ">> onCreate");

        mwPref = new MwPref(this);
        // Read once here; a changed wheel setting takes effect only in a new instance.
        mCalibrationFactor = mwPref.getWheel();

        tempSensors = mwPref.getTempSensors();
        Log.e(TAG, "getTempSensors>> " + tempSensors.size());
        // With no saved sensors nothing is scanned, and the service stays idle until something
        // else calls into it.
        if (tempSensors.size() <= 0)
            return;
        startScan();
    }

    public static HeartbeatService getServiceObj() {
        return self;
    }

    public void onClose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (bluetoothAdapter != null)
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallbackNew);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        // Connections, scan and timer are released only when the job base class reports the work
        // as stopped; otherwise they outlive this callback.
        Log.e(TAG, "isStopped: " + isStopped());
        if(isStopped()){
            destroyConnect("onDestroy");

        }
        if(logger != null)
            logger.info(service_id + ">> onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onStopCurrentWork(){
        Log.e(TAG, "onStopCurrentWork");
        return false;
    }


    /**
     * Closes every gatt in gatts, whether connected or still pending, then stops the scan and
     * frame timer and the service. Clearing Consts.heartbeatService makes a retry already posted
     * by retryConnectLater tear down again instead of rescanning.
     */
    private void destroyConnect(String from){
        Log.e(TAG, "destroyConnect from: " + from);
        for (BluetoothGatt gt : gatts){
            gt.close();
        }
        gatts = new ArrayList<>();
        stopScan();
        stopVRTimer();
        stopSelf();
        Consts.heartbeatService = null;
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void start() {

    }

    /**
     * Hands the recording service the last heart rate; sendVRTask sets it to 0 once no reading has
     * arrived for 3 s.
     */
    @Override
    public void run(TrackRecordingService service) {
        Log.e(TAG, "run" + " service>> " + service + ", tempHr>> " + tempHr);
        if(service != null){
            service.setHr(tempHr);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder's getService returns the static self rather than a reference held by the
        // binder.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Clearing the target makes sendToMiniVR return early and checkConnect skip the timer until a
     * MyWatch service is found again.
     */
    private void resetVr(){
        miniVR = null;
        gattMiniVr = null;
        _bc02 = null;
    }

    /**
     * cntPw counts power samples, tempPowerSum sums the current group of five, tempPower holds the
     * last average, and usePowerCad turns true once a power meter supplies crank data.
     */
    int cntPw = 0;
    int tempPowerSum = 0;
    int tempPower = 0;
    private boolean usePowerCad = false;

    /**
     * Averages instantaneous power over groups of five samples with integer division: 100, 110,
     * 120, 130 and 141 sum to 601, so 120 is stored, flagged for frame 0x51 and broadcast. The sum
     * restarts after each group, but cntPw keeps counting.
     */
    private void calculatePower(PowerMeasure pw){
        if(pw != null){
            cntPw++;
            tempPowerSum += pw.getInstantaneousPower();

            Log.e(TAG, "tempPowerSum>> " + tempPowerSum);

            if (cntPw % 5 == 0){
                changeP2 = true;
                tempPower = tempPowerSum / 5;
                Log.e(TAG, "calculatePower>> " + tempPower);
                broadcastData("UPDATE_CYCLING_POWER", "" + tempPower);
                tempPowerSum = 0;
            }
        } else
            Log.e(TAG, "calculatePower null");
    }

    /**
     * Baselines of the power meter's crank data; 0 in either means no baseline yet.
     */
    private int cumulativeCrankRevolutionsTemp2 = 0;
    private float lastCrankEventTimeTemp2 = 0;
    /**
     * Cadence from a power meter's crank data. Setting usePowerCad makes calculateRpm stop
     * broadcasting CSC cadence and stop refreshing the cadence timestamp, so this source wins once
     * it has been seen.
     */
    private void calculatePowerCad(PowerMeasure pw){
        if(pw != null){
            usePowerCad = true;
            int cumulativeCrankRevolutions = pw.getCrankRevolutions();
            float crankEventTime = pw.getCrankRevolutionsEventTime();
            // A zero baseline is seeded from the current sample, so the first sample has equal
            // times and produces no cadence.
            if (cumulativeCrankRevolutionsTemp2 == 0)
                cumulativeCrankRevolutionsTemp2 = cumulativeCrankRevolutions;
            if (lastCrankEventTimeTemp2 == 0)
                lastCrankEventTimeTemp2 = crankEventTime;
            // A repeated event time means no new crank event, so nothing is computed and the
            // baselines stay.
            if (lastCrankEventTimeTemp2 != crankEventTime){
                updateTimeCadence = System.currentTimeMillis();

                float timeDiff = crankEventTime - lastCrankEventTimeTemp2;
                int crankRevDiff = cumulativeCrankRevolutions - cumulativeCrankRevolutionsTemp2;

                // A negative difference is treated as a wrap of the 16-bit event time counter,
                // 64 s. If it is still negative, the sample is dropped and the baselines are left
                // as they were.
                if(timeDiff < 0)
                    timeDiff += 64;
                if(timeDiff < 0)
                    return;
                // Revolutions per second times 60: 3 revolutions over a time difference of 2.0
                // gives 3 * 60 / 2.0 = 90 rpm, truncated to an int when stored.
                double rpm2 = crankRevDiff * 60 / timeDiff;
                Log.e(TAG, "calculatePowerCad rpm2>> " + rpm2 + ", lastCrankEventTimeTemp>> " + lastCrankEventTimeTemp);

                // Cadence is broadcast and flagged for frame 0x51 only when the old baseline time
                // was above 0.
                if(lastCrankEventTimeTemp2 > 0){
                    changeP2 = true;
                    tempRpm = (int)rpm2;
                    broadcastData("UPDATE_CADENCE", "" + tempRpm);
                }
                // Baselines move to this sample only after a new event, so the next difference is
                // measured from here.
                cumulativeCrankRevolutionsTemp2 = cumulativeCrankRevolutions;
                lastCrankEventTimeTemp2 = crankEventTime;

            }
        }
    }

    /**
     * Baselines of CSC crank data, used like the power meter baselines above.
     */
    private int cumulativeCrankRevolutionsTemp = 0;
    private int lastCrankEventTimeTemp = 0;
    /**
     * Wall-clock times in milliseconds of the last fresh cadence, speed and heart rate; sendVRTask
     * zeroes a value once its time is too old, and 0 here means no reading yet, which skips that
     * check.
     */
    private long updateTimeCadence = 0;
    private long updateTimeSpeed = 0;
    private long updateTimeHr = 0;

    /**
     * Only gates the Log.i lines in calculateRpm.
     */
    private boolean DEBUG = true;
    /**
     * Wheel state: last event time and revolutions for the next difference, a count of repeated
     * event times, and the first revolution count as the distance origin.
     */
    private long mLastWheelEventTime = 0;
    private long mIdenticalWheelTime = 0;
    private long mLastWheelRevolutions = 0;
    private long mInitWheelRevolutions = 0;
    private static final int MAX_IDENTICAL = 4;
    /**
     * Decodes one CSC measurement: wheel data gives a speed from the revolution and time
     * difference, crank data gives a cadence. Speed is only broadcast here; the speed written to
     * the device comes from updateSportInfo.
     */
    private void calculateRpm(CyclingSpeedCadenceMeasurement cscMeasurement){
        if(cscMeasurement!=null){
            if(cscMeasurement.isWheelRevPresent()){
                Log.e(TAG, "isWheelRevPresent");
                long wheelRev = cscMeasurement.getCumulativeWheelRevolutions();
                int wheelEventTime = cscMeasurement.getWheelEventTime();
                Log.e(TAG, "wheelRev>> " + wheelRev + ", wheelEventTime>> " + wheelEventTime);
                Log.e(TAG, "mInitWheelRevolutions>> " + mInitWheelRevolutions);
                // Only a strictly later event time counts as new; a repeat, and also a 16-bit time
                // that has wrapped to a smaller value, go to the else branch, and the baselines
                // below are still updated.
                if (wheelEventTime > mLastWheelEventTime) {
                    updateTimeSpeed = System.currentTimeMillis();
                    mIdenticalWheelTime = 0;
                    long nrRevs = (wheelRev - mLastWheelRevolutions);
                    long timeDiff = (wheelEventTime - mLastWheelEventTime);
                    if(DEBUG) Log.i(TAG, "revDiff=" + nrRevs + ", timeDiff=" + timeDiff);
                    double distanceDiffMM = mCalibrationFactor * nrRevs;
                    // Event times are in 1/1024 s; m/s times 3.6 gives km/h.
                    double curSpeedKPH = (distanceDiffMM / 1000d) / (timeDiff / 1024d) * 3.6;
                    if(DEBUG) Log.i(TAG, "got new speed: " + curSpeedKPH);
                    double distanceMM = mCalibrationFactor * (wheelRev - mInitWheelRevolutions);
                    if(DEBUG) Log.i(TAG, "got new distance: " + distanceMM);
                    // No change is flagged and no speed sent for the first sample, when there is no
                    // earlier event time to compare with.
                    if (mLastWheelEventTime > 0) {
                        changeP2 = true;
                        broadcastData("UPDATE_SPEED", String.format(Locale.US, "%.2f", curSpeedKPH));
                    }
                } else {
                    mIdenticalWheelTime++;
                    // Reaching four repeats only writes a log line; the speed is not changed here,
                    // since sendVRTask zeroes it after 5 s without a new event.
                    if (mIdenticalWheelTime >= MAX_IDENTICAL) {
                        if ( DEBUG )  Log.i(TAG, mIdenticalWheelTime + " identical wheel times => reset speed to zero");
                    }
                }
                // The first revolution count becomes the origin for distance; 0 doubles as the
                // unset marker.
                if (mInitWheelRevolutions == 0) {
                    mInitWheelRevolutions = wheelRev;
                }
                // Taken for every wheel sample, new or not, so the next difference starts here.
                mLastWheelRevolutions = wheelRev;
                mLastWheelEventTime = wheelEventTime;

            }
            // A combo sensor sends crank data beside the wheel data.
            if (cscMeasurement.isCrankRevPresent()){
                Log.e(TAG, "isCrankRevPresent usePowerCad>> " + usePowerCad);
                // Zero baselines are seeded from the current sample, so the first crank sample
                // gives no cadence.
                if (cumulativeCrankRevolutionsTemp == 0)
                    cumulativeCrankRevolutionsTemp = cscMeasurement.getCumulativeCrankRevolutions();
                if (lastCrankEventTimeTemp == 0)
                    lastCrankEventTimeTemp = cscMeasurement.getCrankEventTime();
                Log.e(TAG, "getCrankEventTime>> " + cscMeasurement.getCrankEventTime() + ", lastCrankEventTimeTemp>> " + lastCrankEventTimeTemp);
                if (lastCrankEventTimeTemp != cscMeasurement.getCrankEventTime()){
                    // Once a power meter has supplied cadence, this source no longer refreshes the
                    // staleness timestamp.
                    if(!usePowerCad)
                        updateTimeCadence = System.currentTimeMillis();

                    int timeDiff = cscMeasurement.getCrankEventTime() - lastCrankEventTimeTemp;
                    int crankRevDiff = cscMeasurement.getCumulativeCrankRevolutions() - cumulativeCrankRevolutionsTemp;

                    Log.e(TAG, "crankRevDiff>> " + crankRevDiff + ", timeDiff>> " + timeDiff);
                    // A wrap of the 16-bit event time counter: 65536 ticks.
                    if(timeDiff < 0)
                        timeDiff += 65536;
                    if(timeDiff < 0)
                        return;
                    // Ticks are 1/1024 s: 2 revolutions over 1536 ticks is 1.5 s, so 2 * 60 / 1.5
                    // = 80 rpm.
                    double rpm2 = crankRevDiff * 60 / ((double)timeDiff / 1024d);
                    Log.e(TAG, "rpm2>> " + rpm2 + ", lastCrankEventTimeTemp>> " + lastCrankEventTimeTemp);

                    // Skipped when the power meter provides cadence, but the baselines below are
                    // still updated.
                    if(lastCrankEventTimeTemp > 0 && !usePowerCad){
                        changeP2 = true;
                        tempRpm = (int)rpm2;
                        broadcastData("UPDATE_CADENCE", "" + tempRpm);
                    }
                    cumulativeCrankRevolutionsTemp = cscMeasurement.getCumulativeCrankRevolutions();
                    lastCrankEventTimeTemp = cscMeasurement.getCrankEventTime();
                }
            }
        }
    }

    /**
     * Every gatt that connected or that connectDevice opened, each held once so destroyConnect can
     * close them all.
     */
    private ArrayList<BluetoothGatt> gatts = new ArrayList<>();

    /**
     * targetGatt is the most recently connected gatt; gattMiniVr is the one whose MyWatch service
     * frames are written to.
     */
    private BluetoothGatt targetGatt = null;
    private BluetoothGatt gattMiniVr = null;
    private int gattErrorCnt = 3;

    /**
     * One callback object serves every connection, so its handlers tell devices apart only through
     * the gatt argument and the services it exposes.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
            // Only a clean connect starts service discovery; its result arrives in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.d(TAG, "call _c_gatt.discoverServices()");
                Log.e(TAG, "gatt>> " + gatt);
                // The connected gatt is kept in gatts, once, so destroyConnect can close it.
                targetGatt = gatt;
                if (!gatts.contains(gatt))
                    gatts.add(gatt);
                gatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                gatts.remove(gatt);
                Log.e(TAG, "Disconnected from GATT server.");
                if(logger != null)
                    logger.error(service_id + ">> Disconnected from GATT server.");
                disconnectFlag = true;
                retryConnectLater();
                broadcastData("SOMETHING_DISCONNECTED", "1");
            } else {
                // On any GATT error, close the connection and retry connecting later.
                Log.e(TAG, "Gatt error! " + status);
                gatt.close();
                gatts.remove(gatt);
                // targetGatt is the last gatt to connect, which may be another device's, and it is
                // closed as well as the failing one.
                if(targetGatt != null)
                    targetGatt.close();
                targetGatt = null;

                disconnectFlag = true;
                retryConnectLater();
                broadcastData("SOMETHING_DISCONNECTED", "1");
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            // Services are tried in the fixed order heart rate, CSC, cycling power, MyWatch; a
            // device with several is subscribed only to the first one found.
            BluetoothGattService sGattHeart = gatt.getService(HEART_RATE_SERVICE_UUID);
            if (sGattHeart != null) {
                BluetoothGattCharacteristic character = sGattHeart.getCharacteristic(HEART_RATE_MEASUREMENT_CHAR_UUID);
                if (character != null) {
                    Log.e(TAG, "Find HR UUID");
                    // vrDisconnect is cleared here and when the MyWatch service is found again, so
                    // vrDisconnected can fire again after a reconnect.
                    vrDisconnect = false;
                    gatt.setCharacteristicNotification(character, true);
                    BluetoothGattDescriptor desc = character.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The callback for this write also runs setNextDescriptor, which moves a
                    // MyWatch walk in progress a step on, or else reaches checkConnect.
                    gatt.writeDescriptor(desc);
                }
            } else {
                BluetoothGattService sGattCsc= gatt.getService(SERVICE_CYCLING_SPEED_AND_CADENCE_UUID);
                if (sGattCsc != null) {
                    Log.e(TAG, "find cadence sensor");
                    BluetoothGattCharacteristic character = sGattCsc.getCharacteristic(CSC_MEASUREMENT);
                    if (character != null) {
                        Log.e(TAG, "Find CSC_MEASUREMENT");
                        gatt.setCharacteristicNotification(character, true);
                        BluetoothGattDescriptor desc = character.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(desc);
                        // Broadcasts a cadence of 0 as soon as the CSC subscription is requested.
                        broadcastData("UPDATE_CADENCE", "0");
                    }
                } else {
                    BluetoothGattService sGattPow = gatt.getService(SERVICE_CYCLING_POWER);
                    if (sGattPow != null) {
                        Log.e(TAG, "find cycling power");
                        BluetoothGattCharacteristic character = sGattPow.getCharacteristic(CYCLING_POWER_MEASUREMENT);
                        if (character != null) {
                            Log.e(TAG, "Find CYCLING_POWER_MEASUREMENT");
                            gatt.setCharacteristicNotification(character, true);
                            BluetoothGattDescriptor desc = character.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(desc);
                        }
                    } else {
                        BluetoothGattService sGattMiniVr = gatt.getService(MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH);
                        if (sGattMiniVr != null) {
                            // Clears any MyWatch target left from an earlier device before taking
                            // this gatt as the new one.
                            resetVr();
                            vrDisconnect = false;
                            gattMiniVr = gatt;
                            _bcs = sGattMiniVr.getCharacteristics();
                            if (_bcs != null && _bcs.size() > 0) {
                                // Collects the 0002, 0003 and 0004 characteristics; only _bc02 is
                                // later written to, and checkConnect needs it before starting the
                                // timer.
                                for (int j = 0; j < _bcs.size(); j++) {
                                    BluetoothGattCharacteristic ch = _bcs.get(j);
                                    if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0002.equals(ch.getUuid())) {
                                        _bc02 = ch;
                                        Log.e(TAG, "Find Smart Glasses UUID");
                                    } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0003.equals(ch.getUuid())) {
                                        _bc03 = ch;
                                    } else if (MyWatchGattAttributes.UUID_BLE_CHAR_MYWATCH_0004.equals(ch.getUuid())) {
                                        _bc04 = ch;
                                    }
                                }
                                // The walk starts at the first characteristic in service order,
                                // whichever UUID it has, and covers every characteristic of the
                                // service.
                                _bc_idx = 0;
                                BluetoothGattCharacteristic character = _bcs.get(_bc_idx);
                                _bds = character.getDescriptors();
                                _bd_idx = 0;
                                int cprop = character.getProperties();
                                _d_s_val = (cprop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                // A characteristic without descriptors is skipped.
                                if (_bds.isEmpty()) {
                                    setNextDescriptor();
                                    return;
                                }
                                BluetoothGattDescriptor dsc = _bds.get(_bd_idx);
                                // Advanced before the write so the completion callback continues
                                // at the second descriptor.
                                _bd_idx++;
                                dsc.setValue(_d_s_val);
                                gatt.setCharacteristicNotification(character, true);
                                gatt.writeDescriptor(dsc);
                                Log.d(TAG, "writeDescriptor");
                            }
                        }
                    }
                }
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each completed write rechecks the sport state, which may tear everything down.
            checkSport();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, characteristic.getUuid() + " >>\u3000" + Consts.byteArrayToHexString(characteristic.getValue()));
            // Runs before the value is used, so a notification arriving outside a sport can stop
            // the service first.
            checkSport();
            if (characteristic.getUuid().equals(HEART_RATE_MEASUREMENT_CHAR_UUID)) {
                // Reads the heart rate as the unsigned byte at offset 1, right after the flags
                // byte at offset 0.
                int hr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                refreshHr(hr);
            } else if(characteristic.getUuid().equals(CSC_MEASUREMENT)){
                // The measurement is decoded by the smartgattlib attribute registry; a result of
                // another type is ignored.
                AbstractAttribute aMeter = Characteristics.lookup(CSC_MEASUREMENT).createAttribute(characteristic.getValue());
                if (aMeter instanceof CyclingSpeedCadenceMeasurement) {
                    CyclingSpeedCadenceMeasurement cscMeasurement = (CyclingSpeedCadenceMeasurement) aMeter;
                    calculateRpm(cscMeasurement);
                }

            } else if(characteristic.getUuid().equals(CYCLING_POWER_MEASUREMENT)){
                // The same notification is decoded twice, once for averaged power and once for
                // crank cadence.
                calculatePower(PowerMeasure.decode(characteristic));
                calculatePowerCad(PowerMeasure.decode(characteristic));
            } else{
                // Any other notification, such as one from a MyWatch characteristic, is forwarded
                // as hex in a DEBUG_BLE_STATUS broadcast.
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
            // Android's GATT client handles one outstanding operation at a time, so each
            // descriptor write is only started from the completion of the one before.
            setNextDescriptor();
        }

        // Enables notifications/indications on each descriptor of each characteristic in turn.
        void setNextDescriptor() {
            // Example with characteristics A (2 descriptors), B (none) and C (1): discovery writes
            // A's first, this call writes A's second, the next skips B by recursing and writes C's
            // first with notification enabled, and the last finds no characteristic left and ends
            // at checkConnect.
            if (_bds != null) {
                BluetoothGattCharacteristic bc = null;
                BluetoothGattDescriptor dsc = null;
                boolean csp = false;
                // More descriptors remain on the current characteristic, so the next is taken
                // without touching the characteristic.
                if (_bd_idx < _bds.size()) {
                    dsc = _bds.get(_bd_idx++);
                } else {
                    _bc_idx++;
                    _bd_idx = 0;
                    // Past the last characteristic, dsc stays null and the walk ends in the else
                    // branch below.
                    if (_bc_idx < _bcs.size()) {
                        bc = _bcs.get(_bc_idx);
                        int cprop = bc.getProperties();
                        _d_s_val = (cprop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                        _bds = bc.getDescriptors();
                        // A characteristic without descriptors is skipped.
                        if (_bds != null && _bds.isEmpty()) {
                            setNextDescriptor();
                            return;
                        }
                        if (_bds != null) {
                            // Notification is enabled on a characteristic only once, when the walk
                            // first reaches it.
                            csp = true;
                            dsc = _bds.get(_bd_idx++);
                        }
                    }
                }
                // Writes go through gattMiniVr, the gatt whose MyWatch service the chain walks,
                // even when another device has connected since. When nothing is left, _bds is
                // cleared so later write callbacks go straight to checkConnect.
                if (dsc != null && gattMiniVr != null) {
                    dsc.setValue(_d_s_val);
                    if (csp) {
                        gattMiniVr.setCharacteristicNotification(bc, true);
                    }
                    gattMiniVr.writeDescriptor(dsc);
                } else {
                    Log.e(TAG, "setNextDescriptor done.");
                    _bds = null;
                    checkConnect();
                }
            } else {
                checkConnect();
            }
        }
    };

    /**
     * Clears the flag and posts checkNeedConnect on the main looper 2 s later, which reloads the
     * saved sensors and restarts the scan.
     */
    private void retryConnectLater(){
        Log.e(TAG, "retryConnectLater");
        if (disconnectFlag){
            disconnectFlag = false;
            if(logger != null)
                logger.error(service_id + ">> retryConnectLater");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkNeedConnect();
                }
            }, 2000);
        }
    }

    private void checkSport(){
        // Outside a sport every connection is closed and the service stops.
        boolean inSport = MWApplication.isInSport();
        Log.e(TAG, "isInSport>> " + inSport);
        if (!inSport) {
            destroyConnect("checkSport");
        }
    }

    /**
     * Public way for other code to close all connections and stop the service.
     */
    public void stop(String from){
        Log.e(TAG, "stop>> " + from);
        destroyConnect("stop>> " + from);
    }

    /**
     * Queues work for this service through the job base class under JOB_ID.
     */
    static void enqueueWork(Context context, Intent work) {
        Log.d(TAG, "enqueueWork");
        enqueueWork(context, HeartbeatService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");
        WakefulBroadcastReceiverHr.completeWakefulIntent(intent);
    }

    /**
     * Set to this service in onCreate; used for system services, connectGatt and broadcasts.
     */
    private Context mContext;

    /**
     * Devices with no name are ignored even when the address matches. Each saved sensor with the
     * same address gets the found device, is marked not connected and is queued.
     */
    private void findDevice(BluetoothDevice device, String sMsg){
        if(device == null || device.getName() == null)
            return;
        String name = device.getName();
        String mac = device.getAddress();
        Log.e(TAG, "findDevice>> " + name + ", " + mac);
        for (MWBleDevice mwBleDevice : tempSensors) {
            if(mwBleDevice.getAddress().equals(mac)){
                mwBleDevice.setDevice(device);
                mwBleDevice.setConnectStatus(false);
                putInConnectQueue(mwBleDevice);
            }
        }
    }

    /**
     * The in-queue flag drops the repeated results a scan reports for one device. Example: queued
     * at 0 s, connectGatt at 1 s, flag cleared at 4 s; results in between are ignored, and a
     * device still advertising after that is queued and connected again.
     */
    private void putInConnectQueue(MWBleDevice mwBleDevice){
        if (mwBleDevice.isInConnectQueue()){
            return;
        }
        Log.e(TAG, "putInConnectQueue>> " + mwBleDevice.getAddress());
        if(logger != null)
            logger.info(service_id + ">> putInConnectQueue address - " + mwBleDevice.getAddress());
        mwBleDevice.setInConnectQueue(true);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                connectDevice(mwBleDevice);
            }
        }, 1000);
    }

    /**
     * The frame timer starts only once a MyWatch gatt and its 0002 characteristic are known, so
     * heart rate or cycling sensors alone never start it.
     */
    private void checkConnect(){
        if(gattMiniVr != null && _bc02 != null){
            createVRTimer();
        }
    }

    private void connectDevice(MWBleDevice mwBleDevice){
        BluetoothDevice device = mwBleDevice.getDevice();
        if (device != null) {
            Log.e(TAG, "connectDevice>> " + device.getAddress());
            if(logger != null)
                logger.info(service_id + ">> connectDevice - " + device.getAddress());
            // Marked connected as soon as the attempt starts, before any callback reports the
            // outcome.
            mwBleDevice.setConnectStatus(true);
            BluetoothGatt gatt = null;
            // From Android M the LE transport is requested explicitly; below API 18 no connection
            // is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                gatt = device.connectGatt(mContext, Consts.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                gatt = device.connectGatt(mContext, Consts.autoConnect, gattCallback);
            else
                Log.e(TAG, "error! ver < 18");
            // Kept from the attempt on, so destroyConnect also closes a pending connection.
            if (gatt != null && !gatts.contains(gatt))
                gatts.add(gatt);
        }

        // Releases the in-queue flag 3 s later, even when there was no device to connect.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mwBleDevice.setInConnectQueue(false);
            }
        }, 3000);
    }

    /**
     * The extra key repeats the action name, so receivers read the value with the same string they
     * filter on.
     */
    private void broadcastData(String action, String value) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(action, value);
        mContext.sendBroadcast(intent);
    }

    private void broadcastData(byte[] bs) {
        Log.e(TAG, "broadcastData>> " + Consts.byteArrayToHexString(bs));
        broadcastData("DEBUG_BLE_STATUS", Consts.byteArrayToHexString(bs));
    }

    /**
     * Last heart rate in bpm, sent in frame 0x50 and given to the recording service.
     */
    int tempHr = 0;
    /**
     * Marks the reading fresh for the 3 s staleness check and flags frame 0x50 for resending.
     */
    private void refreshHr(int hr){
        updateTimeHr = System.currentTimeMillis();
        changeP1 = true;
        tempHr = hr;
        broadcastData("UPDATE_HEART_BEAT", "" + tempHr);
    }

    /**
     * Speed is stored in tenths and truncated, so 15.37 becomes 153; this also refreshes the 5 s
     * speed staleness time.
     */
    public void updateSportInfo(double dis, double speed, double pace){
        updateTimeSpeed = System.currentTimeMillis();
        changeP2 = true;

        tempDistance = dis;
        tempSpeedKmh = (int)(speed * 10);
    }

    public void updateAlt(double alt, double totalHeight){
        changeP3 = true;
        Log.e(TAG, "updateAlt>> " + alt + ", " + totalHeight);
        tempHeight = (int)alt;
        tempTotalHeight = (int)totalHeight;
        // Guarded by the truncated height, so an altitude of 0.5 gives 0 and no division; distance
        // 1.5 over altitude 30 gives 5.
        if (tempHeight > 0)
            tempPer = (int)(tempDistance / alt * 100);
    }

    /**
     * Returns false without writing when the gatt or characteristic is missing; otherwise returns
     * the result of the write request.
     */
    private boolean writeCommand(byte[] command, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String sCmd = Consts.byteArrayToHexString(command);
        Log.e(TAG, "writeCommand>> " + sCmd);

        if (gatt == null) {
            Log.e(TAG, "Gatt error! check gatt");
            return false;
        }
        if (characteristic == null) {
            Log.e(TAG, "Gatt error! check characteristic");
            return false;
        }

        checkSport();

        // Writes without response, so success here only means the request was accepted.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean bWrite;
        boolean bRet = characteristic.setValue(command);
        bWrite = gatt.writeCharacteristic(characteristic);
        String sMsg = Consts.getDateFormatWithType(System.currentTimeMillis()/1000, 1) + ", writeCommand>> " + sCmd + ", setRes>> " + bRet + ", writeRes>> " + bWrite;

        // Eleven failed requests in a row treat the device as gone; any accepted write resets the
        // count.
        if (!bWrite){
            writeFailedCnt++;
            if (writeFailedCnt > 10)
                vrDisconnected();
        } else {
            writeFailedCnt = 0;
        }
        Log.e(TAG, "---" + sMsg);
        if(logger != null)
            logger.info(service_id + ">> " + sMsg);
        return bWrite;
    }

    /**
     * disconnectFlag lets retryConnectLater post one retry per call; vrDisconnect keeps
     * vrDisconnected from firing again until a heart rate or MyWatch service is found.
     */
    boolean disconnectFlag = true;
    private int writeFailedCnt = 0;
    private boolean vrDisconnect = false;

    /**
     * Drops the MyWatch target so the timer stops sending, then schedules a rescan and broadcasts
     * the disconnect.
     */
    private void vrDisconnected(){
        if (!vrDisconnect){
            vrDisconnect = true;
            Log.e(TAG, "VR disconnect");
            resetVr();
            disconnectFlag = true;
            retryConnectLater();
            broadcastData("SOMETHING_DISCONNECTED", "1");
        }
    }

    /**
     * First byte of each frame, naming its layout.
     */
    private static final byte INFO_P1 = 0x50;
    private static final byte INFO_P2 = 0x51;
    private static final byte INFO_P3 = 0x52;

    /**
     * The last frame built of each type; frames 0x50 and 0x51 are not rewritten when unchanged.
     */
    byte[] bytesP1 = null;
    byte[] bytesP2 = null;
    byte[] bytesP3 = null;
    /**
     * Set when new data arrives for a frame, cleared by sendToMiniVR when it builds that frame.
     */
    boolean changeP1 = true;
    boolean changeP2 = true;
    boolean changeP3 = true;
    /**
     * Builds 17 bytes: 0x50, then time in seconds truncated to an int, sport time, bpm and
     * percent, 4 bytes each through Consts.byteDataInt.
     */
    private void sendInfoP1(BluetoothGatt gatt, BluetoothGattCharacteristic c, long time, long sport_time, int bpm, int percent){
        Log.e(TAG, "sendInfoP1 " + time + ", " + sport_time + ", " + bpm + ", " + percent);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte cmd[];
        try {
            cmd = new byte[1];
            cmd[0] = INFO_P1;
            bos.write(cmd);
            bos.write(Consts.byteDataInt((int) time, 4));//UTC time
            bos.write(Consts.byteDataInt((int) sport_time, 4));//運動時間
            bos.write(Consts.byteDataInt(bpm, 4));//心跳bpm
            bos.write(Consts.byteDataInt(percent, 4));//百分比，坡度
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] res = bos.toByteArray();

        // An identical frame is not written again.
        if(bytesP1 != null && Arrays.equals(bytesP1, res))
            return;

        // Stored before the write, so a frame whose write fails is not retried while its content
        // stays the same.
        bytesP1 = res;
        broadcastData("DEBUG_CMD1", "cmd1>> " + Consts.byteArrayToHexString(res));
        writeCommand(res, gatt, c);
    }

    /**
     * Builds 17 bytes: 0x51, then distance, cadence, speed and power, 4 bytes each; an unchanged
     * frame is skipped.
     */
    private void sendInfoP2(BluetoothGatt gatt, BluetoothGattCharacteristic c, int distance, int rpm, int speed, int power){
        Log.e(TAG, "sendInfoP2 dist>> " + distance + ", rpm>> " + rpm + ", speed>> " + speed);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte cmd[];
        try {
            cmd = new byte[1];
            cmd[0] = INFO_P2;
            bos.write(cmd);
            bos.write(Consts.byteDataInt(distance, 4));
            bos.write(Consts.byteDataInt(rpm, 4));//rpm
            bos.write(Consts.byteDataInt(speed, 4));//速度
            bos.write(Consts.byteDataInt(power, 4));//功率
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] res = bos.toByteArray();
        if(bytesP2 != null && Arrays.equals(bytesP2, res))
            return;
        bytesP2 = res;
        writeCommand(res, gatt, c);
        broadcastData("DEBUG_CMD2", "cmd2>> " + Consts.byteArrayToHexString(res));
    }

    /**
     * Sport time set by updateSportTime and sent in frame 0x50.
     */
    int timeSport = 0;
    /**
     * Builds 9 bytes: 0x52, then height and total height, 4 bytes each. Unlike the other frames it
     * is written on every call, so on every timer tick.
     */
    private void sendInfoP3(BluetoothGatt gatt, BluetoothGattCharacteristic c, int height, int total_height) {
        Log.e(TAG, "sendInfoP3 height>> " + height + ", total_height>> " + total_height);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte cmd[];
        try {
            cmd = new byte[1];
            cmd[0] = INFO_P3;
            bos.write(cmd);
            bos.write(Consts.byteDataInt(height, 4));
            bos.write(Consts.byteDataInt(total_height, 4));
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] res = bos.toByteArray();
        bytesP3 = res;
        writeCommand(res , gatt, c);
        broadcastData("DEBUG_CMD3", "cmd3>> " + Consts.byteArrayToHexString(res));
    }

    int p1Cnt = 0;
    /**
     * Called on each 200 ms tick. Until gattMiniVr and _bc02 are set by discovery it only picks
     * the first saved sensor of type 3 and returns.
     */
    private void sendToMiniVR(int hr, double dis, int rpm, int speed, int pow, int height, int total_height, int per){

        if (miniVR == null || gattMiniVr == null || _bc02 == null){
            for (MWBleDevice mw : tempSensors){
                if (mw.getSensorType() == 3 && miniVR == null){
                    miniVR = mw;
                }
            }
            return;
        }
        p1Cnt++;
        // Forces frame 0x50 every fifth tick, about once a second: ticks 1 to 4 send nothing new,
        // tick 5 sends and resets the count, and any change sent in between resets it too.
        if (p1Cnt % 5 == 0)
            changeP1 = true;
        if (changeP1) {
            p1Cnt = 0;
            long time = System.currentTimeMillis() / 1000;
            changeP1 = false;
            sendInfoP1(gattMiniVr, _bc02, time, timeSport, hr, per);
        }
        if (changeP2) {
            changeP2 = false;
            // Distance times 100, truncated: 1.234 is sent as 123.
            sendInfoP2(gattMiniVr, _bc02, (int) (dis * 100), rpm, speed, pow);
        }
        sendInfoP3(gattMiniVr, _bc02, height, total_height);
    }

    private Timer timerVR = null;
    /**
     * Cancels any running timer first, so there is at most one; the new daemon timer runs
     * sendVRTask at once and then every 200 ms on its own thread.
     */
    private void createVRTimer(){
        Log.e(TAG, "timerVR>> " + timerVR);
        stopVRTimer();
            if(timerVR == null){
                Log.e(TAG, ">> new timerVR");
                timerVR = new Timer(true);
                timerVR.schedule(new sendVRTask(), 0, 200);
            }
    }
    private void stopVRTimer(){
        Log.e(TAG, "stopVRTimer");
        if (timerVR != null)
            timerVR.cancel();
        timerVR = null;
    }

    /**
     * While recording runs, zeroes stale readings and sends frames; while it is paused, only
     * rechecks the sport state.
     */
    private class sendVRTask extends TimerTask {
        @Override
        public void run() {
            if (!MWApplication.isPauseRecord()){

                // Cadence and heart rate count as stale after 3 s, speed after 5 s. The timestamps
                // are not reset, so the zero is rebroadcast on every tick until a fresh reading
                // arrives.
                if (updateTimeCadence != 0 && (System.currentTimeMillis() - updateTimeCadence) > 3000){
                    changeP2 = true;
                    tempRpm = 0;
                    broadcastData("UPDATE_CADENCE", "0");
                }
                if (updateTimeSpeed != 0 && (System.currentTimeMillis() - updateTimeSpeed) > 5000){
                    changeP2 = true;
                    tempSpeedKmh = 0;
                    broadcastData("UPDATE_SPEED", "0.00");
                }
                if (updateTimeHr != 0 && (System.currentTimeMillis() - updateTimeHr) > 3000){
                    changeP1 = true;
                    tempHr = 0;
                    broadcastData("UPDATE_HEART_BEAT", "0");
                }

                sendToMiniVR(tempHr, tempDistance, tempRpm, tempSpeedKmh, tempPower, tempHeight, tempTotalHeight, tempPer);
                sendCnt++;
            } else {
                checkSport();
            }
        }
    }

    /**
     * Current values read by the timer task; distance and speed come from updateSportInfo, height
     * and percent from updateAlt, cadence and power from the sensors.
     */
    double tempDistance = 0;
    int tempRpm = 0, tempSpeedKmh = 0;
    int sendCnt = 0;
    int tempHeight = 0, tempTotalHeight = 0, tempPer = 0;



    /**
     * Stores the sport time for frame 0x50 and forces that frame to be sent on the next tick.
     */
    public void updateSportTime(int time){
        changeP1 = true;
        timeSport = time;
        broadcastData("DEBUG_MSG", Consts.getDateFormatWithType(System.currentTimeMillis()/1000, 1) + ", " + timeSport);
    }


    /**
     * Runs after a disconnect. If the service has already been torn down it tears down again and
     * stops; otherwise it reloads the saved sensors, carries over each one's connect status, and
     * restarts the scan, which is skipped if one is running.
     */
    public void checkNeedConnect(){
        if(Consts.heartbeatService == null){
            destroyConnect("checkNeedConnect");
            return;
        }
        ArrayList<MWBleDevice> tempSensor = mwPref.getTempSensors();
        for (MWBleDevice tempDevice : tempSensor) {
            updateDevice(tempDevice);
        }
        tempSensors = tempSensor;
        startScan();
    }

    /**
     * Finds the sensor with the same address in the current list and copies its connect status;
     * the first match wins, and a sensor new to the list keeps the status it was loaded with.
     */
    private void updateDevice(MWBleDevice mwBleDevice){
        for (MWBleDevice tempDevice : tempSensors) {
            String srcAddress = mwBleDevice.getAddress();
            String targetAddress = tempDevice.getAddress();
            if(srcAddress.equals(targetAddress)){
                Log.e(TAG, "updateDevice>> " + srcAddress + ", isConnect>> " + tempDevice.isConnect());
                mwBleDevice.setConnectStatus(tempDevice.isConnect());
                break;
            }
        }
    }

    /**
     * Picks the scanning API by SDK level, then schedules the stop after SCAN_PERIOD.
     */
    private void startScan(){
        if(isScanning)
            return;
        Log.e(TAG, "startScan");
        isScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            bleScanningLollipop();
        else
            bleScanningLegacy();

        stopSchedule();
    }

    private void stopSchedule(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A scan already stopped by other code is left alone.
                if(!isScanning)
                    return;
                stopScan();
            }
        }, SCAN_PERIOD);
    }

    private void stopScan(){
        Log.e(TAG, "stopScan");
        // Stops through the same API level startScan used.
        isScanning = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            stopScanningLegacy();
        else
            stopScanningLollipop();
    }

    @Deprecated
    public void bleScanningLegacy() {
        Log.e(TAG, "bleScanningLegacy>");
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // The callback is kept in a field because stopScanningLegacy must pass the same object to
        // stopLeScan.
        legacyScanCallback = new HeartbeatService.LegacyScanCallback();
        bluetoothAdapter.startLeScan(legacyScanCallback);
    }

    public void stopScanningLegacy() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothAdapter.stopLeScan(legacyScanCallback);
    }

    public void bleScanningLollipop() {
        Log.e(TAG, "bleScanningLollipop>");
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanSettings.Builder settings = new ScanSettings.Builder();
        settings.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setLegacy(true);
            }
        }
        // Kept in a field because stopScanningLollipop passes the same object to stopScan.
        lollipopScanCallback = new HeartbeatService.LollipopScanCallback();
        bluetoothLeScanner.startScan(lollipopScanCallback);
    }

    public void stopScanningLollipop(){
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothLeScanner.stopScan(lollipopScanCallback);
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the static self, the newest instance, rather than the enclosing one.
         */
        public HeartbeatService getService() {
            return HeartbeatService.self;
        }
    }

    private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // RSSI and scan record are not used; matching is by address only.
            findDevice(device, "LegacyScanCallback");
        }
    }


    private class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Every result is forwarded to findDevice; repeats are filtered there through the
            // in-queue flag.
            BluetoothDevice device = result.getDevice();
            findDevice(device, "LollipopScanCallback");
        }

        @Override
        public void onScanFailed(int i) {
            super.onScanFailed(i);
        }
    }
}
