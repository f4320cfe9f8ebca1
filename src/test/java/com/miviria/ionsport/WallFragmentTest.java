/*
 * Runs the wall screen against the test server that ServerTest provides. tab() waits until the
 * current page's list holds a given number of records, row() renders one row's title and comments
 * as a string, and send() types a comment and posts it. The first test covers the tabs, the
 * remembered tab, comments with a taken photo and with a chosen photo, and a restore after
 * recreation. The second checks that a failed post keeps what the user typed. Server answers come
 * in asynchronously, so the checks wait through Screens.waitFor instead of reading right after a
 * click.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.miviria.ionsport.frgs.WallFragment;
import com.miviria.ionsport.frgs.WallRecordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WallFragmentTest extends ServerTest {

    private static WallFragment openWall(MWMainActivity activity) {
        Fragment wall = Screens.open(activity, R.string.wall);
        assertTrue(wall instanceof WallFragment);
        return (WallFragment) wall;
    }

    private static ViewPager pager(WallFragment wall) {
        return wall.getView().findViewById(R.id.wallFrag_pager);
    }

    /** The tab shown, once its records are in. */
    private static WallRecordFragment tab(WallFragment wall, int records) {
        ViewPager pager = pager(wall);
        // instantiateItem for the current index hands back that page's fragment, so its view can
        // be read.
        Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ListView list = tab.getView().findViewById(R.id.wallRecord_list);
        // Records arrive from the server after the tab shows, so the helper waits for the expected
        // count instead of reading at once.
        Screens.waitFor(() -> list.getCount() == records);
        return (WallRecordFragment) tab;
    }

    private static String row(WallRecordFragment tab, int position) {
        ListView list = tab.getView().findViewById(R.id.wallRecord_list);
        // Asking the adapter for a fresh row, with no view to reuse, reads the data at any
        // position whether or not that row is laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.itemRecord_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.itemRecord_comments)).getText();
    }

    private static void send(WallRecordFragment tab, String comment) {
        ((EditText) tab.getView().findViewById(R.id.wallRecord_text)).setText(comment);
        tab.getView().findViewById(R.id.wallRecord_send).performClick();
    }

    @Test
    public void fourTabsRememberedAndCommentsWithPhotos() throws Exception {
        Screens.resetFileProvider();
        MWMainActivity activity = Screens.start();
        WallFragment wall = openWall(activity);
        ViewGroup strip = (ViewGroup) ((ViewGroup) wall.getView().findViewById(R.id.wallFrag_pagerTab)).getChildAt(0);
        // The tab strip's first child holds one view per tab, four in all, and index 2 is Friends.
        assertEquals(4, strip.getChildCount());
        assertEquals("Friends", ((TextView) strip.getChildAt(2)).getText().toString());
        // The page shown when the wall opens has five records, the first being Hill repeats.
        assertTrue(row(tab(wall, 5), 0).startsWith("Hill repeats"));

        strip.getChildAt(2).performClick();
        Screens.idle();
        WallRecordFragment friends = tab(wall, 2);
        assertTrue(row(friends, 1).startsWith("Sunday long ride"));
        // Switching tabs stores the position in the preferences; the wall reopens on that tab
        // later.
        assertEquals(2, activity.getPref().getWallPagePosition());

        // a taken photo
        ((ListView) friends.getView().findViewById(R.id.wallRecord_list)).performItemClick(null, 1, 7003);
        // The item click above made row 1 the comment target; the camera button then starts a
        // capture for a result.
        friends.getView().findViewById(R.id.wallRecord_takePicture).performClick();
        Screens.idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo bytes itself, to a file under the app's external Pictures
        // directory named by the last segment of the output URI, since no camera app runs.
        File taken = new File(activity.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        Files.write(taken.toPath(), new byte[]{1, 2, 3});
        // Delivering RESULT_OK for the same intent completes the capture request.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screens.idle();
        assertTrue(Screens.shown(activity) instanceof WallFragment);
        WallRecordFragment again = tab(wall, 2);
        TextView photo = again.getView().findViewById(R.id.wallRecord_photo);
        // The composer shows the attached photo as its file name in brackets.
        assertEquals("[photo " + taken.getName() + "]", photo.getText().toString());
        send(again, "Nice ride");
        Screens.waitFor(() -> row(again, 1).endsWith("Mei Lin: Nice ride [photo " + taken.getName() + "]"));
        // After sending, the photo label is hidden, so the attachment no longer shows in the
        // composer.
        assertEquals(View.GONE, photo.getVisibility());

        // a chosen photo
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), new byte[]{4, 5});
        again.getView().findViewById(R.id.wallRecord_choosePhoto).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // The result carries a file URI to the temp image; the label becomes visible only once the
        // screen has handled it, hence the wait.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.waitFor(() -> photo.getVisibility() == View.VISIBLE);
        // The name the screen gave the chosen photo is reused to match the posted row.
        String name = photo.getText().toString();
        send(again, "Great pace");
        Screens.waitFor(() -> row(again, 1).endsWith("Mei Lin: Great pace " + name));

        // the last chosen tab opens next time
        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();
        // Leaving the wall and opening it again must land on tab 2, the position stored earlier.
        assertEquals(2, pager(openWall(activity)).getCurrentItem());

        // after a rotation the restored tab still asks the wall for a photo
        MWMainActivity rotated = Screens.recreate();
        WallRecordFragment restored = tab((WallFragment) Screens.shown(rotated), 2);
        restored.getView().findViewById(R.id.wallRecord_choosePhoto).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(rotated).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aFailedPostLeavesTheComposerAsItWas() throws Exception {
        MWMainActivity activity = Screens.start();
        WallFragment wall = openWall(activity);
        WallRecordFragment hot = tab(wall, 5);
        // Changing the stored password alters the credentials sent with the post, which is
        // expected to fail.
        activity.getPref().setPassword("changed");
        send(hot, "Well done");
        // Waits until the server has received exactly one comment post before the answer is
        // allowed to settle.
        Screens.waitFor(() -> server.requests("post_wall_comment.php") == 1);
        // the answer is back well within this
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) Screens.idle();
        // Both the typed text and the target line are unchanged after the failed post.
        assertEquals("Well done", ((EditText) hot.getView().findViewById(R.id.wallRecord_text)).getText().toString());
        assertEquals("Comment on: Hill repeats", ((TextView) hot.getView().findViewById(R.id.wallRecord_target)).getText().toString());
    }
}
