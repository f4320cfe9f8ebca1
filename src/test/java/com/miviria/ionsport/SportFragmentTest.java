/*
 * Runs a workout from the setup screen through the live sport screen to the record edit screen.
 * startWorkout grants permissions, adds a step counter, presses Start, builds the recording
 * service from the started intent, binds it and opens the workout activity. The tests then feed
 * location fixes through Gps.fix and step totals through the sensor manager shadow, advancing the
 * clock between checks. The first covers distance, pace, goal, heart rate, power, map, photo,
 * pause and stop. The second covers step-based indoor distance, and the release of the step
 * listener, binding and background thread.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.miviria.ionsport.anims.FlipAnim;
import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Training;
import com.miviria.ionsport.services.TrackRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SportFragmentTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every fix is timed from this base plus its seconds.
     */
    private final long t0 = System.currentTimeMillis();
    private Sensor stepCounter;
    /**
     * Kept so the indoor test can pause, resume, stop and destroy the workout activity.
     */
    private ActivityController<WorkoutActivity> workout;

    /** From Start on the setup screen to the bound workout screen, the host starting the service. */
    private WorkoutActivity startWorkout(MWMainActivity main, boolean indoor) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        for (int i = 0; i < 3; i++) main.getPref().addTipCount();
        // A step counter is registered with the shadow sensor manager so the sport screen can
        // listen to it; steps() sends totals to those listeners.
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        Fragment setup = WorkoutSetupFragmentNewTest.openSetup(main);
        if (indoor) {
            setup.getView().findViewById(R.id.fragWorkoutSetupNew_typeRun).performClick();
            setup.getView().findViewById(R.id.workoutSetupFrag_indoor).performClick();
        } else {
            // the distance run page
            ((androidx.viewpager.widget.ViewPager) setup.getView().findViewById(R.id.workoutSetupFrag_pager)).setCurrentItem(1);
        }
        Screens.idle();
        setup.getView().findViewById(R.id.fragWorkoutSetupNew_start).performClick();
        Screens.idle();
        Intent record;
        // Start may launch other services too, so started services are taken in order until the
        // recording service's intent is found.
        do {
            record = shadowOf(app).getNextStartedService();
        } while (!TrackRecordingService.class.getName().equals(record.getComponent().getClassName()));
        assertEquals(TrackRecordingService.ACTION_START_NEW_TRACK, record.getAction());
        // The service is created and started from that intent by hand, and its binder is
        // registered for its component, so the workout activity binds to this instance.
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class, record).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class), service.onBind(null));
        Intent workout = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutActivity.class.getName(), workout.getComponent().getClassName());
        // The workout activity is built from the intent the main activity started.
        this.workout = Robolectric.buildActivity(WorkoutActivity.class, workout).setup().visible();
        return this.workout.get();
    }

    private void fix(double metresNorth, int seconds, float speed) {
        // All fixes share t0; the last argument is 100 plus the seconds.
        Gps.fix(app, t0, metresNorth, seconds, speed, 100.0 + seconds);
    }

    private void steps(float total) {
        // Sends one event carrying a running total and drains the looper. Step counts come from
        // differences between totals, e.g. 1000 then 1060 gives 60.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{total}).build());
        Screens.idle();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void liveWorkoutFromFixesSensorsPauseMapPhotoAndStop() throws Exception {
        Screens.resetFileProvider();
        MWMainActivity main = Screens.start();
        // The goal value set before starting; with it the goal text below reads 73% at 1.10 km.
        main.getPref().setWorkoutDistRunVal(15);
        WorkoutActivity activity = startWorkout(main, false);
        Fragment sport = activity.getSupportFragmentManager().findFragmentById(R.id.sport_fragment);
        fix(0, 0, 3f);
        fix(600, 200, 3f);
        // Fixes at 0, 600 and 1100 m after 0, 200 and 370 s give the 1.10 km shown below. The
        // 5'00" pace matches the last speed of 3.33 m/s, about 300 s per km.
        fix(1100, 370, 3.33f);
        steps(5000);
        steps(6000);
        // One second of clock lets the timer text show.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Screens.waitFor(() -> "01.10".equals(text(sport, R.id.sportFrag_distance)));
        assertEquals("5'00\"", text(sport, R.id.sportFrag_pace));
        assertTrue(text(sport, R.id.sportFrag_time).matches("00:0\\d:\\d\\d"));
        // a 1.5 km goal
        assertEquals("73%", text(sport, R.id.sportFrag_goalText));
        assertEquals(View.VISIBLE, sport.getView().findViewById(R.id.sportFrag_cadenceFrame).getVisibility());

        // Heart rate and power arrive as string extras on broadcasts and are shown as sent.
        activity.sendBroadcast(new Intent("UPDATE_HEART_BEAT").putExtra("UPDATE_HEART_BEAT", "151"));
        activity.sendBroadcast(new Intent("UPDATE_CYCLING_POWER").putExtra("UPDATE_CYCLING_POWER", "210"));
        Screens.idle();
        assertEquals("151", text(sport, R.id.sportFrag_hr));
        assertEquals("210", text(sport, R.id.sportFrag_power));
        // The cadence text later reads not connected, while the heart rate keeps the broadcast
        // value.
        Screens.waitFor(() -> "not connected".equals(text(sport, R.id.sportFrag_cadence)));
        // no glasses: the strap's heart rate stays
        assertEquals("151", text(sport, R.id.sportFrag_hr));

        // the map with the track, drawn every 15 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        // A fourth fix at 1150 m, 16 s on. Opening the map draws a polyline of four points, one
        // per fix.
        fix(1150, 390, 3.33f);
        sport.getView().findViewById(R.id.sportFrag_switchImage).performClick();
        assertEquals(View.VISIBLE, sport.getView().findViewById(R.id.sportFrag_mapLayout).getVisibility());
        SupportMapFragment mapFragment = (SupportMapFragment) sport.getChildFragmentManager().findFragmentById(R.id.map_frg);
        GoogleMap[] map = {null};
        mapFragment.getMapAsync(m -> map[0] = m);
        Screens.waitFor(() -> !map[0].getPolylines().isEmpty());
        assertEquals(4, map[0].getPolylines().get(0).getPoints().size());
        sport.getView().findViewById(R.id.sportFrag_mapSwitchImage).performClick();

        // a photo for the record
        sport.getView().findViewById(R.id.sportFrag_cameraImage).performClick();
        // The camera result comes back at once; the saved training later holds this one photo
        // item.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // pause: the flip, the stop layout
        sport.getView().findViewById(R.id.sportFrag_pauseText).performClick();
        // Pausing starts a FlipAnim on the action layout. 300 ms of clock lets the stop layout
        // show, and the app reports a paused record; resume reverses both.
        assertTrue(sport.getView().findViewById(R.id.sportFrag_actionLayout).getAnimation() instanceof FlipAnim);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Screens.idle();
        assertEquals(View.VISIBLE, sport.getView().findViewById(R.id.sportFrag_stopLayout).getVisibility());
        assertTrue(MWApplication.isPauseRecord());
        sport.getView().findViewById(R.id.sportFrag_resumeText).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Screens.idle();
        assertEquals(View.VISIBLE, sport.getView().findViewById(R.id.sportFrag_pauseLayout).getVisibility());
        assertFalse(MWApplication.isPauseRecord());
        // Paused again, so the stop control is showing for the next tap.
        sport.getView().findViewById(R.id.sportFrag_pauseText).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Screens.idle();

        sport.getView().findViewById(R.id.sportFrag_stopText).performClick();
        Screens.idle();
        // Stop opens the record edit screen with the training id and workout type 6, the same
        // extras RecordEditActivityTest passes.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordEditActivity.class.getName(), edit.getComponent().getClassName());
        long trainingId = edit.getLongExtra("view_trining_record_trainingid", -1);
        assertEquals(6, edit.getIntExtra("view_training_record_workout_type", 0));
        Training training = MyTracksProviderUtils.Factory.get(app).getTraining(trainingId);
        // The saved distance is the last fix, 1.15 km.
        assertEquals(1.15, training.getDistance(), 0.01);
        assertEquals(1, training.getPhotoItems().size());
        assertTrue(activity.isFinishing());
        // the stride learnt: 1150 m over 1000 steps, a fifth of the way from 0.8
        assertEquals(0.87, main.getPref().getAverageStride(), 0.001);
        // The state log is posted off the main thread, so the test waits until the server holds
        // one; its state is 20.
        Screens.waitFor(() -> server.stateLogs().size() == 1);
        assertEquals(20, server.stateLogs().get(0).getAsJsonObject().get("state").getAsInt());
    }

    @Test
    public void indoorStepsGiveCadenceAndAStepBasedDistance() throws Exception {
        MWMainActivity main = Screens.start();
        WorkoutActivity activity = startWorkout(main, true);
        Fragment sport = activity.getSupportFragmentManager().findFragmentById(R.id.sport_fragment);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The timer must show before any steps are sent.
        Screens.waitFor(() -> !text(sport, R.id.sportFrag_time).isEmpty());
        steps(1000);
        steps(1030);
        // Real time passes before the third total; the cadence shown afterwards is above zero.
        Thread.sleep(1100);
        steps(1060);
        // 60 steps of the 0.8 m stride
        Screens.waitFor(() -> "00.05".equals(text(sport, R.id.sportFrag_distance)));
        assertTrue(Integer.parseInt(text(sport, R.id.sportFrag_cadenceValue)) > 0);
        assertEquals(View.VISIBLE, sport.getView().findViewById(R.id.sportFrag_cadenceFrameMap).getVisibility());

        // 940 steps walked while paused do not count: 30 more after resume make 90 steps
        pauseOrResume(sport, R.id.sportFrag_pauseText);
        pauseOrResume(sport, R.id.sportFrag_resumeText);
        steps(2000);
        steps(2030);
        // 90 × 0.8 m = 72 m, shown as 00.07 km.
        Screens.waitFor(() -> "00.07".equals(text(sport, R.id.sportFrag_distance)));

        // paused, away and back: the step counter stays off; away again within a second: no binding is left
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        pauseOrResume(sport, R.id.sportFrag_pauseText);
        // The activity is paused while the record is paused, and the count of bound connections is
        // noted. Resuming must not register the step listener again.
        workout.pause();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        workout.resume();
        assertTrue(sensors.getListeners().isEmpty());
        // After pausing again and one second of clock, the bound connection count equals the one
        // noted before the resume.
        workout.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Screens.idle();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

        // closed without Stop: the step counter and the background thread are let go
        pauseOrResume(sport, R.id.sportFrag_resumeText);
        // The record is resumed first; stop and destroy must then end this handler thread within 2
        // s and leave no step listener.
        Thread background = activity.getBGHandler().getLooper().getThread();
        workout.stop().destroy();
        background.join(2000);
        assertFalse(background.isAlive());
        assertTrue(sensors.getListeners().isEmpty());
    }

    /**
     * Clicks a pause or resume control and advances the clock 300 ms before running the looper, so
     * the layout swap after the flip has happened.
     */
    private static void pauseOrResume(Fragment sport, int id) {
        sport.getView().findViewById(id).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Screens.idle();
    }
}
