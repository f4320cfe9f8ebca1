/*
 * Drives the record edit screen under Robolectric against the server set up in ServerTest. A
 * stored or manually entered training is edited, photos and shoes are added, and it is saved to
 * the local provider and posted to the server, then rated. Other tests cover back-press
 * confirmation with recreation, and photo names arriving by broadcast. Saves and server requests
 * finish off the main thread, so each step is followed by Screens.idle or Screens.waitFor before
 * anything is checked.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Training;
import com.miviria.ionsport.frgs.RatingFragment;
import com.miviria.ionsport.frgs.RecordEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordEditActivityTest extends ServerTest {

    /**
     * Builds, starts and shows the activity for the intent, then drains the main looper so its
     * first fragment is attached before the caller looks it up.
     */
    static RecordEditActivity open(Intent intent) {
        RecordEditActivity activity = Robolectric.buildActivity(RecordEditActivity.class, intent).setup().visible().get();
        Screens.idle();
        return activity;
    }

    /**
     * The fragment in the content container, which switches from the edit screen to the rating
     * screen after a save.
     */
    private static Fragment shown(RecordEditActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_view);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * The newest record the server received; records() must hold at least one entry here.
     */
    private static JsonObject lastRecord(com.miviria.ionsport.server.MwServerStub server) {
        return server.records().get(server.records().size() - 1).getAsJsonObject();
    }

    @Test
    public void editPhotosShoesSavePopupsAndRating() throws Exception {
        // The camera output is shared through FileProvider, whose cached folders belong to an
        // earlier test unless cleared.
        Screens.resetFileProvider();
        MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
        // A stored 21.1 km training of 6600 s. 6600 s is 110 minutes, so the summary ends with
        // 21.10 km · 110:00.
        Training stored = new Training(0);
        stored.setWorkoutType(6);
        stored.setDistance(21.1);
        stored.setInterval(6600);
        stored.setDateTime(System.currentTimeMillis());
        utils.insertTraining(stored);
        long id = utils.getLastTrainingId();
        // as the workout screen starts it after a stop
        RecordEditActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), RecordEditActivity.class)
                .putExtra("view_trining_record_trainingid", id).putExtra("view_training_record_workout_type", 6));
        Fragment edit = shown(activity);
        assertTrue(edit instanceof RecordEditFragment);
        assertTrue(text(edit, R.id.recordEdit_summary), text(edit, R.id.recordEdit_summary).endsWith("21.10 km · 110:00"));
        ((EditText) edit.getView().findViewById(R.id.recordEdit_description)).setText("Half marathon");

        // a taken photo
        edit.getView().findViewById(R.id.recordEdit_takePhoto).performClick();
        Screens.idle();
        // The camera request carries its output Uri in EXTRA_OUTPUT. One byte is written to a file
        // of that name in the app's pictures folder so the photo exists, then RESULT_OK comes back
        // with no data, as from a camera.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(taken.toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screens.idle();
        // a chosen photo
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), new byte[]{2});
        edit.getView().findViewById(R.id.recordEdit_choosePhoto).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The picker answers with the file Uri as data. Afterwards two photo names are listed, one
        // per line, the taken photo first.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.idle();
        assertEquals(2, text(edit, R.id.recordEdit_photos).split("\n").length);
        assertTrue(text(edit, R.id.recordEdit_photos).startsWith(taken.getName()));

        // shoes from the server
        edit.getView().findViewById(R.id.recordEdit_shoes).performClick();
        // The shoe list is fetched from the server, so the dialog shows only once that request
        // finishes; waitFor keeps running the looper until then.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView shoes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks position 1, the second shoe. Its name is checked on the button, and the posted
        // record carries shoes_id 302.
        shoes.performItemClick(null, 1, 1);
        Screens.idle();
        assertEquals("Nike Pegasus 41", text(edit, R.id.recordEdit_shoes));

        edit.getView().findViewById(R.id.recordEdit_save).performClick();
        // Saving ends on the rating screen. By then the description is in the local provider, and
        // a record has been posted with distance 21.1, shoes_id 302 and photos 2, matching the two
        // photos added.
        Screens.waitFor(() -> shown(activity) instanceof RatingFragment);
        assertEquals("Half marathon", utils.getTraining(id).getDescription());
        JsonObject record = lastRecord(server);
        assertEquals("21.1", record.get("distance").getAsString());
        assertEquals("302", record.get("shoes_id").getAsString());
        assertEquals("2", record.get("photos").getAsString());
        // The personal best popup is the latest dialog; its title is read through the appcompat
        // alert title view.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("New personal best distance!",
                ((TextView) popup.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        Fragment rating = shown(activity);
        ((RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(4);
        // Sending the rating posts another record and finishes the activity, so the newest record
        // carries rating 4.
        rating.getView().findViewById(R.id.rating_send).performClick();
        Screens.waitFor(activity::isFinishing);
        assertEquals(4, lastRecord(server).get("rating").getAsInt());
    }

    @Test
    public void backAsksAndASecondBackClearsTheFlag() throws Exception {
        // Kept as a controller so the same activity can be recreated below; the intent carries no
        // training id.
        ActivityController<RecordEditActivity> controller = Robolectric.buildActivity(RecordEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordEditActivity.class)).setup().visible();
        Screens.idle();
        RecordEditActivity activity = controller.get();
        RecordEditFragment edit = (RecordEditFragment) shown(activity);
        // The first back shows a confirmation dialog and sets the fragment's flag. The second back
        // clears the flag and does not finish the activity.
        activity.onBackPressed();
        Screens.idle();
        assertTrue(edit._is_confirm_dlg_showing);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        assertFalse(edit._is_confirm_dlg_showing);
        assertFalse(activity.isFinishing());

        // rotated: the restored screen alone, and the old background thread ends
        Thread background = activity.getBGHandler().getLooper().getThread();
        RecordEditActivity rotated = controller.recreate().get();
        Screens.idle();
        background.join(2000);
        assertFalse(background.isAlive());
        // After recreation there is exactly one back stack entry, with the edit fragment in the
        // content container.
        assertEquals(1, rotated.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown(rotated) instanceof RecordEditFragment);
    }

    @Test
    public void aManualRecordIsEnteredAndSaved() {
        // Without a training id the manual fields are shown, and 7.5 km and 40 minutes are typed
        // into them.
        RecordEditActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), RecordEditActivity.class));
        Fragment edit = shown(activity);
        assertEquals(android.view.View.VISIBLE, edit.getView().findViewById(R.id.recordEdit_manual).getVisibility());
        ((EditText) edit.getView().findViewById(R.id.recordEdit_distance)).setText("7.5");
        ((EditText) edit.getView().findViewById(R.id.recordEdit_minutes)).setText("40");
        edit.getView().findViewById(R.id.recordEdit_save).performClick();
        Screens.waitFor(() -> shown(activity) instanceof RatingFragment);
        Training saved = MyTracksProviderUtils.Factory.get(activity).getTraining(
                MyTracksProviderUtils.Factory.get(activity).getLastTrainingId());
        assertEquals(7.5, saved.getDistance(), 0.001);
        // 40 minutes are stored as 40 × 60 = 2400 s, both in the local training and in the posted
        // record's interval field.
        assertEquals(2400, saved.getInterval());
        assertEquals("2400", lastRecord(server).get("interval").getAsString());
    }

    @Test
    public void aPhotoNameOutsideThePicturesFolderIsRefused() {
        RecordEditActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), RecordEditActivity.class));
        Fragment edit = shown(activity);
        // Photo names arrive on two broadcast actions. The name starting with ../ is dropped, and
        // the plain name is the only one listed.
        activity.sendBroadcast(new Intent("PREF_CHOOSE_PHOTO").putExtra("PREF_CHOOSE_PHOTO", "../outside.jpg"));
        activity.sendBroadcast(new Intent("PREF_SEND_CHAT_IMAGE").putExtra("PREF_SEND_CHAT_IMAGE", "IMG_1.jpg"));
        Screens.idle();
        assertEquals("IMG_1.jpg", text(edit, R.id.recordEdit_photos));
    }
}
