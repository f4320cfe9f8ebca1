/*
 * Scans for Bluetooth LE sensors of one chosen type, lists what it finds, and adds the device the
 * user picks to the temporary sensor list kept in MwPref. newInstance sets sensorType. After two
 * permission checks, initViews maps that type to a header text and a service UUID and wires the
 * list, rescan and back controls. Each onResume starts a scan that ends after ten seconds or at
 * onPause. Below Lollipop it uses the older BluetoothAdapter API, and from Lollipop on it uses
 * BluetoothLeScanner; both callbacks feed addDevice, which fills the adapter. Picking a device
 * stores it, sends a local broadcast and pops the fragment off the back stack.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterBleDevice;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.services.utils.MyWatchGattAttributes;
import com.miviria.ionsport.utils.UtilsMgr;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NewSensorFragment extends MWFragment {
    private final static String TAG = "NewSensorFragment";

    /**
     * A null sensor_type leaves sensorType at 0, which selects no header text and no service UUID.
     */
    public static NewSensorFragment newInstance(Integer sensor_type) {
        NewSensorFragment fragment = new NewSensorFragment();
        if (sensor_type != null) {
            fragment.sensorType = sensor_type;
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        MWMainActivity mainActivity = (MWMainActivity) getActivity();
        mainActivity.addFrag(this);
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
        MWMainActivity mainActivity = (MWMainActivity) getActivity();
        mainActivity.removeFrag(this);
    }

    @Override
    public int msgId() {
        return 598070;
    }

    @Override
    public void msgDispatch(Message msg) {
    }

    boolean _isSupportBLE = false;

    private Context mContext;
    private MwPref mwPref;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
        // The host must be MWMainActivity; its MwPref holds the temporary sensor list that
        // tempSensor reads and writes.
        this.mwPref = ((MWMainActivity) activity).getPref();

        // This default adapter is replaced by BluetoothManager's adapter whenever a scan starts
        // and that adapter is non-null.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.e(TAG, "getDefaultAdapter>> " + mBluetoothAdapter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mContext is already set here.
        if (UtilsMgr.isSupportBle(mContext)) {
            _isSupportBLE = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_new_sensor, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);

        initViews();

    }

    private LinearLayout layoutBack;
    private ImageView imageViewScan;
    private RecyclerView recyclerList;
    private TextView textViewHeader;

    private AdapterBleDevice adapterBleDevice;

    private void findViews(View view) {
        layoutBack = (LinearLayout) view.findViewById(R.id.fragNewSensor_back);
        textViewHeader = (TextView) view.findViewById(R.id.fragNewSensor_header);
        imageViewScan = (ImageView) view.findViewById(R.id.fragNewSensor_scan);
        recyclerList = (RecyclerView) view.findViewById(R.id.fragNewSensor_list);

    }

    /**
     * Set only by newInstance; 0 means no type was chosen.
     */
    private int sensorType = 0;
    /**
     * This holds one slot. initViews fills it only for sensorType 1 to 6, and otherwise it stays
     * null and no scan is started.
     */
    private UUID[] serviceUuids = new UUID[1];

    private void initViews() {
        // Request codes 102 and then 101 are checked in that order. If either permission is
        // missing, the request is made and setup stops before the service UUID, adapter and click
        // listeners are set.
        if (!UtilsMgr.checkPermissions(mContext, 102)) {
            UtilsMgr.requestPermissions(mContext, 102);
            return;
        }

        if (!UtilsMgr.checkPermissions(mContext, 101)) {
            UtilsMgr.requestPermissions(mContext, 101);
            return;
        }

        // Types 2, 4 and 5 share the cycling speed and cadence service and differ only in header
        // text; type 3 is narrowed further by device name in addDevice.
        if (sensorType > 0) {
            switch (sensorType) {
                case 1:
                    serviceUuids[0] = Consts.HEART_RATE_SERVICE_UUID;
                    textViewHeader.setText(mContext.getString(R.string.item_heartbeat_belt));
                    break;
                case 2:
                    textViewHeader.setText(mContext.getString(R.string.item_sensor_cadence));
                    serviceUuids[0] = Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID;
                    break;
                case 3:
                    textViewHeader.setText(mContext.getString(R.string.item_smart_glasses));
                    serviceUuids[0] = MyWatchGattAttributes.UUID_BLE_SERVICE_MYWATCH;
                    break;
                case 4:
                    textViewHeader.setText(mContext.getString(R.string.item_sensor_speed));
                    serviceUuids[0] = Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID;
                    break;
                case 5:
                    textViewHeader.setText(mContext.getString(R.string.item_sensor_combo));
                    serviceUuids[0] = Consts.SERVICE_CYCLING_SPEED_AND_CADENCE_UUID;
                    break;
                case 6:
                    textViewHeader.setText(mContext.getString(R.string.item_cycling_power));
                    serviceUuids[0] = Consts.SERVICE_CYCLING_POWER;
                    break;


            }
        }

        recyclerList.setHasFixedSize(true);
        adapterBleDevice = new AdapterBleDevice(mContext, new ArrayList<MWBleDevice>());
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerList.setLayoutManager(linearLayoutManager);
        recyclerList.setAdapter(adapterBleDevice);
        // The picked device is stamped with this screen's sensorType before it is stored, so the
        // saved entry records which kind of sensor it was added as.
        adapterBleDevice.setupAdapterListener(new AdapterBleDevice.AdapterListener() {
            @Override
            public void onSelect(MWBleDevice device) {
                device.setSensorType(sensorType);
                tempSensor(device);
            }
        });

        imageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Matches on address alone with null-tolerant TextUtils.equals, so a device already stored
     * under another sensor type still counts as existing. The list is saved back and the broadcast
     * is sent only for a new device; a duplicate only shows a toast. In every case, including a
     * null mwPref, the back stack is popped afterwards.
     */
    private void tempSensor(MWBleDevice mwBleDevice) {

        if (mwPref != null) {
            boolean exist = false;
            ArrayList<MWBleDevice> currentSensors = mwPref.getTempSensors();

            for (MWBleDevice sensor : currentSensors) {
                if (TextUtils.equals(sensor.getAddress(), mwBleDevice.getAddress())) {
                    exist = true;
                }
            }

            if (!exist) {
                Gson gson = new Gson();
                // The JSON form is built only for the log line.
                String pair_json = gson.toJson(mwBleDevice);
                Log.e(TAG, "new sensor>> " + pair_json);

                currentSensors.add(mwBleDevice);
                mwPref.tempSensors(currentSensors);
                broadcastUpdateSensor();
            } else {
                Toast.makeText(mContext, "Sensor exist.", Toast.LENGTH_LONG).show();
            }
        }

        getActivity().getSupportFragmentManager().popBackStack();
    }

    private LegacyScanCallback legacyScanCallback;
    private LollipopScanCallback lollipopScanCallback;

    private void startScan() {
        // The scan icon is hidden while a scan runs and shown again by stopScan, so it acts as a
        // rescan button only when no scan is running.
        imageViewScan.setVisibility(View.GONE);
        if (adapterBleDevice != null) {
            adapterBleDevice.add(new ArrayList<MWBleDevice>(), true);
        }
        Log.e(TAG, "SDK>> " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bleScanningLegacy();
        } else {
            bleScanningLollipop();
        }

        // Each start schedules its own stop and cancels the earlier one, so a rescan runs its
        // full 10 s.
        stopSchedule();
    }

    /**
     * Bound to the main looper so the delayed stop runs on the UI thread, where stopScan changes
     * the icon's visibility.
     */
    private final Handler stopHandler = new Handler(Looper.getMainLooper());

    // Stops the running scan after 10 seconds
    private void stopSchedule() {
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 10000);
    }

    private void stopScan() {
        // This branches on the same SDK check as startScan, so the stop goes to the API that
        // started the scan; onPause reaches it even when no scan was started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopScanningLegacy();
        } else {
            stopScanningLollipop();
        }
        imageViewScan.setVisibility(View.VISIBLE);
    }

    /**
     * The action and the extra key are the same string; the extra carries sensorType so receivers
     * can tell which kind of sensor was added.
     */
    private void broadcastUpdateSensor() {
        Intent intent = new Intent();
        intent.setAction("PREF_REFRESH_SENSORS");
        intent.putExtra("PREF_REFRESH_SENSORS", sensorType);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Only the device is used; rssi and the raw scan record are ignored, and the tag names the
     * callback for the adapter.
     */
    private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            addDevice(device, "LegacyScanCallback");
        }
    }

    private class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            addDevice(result.getDevice(), "LollipopScanCallback");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    }

    @Deprecated
    public void bleScanningLegacy() {
        // The one-slot serviceUuids array is the filter, so only devices advertising that service
        // are reported.
        Log.e(TAG, "bleScanningLegacy>> " + serviceUuids[0]);
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            mBluetoothAdapter = bluetoothAdapter;
        }

        legacyScanCallback = new LegacyScanCallback();
        mBluetoothAdapter.startLeScan(serviceUuids, legacyScanCallback);
    }

    public void stopScanningLegacy() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(legacyScanCallback);
        }
    }

    public void bleScanningLollipop() {
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            mBluetoothAdapter = bluetoothAdapter;
        }

        // No adapter on hardware without Bluetooth, and no scanner while Bluetooth is turned off.
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        // Without a service UUID for the sensor type there is nothing to scan for.
        if (bluetoothLeScanner == null || serviceUuids[0] == null) {
            return;
        }

        // One ScanFilter per entry in the one-slot serviceUuids, so a single filter on the chosen
        // service, with the ParcelUuid built from the UUID's string form.
        List<ScanFilter> filters = new ArrayList<>();

        for (UUID uuid : serviceUuids) {
            Log.e(TAG, "setServiceUuid>> " + uuid.toString());
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid.toString())).build();
            filters.add(filter);
        }

        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Uses low-power scanning. From Android 6.0 it also uses aggressive matching with a
        // callback for every matching advertisement. From 8.0, setLegacy(true) limits results to
        // legacy advertisements.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setLegacy(true);
            }
        }

        ScanSettings settings = builder.build();
        lollipopScanCallback = new LollipopScanCallback();
        bluetoothLeScanner.startScan(filters, settings, lollipopScanCallback);
    }

    public void stopScanningLollipop() {
        if (mBluetoothAdapter != null) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(lollipopScanCallback);
            }
        }
    }

    /**
     * Shared by the start and stop paths; a stop uses whichever adapter the latest start stored.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Drops devices with a null or empty name. Each one that remains becomes an MWBleDevice with
     * its name and address and goes to the adapter with the callback's tag. Results that arrive
     * while the adapter is still null are lost.
     */
    private void addDevice(BluetoothDevice bluetoothDevice, String tag) {
        if (bluetoothDevice != null) {
            String deviceName = bluetoothDevice.getName();
            String deviceAddress = bluetoothDevice.getAddress();

            if (!TextUtils.isEmpty(deviceName)) {

                // Smart glasses are only accepted by their advertised name
                if (sensorType == 3) {
                    if (!TextUtils.equals(deviceName, "Smart Glasses")) {
                        return;
                    }
                }

                MWBleDevice mwBleDevice = new MWBleDevice();
                mwBleDevice.setName(deviceName);
                mwBleDevice.setAddress(deviceAddress);

                if (adapterBleDevice != null) {
                    adapterBleDevice.append(mwBleDevice, tag);
                }
            }
        }
    }

    /**
     * After 100 ms on the looper of the thread that calls it, turns Bluetooth on if an adapter
     * exists and is switched off.
     */
    private void checkBluetooth() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                }
            }
        }, 100);
    }


}
