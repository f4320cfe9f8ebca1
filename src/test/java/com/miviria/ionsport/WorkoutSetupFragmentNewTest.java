/*
 * Drives the workout setup screen under Robolectric and checks it only through what it shows, what
 * it saves in MwPref, what it starts and what it asks for. openSetup, text, click and sensor open
 * the screen and read or tap its views. fix feeds simulated GPS locations, and answer replies to
 * each permission request the way the system would. The static list requested keeps the order of
 * permission request codes across one test, so each test that uses it clears it first.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miviria.ionsport.frgs.MoreOptionFragmentNew;
import com.miviria.ionsport.frgs.WorkoutSetupFragmentNew;
import com.miviria.ionsport.services.TrackRecordingService;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Under the Robolectric runner, sensors, location, dialogs, started intents and permissions are
 * shadows that the test sets up and reads itself.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSetupFragmentNewTest extends ServerTest {

    /**
     * Opens the screen through Screens by its title string and fails at once unless the shown
     * fragment is a WorkoutSetupFragmentNew. The method is package-private and static, so other
     * tests in this package can call it.
     */
    static Fragment openSetup(MWMainActivity activity) {
        Fragment setup = Screens.open(activity, R.string.workout_setup);
        assertTrue(setup instanceof WorkoutSetupFragmentNew);
        return setup;
    }

    /**
     * Casts whatever view has this id to TextView, so the id must name a TextView inside the
     * fragment's current view.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment f, int id) {
        // performClick runs the listener at once, and the idle after it lets work posted by that
        // listener finish before the test asserts.
        f.getView().findViewById(id).performClick();
        Screens.idle();
    }

    private static String sensor(RecyclerView sensors, int position) {
        // A RecyclerView creates no child views until it has been measured and laid out, so
        // without these two calls getChildAt would return null. The 720 by 400 box must stay tall
        // enough to hold every row the test reads.
        sensors.measure(0, 0);
        sensors.layout(0, 0, 720, 400);
        return ((TextView) sensors.getChildAt(position).findViewById(R.id.itemSensorStatus_status)).getText().toString();
    }

    /**
     * Every fix is at the same place, so only the accuracy changes what the screen shows.
     */
    private static void fix(Context ctx, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(24.81);
        l.setLongitude(120.98);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // The clock moves forward 1 s before the fix is stamped, so each fix has a later
        // elapsed-realtime than the one before it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Screens.idle();
    }

    @Test
    public void pagesAndButtonsChooseTheWorkoutAndTheGoalDialogEditsIt() {
        MWMainActivity activity = Screens.start();
        MwPref pref = activity.getPref();
        // A step counter is registered and indoor run is switched on before the screen opens, and
        // the test then expects the indoor choice to survive the screen's first save.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        pref.setIndoorRun(true);
        Fragment setup = openSetup(activity);
        ViewPager pager = setup.getView().findViewById(R.id.workoutSetupFrag_pager);
        // The pager has six goal pages; the first one saves condition type 1.
        assertEquals(6, pager.getAdapter().getCount());
        // the first page, a basic run, is what is saved, and the indoor choice stays
        assertEquals(Arrays.asList(6, 1), Arrays.asList(pref.getGPSWorkoutTypeSelected(), pref.getWorkoutCondType()));
        assertTrue(pref.isIndoorRun());

        // Moving to another page saves that page's condition type straight away: page 1 gives 3
        // with a 5.0 km distance goal, and page 2 gives 2 with a 30 min goal.
        pager.setCurrentItem(1);
        Screens.idle();
        assertEquals(Arrays.asList(6, 3), Arrays.asList(pref.getGPSWorkoutTypeSelected(), pref.getWorkoutCondType()));
        assertEquals("Distance goal", text(setup, R.id.txt_mainset));
        assertEquals("5.0 km", text(setup, R.id.value_mainset));
        pager.setCurrentItem(2);
        Screens.idle();
        assertEquals("30 min", text(setup, R.id.value_mainset));
        assertEquals(2, pref.getWorkoutCondType());

        // Each type button saves its own workout type and resets the condition type to 1,
        // whichever goal page was showing.
        click(setup, R.id.fragWorkoutSetupNew_typeHiking);
        assertEquals(Arrays.asList(12, 1), Arrays.asList(pref.getGPSWorkoutTypeSelected(), pref.getWorkoutCondType()));
        click(setup, R.id.fragWorkoutSetupNew_typeRide);
        assertEquals(Arrays.asList(7, 1), Arrays.asList(pref.getGPSWorkoutTypeSelected(), pref.getWorkoutCondType()));
        click(setup, R.id.fragWorkoutSetupNew_typeRun);
        assertEquals(Arrays.asList(6, 1), Arrays.asList(pref.getGPSWorkoutTypeSelected(), pref.getWorkoutCondType()));

        // the goal dialog
        pager.setCurrentItem(1);
        Screens.idle();
        click(setup, R.id.workoutSetupFrag_mainSettingLayout);
        // The goal editor is a DialogFragment found by its tag, and its edit field starts at the
        // value the page shows.
        DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("simple_dlg_tag");
        EditText value = dlg.getDialog().findViewById(R.id.workoutSetupView_value);
        assertEquals("5.0", value.getText().toString());
        value.setText("8.5");
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The distance is stored in tenths of a km: the 8.5 typed in is saved as 85, and the page
        // shows it again as "8.5 km".
        assertEquals(85, pref.getWorkoutDistRunVal());
        assertEquals("8.5 km", text(setup, R.id.value_mainset));

        // the manual record
        click(setup, R.id.fragWorkoutSetupNew_typeMore);
        // The manual record editor is opened without extras.
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordEditActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(null, manual.getExtras());

        // "Add a record" in the type bar leaves this screen for the editor
        ((ViewGroup) setup.getView().findViewById(R.id.menubar_layout)).getChildAt(5).performClick();
        Screens.idle();
        assertEquals(RecordEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Screens.shown(activity) instanceof MoreOptionFragmentNew);
        // the screen's sensor receiver went with it
        assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("UPDATE_HEART_BEAT")).count());
    }

    @Test
    public void gpsStrengthWeatherAndSensorStates() {
        MWMainActivity activity = Screens.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two saved sensors give two rows. Before any broadcast arrives, the first row shows its
        // label with "not connected".
        activity.getPref().tempSensors(new ArrayList<>(Arrays.asList(Ble.saved("HR", "00:11:22:33:44:01", 1),
                Ble.saved("CAD", "00:11:22:33:44:02", 2))));
        Fragment setup = openSetup(activity);
        RecyclerView sensors = setup.getView().findViewById(R.id.workoutSetupFrag_sensors);
        assertEquals(2, sensors.getAdapter().getItemCount());
        assertEquals("心律感測 not connected", sensor(sensors, 0));

        // As tested, accuracy 30 and 40 show strong, 120 shows okay and 400 shows weak, and a
        // better fix moves the status back up.
        fix(activity, 30);
        assertEquals("GPS strong", text(setup, R.id.fragWorkoutSetupNew_gpsStatus));
        fix(activity, 120);
        assertEquals("GPS okay", text(setup, R.id.fragWorkoutSetupNew_gpsStatus));
        fix(activity, 400);
        assertEquals("GPS weak", text(setup, R.id.fragWorkoutSetupNew_gpsStatus));
        fix(activity, 40);
        assertEquals("GPS strong", text(setup, R.id.fragWorkoutSetupNew_gpsStatus));
        // no new fix for 20 s after the check that saw the last one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        Screens.idle();
        assertEquals("GPS strong", text(setup, R.id.fragWorkoutSetupNew_gpsStatus));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        Screens.idle();
        assertEquals("GPS weak", text(setup, R.id.fragWorkoutSetupNew_gpsStatus));

        // the first fix asked for the weather there
        Screens.waitFor(() -> "68%".equals(text(setup, R.id.fragWorkoutSetupNew_humidity)));
        assertEquals("22°C", text(setup, R.id.fragWorkoutSetupNew_temperature));
        assertEquals("Normal", text(setup, R.id.fragWorkoutSetupNew_pm25Status));
        assertEquals("(42)", text(setup, R.id.fragWorkoutSetupNew_pm25Value));

        // A heart-beat broadcast with a value marks only the first row connected; the second row
        // stays "not connected".
        activity.sendBroadcast(new Intent("UPDATE_HEART_BEAT").putExtra("UPDATE_HEART_BEAT", "120"));
        Screens.idle();
        assertEquals("心律感測 connected", sensor(sensors, 0));
        assertEquals("踏頻感測 not connected", sensor(sensors, 1));
        // The disconnect broadcast alone doesn't change the row. It shows "not connected" only
        // after the clock moves 2 s and the looper runs again.
        activity.sendBroadcast(new Intent("SOMETHING_DISCONNECTED").putExtra("SOMETHING_DISCONNECTED", "1"));
        Screens.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Screens.idle();
        assertEquals("心律感測 not connected", sensor(sensors, 0));
    }

    /**
     * Static, so the codes gathered by answer outlive one test unless a test clears the list.
     */
    private static List<Integer> requested = new ArrayList<>();

    /**
     * Reads the latest permission request from the shadow activity, records its code and fails
     * unless it is the expected one. A granted reply grants the same permissions to the shadow
     * application first, so later permission checks see them. The test then delivers the result to
     * onRequestPermissionsResult itself and idles.
     */
    private static void answer(MWMainActivity activity, int code, boolean granted) {
        requested.add(shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(code, (int) requested.get(requested.size() - 1));
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        // Each requested permission gets the same result, so a mixed reply can't be built with
        // this helper.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(code, permissions, results);
        Screens.idle();
    }

    @Test
    public void startAsksInTheCodesOrderThenStartsRecording() {
        // Clearing first keeps codes from an earlier test out of the order checked below.
        requested.clear();
        MWMainActivity activity = Screens.start();
        Fragment setup = openSetup(activity);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, start only shows the gps_disabled message. Nothing is
        // requested and nothing is started until the provider is on again.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(setup, R.id.fragWorkoutSetupNew_start);
        assertEquals(activity.getString(R.string.gps_disabled),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        click(setup, R.id.fragWorkoutSetupNew_start);
        // After code 2 is granted, start has to be pressed again. The replies that follow keep the
        // flow going without another press.
        answer(activity, 2, true);
        click(setup, R.id.fragWorkoutSetupNew_start);
        // the location tip: the first of three
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Accepting the location tip adds one to the tip count, and the next request is code 102.
        assertEquals(1, activity.getPref().getTipCount());
        answer(activity, 102, true);
        // why "all the time", then the background location
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        answer(activity, 109, true);
        // The three codes come in this order, and recording starts only after the last grant. The
        // result is a TrackRecordingService start intent with ACTION_START_NEW_TRACK, followed by
        // WorkoutActivity.
        assertEquals(Arrays.asList(2, 102, 109), requested);
        Intent record = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TrackRecordingService.ACTION_START_NEW_TRACK, record.getAction());
        assertEquals(WorkoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingBackgroundLocationOffersSettingsOrStart() {
        requested.clear();
        MWMainActivity activity = Screens.start();
        // Every permission the flow asks for is granted except background location, and the tip
        // count is already three. So start goes straight to the dialog that offers settings or
        // start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        for (int i = 0; i < 3; i++) activity.getPref().addTipCount();
        Fragment setup = openSetup(activity);
        // no tip after three; background location missing: settings or start
        click(setup, R.id.fragWorkoutSetupNew_start);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("開始", choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button starts recording even though background location is still missing.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        Intent record = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TrackRecordingService.ACTION_START_NEW_TRACK, record.getAction());
    }

    @Test
    public void pm25Bands() {
        MWMainActivity activity = Screens.start();
        WorkoutSetupFragmentNew setup = (WorkoutSetupFragmentNew) openSetup(activity);
        // Each pair gives a PM2.5 value and the status expected for it. The edges run 35/36 from
        // Good to Normal, 53/54 from Normal to Bad and 70/71 from Bad to Dangerous.
        String[][] bands = {{"1", "Good"}, {"35", "Good"}, {"36", "Normal"}, {"53", "Normal"}, {"54", "Bad"}, {"70", "Bad"}, {"71", "Dangerous"}};
        for (String[] band : bands) {
            // The weather callback is called directly with an OK result and empty strings for the
            // other fields, so no server call is involved. The value is also used as the
            // assertion's failure message.
            setup.onGetWeatherTaskFinish(com.miviria.ionsport.frgs.utils.TaskResult.OK, "", "", "", band[0]);
            assertEquals(band[0], band[1], text(setup, R.id.fragWorkoutSetupNew_pm25Status));
        }
    }
}
