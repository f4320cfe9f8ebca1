/*
 * Drives the track recording service through its AIDL binder while feeding it synthetic GPS fixes,
 * then reads the stored track back through the provider utilities to check the statistics the
 * service derived. Each test starts from a fresh new-track recording set up in @Before. The fix
 * helper passes a northward distance in metres, a seconds offset from t0, a speed and an optional
 * altitude. track() looks up whichever track id the service is recording at that moment.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Track;
import com.miviria.ionsport.services.ITrackRecordingService;
import com.miviria.ionsport.services.TrackRecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackRecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ITrackRecordingService service;
    /**
     * Base time for the fixes, one minute before the test object is built; the largest offset used
     * below is 58 s.
     */
    private final long t0 = System.currentTimeMillis() - 60000;

    @Before
    public void startRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackRecordingService s = Robolectric.buildService(TrackRecordingService.class,
                new Intent(TrackRecordingService.ACTION_START_NEW_TRACK)).create().startCommand(0, 1).get();
        // onBind gives the service's binder, and asInterface wraps it as the
        // ITrackRecordingService the tests call; in the same process it is the local stub itself.
        service = ITrackRecordingService.Stub.asInterface(s.onBind(null));
    }

    private void fix(double metresNorth, int seconds, float speed, Double altitude) {
        Gps.fix(app, t0, metresNorth, seconds, speed, altitude);
    }

    private Track track() throws Exception {
        // Each call fetches the track again by the id being recorded, so the result reflects every
        // fix sent up to that point.
        return MyTracksProviderUtils.Factory.get(app).getTrack(service.getRecordingTrackId());
    }

    @Test
    public void distanceMovingTimeSpeedsAndElevationFromFixes() throws Exception {
        assertTrue(service.isRecording());
        fix(0, 0, 0, 100.0);
        fix(100, 10, 10, 120.0);
        fix(200, 20, 10, 90.0);
        fix(200, 30, 0, 90.0);
        Track track = track();
        // Positions 0, 100, 200 and 200 m give 200 m in total. Moving time spans 0 to 20 s (20000
        // ms), because the fix at 30 s has speed 0. The average moving speed is 200 m / 20 s = 10.
        assertEquals(200, track.getTotalDistance(), 1);
        assertEquals(20000, track.getMovingTime());
        assertEquals(10, track.getMaxSpeed(), 0.01);
        assertEquals(10, track.getAvgMovingSpeed(), 0.1);
        assertEquals(track.getTotalDistance() / (track.getTotalTime() / 1000.0), track.getAvgSpeed(), 0.01);
        // Altitudes 100, 120, 90 and 90 give a gain of only the 20 m rise. The grades over the two
        // 100 m legs are 20/100 = 0.2 and -30/100 = -0.3.
        assertEquals(90, track.getMinElevation(), 0.01);
        assertEquals(120, track.getMaxElevation(), 0.01);
        assertEquals(20, track.getElevationGain(), 0.01);
        assertEquals(-0.3, track.getMinGrade(), 0.01);
        assertEquals(0.2, track.getMaxGrade(), 0.01);
        // getTrackPoints with -1 fills the track's location list, which then holds the four fixes
        // sent.
        MyTracksProviderUtils.Factory.get(app).getTrackPoints(track, -1);
        assertEquals(4, track.getLocations().size());
    }

    @Test
    public void pausedFixesAndTheGapAreLeftOut() throws Exception {
        fix(0, 0, 5, null);
        fix(50, 10, 5, null);
        service.pauseOn();
        assertTrue(service.isPause());
        assertTrue(service.getPauseStartTime() > 0);
        fix(500, 20, 5, null);
        service.pauseOff();
        assertFalse(service.isPause());
        assertEquals(0, service.getPauseStartTime());
        fix(600, 30, 5, null);
        fix(650, 40, 5, null);
        // Only the 0 to 50 m leg before the pause and the 600 to 650 m leg after it count, so 50 +
        // 50 = 100 m. The fix taken while paused and the jump from 50 to 600 m are left out.
        assertEquals(100, track().getTotalDistance(), 1);
    }

    @Test
    public void standingStillPausesAndMovingResumes() throws Exception {
        // the last moving fix was 50 s ago
        fix(0, 0, 3, null);
        // This leg moves 30 m in 10 s, and the next fix stays at 30 m with speed 0.
        fix(30, 10, 3, null);
        fix(30, 20, 0, null);
        // autoPause is called after a speed-0 fix at an unchanged position and must pause; the
        // still fix at 50 s leaves it paused.
        service.autoPause();
        assertTrue(service.isPause());
        fix(30, 50, 0, null);
        assertTrue(service.isPause());
        // A moving fix at 58 s, 30 m further on, ends the pause.
        fix(60, 58, 3, null);
        assertFalse(service.isPause());
        // the step from where the user stood counts, the time stood doesn't
        assertEquals(60, track().getTotalDistance(), 1);
        // Moving time is only the first 10 s; the stretch from 20 to 58 s, stopped or paused, adds
        // nothing.
        assertEquals(10000, track().getMovingTime());
        service.endCurrentTrack();
        assertFalse(service.isRecording());
    }
}
