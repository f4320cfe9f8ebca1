package com.miviria.ionsport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

/**
 * Starts the app's main activity and opens a screen from its first list as a user does.
 */
class Screens {
    static MWMainActivity start() {
        MWMainActivity activity = Robolectric.buildActivity(MWMainActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MWMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_view);
    }

    /** Taps the list entry titled with titleRes and returns the screen it opens. */
    static Fragment open(MWMainActivity activity, int titleRes) {
        ListView list = (ListView) shown(activity).getView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return shown(activity);
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
