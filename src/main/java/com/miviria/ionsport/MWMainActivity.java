package com.miviria.ionsport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miviria.ionsport.datas.PopupEvent;
import com.miviria.ionsport.frgs.WallFragment;
import com.miviria.ionsport.frgs.utils.AlertCaller;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.UtilsMgr;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts the app's screens in R.id.content_view, with the same handler setup as WorkoutActivity.
 * A Message sent to the UI handler goes to the resumed MWFragment whose msgId() equals its what.
 */
public class MWMainActivity extends AppCompatActivity {
    private static final String TAG = "MWMainActivity";
    //handler
    private Handler _bg_h, _ui_h;
    private HandlerThread _bg_ht;
    MwPref _pref;
    private final ArrayList<MWFragment> _frags = new ArrayList<>();
    private static final int REQUEST_CHOOSE_PHOTO = 3001;

    /**
     * A photo taken or chosen for the wall goes to its comment composer.
     */
    private final BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), intent.getStringExtra(intent.getAction()));
            WallFragment wall = (WallFragment) getSupportFragmentManager().findFragmentByTag(FragUtils.getName(FragUtils.FragID.WALL));
            if (wall != null)
                wall.prepareLeaveComment(null, photo);
        }
    };

    public Handler getBGHandler() {
        return _bg_h;
    }

    public Handler getUIHandler() {
        return _ui_h;
    }

    public MwPref getPref() {
        return _pref;
    }

    private void startHandler() {
        if (_bg_ht == null) {
            _bg_ht = new HandlerThread("background_hander");
            _bg_ht.start();
            if (_bg_h == null)
                _bg_h = new Handler(_bg_ht.getLooper()) {
                    public void handleMessage(Message msg) {
                    }
                };
            _ui_h = new Handler() {
                public void handleMessage(Message msg) {
                    for (MWFragment frag : new ArrayList<>(_frags)) {
                        if (frag.msgId() == msg.what)
                            frag.msgDispatch(msg);
                    }
                }
            };
        }
    }

    private void stopHandler() {
        if (_bg_ht != null) {
            _bg_ht.quitSafely();
            _bg_ht = null;
            _bg_h = null;
            _ui_h = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which attaches the screens a recreated activity gets back, and
        // they ask for these when attached.
        _pref = new MwPref(this);
        startHandler();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mwmain);
        IntentFilter photos = new IntentFilter("PREF_SEND_CHAT_IMAGE");
        photos.addAction("PREF_CHOOSE_PHOTO");
        registerReceiver(photoReceiver, photos);
        if (savedInstanceState == null) {
            replaceFragment(FragUtils.FragID.MORE_OPTION_NEW, true, false, null);
            showNotification(getIntent().getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(photoReceiver);
        stopHandler();
    }

    /**
     * Lets the user pick an image; it is copied into the Pictures folder and its file name
     * broadcast as PREF_CHOOSE_PHOTO.
     */
    public void sendChoosePhotoIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHOOSE_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        UtilsMgr.saveChosenPhoto(this, data.getData());
    }

    /**
     * A notification's payload, as the launch intent's extras: its message is shown and its
     * app command run.
     */
    private void showNotification(Bundle extras) {
        if (extras == null)
            return;
        JSONObject payload = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                payload.put(key, extras.get(key));
            }
        } catch (JSONException e) {
            return;
        }
        PopupEvent event = PopupEvent.newInstanceForNotification(payload);
        if (event == null)
            return;
        if (event.getDisplayMessage() != null)
            AlertCaller.showOkDialog(this, getString(R.string.app_name), event.getDisplayMessage(), null);
        if (event.getCmdApp() != null)
            UtilsMgr.sendMwAppCmd(this, event.getCmdApp());
    }

    public void addFrag(MWFragment frag) {
        if (!_frags.contains(frag))
            _frags.add(frag);
    }

    public void removeFrag(MWFragment frag) {
        _frags.remove(frag);
    }

    /**
     * Shows the screen of id, built from arg, tagged with its name; isReplace replaces the shown
     * screen instead of adding on top of it.
     */
    public void replaceFragment(FragUtils.FragID id, boolean isReplace, boolean isAddToBackStack, Object arg) {
        Fragment frg = FragUtils.getFragment(id, arg);
        if (frg == null) {
            Log.e(TAG, "no screen for " + id);
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isReplace)
            ft.replace(R.id.content_view, frg, FragUtils.getName(id));
        else
            ft.add(R.id.content_view, frg, FragUtils.getName(id));
        if (isAddToBackStack)
            ft.addToBackStack(FragUtils.getName(id));
        ft.commit();
    }

    /**
     * Leaves the shown screen once its caller has returned, so a screen that calls this can go on
     * (WorkoutSetupFragmentNew opens the record editor next); with none to leave it closes.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    /**
     * Answers UtilsMgr.requestPermissions with the BC_ACTION_PERMISSION broadcast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Intent intent = new Intent("BC_ACTION_PERMISSION");
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("requestResult", granted);
        sendBroadcast(intent);
    }
}
