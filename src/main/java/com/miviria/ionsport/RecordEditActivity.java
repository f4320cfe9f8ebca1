/*
 * Screen for editing a record. It shows the record edit fragment, then stacks other fragments over
 * it on request, such as a rating view or a picture-taking view. It owns a background
 * HandlerThread and a main-thread Handler, which it exposes through getters. While the screen is
 * in the foreground, it listens for broadcasts that carry a picture file name. It accepts a name
 * only when the file resolves inside the app's external Pictures folder, then passes the absolute
 * path to the fragment's addPhoto. The back key either pops the picture view or defers to the edit
 * fragment.
 */
package com.miviria.ionsport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miviria.ionsport.frgs.RatingFragment;
import com.miviria.ionsport.frgs.RecordEditFragment;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.io.File;
import java.io.IOException;

public class RecordEditActivity extends AppCompatActivity {
    final private static String TAG = "RecordEditActivity";
    //handler
    private Handler _bg_h, _ui_h;
    private HandlerThread _bg_ht;
    MwPref _pref;
    AudioManager _audio;
    public Handler getBGHandler() {
        return _bg_h;
    }

    public Handler getUIHandler() {
        return _ui_h;
    }

    public MwPref getPref() {
        return _pref;
    }

    private Context mContext;

    /**
     * The null check on the thread means repeated calls start only one background thread. The
     * no-argument Handler binds to the calling thread's looper, which is the main thread when
     * called from onCreate. The background handler's handleMessage is empty, so only posted
     * Runnables do any work there.
     */
    private void startHandler() {
        if (_bg_ht == null) {
            _bg_ht = new HandlerThread("background_hander");
            _bg_ht.start();
            if (_bg_h == null)
                _bg_h = new Handler(_bg_ht.getLooper()) {
                    public void handleMessage(Message msg) {
                    }
                };
            _ui_h = new Handler();
        }
    }

    /**
     * quitSafely lets messages that are already due finish before the looper stops. All three
     * fields are then null, so getBGHandler and getUIHandler return null after onDestroy, and
     * callers must check for that.
     */
    private void stopHandler() {
        if (_bg_ht != null) {
            _bg_ht.quitSafely();
            _bg_ht = null;
            _bg_h = null;
            _ui_h = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means picture results arrive only while
        // the screen is in front. This relies on onCreate having already built the filter and the
        // receiver.
        registerReceiver(takePictureReceiver, intentFilterTakePicture);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(takePictureReceiver);
    }

    IntentFilter intentFilterTakePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_recordedit);

        _pref = new MwPref(this);

        _audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.edit_record);
        ab.setIcon(R.drawable.title_logo);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg_color)));
        ab.hide();

        startHandler();
        findViews();

        Bundle bundle = getIntent().getExtras();

        // Reuses the fragment registered under this tag, which a recreated activity gets back with
        // its arguments, otherwise creates one with this intent's extras and shows it.
        _record_edit_frg = (RecordEditFragment) getSupportFragmentManager().findFragmentByTag(FragUtils.getName(FragUtils.FragID.RECORD_EDIT));
        if (_record_edit_frg == null)
            _record_edit_frg = (RecordEditFragment) FragUtils.getFragment(FragUtils.FragID.RECORD_EDIT, null);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it with its saved arguments. bundle is null when the intent has no extras.
        if (_record_edit_frg != null && savedInstanceState == null) {
            _record_edit_frg.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.replace(R.id.content_view, _record_edit_frg, FragUtils.getName(FragUtils.FragID.RECORD_EDIT));
            ft.addToBackStack(null);
            ft.commit();
        }

        intentFilterTakePicture = new IntentFilter();
        intentFilterTakePicture.addAction("PREF_SEND_CHAT_IMAGE");
        intentFilterTakePicture.addAction("PREF_CHOOSE_PHOTO");
        takePictureReceiver = new TakePictureReceiver();
    }

    /**
     * Static, so it is shared by every instance of this activity and survives recreation.
     * replaceFragment sets it, and it is cleared by a picture broadcast or a back press.
     */
    public static boolean isTakePicture = false;

    @Override
    public void onBackPressed() {
        // In picture mode, the top entry is popped only when more than one entry is on the back
        // stack, yet the flag is cleared either way. Otherwise, a flagged confirm dialog only has
        // its flag cleared. If no dialog is flagged, the fragment's confirmLeaveNew decides what
        // happens, and this method never calls super to finish the activity itself.
        if (isTakePicture) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate();
            }
            isTakePicture = false;
        } else {
            if (_record_edit_frg._is_confirm_dlg_showing) {
                _record_edit_frg._is_confirm_dlg_showing = false;
            } else {
                _record_edit_frg.confirmLeaveNew();
            }
        }
    }

    /**
     * bundle is used only when no fragment with the rating tag exists yet; an existing one is
     * reused with its old arguments.
     */
    public void changeToRating(Bundle bundle) {
        RatingFragment rating_frg = (RatingFragment) getSupportFragmentManager().findFragmentByTag(FragUtils.getName(FragUtils.FragID.RATING));
        if (rating_frg == null)
            rating_frg = (RatingFragment) FragUtils.getFragment(FragUtils.FragID.RATING, bundle);

        if (rating_frg != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.replace(R.id.content_view, rating_frg);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * The flag is reset first, so only CHAT_TAKE_PICTURE leaves it true. The method uses add
     * rather than replace, so the edit fragment stays underneath, and back pops the new fragment
     * with the reverse slide. commitAllowingStateLoss lets the commit go through even after state
     * is saved, but then the change can be lost on recreation.
     */
    public void replaceFragment(FragUtils.FragID fragid, Bundle bundle) {
        isTakePicture = false;
        if (fragid == FragUtils.FragID.CHAT_TAKE_PICTURE) isTakePicture = true;

        Fragment frg = getSupportFragmentManager().findFragmentByTag(FragUtils.getName(fragid));
        if (frg == null)
            frg = FragUtils.getFragment(fragid, bundle);

        if (frg != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
            ft.add(R.id.content_view, frg);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    RecordEditFragment _record_edit_frg;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopHandler();
    }

    void findViews() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed, so it has no effect here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class TakePictureReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive>> " + action);
            // Any picture result ends picture mode. The extra's key equals the action, so each of
            // the two actions carries its own name.
            isTakePicture = false;

            // the image file name is stored under the action name
            String imagePath = intent.getStringExtra(action);
            // Example: with the folder at /x/Pictures, "a.jpg" resolves to /x/Pictures/a.jpg and
            // is kept. "../a.jpg" resolves to /x/a.jpg and is rejected.
            File picturesDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File pictureFile = new File(picturesDir, imagePath);
            if (picturesDir != null && !isInsideFolder(picturesDir, pictureFile)) {
                Log.e(TAG, "image path outside pictures folder: " + imagePath);
                return;
            }

            _record_edit_frg.addPhoto(pictureFile.getAbsolutePath());
        }
    }

    TakePictureReceiver takePictureReceiver;

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. The appended separator stops a sibling such as /x/Pictures2/a.jpg from matching,
     * and it also stops the folder matching itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
