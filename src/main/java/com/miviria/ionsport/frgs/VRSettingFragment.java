/*
 * Shows and edits the device settings held in a VRSettingConfig, whose entries are byte arrays
 * with a group code at index 1. initViews reads every entry. Non-cycle groups fill the gender,
 * backlight and eye spinners and the X/Y shift texts. The cycle group (code 2) gives the page
 * summary and the bytes handed to the page-setting screen. The update button rebuilds a command
 * from each group 0 entry plus the current widget values and writes it through MyWatchService.
 * onResume fetches the service and registers a refresh receiver; onPause disconnects the service,
 * sends a local broadcast and unregisters that receiver.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.VRSettingConfig;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.services.MyWatchService;
import com.miviria.ionsport.utils.consts.Consts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VRSettingFragment extends MWFragment {

    private final static String TAG = VRSettingFragment.class.getSimpleName();

    /**
     * Half-ranges of the shift pickers: X offers -11..11 (23 values) and Y offers -8..8 (17
     * values).
     */
    private final static int SHIFT_X = 11;
    private final static int SHIFT_Y = 8;

    private Context mContext;

    private LinearLayout layoutBack;
    private Spinner spinnerGender;
    private LinearLayout layoutBacklight;
    private Spinner spinnerBacklight;
    private Spinner spinnerEye;
    private TextView textViewShiftX;
    private TextView textViewShiftY;
    private LinearLayout layoutPageSetting;
    private TextView textViewPageInfo;
    private Button buttonUpdate;

    /**
     * Set only by newInstance; initViews and prepareUpdate iterate its configs, so the fragment
     * must be created with a non-null config before its view is built.
     */
    private VRSettingConfig settingConfig;

    private BroadcastReceiver receiverRefresh = null;
    /**
     * Guards unregisterReceiverRefresh, since both onPause and onDestroy call it and Android
     * throws IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean isRegisterReceiverRefresh = false;

    private MyWatchService myWatchService = null;

    public static VRSettingFragment newInstance(VRSettingConfig settingConfig) {

        VRSettingFragment frag = new VRSettingFragment();
        // A null argument leaves the field null.
        if(settingConfig != null) frag.settingConfig = settingConfig;

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for resources, adapters, receiver registration and the casts to MWMainActivity.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_vr_setting, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MWMainActivity) getActivity()).addFrag(this);

        // The service object is taken once and reused on later resumes; while it is null,
        // updateSetting sends nothing.
        if(myWatchService == null) myWatchService = MyWatchService.getServiceObject();
        // A fresh receiver is created and registered on every resume, matching the unregister done
        // in onPause.
        initReceiverServiceDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MWMainActivity) getActivity()).removeFrag(this);

        if(myWatchService != null) {
            Log.e(TAG, "onPause myWatchService.disconnect");
            // Disconnects the watch service whenever this screen leaves the foreground.
            myWatchService.disconnect();
        }

        // The local PREF_WATCH_SERVICE_DESTROY broadcast goes out before the refresh receiver is
        // removed.
        sendBroadcastRefresh();
        // onResume registers a new one.
        unregisterReceiverRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // After onPause has already unregistered, the flag makes this call do nothing.
        unregisterReceiverRefresh();
    }

    private void initReceiverServiceDestroy() {
        receiverRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Only the refresh action is handled; its payload is read from a byte-array extra
                // keyed by the action string itself, and it is only logged.
                if(action != null && action.equals("PREF_VR_SETTING_REFRESH") ) {

                    byte[] configs = intent.getByteArrayExtra(action);

                    Log.e(TAG, "refresh>> " + Consts.byteArrayToHexString(configs));

                }

            }
        };
        registerReceiverRefresh();
    }

    private void registerReceiverRefresh() {
        IntentFilter filter = new IntentFilter("PREF_VR_SETTING_REFRESH");
        // Registered on the context rather than through LocalBroadcastManager, so it receives
        // broadcasts sent with Context.sendBroadcast for this action.
        mContext.registerReceiver(receiverRefresh, filter);
        isRegisterReceiverRefresh = true;
    }

    private void unregisterReceiverRefresh() {
        if(isRegisterReceiverRefresh) {
            mContext.unregisterReceiver(receiverRefresh);
            isRegisterReceiverRefresh = false;
        }
    }

    private void sendBroadcastRefresh() {
        Intent intent = new Intent();
        intent.setAction("PREF_WATCH_SERVICE_DESTROY");
        // Sent through LocalBroadcastManager, so only receivers registered with that manager in
        // this process get it.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public int msgId() {
        return 598071;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    private void findViews(View view) {

        layoutBack = (LinearLayout) view.findViewById(R.id.fragVrSetting_back);

        spinnerGender = (Spinner) view.findViewById(R.id.fragVrSetting_spinnerGender);

        layoutBacklight = (LinearLayout) view.findViewById(R.id.fragVrSetting_backlight);
        spinnerBacklight = (Spinner) view.findViewById(R.id.fragVrSetting_spinnerBacklight);

        spinnerEye = (Spinner) view.findViewById(R.id.fragVrSetting_spinnerEye);
        textViewShiftX = (TextView) view.findViewById(R.id.fragVrSetting_shiftX);
        textViewShiftY = (TextView) view.findViewById(R.id.fragVrSetting_shiftY);

        layoutPageSetting = (LinearLayout) view.findViewById(R.id.fragVrSetting_pageInfo);
        textViewPageInfo = (TextView) view.findViewById(R.id.fragVrSetting_pageShow);

        buttonUpdate = (Button) view.findViewById(R.id.fragVrSetting_update);
    }

    private void initViews() {

        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the activity's fragment back stack rather than replacing this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        int currentIdx;
        ArrayAdapter<String> dataAdapter;

        // Gender positions are 0 = male and 1 = female; the config stores them 1-based.
        String[] genders = {
                mContext.getString(R.string.gender_male),
                mContext.getString(R.string.gender_female),
        };
        List<String> genderList = new ArrayList<String>();
        for(String item : genders) {
            genderList.add(item);
        }
        dataAdapter = new ArrayAdapter<String>(mContext, R.layout.text_right_white, genderList);
        dataAdapter.setDropDownViewResource(R.layout.sport_spinner_dropdown_text);
        spinnerGender.setAdapter(dataAdapter);

        // Backlight positions 0..2 correspond to config values 1..3.
        String[] backlights = {
                "低",
                "中",
                "高",
        };
        List<String> backlightList = new ArrayList<String>();
        for(String item : backlights) {
            backlightList.add(item);
        }
        dataAdapter = new ArrayAdapter<String>(mContext, R.layout.text_right_white, backlightList);
        dataAdapter.setDropDownViewResource(R.layout.sport_spinner_dropdown_text);
        spinnerBacklight.setAdapter(dataAdapter);

        initEye();

        int g = 0, bl = 0;
        String sx = "", sy ="";
        byte[] configCycle = null;
        String items = "";
        // Entries are read in order, so if several non-cycle or several cycle entries exist, the
        // last one of each kind wins.
        for(byte[] configs : settingConfig.getConfigs()) {
            Log.e(TAG, "config>> " + Consts.byteArrayToHexString(configs));

            // every group other than 2 (cycle) is handled as the normal group
            if(configs[1] != 2) {
                Log.e(TAG, "GROUP_NORMAL");
                // Bytes 2..5 hold gender, backlight, shift X and shift Y; the shifts are signed
                // bytes, so a stored -3 displays as "-3".
                g = configs[2];
                bl = configs[3];
                sx = "" + configs[4];
                sy = "" + configs[5];

                Log.e(TAG, "byte 6>> " + Arrays.toString(Consts.getBooleanArray(configs[6])));

                // Byte 6 is a flag set: bit 0 unit, bit 1 language, bit 2 eye; only the eye bit
                // reaches the UI.
                int unit = Consts.getBit(configs[6], 0);
                int language = Consts.getBit(configs[6], 1);
                int eye = Consts.getBit(configs[6], 2);

                Log.e(TAG, "uint>> " + unit + ", language>> " + language + ", eye>> " + eye);

                spinnerEye.setSelection(eye);
                continue;
            }
            Log.e(TAG, "GROUP_CYCLE");
            // The cycle bytes feed the page summary and are kept for the page-setting screen.
            items = getDisplayItems(configs);
            configCycle = configs;
        }

        // for display
        currentIdx = g;
        // Converts the 1-based value to an index: g = 2 selects position 1, while g = 0 (also the
        // default when no entry set it) stays at 0.
        if(currentIdx > 0) currentIdx = currentIdx - 1;
        spinnerGender.setSelection(currentIdx);

        currentIdx = bl;
        if(currentIdx > 0) currentIdx = currentIdx - 1;
        // Clamped to the three entries: bl = 3 gives index 2, and bl = 5 gives 4, then 2.
        if(currentIdx > 2) currentIdx = 2;
        spinnerBacklight.setSelection(currentIdx);

        textViewShiftX.setText(sx);
        textViewShiftY.setText(sy);

        textViewPageInfo.setText(items);

        final byte[] finalConfigCycle = configCycle;
        layoutPageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a cycle entry the click does nothing.
                if(finalConfigCycle != null) {
                    ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.VR_SETTING_PAGE, false, true, finalConfigCycle);
                }

            }
        });

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareUpdate();
            }
        });

        textViewShiftX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               updateShift(true);
            }
        });

        textViewShiftY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateShift(false);
            }
        });
    }

    // 設定左右眼：0 = 左眼，1 = 右眼
    private void initEye() {
        // The list order matches the eye bit read from byte 6, so setSelection(eye) in initViews
        // picks the right label.
        String[] eyes = {
                "LEFT",
                "RIGHT",
        };
        List<String> eyeList = new ArrayList<String>();
        for(String eye : eyes) {
            eyeList.add(eye);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.text_right_white, eyeList);
        dataAdapter.setDropDownViewResource(R.layout.sport_spinner_dropdown_text);
        spinnerEye.setAdapter(dataAdapter);
    }

    private void updateShift(final boolean isX) {

        String[] numbersX, numbersY;

        ArrayList<String> listX = new ArrayList<>();
        ArrayList<String> listY = new ArrayList<>();

        // The numbers are kept as strings so the current text can be found by plain equality.
        for(int i = -SHIFT_X; i <= SHIFT_X; i++) {
            listX.add("" + (i));
        }

        for(int i = -SHIFT_Y; i <= SHIFT_Y; i++) {
            listY.add("" + (i));
        }

        numbersX = listX.toArray(new String[]{});
        numbersY = listY.toArray(new String[]{});

        int currentIdx = 0;
        final String[] finalValue;

        if(isX) {
            finalValue = numbersX;
            // Locates the current value in the list: "-3" in the X list is index 8, while text not
            // in the list (such as a stored shift beyond ±11, or an empty string) gives -1, which
            // is passed to the picker unchanged.
            currentIdx = Arrays.asList(finalValue).indexOf(textViewShiftX.getText().toString());
        } else {
            finalValue = numbersY;
            currentIdx = Arrays.asList(finalValue).indexOf(textViewShiftY.getText().toString());
        }

        FragmentTransaction ft = ((MWMainActivity)mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentTextPickers frag = new DialogFragmentTextPickers();
        frag.setupPickerSource(finalValue, null, currentIdx, 0);
        frag.setTextPickersListener(new DialogFragmentTextPickers.TextPickersListener() {
            @Override
            public void onConfirm(int value, int unit) {
                // The picker reports an index into the same array, and the chosen string becomes
                // the new shift text.
                String item = finalValue[value];

                if(isX) {
                    textViewShiftX.setText(item);
                } else {
                    textViewShiftY.setText(item);
                }

            }
        });
        frag.show(ft, TAG);

    }

    /**
     * Builds "pageType/item/item/item/item" from byte 3, via VRSettingConfig.getPageType, and from
     * the display-item indexes in bytes 4..7.
     */
    private String getDisplayItems(byte[] bytes) {
        String items = "";
        items += VRSettingConfig.getPageType(bytes[3]);
        items += "/" + getItemStr(bytes, 4);
        items += "/" + getItemStr(bytes, 5);
        items += "/" + getItemStr(bytes, 6);
        items += "/" + getItemStr(bytes, 7);

        Log.e(TAG, "getDisplayItems>> " + items);

        return items;
    }

    private String getItemStr(byte[] bytes, int index) {
        Log.e(TAG, "getItemStr" +
                " bytes: " + Consts.byteArrayToHexString(bytes) +
                ", index: " + index);

        byte idxItem = bytes[index];
        Log.e(TAG, "idxItem>> " + idxItem + ", DisplayItem.length " + VRSettingConfig.DisplayItem.values().length);
        // Negative or too-large indexes fall back to the first DisplayItem.
        if(idxItem < 0 || idxItem >= VRSettingConfig.DisplayItem.values().length)
            idxItem = 0;

        String tempItem = VRSettingConfig.DisplayItem.values()[idxItem].toString();

        Log.e(TAG, "    tempItem>> " + tempItem);

        // The enum constant's name is looked up as a string resource name, so each DisplayItem
        // needs a string resource of the same name.
        int id = mContext.getResources().getIdentifier(tempItem, "string", mContext.getPackageName());
        String itemStr = mContext.getString(id);

        Log.e(TAG, "    itemStr>> " + itemStr);

        return itemStr;
    }

    private void prepareUpdate() {

        // Only group 0 entries produce a command, and each one found sends its own write; other
        // groups are skipped.
        for(byte[] configs : settingConfig.getConfigs()) {
            Log.e(TAG, "config>> " + Consts.byteArrayToHexString(configs));

            if(configs[1] == 0) {
                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                byte[] tempBytes = new byte[]{};

                try {
                    // A fixed leading byte 33, followed by the group byte copied from the entry.
                    tempBytes = new byte[] { 33 };
                    tempStream.write(tempBytes);

                    tempBytes = new byte[] {configs[1]};    // group
                    tempStream.write(tempBytes);

                    // gender, 1-based as read in initViews
                    tempBytes = new byte[] {(byte) (spinnerGender.getSelectedItemPosition() + 1)};
                    tempStream.write(tempBytes);

                    // backlight
                    int mBacklight = spinnerBacklight.getSelectedItemPosition() + 1;
                    Log.e(TAG, "backlight>> " + mBacklight);
                    tempBytes = Consts.byteDataInt(mBacklight, 1);
                    tempStream.write(tempBytes);

                    // shift X
                    int oledX = Integer.parseInt(textViewShiftX.getText().toString().trim());
                    Log.e(TAG, "oledX>> " + oledX);
                    tempBytes = Consts.byteDataInt(oledX, 1);
                    tempStream.write(tempBytes);

                    // shift Y
                    int oledY = Integer.parseInt(textViewShiftY.getText().toString().trim());
                    Log.e(TAG, "oledY>> " + oledY);
                    tempBytes = Consts.byteDataInt(oledY, 1);
                    tempStream.write(tempBytes);

                    // is right eye? Only the eye bit of byte 6 changes; unit and language stay.
                    int eye = spinnerEye.getSelectedItemPosition();
                    Log.e(TAG, "eye>> " + eye);
                    if(eye == 1) {
                        // Bit 2 (value 4) is the eye flag: for byte 6 = 0x03, right eye sends 0x07
                        // and left eye sends 0x03.
                        tempBytes = new byte[] {(byte) (configs[6] | 4)};
                    } else {
                        tempBytes = new byte[] {(byte) (configs[6] & ~4)};
                    }
                    tempStream.write(tempBytes);

                    // Byte 7 of the entry is copied unchanged.
                    tempBytes = new byte[] {configs[7]};
                    tempStream.write(tempBytes);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sends whatever bytes were written to the stream.
                updateSetting(tempStream.toByteArray());

            }

        }
    }

    private void updateSetting(byte[] configs) {
        Log.e(TAG, "updateSetting: " + Consts.byteArrayToHexString(configs));
        // With no service object, nothing is sent.
        if(myWatchService != null) myWatchService.writeCommand(configs);
    }
}
