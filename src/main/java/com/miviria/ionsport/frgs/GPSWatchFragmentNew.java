/*
 * Scans for Bluetooth LE devices and lists them, so the user can register one as a temperature
 * sensor. Once permissions are granted and BLE is supported, initViews builds the device list and
 * a MyBLEMgr. It then starts a scan on a background HandlerThread, and each device found is
 * appended to the list. Selecting a device stops the scan and shows a sensor-type dialog. The
 * chosen type is stored on the device, and the device is added to the saved sensor list in MwPref
 * unless its address is already there. A local PREF_REFRESH_SENSORS broadcast then announces the
 * change. View updates from scan callbacks are posted to the main looper.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterBleDevice;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.services.utils.MyBLEMgr;
import com.miviria.ionsport.utils.GPSWatchMgr;
import com.miviria.ionsport.utils.UtilsMgr;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;

public class GPSWatchFragmentNew extends MWFragment {
    private static final String TAG              = "GPSWatchFragmentNew";

    private Context mContext;
    private MwPref  mwPref;

    private TextView textViewHeader;
    TextView textViewProcessStatus, debugText;
    private ImageView imageViewScan;

    private RecyclerView    recyclerViewDevices;
    private AdapterBleDevice adapterBleDevice;

    private HandlerThread   mThread;
    private Handler         mThreadHandler;

    private GPSWatchMgr         gpsWatchMgr;
    private MyBLEMgr            myBLEMgr;
    private MyBLEMgr.Event      myBleMgrEvent = null;

    boolean _isSupportBLE = false;

    /**
     * The fragment registers itself with the main activity only while resumed. onPause undoes this
     * with removeFrag.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
    }

    /**
     * onAttach runs before onCreate, so mContext is already set when onCreate checks BLE support.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        mwPref = ((MWMainActivity) activity).getPref();
    }

    /**
     * Stops any scan still running so results stop arriving after the fragment is destroyed, and
     * ends the scan thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopScan();
        if (mThread != null) {
            mThread.quitSafely();
        }
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 598070;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UtilsMgr.isSupportBle(mContext)) {
            _isSupportBLE = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.frag_gpswatch_new, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews(view);
        initViews();
    }

    private void findViews(View view) {
        textViewHeader      = view.findViewById(R.id.fragGpsWatch_header);
        imageViewScan       = view.findViewById(R.id.fragGpsWatch_scan);
        recyclerViewDevices = view.findViewById(R.id.fragGpsWatch_devices);
        textViewProcessStatus = view.findViewById(R.id.fragGpsWatch_processStatus);
        debugText = view.findViewById(R.id.fragGpsWatch_debugText);
    }

    private void initViews() {
        // Without permission set 102, the permissions are requested and setup stops. The adapter,
        // the BLE manager and the scan button's listener then stay unset, so updateAdapter,
        // stopScan and runnableScanBle check for null.
        if (!UtilsMgr.checkPermissions(mContext, 102)) {
            UtilsMgr.requestPermissions(mContext, 102);
            return;
        }

        recyclerViewDevices.setHasFixedSize(true);
        adapterBleDevice = new AdapterBleDevice(mContext, new ArrayList<>());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext,
                RecyclerView.VERTICAL,
                false);

        recyclerViewDevices.setLayoutManager(linearLayoutManager);
        recyclerViewDevices.setAdapter(adapterBleDevice);

        adapterBleDevice.setupAdapterListener(new AdapterBleDevice.AdapterListener() {
            @Override
            public void onSelect(MWBleDevice bleDevice) {
                selectSensorType(bleDevice);
            }
        });

        // This must come before startScan so that myBLEMgr exists when the scan runnable runs.
        // Without BLE support myBLEMgr stays null, and the runnable starts nothing.
        initBle();

        imageViewScan.setOnClickListener(view -> startScan());

        startScan();
    }

    /**
     * The scan stops before the dialog opens, so the list does not change while the user chooses.
     * The dialog is shown only if the fragment is still added to its activity.
     */
    private void selectSensorType(MWBleDevice bleDevice) {
        stopScan();

        FragmentTransaction transaction = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();

        DialogFragmentSensorType dialogFragmentSensorType = new DialogFragmentSensorType();
        dialogFragmentSensorType.setupChooseListener(new DialogFragmentSensorType.ChooseListener() {
            @Override
            public void onClick(int type) {
                Log.e(TAG, "sensorType>> " + type);
                bleDevice.setSensorType(type);
                tempSensor(bleDevice);
            }
        });

        if (isAdded()) {
            dialogFragmentSensorType.show(transaction, "DialogFragmentSensorType");
        }
    }

    /**
     * Devices are matched by address with TextUtils.equals, which also treats two null addresses
     * as equal. Example: the saved list holds address A. Choosing A again shows the toast and
     * saves nothing. Choosing B saves a list of two and broadcasts.
     */
    private void tempSensor(MWBleDevice bleDevice) {
        if (mwPref != null) {
            boolean isExist = false;

            ArrayList<MWBleDevice> mwBleDevices = mwPref.getTempSensors();

            for (MWBleDevice mwBleDevice : mwBleDevices) {
                if (TextUtils.equals(mwBleDevice.getAddress(), bleDevice.getAddress())) {
                    isExist = true;
                }
            }

            if (!isExist) {
                Log.e(TAG, "new sensor>> " + bleDevice.getAddress());
                mwBleDevices.add(bleDevice);

                mwPref.tempSensors(mwBleDevices);

                broadcastUpdate();
            } else {
                Toast.makeText(mContext, "Sensor exist.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The intent carries only the action, with no extras. Receivers must re-read the sensors from
     * preferences.
     */
    private void broadcastUpdate() {
        final Intent intent = new Intent();
        intent.setAction("PREF_REFRESH_SENSORS");

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void initBle() {
        if (_isSupportBLE) {
            myBleMgrEvent = new MyBLEMgr.Event() {
                @Override
                public void stateChange(MyBLEMgr.State_E aNewState) {
                    Log.e(TAG, "stateChange: " + aNewState);

                    // When the scan finishes, the scan button reappears so the user can scan
                    // again. startScan hid it.
                    if (aNewState == MyBLEMgr.State_E.FINISH_SCANNING) {
                        refreshScanStatus(true);
                    }
                }
            };

            gpsWatchMgr = new GPSWatchMgr(mwPref);

            myBLEMgr = new MyBLEMgr(
                    mContext,
                    mwPref,
                    gpsWatchMgr,
                    ((MWMainActivity) mContext).getBGHandler(),
                    myBleMgrEvent,
                    true,
                    "",
                    "");

            // Each device the manager reports is appended with the tag "updateAdapter". The scan
            // listener is set only when BLE is supported.
            myBLEMgr.setupScanListener(new MyBLEMgr.ScanListener() {
                @Override
                public void onScan(MWBleDevice mwBleDevice) {

                    Log.e(TAG, "onScan>> " + mwBleDevice.getDevice());

                    updateAdapter(mwBleDevice);
                }
            });

        } else {
            Log.e(TAG, "not support");
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread, since only the main thread
     * may touch views.
     */
    private void refreshHeaderStatus(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                textViewHeader.setText(message);
            }
        });
    }

    /**
     * INVISIBLE hides the button but keeps its space in the layout, so the header does not shift
     * during a scan.
     */
    private void refreshScanStatus(boolean isShow) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    imageViewScan.setVisibility(View.VISIBLE);
                } else {
                    imageViewScan.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void updateAdapter(MWBleDevice mwBleDevice) {
        if (adapterBleDevice != null) {
            adapterBleDevice.append(mwBleDevice, "updateAdapter");
        }
    }

    /**
     * Each call resets the screen before scanning. It sets the header to the searching text,
     * clears the status texts, hides the scan button until the scan finishes and empties the
     * device list.
     */
    private void startScan() {
        Log.e(TAG, "startScan");
        String message = mContext.getString(R.string.searching);
        refreshHeaderStatus(message);
        new Handler(Looper.getMainLooper()).post(new ClearStatusRunnable(this));

        refreshScanStatus(false);

        if (adapterBleDevice != null) {
            adapterBleDevice.add(new ArrayList<>(), true);
        }

        // The scan is started from a HandlerThread, not the main thread. The thread is made for
        // the first scan and quit in onDestroy.
        if (mThread == null) {
            mThread = new HandlerThread(TAG);
            mThread.start();

            mThreadHandler = new Handler(mThread.getLooper());
        }
        mThreadHandler.post(runnableScanBle);
    }

    private void stopScan() {
        if (myBLEMgr != null && myBLEMgr.isScanning()) {
            myBLEMgr.scanLeDevice(false);
        }
    }

    /**
     * The check on isScanning keeps a posted request from restarting a scan that is already
     * running.
     */
    private Runnable runnableScanBle = new Runnable() {
        @Override
        public void run() {
            if (myBLEMgr != null && !myBLEMgr.isScanning()) {
                myBLEMgr.scanLeDevice(true);
            }
        }
    };
}
