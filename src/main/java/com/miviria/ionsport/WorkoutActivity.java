/*
 * Workout screen with a hidden action bar. Like the record editor, it owns a background
 * HandlerThread and a main-thread Handler, which it exposes through getters and releases in
 * onDestroy. The hardware volume keys control the music stream, the menu key is ignored, and back
 * simply finishes the activity.
 */
package com.miviria.ionsport;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.miviria.ionsport.utils.prefs.MwPref;

public class WorkoutActivity extends AppCompatActivity {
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

    /**
     * The null check on the thread keeps repeated calls to one thread. The UI handler is bound to
     * the looper of the calling thread, and the background handler only runs posted Runnables
     * because its handleMessage is empty.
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
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mwsport);

        _pref = new MwPref(this);

        _audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.workout);
        ab.setIcon(R.drawable.title_logo);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg_color)));
        ab.hide();

        startHandler();
        findViews();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopHandler();
    }

    void findViews() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up and down change the music stream one step and show the system volume panel.
        // They return true even when _audio is null, so the key press never reaches the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (_audio != null)
                    _audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (_audio != null)
                    _audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
