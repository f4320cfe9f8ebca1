package com.miviria.ionsport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts the app's main activity and opens a screen from its first list as a user does.
 */
class Screens {
    private static ActivityController<MWMainActivity> started;

    static MWMainActivity start() {
        started = Robolectric.buildActivity(MWMainActivity.class).setup().visible();
        idle();
        return started.get();
    }

    /** Recreates the started activity as a rotation does, and returns the new one. */
    static MWMainActivity recreate() {
        started.recreate();
        idle();
        return started.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while background work (server requests) goes on. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Fragment shown(MWMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_view);
    }

    /**
     * Robolectric gives each test new folders, while FileProvider keeps the folders it read first
     * for the rest of the run: start it afresh before a test that shares a file.
     */
    static void resetFileProvider() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of the type in v's tree, or null. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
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
