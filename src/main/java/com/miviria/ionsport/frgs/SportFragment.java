/*
 * Runs the live workout screen while a track is recording. It binds to the track recording
 * service, reads the current track row from the tracks content provider, and shows distance, time,
 * pace, heart rate, cadence, power and elevation in a stats panel and a map panel that either
 * switch button swaps. A ContentObserver only raises _update_trackui. A 500 ms timer task posts
 * ui_updateTime on every tick and posts ui_updateTrack only when that flag is set, so the provider
 * queries run on the UI handler at most once per tick. Strap values arrive as broadcasts handled
 * by HrBroadcastReceiver, and the step counter drives cadence and, for indoor runs, writes track
 * points whose distance is steps times the stored stride. Pause and resume switch the step
 * listener and the service's pause state; stop ends the track, builds a TrainingRecord and a
 * Training row, and opens RecordEditActivity.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miviria.ionsport.MWApplication;
import com.miviria.ionsport.R;
import com.miviria.ionsport.RecordEditActivity;
import com.miviria.ionsport.WorkoutActivity;
import com.miviria.ionsport.anims.FlipAnim;
import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Track;
import com.miviria.ionsport.contents.TracksColumns;
import com.miviria.ionsport.contents.Training;
import com.miviria.ionsport.datas.PhotoItem;
import com.miviria.ionsport.datas.TrainingRecord;
import com.miviria.ionsport.frgs.utils.ChangeStateRecLog;
import com.miviria.ionsport.frgs.utils.GMapFragment;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.frgs.utils.TrMapTrackTask;
import com.miviria.ionsport.services.ITrackRecordingService;
import com.miviria.ionsport.services.TrackRecordingService;
import com.miviria.ionsport.services.WakefulBroadcastReceiverHr;
import com.miviria.ionsport.utils.MwTextView;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.miviria.ionsport.views.StatView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SportFragment extends MWFragment {
	
	private static final String TAG = SportFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in takePicture and matched again in
     * onActivityResult.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	/**
	 * Created in onViewCreated, registered on the first timer tick after startTimer, and
	 * unregistered in stopTimer.
	 */
	ContentObserver observer;
	/**
	 * Set by startTimer; the next timer tick registers the observer and clears it, so each
	 * startTimer call leads to a single registration.
	 */
	boolean _register_cr;

	RelativeLayout mapLayout;
    ImageView mapMusicImage;
    ImageView mapCameraImage;
    ImageView mapSwitchImage;
    MwTextView mapDistance;
    MwTextView mapTime;
    TextView mapPaceText;
    MwTextView mapPace;
    TextView mapAvgPaceText;
    MwTextView mapAvgPace;
    MwTextView mapVrCadence;
    MwTextView textViewCadence;
    MwTextView mapCadence;
    MwTextView mapHr;
    MwTextView textViewEle;
    MwTextView textViewPower;

	LinearLayout statLayout;
	MwTextView distance;
    TextView distanceUnit;
    ImageView timeImage;
    MwTextView time;
    LinearLayout goalLayout;
    ProgressBar goalBar;
    TextView goalText;

	ImageView musicImage;
	ImageView cameraImage;
	ImageView switchImage;
	TextView paceText;
    MwTextView pace;
    TextView avgPaceText;
    MwTextView avgPace;
    MwTextView vrCadence;
    MwTextView textViewHr;

	RelativeLayout actionLayout;
	RelativeLayout pauseLayout;
	TextView pauseText;
	LinearLayout stopLayout;
	TextView resumeText;
	TextView stopText;
	
	TextView textViewDebug;
    TextView textViewDebug1;
    TextView textViewDebug2;
    TextView textViewDebug3;
    
    /**
     * Obtained in onAttach; every track, track point and training read or write in this class goes
     * through it.
     */
    MyTracksProviderUtils _provider_util;
	
	/**
	 * True while the map panel is visible; both switch buttons read and flip it.
	 */
	boolean _is_in_map = false;
	
	MwPref _pref;
	/**
	 * Built lazily by createTrainingRecord from the finished track and then copied into _training.
	 */
	TrainingRecord _tr;
	GMapFragment _mygmap_frg;
	Timer _timer = null;
	private static final boolean TEST0414 = false;
	
	/**
	 * Loaded in stopWorkout from the id of the track that was recording; createTrainingRecord
	 * reads it.
	 */
	Track _sport_track = null;
	Training _training;
	/**
	 * Copied from the track's getCkTimeStamp when the workout stops; a value above zero makes
	 * doCreateTraining set training status 1, otherwise 0.
	 */
	long _tr_time_stamp = 0L;
	/**
	 * Id of the training row inserted by doCreateTraining; stopWorkout passes it to
	 * RecordEditActivity.
	 */
	long _recording_training_id = 0L;
	/**
	 * -1 means no recording track is known. onServiceConnected fills it from the service,
	 * stopRecording resets it, and uiUpdateInfo uses it in its "_id=" query.
	 */
	long _recording_track_id = -1;
	/**
	 * Wall-clock time, in milliseconds, of the last TrMapTrackTask launch; uiUpdateInfo starts
	 * another only after 15 seconds have passed.
	 */
	public long _last_update_track_time = 0L;
	StatView _stat_view;
	
	/**
	 * Handed to TrMapTrackTask on each map refresh and stored through Consts.tempTrackData when
	 * the workout stops.
	 */
	TrackData _track_data = new TrackData();
	
	/**
	 * Track start time in milliseconds read from the provider; uiUpdateTime does nothing while it
	 * is still 0, which is until uiUpdateInfo has read the track row once.
	 */
	long _start_time = 0L;
	/**
	 * Sum of paused milliseconds, either accumulated by pauseRecord or copied from the service by
	 * restorePause.
	 */
	long _pause_time = 0L;
	/**
	 * Wall-clock time the current pause began, or 0 when not paused; pauseRecord uses it so a
	 * second pause tap does not restart the pause.
	 */
	long _pause_now = 0L;
	/**
	 * Largest elapsed second count shown so far. It keeps the clock from stepping backwards and
	 * serves as the divisor for the indoor speed in refreshCadence.
	 */
	long _last_time_interval = 0L;
	/**
	 * Displayed workout time in milliseconds, pauses excluded; stopWorkout stores it as the
	 * track's total time.
	 */
	long _total_sport_time = 0L;
	
	/**
	 * The code treats 7 as cycling (speed labels and the bike title) and 6 as running; 6 and 12
	 * turn on the step counter through isSupportIndoor.
	 */
	int _workout_type = 6;
	/**
	 * Goal kind: 2 is a time goal, 3 a distance goal, 4 a calorie goal, and any other value shows
	 * the plain clock with no goal bar.
	 */
	int _wo_cond_type = 1;
	/**
	 * Goal target for _wo_cond_type: whole minutes for 2, tenths of a kilometre for 3 (50 means
	 * 5.0 km), and calories for 4.
	 */
	int _wo_cond_val = 0;
	/**
	 * 1 shows kilometres; any other value converts distance and speed to miles.
	 */
	int _distance_unit_type = 1;
	/**
	 * Body weight multiplied into the calorie estimate in uiUpdateInfo; onActivityCreated replaces
	 * it with the profile weight when a profile exists.
	 */
	double _weight = 60;
	
	Consts.WorkoutState _w_state = Consts.WorkoutState.IN_WORKOUT_STATE;
	
	/**
	 * Raised by the observer, by the onResume call to the observer and by refreshCadence; the
	 * timer task clears it and posts ui_updateTrack.
	 */
	boolean _update_trackui = false;
    boolean _day_mode = true;

    ServiceConnection serviceConnection;
    ITrackRecordingService _track_recording_service;
    
    private Context mContext;

    /**
     * File paths of photos taken during the workout; createTrainingRecord turns each one into a
     * PhotoItem.
     */
    ArrayList<String> workoutPic = new ArrayList<String>();
    /**
     * Absolute path of the last file made by createImageFile, read back in onActivityResult.
     */
    String tempFilePath;

    /**
     * Cadence is refreshed each time stepCount enters a new block of 30 steps, for example going
     * from 29 to 30 or from 59 to 60.
     */
    private static final int CADENCE_GAP = 30;  // 30步更新一次
    private SensorManager mSensorManager = null;
    private Sensor mStepCounterSensor = null;
    /**
     * Steps since the listener was first registered, with the steps taken while it was
     * unregistered left out.
     */
    private int stepCount = 0;
    /**
     * Set by tryUnbindSensor; the next sensor reading uses it to move the offset on and then
     * clears it.
     */
    private boolean stepPaused = false;
    /**
     * Value of stepCount / CADENCE_GAP at the last cadence refresh.
     */
    private int preGap = 0;
    
    /**
     * Average stride in metres read from preferences for step-based workouts; refreshCadence
     * multiplies it by steps for indoor distance, and checkStride blends in the measured stride on
     * stop.
     */
    private float tempStride = 0;
    /**
     * Step count and wall-clock time at the previous cadence refresh; tempMillis stays 0 until the
     * first refresh, so that refresh only stores a baseline.
     */
    private int tempStep = 0;
    private long tempMillis = 0;
    /**
     * Last location from the provider, or a newly built one for indoor runs, which refreshCadence
     * fills with speed and time before inserting it.
     */
    private Location tempLastLocation = null;
    /**
     * Whether the workout type allows the step counter; set once in onActivityCreated.
     */
    private boolean supportIndoor = false;
    /**
     * Indoor run setting from preferences; when true, refreshCadence writes step-based track
     * points and the flag is saved with the training.
     */
    private boolean indoorRun = false;
    /**
     * Distance in km at the last altitude sample; a new sample is taken only after at least 5 m
     * more distance.
     */
    private double tempDist = 0.0;
    	
    /**
     * Last sampled altitude in metres, where 0 means no sample yet; ascentAdd sums the rises and
     * ascentSub sums the drops as a negative number.
     */
    private double tempAltitude = 0.0;
    private double ascentAdd = 0.0;
    private double ascentSub = 0.0;
    
    /**
     * Second timer that runs checkSensor every 5 seconds after a 1 second delay.
     */
    private Timer timerSensor = null;
    
    /**
     * Connection flags set by HrBroadcastReceiver on the main thread and read by checkSensor's
     * timer task before it posts to the main thread.
     */
    boolean connectHr = false;
    boolean connectCadence = false;
    boolean connectPower = false;
    boolean connectSpeed = false;
    boolean connectVr = false;
    
	/**
	 * Step counter listener registered by startSensor and removed by tryUnbindSensor.
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener() {
        // step keeps the last raw reading; mStepOffset is the raw reading treated as step zero,
        // and 0 means it has not been set yet.
        private float step;
        private float mStepOffset;
        
		@Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // TYPE_STEP_COUNTER reports steps counted since boot, so the first reading is kept as
            // an offset and stepCount is the number of steps since this listener was first
            // registered. The first reading after the listener was unregistered moves the offset
            // on by the steps taken meanwhile, so steps during a pause are not counted.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                if (mStepOffset == 0f || stepPaused) {
                    mStepOffset = sensorEvent.values[0] - stepCount;
                    stepPaused = false;
                }
                step = sensorEvent.values[0];
                stepCount = Math.round(sensorEvent.values[0] - mStepOffset);
                // Index of the 30-step block, for example 61 steps gives block 2.
                int tempGap = stepCount / CADENCE_GAP;
                Log.e(TAG, "STEP_COUNTER:" + step + ", stepCount: " + stepCount + ", tempGap: " + tempGap + ", preGap: " + preGap);
                // A refresh happens only when the block changes, so with preGap 1 a count of 60
                // triggers one refresh and sets preGap to 2; 0 steps never triggers one.
                if (stepCount > 0 && tempGap != preGap) {
                    refreshCadence();
                    preGap = tempGap;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
    
	/**
	 * Runs on the Timer thread, so it touches no views itself and posts the UI work to
	 * WorkoutActivity's UI handler.
	 */
	public class updateTimeTask extends TimerTask {		
        @Override
        public void run() {
            //try to set the content observer//
            if (_register_cr) {
            	ContentResolver cResolver = getActivity().getContentResolver();
                if (cResolver != null) {
                    _register_cr = false;
                    cResolver.registerContentObserver(TracksColumns.CONTENT_URI, false, observer);
                }
            }
            
            ((WorkoutActivity)getActivity()).getUIHandler().post(ui_updateTime);
            // Clearing the flag before posting means a content change that arrives while the
            // update is queued raises it again and causes another update on a later tick.
            if (_update_trackui) {
                _update_trackui = false;
                ((WorkoutActivity)getActivity()).getUIHandler().post(ui_updateTrack);
            }
        }		
	}

	private Runnable ui_updateTime = new Runnable() {
        @Override
        public void run() {
            uiUpdateTime();
        }
    };

    /**
     * Refreshes the stats and then, if the service says it is paused while this fragment holds no
     * pause start (as when the fragment was recreated during a pause), copies the service's pause
     * times so pauseRecord(false) can later close the pause.
     */
    public Runnable ui_updateTrack = new Runnable() {
        @Override
        public void run() {
            uiUpdateInfo();
            try {
                if (_track_recording_service != null && _track_recording_service.isPause() && _pause_now == 0L) {
                	restorePause();
                    uiInPauseState();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Starts the two daemon timers; the null checks mean a repeated call creates no extra timers
     * but still arms one more observer registration.
     */
    private void startTimer() {
        _register_cr = true;
        
        if (_timer == null) {
            // Daemon timer, so its thread does not keep the process alive; the first tick comes
            // after 500 ms.
            _timer = new Timer(true);
            _timer.schedule(new updateTimeTask(), 500L, 500L);
        }

        if (timerSensor == null) {
            timerSensor = new Timer(true);
            timerSensor.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkSensor();
                }
            }, 1000L, 5000L);
        }
    }

    /**
     * Runs on the timer thread and posts to the main looper because it changes views. It only
     * writes "not connected" text; live values come from the broadcast receiver.
     */
    private void checkSensor() {
        Log.e(TAG, "checkSensor hr>> " + connectHr + ", cad>> " + connectCadence + ", pw>> " + connectPower + ", sp>> " + connectSpeed + ", vr>> " + connectVr);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (!connectHr) {
                    textViewHr.setText(mContext.getString(R.string.item_not_connected));
                    mapHr.setText(mContext.getString(R.string.item_not_connected));
                }

                if (!connectCadence) {
                    vrCadence.setText(mContext.getString(R.string.item_not_connected));
                    mapVrCadence.setText(mContext.getString(R.string.item_not_connected));
                }

                if (!connectPower) {
                    textViewPower.setText(mContext.getString(R.string.item_not_connected));
                }

                // The glasses have no view of their own: the heart-rate view shows "not
                // connected" for them only while no strap reports either.
                if (!connectVr && !connectHr) {
                    textViewHr.setText(mContext.getString(R.string.item_not_connected));
                }
            }
        });
    }

    /**
     * Unregisters the observer and cancels both timers. The fields are set to null so a later
     * startTimer can create new timers, since a cancelled Timer cannot be scheduled again.
     */
    private void stopTimer() {
    	ContentResolver cResolver = getActivity().getContentResolver();
        if (cResolver != null) {
            cResolver.unregisterContentObserver(observer);
        }
        // Cleared so that a timer tick that is already running does not register the observer
        // again after it was just unregistered.
        _register_cr = false;

        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }

        if (timerSensor != null) {
            timerSensor.cancel();
            timerSensor = null;
        }
    }
    
    @Override
    public void msgDispatch(Message msg) {
        
    }

    @Override
    public int msgId() {
        return 0x0102;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        _provider_util = MyTracksProviderUtils.Factory.get(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_sport, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findViews(view);
        initViews();
        
    	observer = new ContentObserver(((WorkoutActivity)getActivity()).getUIHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d("MyTracks", "StatsActivity: ContentObserver.onChange");
                // Only marks the data as stale; the provider query itself runs on the next timer
                // tick through ui_updateTrack.
                _update_trackui = true;
                super.onChange(selfChange);
            }
        };
        
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d("MyTracks", "MyTracks: Service now connected.");
                _track_recording_service =
                    ITrackRecordingService.Stub.asInterface(service);

                try {
                    if (_recording_track_id == -1 && _track_recording_service != null && _track_recording_service.isRecording()) {
                        _recording_track_id = _track_recording_service.getRecordingTrackId();
                        setSelectedTrack(_recording_track_id);
                        // startTimer is called from here, so the clock, stats and sensor checks
                        // start only after the service has handed over a valid track id.
                        if (_recording_track_id > 0) {
                            uiInWorkoutState();
                            startTimer();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.d("MyTracks", "MyTracks: Service now disconnected. " + className);
                _track_recording_service = null;
            }
        };
    }
    
    /**
     * Looks up every view once; later code dereferences these fields without null checks, so each
     * id must exist in frag_sport.
     */
    void findViews(View v) {
        mapLayout = v.findViewById(R.id.sportFrag_mapLayout);
        mapMusicImage = v.findViewById(R.id.sportFrag_mapMusicImage);
        mapCameraImage = v.findViewById(R.id.sportFrag_mapCameraImage);
        mapSwitchImage = v.findViewById(R.id.sportFrag_mapSwitchImage);
        mapDistance = v.findViewById(R.id.sportFrag_mapDistance);
        mapTime = v.findViewById(R.id.sportFrag_mapTime);
        mapPaceText = v.findViewById(R.id.sportFrag_mapPaceText);
        mapPace = v.findViewById(R.id.sportFrag_mapPace);
        mapAvgPaceText = v.findViewById(R.id.sportFrag_mapAvgPaceText);
        mapAvgPace = v.findViewById(R.id.sportFrag_mapAvgPace);
        mapVrCadence = v.findViewById(R.id.sportFrag_mapCadence);
        mapHr = v.findViewById(R.id.sportFrag_mapHr);
        textViewEle = v.findViewById(R.id.sportFrag_ele);
        textViewPower = v.findViewById(R.id.sportFrag_power);
        statLayout = v.findViewById(R.id.sportFrag_statLayout);
        distance = v.findViewById(R.id.sportFrag_distance);
        distanceUnit = v.findViewById(R.id.sportFrag_distanceUnit);
        timeImage = v.findViewById(R.id.sportFrag_timeImage);
        time = v.findViewById(R.id.sportFrag_time);
        goalLayout = v.findViewById(R.id.sportFrag_goalLayout);
        goalBar = v.findViewById(R.id.sportFrag_goalBar);
        goalText = v.findViewById(R.id.sportFrag_goalText);
        musicImage = v.findViewById(R.id.sportFrag_musicImage);
        cameraImage = v.findViewById(R.id.sportFrag_cameraImage);
        switchImage = v.findViewById(R.id.sportFrag_switchImage);
        paceText = v.findViewById(R.id.sportFrag_paceText);
        pace = v.findViewById(R.id.sportFrag_pace);
        avgPaceText = v.findViewById(R.id.sportFrag_avgPaceText);
        avgPace = v.findViewById(R.id.sportFrag_avgPace);
        vrCadence = v.findViewById(R.id.sportFrag_cadence);
        textViewHr = v.findViewById(R.id.sportFrag_hr);
        actionLayout = v.findViewById(R.id.sportFrag_actionLayout);
        pauseLayout = v.findViewById(R.id.sportFrag_pauseLayout);
        pauseText = v.findViewById(R.id.sportFrag_pauseText);
        stopLayout = v.findViewById(R.id.sportFrag_stopLayout);
        resumeText = v.findViewById(R.id.sportFrag_resumeText);
        stopText = v.findViewById(R.id.sportFrag_stopText);

        textViewCadence = v.findViewById(R.id.sportFrag_cadenceValue);
        mapCadence = v.findViewById(R.id.sportFrag_cadenceValueMap);
        layoutCadence = v.findViewById(R.id.sportFrag_cadenceFrame);
        layoutCadenceMap = v.findViewById(R.id.sportFrag_cadenceFrameMap);

        textViewDebug = v.findViewById(R.id.sportFrag_debugText);
        textViewDebug1 = v.findViewById(R.id.sportFrag_debugText1);
        textViewDebug2 = v.findViewById(R.id.sportFrag_debugText2);
        textViewDebug3 = v.findViewById(R.id.sportFrag_debugText3);
    }
    
    /**
     * Cadence frames for both panels; startSensor shows them only after the step listener is
     * registered.
     */
    LinearLayout layoutCadence;
    LinearLayout layoutCadenceMap;

    void initViews() {
    	// Marks the record as resumed through MWApplication; onResume reads
    	// MWApplication.isPauseRecord to decide whether to start the step sensor.
    	MWApplication.setResumeRecord();
    	
    	musicImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    	try {
		    	    // The player action is read by reflection from the MediaStore constant
		    	    // INTENT_ACTION_MUSIC_PLAYER; a missing field, a null value or no activity to
		    	    // handle the intent all end in the catch and only print the stack trace.
		    	    Field field = MediaStore.class.getDeclaredField("INTENT_ACTION_MUSIC_PLAYER");
		    	    String musicPlayer = (String) field.get(null);
		    	    Intent i = new Intent(musicPlayer);
		    	    startActivity(i);
		    	} catch(Exception e) {
		    	    e.printStackTrace();
		    	} 					
			}
   		
        });
    	
    	// Same music player launch as musicImage, for the button on the map panel.
    	mapMusicImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    	try {
		    	    Field field = MediaStore.class.getDeclaredField("INTENT_ACTION_MUSIC_PLAYER");
		    	    String musicPlayer = (String) field.get(null);
		    	    Intent i = new Intent(musicPlayer);
		    	    startActivity(i);
		    	} catch(Exception e) {
		    	    e.printStackTrace();
		    	} 					
			}
   		
        });
    	
    	// Pauses recording first, then flips the action area from the pause button to the
    	// resume/stop layout over 200 ms.
    	pauseText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                pauseRecord(true);
                
				FlipAnim anim = new FlipAnim(pauseLayout, stopLayout, 200);
								
				actionLayout.startAnimation(anim);					
			}    		
    	});
    	
    	// Resumes recording and plays the same flip in reverse to bring back the pause button.
    	resumeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                pauseRecord(false);
                
				FlipAnim anim = new FlipAnim(pauseLayout, stopLayout, 200);
				anim.reverse();
				actionLayout.startAnimation(anim);					
			}    		
    	});
    	
    	stopText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                stopWorkout();					
			}    		
    	});
    	
		// The direction depends on _is_in_map: leaving the map hides the map and shows the stats,
		// entering it does the reverse. Both buttons get the same icon so they stay in step, and
		// the flag flips at the end.
		switchImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_is_in_map) {					
					mapLayout.setVisibility(View.GONE);
					statLayout.setVisibility(View.VISIBLE);
		            // On versions before HONEYCOMB the panels switch by visibility alone, without
		            // slide animations.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            	Animation down_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_out);
		            	Animation up_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_in);		            	
		            	mapLayout.startAnimation(down_out);
		            	statLayout.startAnimation(up_in);
		            }
					
					switchImage.setImageResource(R.drawable._ic_map);
					mapSwitchImage.setImageResource(R.drawable._ic_map);
				}  else {
					statLayout.setVisibility(View.GONE);
					mapLayout.setVisibility(View.VISIBLE);	
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            	Animation up_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_out);		            	
		            	Animation down_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_in);		            	
		            	statLayout.startAnimation(up_out);
		            	mapLayout.startAnimation(down_in);
		            }
					
					switchImage.setImageResource(R.drawable._ic_table);
					mapSwitchImage.setImageResource(R.drawable._ic_table);
				}			
				_is_in_map = !_is_in_map;
			}
		});
		
		// Same switch logic as switchImage, for the button shown on the map panel.
		mapSwitchImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_is_in_map) {
					mapLayout.setVisibility(View.GONE);
					statLayout.setVisibility(View.VISIBLE);
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            	Animation down_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_out);
		            	Animation up_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_in);		            	
		            	mapLayout.startAnimation(down_out);
		            	statLayout.startAnimation(up_in);
		            }
					
					switchImage.setImageResource(R.drawable._ic_map);
					mapSwitchImage.setImageResource(R.drawable._ic_map);
				}  else {
					statLayout.setVisibility(View.GONE);
					mapLayout.setVisibility(View.VISIBLE);	
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            	Animation up_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_out);		            	
		            	Animation down_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_in);		            	
		            	statLayout.startAnimation(up_out);
		            	mapLayout.startAnimation(down_in);
		            }
					
					switchImage.setImageResource(R.drawable._ic_table);
					mapSwitchImage.setImageResource(R.drawable._ic_table);
				}
				
				_is_in_map = !_is_in_map;				
			}
		});
		
		// Both camera buttons start the same capture; the resulting path is collected in
		// onActivityResult.
		cameraImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                takePicture();
            }
        });
		
		mapCameraImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                takePicture();
            }
        });
    }

    /**
     * Chooses how to hand the camera an output location: from API 24 on, a FileProvider content
     * URI to a temp file in the app's pictures directory; earlier, a file URI in a public folder.
     * Passing file URIs to other apps from API 24 on throws FileUriExposedException. If no file
     * can be made, no capture starts.
     */
    private void takePicture() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File imageFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageFile = null;
            try {
                imageFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (imageFile != null) {
                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws.
                i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, "com.miviria.ionsport.fileprovider", imageFile));
                startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else {
                Log.e(TAG, "createImageFile null");
            }
        } else {
            // fileUri is kept in a field because onActivityResult needs it once the camera
            // returns.
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (fileUri != null) {
                i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    /**
     * File.createTempFile puts random digits between the timestamp prefix and ".jpg", so two shots
     * in the same second still get different names; the path is stored for onActivityResult.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        tempFilePath = image.getAbsolutePath();
        Log.e(TAG, "createImageFile imageFilePath: " + tempFilePath);

        return image;
    }

    Uri fileUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Log.e(TAG, "fileUri: " + fileUri + ", tempFilePath: " + tempFilePath);
                if (fileUri != null) {
                    workoutPic.add(fileUri.getPath());
                }

                if (tempFilePath != null) {
                    workoutPic.add(tempFilePath);
                }
            }
        }
    }

    /**
     * Type codes accepted by getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Returns null when no file could be chosen, and takePicture then skips the capture.
     */
    private Uri getOutputMediaFileUri(int type) {
        File mediaFile = getOutputMediaFile(type);
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }

    /** Create a File for saving an image or video */
    private File getOutputMediaFile(int type) {
        // Folder "Pictures" inside the public "IONSPORT" directory; if it cannot be created the
        // method returns null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory("IONSPORT"), "Pictures");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e(TAG, "Failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // The file is only named here, not created; the camera app writes it.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _pref = ((WorkoutActivity)getActivity()).getPref();
        indoorRun = _pref.isIndoorRun();
        _weight = 80;
        if (_pref != null) {
            if (_pref.getUserProfile() != null) {
                _weight = _pref.getUserProfile().weight;
            }
            _distance_unit_type = _pref.getUserDistanceUnit();
        }
        
    	FragmentManager fm = getChildFragmentManager();
    	// An existing map fragment is reused, as after the activity is recreated; otherwise a new
    	// one is made with every gesture and control turned off and a fixed start camera.
    	SupportMapFragment sup_mapfrag = (SupportMapFragment)fm.findFragmentById(R.id.map_frg);    	  
        if (sup_mapfrag == null) {
        	GoogleMapOptions gmop = new GoogleMapOptions();
        	gmop.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(false).rotateGesturesEnabled(false).scrollGesturesEnabled(false)
        			.tiltGesturesEnabled(false).zoomControlsEnabled(false).zoomGesturesEnabled(false);     	
        	gmop.camera(new CameraPosition(new LatLng(24.825750, 121.009128), 15, 0, 0));        	 
        	
        	sup_mapfrag = SupportMapFragment.newInstance(gmop);        	
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.map_frg, sup_mapfrag).commit();    
        }
        if (sup_mapfrag != null) {
        	// GMapFragment wraps the map and is the target of later showTrack calls and of
        	// TrMapTrackTask.
        	_mygmap_frg = new GMapFragment(getActivity(), sup_mapfrag);
        	_mygmap_frg.createEndMarker(false);
        }
                
        // init, get info from _pref
        _workout_type = _pref.getGPSWorkoutTypeSelected();
        _wo_cond_type = _pref.getWorkoutCondType();
        
        _track_data._is_lap_mode = _pref.getWorkoutIsLapMode();
        
        updateABar();
        
        // Cycling (type 7) shows speed labels; every other type shows pace.
        if (_workout_type == 7) {
        	paceText.setText(R.string.speed);
        	avgPaceText.setText(R.string.ave_speed);
			mapPaceText.setText(R.string.speed);
			mapAvgPaceText.setText(R.string.ave_speed);
        } else {
        	paceText.setText(R.string.pace);
        	avgPaceText.setText(R.string.ave_pace);
			mapPaceText.setText(R.string.pace);
			mapAvgPaceText.setText(R.string.ave_pace);
        }
        
        if (_distance_unit_type == 1) {
        	distanceUnit.setText(R.string.km);
        } else {
        	distanceUnit.setText(R.string.mi);
        }
        
        // Goal workouts swap the clock icon for the progress bar and load the goal value; the bar
        // is filled by uiUpdateTime for time goals and by uiUpdateInfo for distance and calorie
        // goals.
        switch (_wo_cond_type) {
        	default:
        		timeImage.setVisibility(View.VISIBLE);
        		goalLayout.setVisibility(View.GONE);
        		break;
        	
        	case 2:
        		// Taken as minutes, because uiUpdateTime works out the percent from whole elapsed
        		// minutes.
        		_wo_cond_val = _pref.getWorkoutTimeRunVal();
        		timeImage.setVisibility(View.GONE);
        		goalLayout.setVisibility(View.VISIBLE);
        		break;
        			
        	case 3:  // 10 times
        		// Stored at ten times the distance, so uiUpdateInfo divides it by 10.
        		_wo_cond_val = _pref.getWorkoutDistRunVal();
        		timeImage.setVisibility(View.GONE);
        		goalLayout.setVisibility(View.VISIBLE);
        		break;
        			
        	case 4:
        		// Compared against the calorie estimate computed in uiUpdateInfo.
        		_wo_cond_val = _pref.getWorkoutCalorieRunVal();
        		timeImage.setVisibility(View.GONE);
        		goalLayout.setVisibility(View.VISIBLE);
        		break;        	
        }
        
        // Must come after _workout_type is read above, because isSupportIndoor tests it.
        supportIndoor = isSupportIndoor();
        if (supportIndoor) {
            tempStride = _pref.getAverageStride();
        }

        checkHeartbeat();
    }
    
    /**
     * With no heartbeat service it notifies the app and sends a broadcast to
     * WakefulBroadcastReceiverHr from the main thread; otherwise it asks the existing service
     * whether it needs to connect.
     */
    private void checkHeartbeat() {
        Log.e(TAG, "checkHeartbeat>> " + Consts.heartbeatService);
        if (Consts.heartbeatService == null) {
            MWApplication.sportResumed();
            Intent intent = new Intent(mContext, WakefulBroadcastReceiverHr.class);

            new Handler(Looper.getMainLooper()).post(() -> mContext.sendBroadcast(intent));
        } else {
            Consts.heartbeatService.checkNeedConnect();
        }
    }
    
    
    
	/**
	 * Sets the action bar title from the workout type and, for type 6, the goal kind; any other
	 * workout type leaves the title unchanged.
	 */
	void updateABar() {
    	ActionBar aBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		
    	switch (_workout_type) {
    	case 6:
    		switch (_wo_cond_type) {
        	default:
        		aBar.setTitle(R.string.basic_run);
    			break;
    		
    		case 2:
    			aBar.setTitle(R.string.time_run);
    			break;
    			
    		case 3:
    			aBar.setTitle(R.string.distance_run);
   			 	break;
    			
    		case 4:
    			aBar.setTitle(R.string.calorie_run);
    			break;
        	}
    		
    		break;
    		
    	case 7:
    		aBar.setTitle(R.string.bike);
    		break;   		    	  		
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if (observer != null) {
            // Raises _update_trackui so the first timer tick after resume refreshes the stats
            // right away instead of waiting for a provider change.
            observer.onChange(false);
        }

        Log.d(TAG, "onResume");

        tryBindTrackRecordingService();
        // While the workout is paused the step sensor stays off until resume is tapped.
        if (!MWApplication.isPauseRecord()) {
            startSensor();
        }

        //registerHrReceiver
        IntentFilter filter = new IntentFilter("UPDATE_HEART_BEAT");
        filter.addAction("UPDATE_SPEED");
        filter.addAction("UPDATE_CADENCE");
        filter.addAction("UPDATE_CYCLING_POWER");

        filter.addAction("DEBUG_MSG");
        filter.addAction("DEBUG_CMD1");
        filter.addAction("DEBUG_CMD2");
        filter.addAction("DEBUG_CMD3");

        filter.addAction("SOMETHING_DISCONNECTED");

        getActivity().registerReceiver(getReceiver(), filter);
    }

    private HrBroadcastReceiver hrReciever;

    /**
     * One receiver instance is created lazily and reused, so onPause unregisters exactly the
     * object that onResume registered.
     */
    private HrBroadcastReceiver getReceiver() {
        if (hrReciever == null) {
            hrReciever = new HrBroadcastReceiver();
        }

        return hrReciever;
    }

    /**
     * Each debug helper writes the text of one debug broadcast into its own debug view.
     */
    private void debugMsg(String msg) {
        textViewDebug.setText(msg);
    }

    private void debugMsg1(String msg) {
        textViewDebug1.setText(msg);
    }

    private void debugMsg2(String msg) {
        textViewDebug2.setText(msg);
    }

    private void debugMsg3(String msg) {
        textViewDebug3.setText(msg);
    }

    /**
     * Each update helper writes a broadcast value as is; heart rate, speed and cadence go to both
     * panels, power only to the stats panel.
     */
    private void updatePower(String value) {
        textViewPower.setText(value);
    }
    
    private void updateHr(String value) {
    	textViewHr.setText(value);
        mapHr.setText(value);
    }

    private void updateSpeed(String value) {
    	pace.setText(value);
        mapPace.setText(value);
    }
    
    private void updateCadence(String value) {
    	vrCadence.setText(value);
    	mapVrCadence.setText(value);
    }

    /**
     * Runs on the main thread, so it updates views directly. Heart rate counts as connected unless
     * the value is "0", speed only when it is not "0.00", cadence only when it is not "0", and
     * power on any value; apart from heart rate, these flags are cleared only by
     * SOMETHING_DISCONNECTED.
     */
    public class HrBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("UPDATE_HEART_BEAT")) {
            	String value = intent.getStringExtra("UPDATE_HEART_BEAT");
                updateHr(value);

                connectHr = true;
                if (TextUtils.equals(value, "0")) {
                    connectHr = false;
                }
            } else if (intent.getAction().equals("UPDATE_SPEED")) {
                String value = intent.getStringExtra("UPDATE_SPEED");
                updateSpeed(value);

                if (!TextUtils.equals(value, "0.00")) {
                    connectSpeed = true;
                }
            } else if (intent.getAction().equals("UPDATE_CADENCE")) {
                String value = intent.getStringExtra("UPDATE_CADENCE");
                updateCadence(value);

                if (!TextUtils.equals(value, "0")) {
                    connectCadence = true;
                }
            } else if (intent.getAction().equals("UPDATE_CYCLING_POWER")) {
                String value = intent.getStringExtra("UPDATE_CYCLING_POWER");
                updatePower(value);

                connectPower = true;
            } else if (intent.getAction().equals("DEBUG_MSG")) {
                String msg = intent.getStringExtra("DEBUG_MSG");
                debugMsg(msg);
            } else if (intent.getAction().equals("DEBUG_CMD1")) {
                String msg = intent.getStringExtra("DEBUG_CMD1");
                debugMsg1(msg);

                Log.e(TAG, "connectVr = true");
                // DEBUG_CMD1 also marks connectVr, which checkSensor combines with connectHr.
                connectVr = true;
            } else if (intent.getAction().equals("DEBUG_CMD2")) {
                String msg = intent.getStringExtra("DEBUG_CMD2");
                debugMsg2(msg);
            } else if (intent.getAction().equals("DEBUG_CMD3")) {
                String msg = intent.getStringExtra("DEBUG_CMD3");
                debugMsg3(msg);
            } else if (intent.getAction().equals("SOMETHING_DISCONNECTED")) {
                // Clears every flag; the next checkSensor run, within 5 seconds, writes "not
                // connected" into the matching views.
                connectHr = false;
                connectCadence = false;
                connectPower = false;
                connectSpeed = false;
                connectVr = false;

                Log.e(TAG, "SOMETHING_DISCONNECTED");
            }
        }
    }

    /**
     * Step counting is offered for workout types 6 and 12.
     */
    private boolean isSupportIndoor() {
        return _workout_type == 6 || _workout_type == 12;
    }
    
    /**
     * Does nothing unless the workout type supports steps. If the device has no step counter it
     * returns before showing the cadence frames, so they stay hidden.
     */
    private void startSensor() {
        Log.d(TAG, "startSensor");

        if (supportIndoor) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                if (mStepCounterSensor == null) {
                    Log.e(TAG, "設備不支援");
                    return;
                }
                // Normal delay is enough because cadence is only worked out once every 30 steps.
                mSensorManager.registerListener(mSensorEventListener, mStepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
                layoutCadence.setVisibility(View.VISIBLE);
                layoutCadenceMap.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Setting stepPaused makes the next reading after re-registration move the offset on, so steps
     * taken while unregistered are not counted.
     */
    private void tryUnbindSensor() {
    	if (mSensorManager != null && supportIndoor) {
    		mSensorManager.unregisterListener(mSensorEventListener);
    		stepPaused = true;
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Unbinding here is what lets the next onResume bind again and receive onServiceConnected.
        tryUnbindTrackRecordingService();
        // Only the service binding and the receiver are released here. The step sensor stays
        // registered until a pause, stop or destroy, so steps keep counting while the screen is
        // away.
        getActivity().unregisterReceiver(getReceiver());
    }

    /**
     * Called from the sensor callback, it posts to the main looper because it updates views.
     * Cadence is steps per minute since the previous refresh: 30 steps over 20 s gives 30 * 60 /
     * 20 = 90. Gaps under one whole second, or a result of 0, leave the display as it was.
     */
    private void refreshCadence() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Also asks the timer for a stats refresh so distance from an indoor point shows
                // on the next tick.
                _update_trackui = true;

                if (_provider_util != null) {
                    tempLastLocation = _provider_util.getLastLocation();
                }

                if (tempMillis > 0) {
                    int diffSteps = stepCount - tempStep;
                    long diffMillis = System.currentTimeMillis() - tempMillis;
                    long diffSeconds = (diffMillis / 1000);
                    if (diffSeconds > 0) {
                        // Whole-number division, so 30 steps over 21 s shows 85 rather than 85.7.
                        int cadence = (int) ((diffSteps * 60) / diffSeconds);
                        if (cadence > 0) {
                            textViewCadence.setText("" + cadence);
                            mapCadence.setText("" + cadence);
                        }
                    }
                }

                // The baseline moves on every refresh, even when no cadence was shown.
                tempMillis = System.currentTimeMillis();
                tempStep = stepCount;

                // 處理室內運動，已做歩幅計算
                if (indoorRun) {
                    // Distance in metres is the total step count times the stored stride, for
                    // example 1200 steps at 0.8 m gives 960 m.
                    float dist = stepCount * tempStride;

                    // Without any stored location, a new point is built at fixed coordinates so an
                    // indoor track still gets points.
                    if (tempLastLocation == null) {
                        tempLastLocation = new Location("mw_provider");
                        tempLastLocation.setLatitude(24.825435);
                        tempLastLocation.setLongitude(121.009165);
                    }
                    
                    // Average speed in m/s over the displayed workout time, for example 960 m over
                    // 480 s gives 2 m/s.
                    tempLastLocation.setSpeed(dist / _last_time_interval);
                    tempLastLocation.setTime(System.currentTimeMillis());
                    
                    // The total distance is written as a running total, so each new point replaces
                    // the track's totaldistance instead of adding to it.
                    insertLocation(tempLastLocation, _recording_track_id, false, dist);
                }
            }
        });
    }

    /**
     * Inserts the point, takes its numeric id from the last path segment of the returned URI, and
     * moves the track's stop id, stop time and total distance to that point. A SQLiteException is
     * printed and reported as false.
     */
    private boolean insertLocation(Location loc, long trackId, boolean isWaypoint, double totalDistance) {
    	Uri res = null;
    	try {
            res = _provider_util.insertTrackPoint(loc, trackId, 0, 0, isWaypoint);
            int id = Integer.parseInt(res.getLastPathSegment());
            
            ContentValues values = new ContentValues();            
            values.put("stopid", id);
        	values.put("stoptime", System.currentTimeMillis());
        	values.put("totaldistance", totalDistance);        	
        	mContext.getContentResolver().update(TracksColumns.CONTENT_URI, values, "_id="+trackId, null);
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTimer();
        tryUnbindSensor();
    }

    private void tryBindTrackRecordingService() {
        Log.d(TAG, "tryBindTrackRecordingService");
        // The bind is delayed by one second. If onPause runs before then, the unbind below finds
        // nothing bound and its IllegalArgumentException is caught, and the bind is skipped; the
        // next onResume binds again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the bind when the fragment left the resumed state during the delay.
                if (!isResumed()) {
                    return;
                }
                Log.d("MyTracks", "MyTracks: Trying to bind to track recording service...");
                // Flags 0 means no BIND_AUTO_CREATE, so this only connects to a service that is
                // already running and never starts one.
                getActivity().bindService(
                        new Intent(getActivity(), TrackRecordingService.class),
                        serviceConnection, 0);
            }
        }, 1000);
    }
    
    /**
     * unbindService throws IllegalArgumentException when nothing is bound, which happens if the
     * delayed bind never ran; the exception is only logged.
     */
    private void tryUnbindTrackRecordingService() {
        Log.d("MyTracks", "MyTracks: Trying to unbind from track recording service...");

        try {
        	getActivity().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.d("MyTracks", "MyTracks: Tried unbinding, but service was not registered.", e);
        }
    }

    /**
     * Reports false when no service is bound or the remote call fails.
     */
    public boolean isRecording() {
        if (_track_recording_service == null) {
            return false;
        }
        
        try {
            return _track_recording_service.isRecording();
        } catch (RemoteException e) {
            Log.e("MyTracks", "MyTracks: Remote exception.", e);
        }
        
        return false;
    }
    
    /**
     * The sensor and the app-wide pause flag change even with no service bound; in that case the
     * local pause counters are reset instead. A second pause tap does nothing while _pause_now is
     * set. On resume, the pause length is added: pausing at 10:00:00 and resuming at 10:00:45 adds
     * 45000 ms.
     */
    void pauseRecord(boolean v) {
        if (v) {
        	tryUnbindSensor();
            MWApplication.setPauseRecord();
        } else {
        	startSensor();
            MWApplication.setResumeRecord();
        }


        if (_track_recording_service == null) {
            _pause_now = 0;
            _pause_time = 0;
            return;
        }
        
        if (v) {
            if (_pause_now == 0L) {
                _pause_now = System.currentTimeMillis();
                try {
                    _track_recording_service.pauseOn();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (_pause_now > 0L) {
            	try {
                    _track_recording_service.pauseOff();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                _pause_time += (System.currentTimeMillis() - _pause_now);
                _pause_now = 0L;
            }
        }
    }
    
    /**
     * Copies the service's pause start and total pause time so this fragment's counters match a
     * pause begun before it was created.
     */
    void restorePause() {
    	if (_track_recording_service != null) {
	    	try {
				_pause_now = _track_recording_service.getPauseStartTime();
				_pause_time = _track_recording_service.getPauseTotalTime();
			} catch (RemoteException e) {				
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Ends the track through the binder before unbinding and stopping the service, since the
     * binder is needed for that call. Then it clears the track id and pause counters and removes
     * the step listener.
     */
    private void stopRecording() {
    	MWApplication.sportPaused();
        if (_track_recording_service != null) {
            try {
                _track_recording_service.endCurrentTrack();
            } catch (RemoteException e) {
                Log.e("MyTracks", "Unable to stop recording.", e);
            }
        }
        
        tryUnbindTrackRecordingService();
        try {
        	getActivity().stopService(new Intent(getActivity(), TrackRecordingService.class));
        } catch (SecurityException e) {
            Log.e("MyTracks", "Encountered a security exception when trying to stop service.", e);
        }
        
        _track_recording_service = null;

        _recording_track_id = -1;
        _pause_now = 0;
        _pause_time = 0;

        tryUnbindSensor();
    }
    
    void stopWorkout() {
        // The id is kept before stopRecording sets _recording_track_id to -1; the track lookup and
        // the training record both need it.
        long trackId = _recording_track_id;
    	stopRecording();
        stopTimer();

        _sport_track = _provider_util.getTrack(trackId);

        if (_sport_track != null) {
            _tr_time_stamp = _sport_track.getCkTimeStamp();
            // Total time comes from the displayed clock, which leaves pauses out.
            _sport_track.setTotalTime(_total_sport_time);
        	// set log
	        _pref = ((WorkoutActivity)getActivity()).getPref();
	        if (_pref != null)
	            new ChangeStateRecLog(_pref, _sport_track.getCkTimeStamp(), 20).execute();   			
        }
        
        // 存到cache
    	_track_data.isIndoor = indoorRun;
        // Track data is stored with the indoor flag for use after this activity finishes.
        Consts.tempTrackData(_track_data);

        createTrainingRecord(trackId);
        
        Bundle bdl = new Bundle();
        bdl.putLong("view_trining_record_trainingid", _recording_training_id);
        bdl.putInt("view_training_record_workout_type", _workout_type);

    	Intent intent = new Intent(getActivity(), RecordEditActivity.class);;
    	intent.putExtras(bdl);
    	startActivity(intent);
    	// Finishing removes the workout screen, so going back from the record editor does not
    	// return to a stopped workout.
    	getActivity().finish();
    }

    /**
     * Runs only after more than 1 km and at least one step, and ignores strides of 5 m or more.
     * The new stride is 80% old and 20% measured: 0.75 m stored with 2000 m over 2500 steps (0.8
     * m) gives 0.76 m.
     */
    private void checkStride() {
        double distM = _tr._distance_km * 1000;
        if (distM > 1000 && stepCount > 0) {
            double realStride = distM / stepCount;
            if (realStride < 5) {  // 應該不會超過5公尺
                _pref.updateAverageStride((float) ((tempStride * 0.8) + (realStride * 0.2)));
            }
        }
    }

    /**
     * Builds and inserts the Training row only while _training is null, so a second call adds no
     * second row. The new row's id is read back with getLastTrainingId and used for the indoor
     * flag, the object and _recording_training_id.
     */
    void doCreateTraining(long _tr_id) {
    	if (_training == null) {
    		_training = new Training(0);
    		if (_tr_time_stamp > 0)
    			_training.setTrStatus(1);
    		else
    			_training.setTrStatus(0);
    	
    		_training.setWorkoutType(_tr._workout_type);
    		_training.setCondType(_tr._cond_type);
    		_training.setTimeDiff(Consts.getCurrentTimeDiff());
    		_training.setCadence(_tr.cadence);
    		_training.setDateTime(_tr._date_time_utc);
    		_training.setDistance(_tr._distance_km);
    		_training.setInterval(_tr._time_interval);
    		_training.setStatus(_tr._status);
    		_training.setWeather(_tr._weather);
    		_training.setPlace(_tr._place);
    		_training.setViewLevel(_pref.getUserPrivacy());
    		_training.setShoesId(_tr._shoed_id);
            _training.setDescription(_tr._description);
        		
                
    		// A negative id, such as -1 when no track was recording, leaves the training without a
    		// track id.
    		if (_tr_id >= 0)
    			_training.setTrackId(_tr_id);

            if (_tr._photos != null && _tr._photos.size() > 0) {
                _training.setPhotoItems(_tr._photos);
            }

    		_training.setTrTimeStamp(_tr_time_stamp);
    		// insert new record
    		_provider_util.insertTraining(_training);
            long trainingId = _provider_util.getLastTrainingId();
            if (_pref != null) {
                _pref.setTrainingIndoorStatus(trainingId, indoorRun);
            }
    		_training.setId(trainingId);
    		
    		_recording_training_id = _provider_util.getLastTrainingId();
        }
    }
    
    /**
     * Fills _tr from the finished track (type, goal kind, start time, seconds, rounded km and
     * photos), adds the average cadence and stride update when steps were counted, then inserts
     * the training. Without a track, photos and times are not set.
     */
    public void createTrainingRecord(long _tr_id) {
        if (_pref == null) {
        	FragmentActivity act = getActivity();
			if (act instanceof WorkoutActivity) {
				_pref = ((WorkoutActivity)act).getPref();
			}        	
        }

        if (_tr == null)
        	_tr = new TrainingRecord();
        
        if (_sport_track != null) {
        	_provider_util.getTrackPoints(_sport_track, -1);
            _tr._workout_type = _workout_type;
            _tr._cond_type = _pref.getWorkoutCondType();
        	_tr._date_time_utc = _sport_track.getStartTime();
        	// Milliseconds to whole seconds, for example 1200500 ms gives 1200 s.
        	_tr._time_interval = _sport_track.getTotalTime() / 1000;  // ms -> sec
        	// Metres to km rounded to two places: 5234 m gives 5.234, then 523.4 rounds to 523,
        	// giving 5.23.
        	_tr._distance_km = (double)Math.round(_sport_track.getTotalDistance() / 1000.0 * 100.0) / 100.0;

            for (int i = 0; i < workoutPic.size(); i++) {
                PhotoItem photoItem = new PhotoItem();
                photoItem.urlThumbnail = workoutPic.get(i);

                _tr.addPhoto(photoItem);
            }
        }

        if (_tr._time_interval > 0 && stepCount > 0) {
            // Average steps per minute over the whole workout: 3000 steps in 1200 s gives 150.
            int cadence = (int) ((stepCount * 60) / _tr._time_interval);
            _tr.cadence = cadence;
            checkStride();
        }
    	
        doCreateTraining(_tr_id);
    }

    /**
     * A negative id clears the selected track; otherwise the track is loaded and, when found,
     * drawn on the map.
     */
    public void setSelectedTrack(long trackId) {                        
        if (trackId < 0) {
        	_track_data._selected_track = null;
        } else {
        	_track_data._selected_track = _provider_util.getTrack(trackId);
            if (_track_data._selected_track != null) {
                uiShowTrack(_track_data._selected_track);
            }
        }                
    }
    
    /**
     * A track is drawn only when the map exists and the track has at least two locations.
     */
    public void uiShowTrack(Track track) {
    	if (track != null && _mygmap_frg != null &&
            track.getLocations().size() >= 2) {
    		_mygmap_frg.showTrack(track, false);
    	}
    }
    
    /**
     * Changes only the state field; no views are touched here.
     */
    void uiInPauseState() {
    	_w_state = Consts.WorkoutState.IN_PAUSE_STATE;
    }
    
    void uiInWorkoutState() {
    	_w_state = Consts.WorkoutState.IN_PAUSE_STATE;
    	_w_state = Consts.WorkoutState.IN_WORKOUT_STATE;
    }
    
    /**
     * Elapsed seconds since the track start, minus the service's total pause time, shown as
     * hh:mm:ss, so 3725 s shows 01:02:05. autoPause is called on every tick. Nothing happens until
     * _start_time is known.
     */
    void uiUpdateTime() {
    	if (_start_time > 0) {
    		long secs = (System.currentTimeMillis() - _start_time) / 1000;
    		
    		if (_track_recording_service != null) {    			
    			try {
                    _track_recording_service.autoPause();
					secs -= _track_recording_service.getPauseTotalTime() / 1000;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
    		} else {
    			Log.e(TAG, "_track_recording_service null!");
    		}
    		
    		// If the value drops, for example when the pause total grows, the clock holds its last
    		// value instead of going back.
    		if (_last_time_interval > secs)
    			secs = _last_time_interval;
			else
				_last_time_interval = secs;
    		
    		int ss = (int)(secs % 60);
    		int mm = (int)((secs / 60) % 60);
    		int hh = (int)(secs / 3600);
    		
    		final String args = String.format("%1$02d:%2$02d:%3$02d", hh, mm, ss);
    		time.setText(args);
    		mapTime.setText(args);

    		// Kept in milliseconds because stopWorkout stores it as the track's total time.
    		_total_sport_time = secs * 1000;

            int sportTime = (int) secs;
            updateSportTime(sportTime);

    		// Time goal progress uses whole minutes: 25 minutes of a 30 minute goal gives 25 * 100
    		// / 30 = 83%, capped at 100.
    		if (_wo_cond_type == 2) {
    			// goal progress in total minutes
		    	int percent = (int) ((secs / 60) * 100 / _wo_cond_val);
		    	if (percent > 100)
		    		percent = 100;
		    	goalBar.setProgress(percent);
				goalText.setText(String.format("%d%%", percent));
    		}
    	}    	
    }

    private void updateSportTime(int sportTime) {
	    if (Consts.heartbeatService != null) {
	        Consts.heartbeatService.updateSportTime(sportTime);
        }
    }
    
    /**
     * Columns requested from the tracks provider; uiUpdateInfo looks up each index it uses by
     * name.
     */
    private static final String[] PROJECTION_COLUMNS = new String[] {
		    "_id",
		    "starttime",
		    "totaltime",
		    "movingtime",
		    "totaldistance",
		    "avgspeed",
		    "avgmovingspeed",
		    "maxspeed",
		    "minelevation",
		    "maxelevation",
		    "elevationgain",
		    "mingrade",
		    "maxgrade",
		    "runtrackmode",
		    "lapcount",
		    "beacon1Lat",
		    "beacon1Lon",
		    "beacon2Lat",
		    "beacon2Lon"
	  	};

    /**
     * Main stats refresh, run on the UI handler. It reads the recording track's row, sets the
     * start time once, copies the beacons, shows distance and pace in the chosen unit, fills the
     * goal bar, tracks elevation gain and, at most every 15 seconds, starts a map track refresh.
     * The cursor is closed in the finally block on every path.
     */
    void uiUpdateInfo() {
        if (getActivity() == null) {
            return;
        }

        ContentResolver cResolver = getActivity().getContentResolver();
        if (cResolver == null) return;

        Cursor cursor = null;
        try {
            cursor = cResolver.query(
                    TracksColumns.CONTENT_URI,
                    PROJECTION_COLUMNS,
                    "_id=" + _recording_track_id, null,
                    "_id LIMIT 1");

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndexStartTime = cursor.getColumnIndexOrThrow("starttime");
                int columnIndexTotalDistance = cursor.getColumnIndexOrThrow("totaldistance");
                int columnIndexAvgSpeed = cursor.getColumnIndexOrThrow("avgspeed");
                int columnIndexLapCount = cursor.getColumnIndexOrThrow("lapcount");
                int columnIndexBeacon1Lat= cursor.getColumnIndexOrThrow("beacon1Lat");
                int columnIndexBeacon1Lon = cursor.getColumnIndexOrThrow("beacon1Lon");
                int columnIndexBeacon2Lat = cursor.getColumnIndexOrThrow("beacon2Lat");
                int columnIndexBeacon2Lon = cursor.getColumnIndexOrThrow("beacon2Lon");

                //set time
                if (_start_time <= 0) {
                	_start_time = cursor.getLong(columnIndexStartTime);
                	uiUpdateTime();
                }


                // Beacons are copied only when all four coordinates are present.
                if (_track_data._selected_track != null &&
                		!cursor.isNull(columnIndexBeacon1Lat) &&
                		!cursor.isNull(columnIndexBeacon1Lon) &&
                		!cursor.isNull(columnIndexBeacon2Lat) &&
                		!cursor.isNull(columnIndexBeacon2Lon)) {
                	_track_data._selected_track.setBeacon1(cursor.getInt(columnIndexBeacon1Lat), cursor.getInt(columnIndexBeacon1Lon));
                	_track_data._selected_track.setBeacon2(cursor.getInt(columnIndexBeacon2Lat), cursor.getInt(columnIndexBeacon2Lon));
                }

                boolean set_step = false;

                double dist = cursor.getFloat(columnIndexTotalDistance);
                dist = (dist / 1000);
                // Progress of 0.005 km (5 m) or more moves the distance mark and allows one
                // altitude sample further down.
                if ((dist - tempDist) > 0.005) {
                    // 間距5公尺再做更新
                    tempDist = dist;
                    set_step = true;
                }

                // spd starts as the track's average speed and is replaced by the last location's
                // speed when that is not zero.
                double avg_spd = cursor.getFloat(columnIndexAvgSpeed);
                double spd = cursor.getFloat(columnIndexAvgSpeed);  // current speed
                // Calories from km and weight: 0.825 per km per kg for type 6, 0.41 otherwise, so
                // 5 km at 60 kg running gives 247.5. It is worked out before any mile conversion,
                // so it always uses km.
                double cal = 0.825 * dist * _weight;  // calorie estimate
                if (_workout_type != 6) {
                	cal = 0.41 * dist * _weight;
                }
                
                Location loc = _provider_util.getLastLocation();
                if (loc != null && loc.getSpeed() != 0) {
                	spd = loc.getSpeed();  // current speed
                }

                // Converts to miles after the calorie estimate and the 5 m check, which both use
                // km.
                if (_distance_unit_type != 1) {
                	dist = (dist * 0.621371192);
                }
                
                // Two digits on each side of the point, so 3.456 shows as "03.46".
                DecimalFormat df = new DecimalFormat("00.00");
                final String args = df.format(dist);
                Log.e(TAG, "dist>> " + dist + ", cur_speed>> " + spd);

                if (dist == 0) {
                    spd = 0;
                }

                // speedTimes10 is the speed in km/h, or mph, times 10. For example, 3 m/s gives
                // 10.8 km/h, sent as 108.
                double speedTimes10 = (3600.0 * spd);
                if (_distance_unit_type == 1) {
                	speedTimes10 = speedTimes10 / 1000.0;
                } else {
                	// In miles, 3 m/s gives 6.71 mph, sent as about 67.
                	speedTimes10 = speedTimes10 / (1000.0 * 1.609344);	
                }
            	speedTimes10 = 10 * speedTimes10;

                distance.setText(args);
                mapDistance.setText(args);
                pace.setText(Consts.speedStringBySpeedMS(_distance_unit_type, _workout_type, spd, null));
                mapPace.setText(Consts.speedStringBySpeedMS(_distance_unit_type, _workout_type, spd, null));
                avgPace.setText(Consts.speedStringBySpeedMS(_distance_unit_type, _workout_type, avg_spd, null));
                mapAvgPace.setText(Consts.speedStringBySpeedMS(_distance_unit_type, _workout_type, avg_spd, null));

                // Sends the shown distance, the speed times 10, and the average speed still in
                // m/s.
                updateSportInfo(dist, speedTimes10, avg_spd);
                
                switch (_wo_cond_type) {
            	case 2:
        			break;
            			
            	// Distance goal: a stored 50 means 5.0 km; 2.5 km covered gives 50%, capped at
            	// 100.
            	case 3:  // 10 times
            		double distCond = _wo_cond_val / 10.0;  // _wo_cond_val is stored at 10 times
            		if (_distance_unit_type != 1) {
            			distCond = distCond * 0.621371192;
            		}
            		int percent = (int) ((dist / distCond) * 100);
            		if (percent > 100) {
            			percent = 100;
            		}
            		goalBar.setProgress(percent);
        			goalText.setText(String.format("%d%%", percent));
        			break;
            			
            	case 4:
            		// Calorie goal: 247.5 estimated against 300 gives 82%, capped at 100.
            		percent = (int) ((cal / (double)_wo_cond_val) * 100);
            		if (percent > 100) {
            			percent = 100;
            		}
            		goalBar.setProgress(percent);
        			goalText.setText(String.format("%d%%", percent));
        			break;       		
                }

                // Elevation is handled only after some distance is covered and when the last
                // location carries an altitude.
                if ((dist != 0) && loc != null && loc.hasAltitude()) {
                    double altitude = loc.getAltitude();

                    if (set_step) {
                        // The first sample only sets the reference, since 0 means no previous
                        // altitude.
                        if (tempAltitude != 0) {
                            double altitudeChange = altitude - tempAltitude;
                            if (altitudeChange > 0) {
                                ascentAdd += altitudeChange;
                            } else {
                                ascentSub += altitudeChange;
                            }
                        }

                        tempAltitude = altitude;
                    }

                    textViewEle.setText(String.format("%.1fm", altitude));
                    // Sends the last sampled altitude, not the current one, together with the
                    // total rise.
                    updateAltInfo(tempAltitude, ascentAdd);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Map redraws are limited to one TrMapTrackTask every 15 seconds, measured with
        // Time.toMillis.
        if (_track_data._selected_track != null) {
            //update track every 15 seconds
            Time time = new Time();
            time.setToNow();
            long this_time = time.toMillis(true);
            if (this_time - _last_update_track_time > 15000) {
                TrMapTrackTask showTask = new TrMapTrackTask(getActivity(), _provider_util, _track_data,
                							  _mygmap_frg, _stat_view);
                showTask.execute();
                _last_update_track_time = this_time;
            }
        }
    }

    /**
     * State handed to TrMapTrackTask and, on stop, to Consts.tempTrackData; in this class only
     * _selected_track, _is_lap_mode and isIndoor are set.
     */
    public class TrackData {
        public Track _selected_track;  // for all mode
        public long _last_seen_location_id = -1;  // for all mode
        public Location _last_loc = null;
    	public boolean _is_lap_mode = false; // for lap mode
    	public List<Long> _laps_time = new ArrayList<Long>(); // for lap mode
    	public List<Double> _laps_dist = new ArrayList<Double>(); // for lap mode
    	public double _total_distance = 0;
    	public double _last_lap_dist = 0;
    	public long _last_lap_time = 0;
        public boolean isIndoor = false;
    }

    /**
     * Forwards distance and speeds to the heartbeat service when one exists; otherwise the values
     * are dropped.
     */
    public void updateSportInfo(double distanceValue, double speedValue, double avgSpeedValue) {
        if (Consts.heartbeatService != null) {
            Consts.heartbeatService.updateSportInfo(distanceValue, speedValue, avgSpeedValue);
        }
    }

    /**
     * Forwards altitude and total rise the same way, dropping them when there is no heartbeat
     * service.
     */
    public void updateAltInfo(double altitudeValue, double ascent) {
        if (Consts.heartbeatService != null) {
            Consts.heartbeatService.updateAlt(altitudeValue, ascent);
        }
    }
}
