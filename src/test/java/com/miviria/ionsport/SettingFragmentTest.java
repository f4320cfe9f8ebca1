/*
 * Opens the settings screen from the main list and checks that its check boxes start from the
 * stored workout settings and store each click at once. A fresh MwPref reads the stored values
 * back, and back restores the app title in the action bar.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.frgs.SettingFragment;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void checkBoxesShowAndStoreTheWorkoutSettings() {
        MWMainActivity activity = Screens.start();
        MwPref pref = activity.getPref();
        // Metronome is set beforehand, so its box must start checked. The voice box is compared
        // with whatever is stored, and its click must store the opposite value.
        pref.setServiceWorkoutMetronomeContinue(true);

        Fragment setting = Screens.open(activity, R.string.setting);
        assertTrue(setting instanceof SettingFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());

        CheckBox voice = setting.getView().findViewById(R.id.voice_encouragement_chk);
        CheckBox metronome = setting.getView().findViewById(R.id.metronome_chk);
        assertEquals(pref.getServiceWorkoutVoiceEncouragement(), voice.isChecked());
        assertTrue(metronome.isChecked());

        boolean voiceBefore = voice.isChecked();
        voice.performClick();
        metronome.performClick();
        // A new MwPref rereads storage, so the checks prove the clicks were saved and not only
        // held by the screen.
        MwPref reread = new MwPref(activity);
        assertEquals(!voiceBefore, reread.getServiceWorkoutVoiceEncouragement());
        assertFalse(reread.getServiceWorkoutMetronomeContinue());

        activity.onBackPressed();
        Screens.idle();
        assertEquals("IonSport", activity.getSupportActionBar().getTitle().toString());
    }
}
