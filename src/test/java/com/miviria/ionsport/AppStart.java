/*
 * Runs the app once under Robolectric on a 360x640 dp xhdpi screen and reports what it shows. It
 * starts MwServerStub, signs a user in through MwPref, launches the package's launcher activity,
 * prints every visible non-empty text and writes the decor view to a PNG. Sign-in comes before the
 * launch so the activity starts signed in. The main looper is idled before the screen is read so
 * that posted work has run.
 */
package com.miviria.ionsport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miviria.ionsport.server.MwServerStub;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start runner (README): Robolectric is the app's host here. It starts the server stand-in,
 * signs its first user in as the sign-in would, launches the manifest's launcher activity, prints
 * the texts on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MwServerStub server = MwServerStub.start();
        server.signIn(new MwPref(ctx));
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The activity class comes from the manifest through the launch intent instead of being
        // named here.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, and visible attaches the window so the decor view
        // is measured and laid out.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's measured pixel size, which the printed line reports.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN saved target/screen.png " + root.getWidth() + "x" + root.getHeight());
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is hidden or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("SCREEN " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
