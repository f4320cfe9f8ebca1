/*
 * Shows and edits the user's saved Bluetooth sensors: six type rows, a list of saved sensors, and
 * a wheel-size field. All of it is read from and written back to MwPref. onAttach must run first
 * to set the context, the preferences and the keyboard manager. onViewCreated then binds the views
 * and draws the rows once. While the fragment is resumed, a local "PREF_REFRESH_SENSORS" broadcast
 * redraws the rows through updateSensors. That method also enforces that a combo sensor and
 * separate speed or cadence sensors are not kept together. Tapping a row removes its sensor if one
 * is shown, or opens the new-sensor screen for that row's type.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterSensors;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.UtilsMgr;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;

public class SensorsFragment extends MWFragment {
    private static final String TAG = SensorsFragment.class.getSimpleName();

    /**
     * Set from the attaching activity in onAttach and used for strings, permissions, broadcasts
     * and as the MWMainActivity to navigate with.
     */
    private Context mContext;
    private MwPref mwPref;
    /**
     * Tracks whether the receiver is registered so that unregisterReceiver only unregisters after
     * a matching register.
     */
    private boolean isRegister = false;
    /**
     * Kept from onViewCreated so that its window token can be used to hide the soft keyboard.
     */
    private View currentView;
    private InputMethodManager inputMethodManager;
    private LinearLayout layoutHr, layoutVr, layoutCadence, layoutSpeed, layoutCombo, layoutPower;
    private LinearLayout layoutBack;
    /**
     * Each row pairs a name view with a status view; the click handlers treat a non-empty name as
     * meaning the row holds a sensor.
     */
    private TextView textViewHr, textViewHrStatus, textViewVr, textViewVrStatus, textViewCadence, textViewCadenceStatus,
            textViewSpeed, textViewSpeedStatus, textViewCombo, textViewComboStatus, textViewPower, textViewPowerStatus;
    private EditText editTextWheel;
    private RecyclerView recyclerViewSensors;
    private ImageView imageViewAdd;
    private AdapterSensors adapterSensors;

    /**
     * Rebuilt on every onResume and unregistered on every onPause.
     */
    private BroadcastReceiver broadcastReceiver;


    public static SensorsFragment newInstance() {
        SensorsFragment fragment = new SensorsFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
        initReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard before leaving so it does not stay open over the next screen; this
        // needs currentView from onViewCreated.
        inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        ((MWMainActivity) getActivity()).removeFrag(this);
        unregisterReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The activity passed in must be an MWMainActivity, because the preferences come from it.
        mwPref = ((MWMainActivity) activity).getPref();
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_temp_sensors, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored before initViews, because updateWheel and onPause read its window token.
        currentView = view;
        findViews(view);
        initViews();
    }

    private void findViews(View view) {
        recyclerViewSensors = view.findViewById(R.id.fragTempSensor_list);
        imageViewAdd = view.findViewById(R.id.fragTempSensor_add);
        layoutBack = view.findViewById(R.id.fragTempSensor_back);

        layoutHr = view.findViewById(R.id.fragTempSensor_frameHr);
        textViewHr = view.findViewById(R.id.fragTempSensor_vHr);
        textViewHrStatus = view.findViewById(R.id.fragTempSensor_statusHr);
        layoutVr = view.findViewById(R.id.fragTempSensor_frameVr);
        textViewVr = view.findViewById(R.id.fragTempSensor_vVr);
        textViewVrStatus = view.findViewById(R.id.fragTempSensor_statusVr);
        layoutCadence = view.findViewById(R.id.fragTempSensor_frameCadence);
        textViewCadence = view.findViewById(R.id.fragTempSensor_vCadence);
        textViewCadenceStatus = view.findViewById(R.id.fragTempSensor_statusCadence);
        layoutSpeed = view.findViewById(R.id.fragTempSensor_frameSpeed);
        textViewSpeed = view.findViewById(R.id.fragTempSensor_vSpeed);
        textViewSpeedStatus = view.findViewById(R.id.fragTempSensor_statusSpeed);
        layoutCombo = view.findViewById(R.id.fragTempSensor_frameCombo);
        textViewCombo = view.findViewById(R.id.fragTempSensor_vCombo);
        textViewComboStatus = view.findViewById(R.id.fragTempSensor_statusCombo);
        layoutPower = view.findViewById(R.id.fragTempSensor_framePower);
        textViewPower = view.findViewById(R.id.fragTempSensor_vPower);
        textViewPowerStatus = view.findViewById(R.id.fragTempSensor_statusPower);

        editTextWheel = view.findViewById(R.id.fragTempSensor_wheelV);
    }

    private void initViews() {
        // The result is ignored here, so the permission prompt appears on entry; addDevice checks
        // again before navigating.
        checkPermission();

        if (Consts.heartbeatService != null) {
            // The heartbeat service, if one exists, is stopped under this fragment's tag while the
            // sensor screen is open.
            Consts.heartbeatService.stop(TAG);
        }

        initClickListeners();
        initSensorList();
        // judgeType 0 matches no combo or speed/cadence branch, so this call only draws the rows,
        // the wheel value and the list.
        updateSensors(0);
        editTextWheel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action saves the wheel; other actions return false so the editor
                // handles them itself.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    updateWheel();
                    return true;
                }
                return false;

            }
        });
    }

    /**
     * The saved sensors in a list whose deletions are saved; the add icon opens the device scan.
     */
    private void initSensorList() {
        // The list starts from the saved sensors; onUpdate below writes every change the adapter
        // reports back to the preferences.
        adapterSensors = new AdapterSensors(mContext, mwPref.getTempSensors());
        recyclerViewSensors.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerViewSensors.setAdapter(adapterSensors);
        adapterSensors.setupAdapterListener(new AdapterSensors.AdapterListener() {
            @Override
            public void onSelect(MWBleDevice device) {
            }

            @Override
            public void onUpdate(ArrayList<MWBleDevice> list) {
                mwPref.tempSensors(list);
            }
        });
        // The add icon opens the GPS_WATCH screen with no argument, unlike addDevice, which passes
        // a sensor type.
        imageViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.GPS_WATCH, false, true, null);
            }
        });
    }

    private boolean checkPermission() {
        // Returns false after asking for the permissions, so callers go on only when they were
        // already granted.
        if (!UtilsMgr.checkPermissions(mContext, 102)) {
            UtilsMgr.requestPermissions(mContext, 102);
            return false;
        }
        return true;
    }

    private void updateWheel() {
        // Parse failures return early, so empty or non-numeric text leaves the stored wheel
        // unchanged; for example, "2096" is saved as 2096.
        inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        int wheel;
        try {
            wheel = Integer.parseInt(editTextWheel.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        Log.e(TAG, "updateWheel: " + wheel);

        if (mwPref != null)
            mwPref.updateWheel(wheel);
    }

    private void initClickListeners() {
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.MORE_OPTION_NEW, true, true, null);
            }
        });

        // Each row toggles: if a name is shown, that sensor is removed and the row is reset;
        // otherwise addDevice opens the new-sensor screen with the row's type (Hr 1, Cadence 2, Vr
        // 3, Speed 4, Combo 5, Power 6), the same numbers the switch in updateSensors uses.
        layoutHr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewHr.getText().toString())) {
                    String removeName = textViewHr.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewHr, textViewHrStatus);
                } else {
                    addDevice(1);
                }
            }
        });

        layoutVr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewVr.getText().toString())) {
                    String removeName = textViewVr.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewVr, textViewVrStatus);
                } else {
                    addDevice(3);
                }
            }
        });

        layoutCadence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewCadence.getText().toString())) {
                    String removeName = textViewCadence.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewCadence, textViewCadenceStatus);
                } else {
                    addDevice(2);
                }
            }
        });

        layoutSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewSpeed.getText().toString())) {
                    String removeName = textViewSpeed.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewSpeed, textViewSpeedStatus);
                } else {
                    addDevice(4);
                }
            }
        });

        layoutCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewCombo.getText().toString())) {
                    String removeName = textViewCombo.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewCombo, textViewComboStatus);
                } else {
                    addDevice(5);
                }
            }
        });

        layoutPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewPower.getText().toString())) {
                    String removeName = textViewPower.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewPower, textViewPowerStatus);

                } else {
                    addDevice(6);
                }
            }
        });
    }

    private void updateSensorStatus(TextView textViewValue, TextView textViewStatus) {
        // Attaches a new combo-row listener that does the same as the one set in
        // initClickListeners, whichever row is being reset.
        layoutCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(textViewCombo.getText().toString())) {
                    String removeName = textViewCombo.getText().toString();
                    removeSensor(removeName);
                    updateSensorStatus(textViewCombo, textViewComboStatus);
                } else {
                    addDevice(5);
                }
            }
        });

        // Posted to the main looper, so the row is cleared after the current click handling
        // returns: the name becomes empty and the status shows the add label.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                textViewValue.setText("");
                textViewStatus.setText(mContext.getString(R.string.item_device_add));

            }
        });
    }

    private void removeSensor(String removeName) {
        // Sensors are matched by name. If several share the name, the last match in the loop is
        // the one removed.
        ArrayList<MWBleDevice> devices = mwPref.getTempSensors();

        if (devices.size() > 0) {
            MWBleDevice deleteDev = null;
            for (MWBleDevice dev : devices) {
                if (TextUtils.equals(dev.getName(), removeName)) {
                    deleteDev = dev;
                }
            }
            devices.remove(deleteDev);
            mwPref.tempSensors(devices);
            // The adapter is reloaded from the just-saved list, so the list and the rows stay in
            // step.
            adapterSensors.add(mwPref.getTempSensors(), true);
        }
    }

    // A newly added combo sensor replaces separate speed/cadence sensors, and vice versa
    private void updateSensors(int judgeType) {
        // judgeType is the type just added: 5 marks speed and cadence sensors for removal, and 2
        // or 4 marks the combo. For example, with judgeType 5 and saved types [1, 2, 5], the
        // cadence flag is set; the second loop removes the type-2 item, blanks the cadence row,
        // saves [1, 5] and calls updateSensors(0) to redraw.
        boolean isContainCadence = false, isContainSpeed = false;
        ArrayList<MWBleDevice> devices = mwPref.getTempSensors();
        MWBleDevice delete_speed = null, delete_cadence = null, delete_combo = null;
        Log.e(TAG, "updateSensors>> " + devices.size() + ", sensorType>> " + judgeType);

        if (devices.size() > 0) {
            for (MWBleDevice item : devices) {
                // The loop only fills rows for the types present; rows whose type is absent keep
                // whatever text they already had.
                switch (item.getSensorType()) {
                    case 1:
                        textViewHr.setText(item.getName());
                        textViewHrStatus.setText(mContext.getString(R.string.item_device_remove));
                        break;
                    case 2:
                        textViewCadence.setText(item.getName());
                        textViewCadenceStatus.setText(mContext.getString(R.string.item_device_remove));
                        if (judgeType == 5) {
                            isContainCadence = true;
                        }
                        break;

                    case 4:
                        textViewSpeed.setText(item.getName());
                        textViewSpeedStatus.setText(mContext.getString(R.string.item_device_remove));
                        if (judgeType == 5) {
                            isContainSpeed = true;
                        }
                        break;

                    case 5:
                        textViewCombo.setText(item.getName());
                        textViewComboStatus.setText(mContext.getString(R.string.item_device_remove));
                        // Adding a separate cadence (2) or speed (4) sensor marks an existing
                        // combo for removal.
                        if (judgeType == 2 || judgeType == 4) {
                            delete_combo = item;
                        }
                        break;

                    case 3:
                        textViewVr.setText(item.getName());
                        textViewVrStatus.setText(mContext.getString(R.string.item_device_remove));

                        break;

                    case 6:
                        textViewPower.setText(item.getName());
                        textViewPowerStatus.setText(mContext.getString(R.string.item_device_remove));
                        break;
                }
            }

            if (delete_combo != null) {
                Log.e(TAG, "delete combo");
                textViewCombo.setText("");
                textViewComboStatus.setText(mContext.getString(R.string.item_device_add));
                // After the combo is removed and the list saved, updateSensors(0) redraws from the
                // saved list; this method then goes on to the speed/cadence check with the same
                // list.
                devices.remove(delete_combo);
                mwPref.tempSensors(devices);
                updateSensors(0);
            }

            // These flags can only be set when judgeType is 5, so this branch removes separate
            // speed and cadence sensors once a combo has been added.
            if (isContainCadence || isContainSpeed) {
                for (MWBleDevice item : devices) {
                    if (item.getSensorType() == 4) {
                        delete_speed = item;
                    } else if (item.getSensorType() == 2) {
                        delete_cadence = item;
                    }
                }

                if (delete_speed != null) {
                    Log.e(TAG, "delete speed");
                    textViewSpeed.setText("");
                    textViewSpeedStatus.setText(mContext.getString(R.string.item_device_add));
                    devices.remove(delete_speed);
                }

                if (delete_cadence != null) {
                    Log.e(TAG, "delete cadence");
                    textViewCadence.setText("");
                    textViewCadenceStatus.setText(mContext.getString(R.string.item_device_add));
                    devices.remove(delete_cadence);
                }
                // Saved once after both removals, then the recursive call with 0 redraws without
                // triggering any further removal.
                mwPref.tempSensors(devices);
                updateSensors(0);
            }
        }

        if (mwPref != null) {
            // Runs even when no sensors are saved, so the wheel field and the list are refreshed
            // in every case.
            editTextWheel.setText(mwPref.getWheel() + "");
            adapterSensors.add(mwPref.getTempSensors(), true);
        }
    }


    private void addDevice(int type) {
        // Navigates only if the permissions are already granted, passing the row's sensor type to
        // the new-sensor screen.
        if (checkPermission()) {
            ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.NEW_SENSOR, false, true, type);
        }
    }

    private void initReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {
                    if (action.equals("PREF_REFRESH_SENSORS")) {
                        // The judge type is read from an extra whose key is the action string
                        // itself; if it is missing, 0 gives a plain redraw.
                        int judgeType = intent.getIntExtra(action, 0);
                        updateSensors(judgeType);
                    }
                }
            }
        };

        registerReceiver();
    }

    private void registerReceiver() {
        // Uses the app-local broadcast manager with the same action string that onReceive checks.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver,
                new IntentFilter("PREF_REFRESH_SENSORS"));
        isRegister = true;
    }

    private void unregisterReceiver() {
        if (isRegister) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
            isRegister = false;
        }
    }

    /**
     * No messages are handled; the method body is empty.
     */
    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 602199;
    }
}
