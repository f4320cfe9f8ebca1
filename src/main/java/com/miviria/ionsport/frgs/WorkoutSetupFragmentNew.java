/*
 * Android fragment where the user picks a workout kind and starts recording, while it shows GPS
 * signal quality, local weather and the state of paired sensors. A selection from the four tab
 * buttons, the view pager or the type bar passes through refreshCondition or uiUpdate. These write
 * the workout type and condition to MwPref and keep WorkoutSetupViewNew and the condition label in
 * step. The start button runs a chain of GPS, permission and tip checks, and PermissionReceiver
 * picks the chain up again when a permission result is broadcast; the chain ends by asking
 * MWMainActivity to show SPORT_PREVIEW. GdLocation fixes drive the GPS indicator and a single
 * weather lookup, and a 20-second runnable on the activity's UI handler marks the signal weak when
 * accuracy stops changing. Sensor broadcasts set connection flags that are merged into the stored
 * sensor list shown in the RecyclerView.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.miviria.ionsport.MWApplication;
import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.RecordEditActivity;
import com.miviria.ionsport.datas.ActivityMaterial;
import com.miviria.ionsport.datas.AdapterSensorStatus;
import com.miviria.ionsport.datas.AdsBoard;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.datas.PageAdapterWorkoutSetup;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.GetWeatherTask;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.frgs.utils.ShowAdsBoardTask;
import com.miviria.ionsport.frgs.utils.TaskResult;
import com.miviria.ionsport.services.WakefulBroadcastReceiverHr;
import com.miviria.ionsport.utils.UtilsMgr;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.locations.GdLocation;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.miviria.ionsport.views.ImageViews.BezelImageView;
import com.miviria.ionsport.views.PlatformWebView;
import com.miviria.ionsport.views.WorkoutSetupViewNew;
import com.miviria.ionsport.views.WorkoutTypeBarView;
import com.miviria.ionsport.views.WorkoutTypeBarView.EventType;
import com.miviria.ionsport.views.dlgs.SimpleDlg;

import java.util.ArrayList;

/**
 * Implements GdLocation.Event to receive fixes and GetWeatherTask.TaskCallback to receive the
 * weather lookup it starts; of those callbacks only onLocationChanged and onGetWeatherTaskFinish
 * do any work.
 */
public class WorkoutSetupFragmentNew extends MWFragment implements GdLocation.Event, GetWeatherTask.TaskCallback {
	private static final String TAG = WorkoutSetupFragmentNew.class.getSimpleName(); 
	
	private static final Boolean NEW_ADS = false; // 關閉小廣告功能.
	/**
	 * Colour scheme for every icon and text: 1 selects the _white icon resources and white text,
	 * any other value the _black ones. It stays 1 unless refreshMaterial reads a style from a
	 * current ActivityMaterial.
	 */
	private int materialStyle = 1;
	GdLocation _gd_location = null;
	/**
	 * One-shot flag: the first location fix clears it and starts the weather lookup, so later
	 * fixes only update the GPS indicator.
	 */
	private boolean isNeedLocation = true;
	private double firstLat, firstLng;
	/**
	 * Latest GPS accuracy in metres and the value seen at the previous 20-second check. Both start
	 * at -1, so if no GPS fix arrives before the first check they are equal and the indicator
	 * turns weak.
	 */
	private float gpsAccuracy = -1;
	private float prevGpsAccuracy = -1;
	/**
	 * Sport mode read from prefs in onCreateView; refreshBackground treats 1 as the bike
	 * background and anything else as the plain one.
	 */
	private int targetSportMode;
	/**
	 * The host activity's UI handler, taken in onAttach; it carries runGpsCheck, and when it is
	 * null the check is never scheduled.
	 */
	Handler handler;

	@Override
	public void msgDispatch(Message msg) {
	}

	/**
	 * Fixed identifier reported to MWFragment; msgDispatch above ignores every message.
	 */
	@Override
	public int msgId() {
		return 598057;
	}


	/**
	 * Reschedules itself every 20 seconds. When no new GPS accuracy has been recorded since the
	 * last run, or a fix repeated the exact same value, the indicator is forced to weak. Example:
	 * a fix at 12 m, then none for 20 s, compares 12 == 12 and sets status 3. onDetach removes it
	 * from the handler.
	 */
	private Runnable runGpsCheck = new Runnable() {
		@Override
		public void run() {
			if (gpsAccuracy == prevGpsAccuracy) {
				refreshGpsStatus(3);
			}
			prevGpsAccuracy = gpsAccuracy;
			handler.postDelayed(this, 20000);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		handler = ((MWMainActivity) activity).getUIHandler();
		if (handler != null)
			handler.postDelayed(runGpsCheck, 20000);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance; this fragment's onResume and onPause are forwarded
		// to it, so location updates follow the screen's visibility.
		_gd_location = new GdLocation(getActivity(), this);
	}

	private Context mContext;
	private RadioButton buttonRun, buttonHiking, buttonRide, buttonAddRecord;
	private RadioGroup radioGroupTypes;
	MwPref _pref;
	private PlatformWebView platformWebView;
	private ViewPager pager;
	private LinearLayout infoLayout, layoutWarning, humidityLayout, temperatureLayout, layoutPM25;
	private TextView temperature, humidity;
	private TextView gpsWarning;
	private ImageView imageViewWarning, imageViewTemperature, imageViewHumidity, imageViewPm25;
	private RelativeLayout layoutStart;
	private BezelImageView imageViewStart;
	private TextView startWorkout;
	private TextView pm25_status, pm25_value;
	private ImageView gpsImage;
	private LinearLayout gpsLayout;
	private TextView gpsStatus;
	private LinearLayout menuSettingLayout;
	TextView _cond_txt, _cond_txt_value;
	private Spinner spinnerRunType;
	private ImageView imageViewMusic, imageViewSetting;
	private LinearLayout layoutDivide1, layoutDivide2;
	private BezelImageView imageViewBackground;
	private LinearLayout layoutBottom, layoutBottomFrame;
	private TextView textViewTip;
	WorkoutSetupViewNew _workout_setup_view;
	LinearLayout menubar_view;
	WorkoutTypeBarView _workout_type_bar_view;
	private CheckBox checkBoxIndoor;
	private RecyclerView sensorList;
	private AdapterSensorStatus adapterSensorStatus;

	/**
	 * Set in initViews from Consts.isSupportStepCountSensor; while false the indoor checkbox is
	 * never shown or changed.
	 */
	private boolean isSupportStepCount = false;

	WorkoutTypeBarView.Event _menubar_evt = new WorkoutTypeBarView.Event() {

		@Override
		public void doAction(WorkoutTypeBarView.EventType type) {
			uiUpdate(type);
		}
	};

	/**
	 * Maps a stored workout type and condition type to the bar event that sets the starting state
	 * of the type bar and setup view. Only type 6 looks at the condition: (6,2) gives time run,
	 * (6,3) distance, (6,4) calories and any other condition basic run. Type 7 gives bike whatever
	 * the condition, and any other type, such as 12, falls back to basic run.
	 */
	public EventType woType2barType(int woType, int condType) {
		switch (woType) {
			case 6:
				switch (condType) {
					case 2:
						return EventType.CLICK_TIME_RUN;
					case 3:
						return EventType.CLICK_DIST_RUN;
					case 4:
						return EventType.CLICK_CALORIES_RUN;
					default:
						return EventType.CLICK_BASIC_RUN;
				}
			case 7:
				return EventType.CLICK_BIKE;
			default:
				return EventType.CLICK_BASIC_RUN;
		}

	}

	/**
	 * Applies a type-bar event. The five workout events store type and condition in prefs, switch
	 * the setup view and reload the condition label, and they show the setting row only for the
	 * three conditioned runs. Manual add instead runs the host's back handling and then opens
	 * RecordEditActivity. Any other event, such as NONE, changes nothing.
	 */
	void uiUpdate(WorkoutTypeBarView.EventType event) {
		switch(event) {
			case CLICK_BASIC_RUN:
				_pref.setGPSWorkoutTypeSelected(6);
				_pref.setWorkoutCondType(1);
				_workout_setup_view.changeType(EventType.CLICK_BASIC_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.GONE);
				break;
			case CLICK_DIST_RUN:
				_pref.setGPSWorkoutTypeSelected(6);
				_pref.setWorkoutCondType(3);
				_workout_setup_view.changeType(EventType.CLICK_DIST_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				break;
			case CLICK_TIME_RUN:
				_pref.setGPSWorkoutTypeSelected(6);
				_pref.setWorkoutCondType(2);
				_workout_setup_view.changeType(EventType.CLICK_TIME_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				break;
			case CLICK_CALORIES_RUN:
				_pref.setGPSWorkoutTypeSelected(6);
				_pref.setWorkoutCondType(4);
				_workout_setup_view.changeType(EventType.CLICK_CALORIES_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				break;
			case CLICK_BIKE:
				_pref.setGPSWorkoutTypeSelected(7);
				_pref.setWorkoutCondType(1);
				_workout_setup_view.changeType(EventType.CLICK_BIKE);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.GONE);
				break;
			case CLICK_MANUAL_ADD:
				((MWMainActivity)getActivity()).onBackPressed();
				startActivity(new Intent(getActivity(), RecordEditActivity.class));
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Prefs come from the host and must be set here, before onViewCreated, because initViews
		// reads and writes them throughout.
		_pref = ((MWMainActivity) getActivity()).getPref();
		targetSportMode = _pref.getUserSportMode();
		View vw = inflater.inflate(R.layout.frag_workout_setup_new, container, false);

		return vw;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		if(handler != null)
			handler.removeCallbacks(runGpsCheck);
	}

	//update condition menu
	//format
	//condition        //condition id
	//value            //value
	void uiUpdateSetting() {
		// Only a list of exactly three strings updates the labels: the first goes to the condition
		// name, the second to its value, and the third is unused here. A null list or any other
		// size keeps the old text.
		ArrayList<String> val = _workout_setup_view.infoStringList();
		if(val != null && val.size() == 3) {
			_cond_txt.setText(val.get(0));      //condition id
			_cond_txt_value.setText(val.get(1));    //value
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Order matters: findViews must fill every view field before initViews uses them.
		// initViews also registers the sensor receiver that onDestroyView unregisters.
		super.onViewCreated(view, savedInstanceState);
		findViews(view);
		initViews();
		checkHeartbeat();

	}


	/**
	 * Binds every view field once; all later methods assume these lookups found their views.
	 */
	private void findViews(View view) {
		radioGroupTypes = (RadioGroup) view.findViewById(R.id.fragWorkoutSetupNew_types);
		buttonRun = (RadioButton) view.findViewById(R.id.fragWorkoutSetupNew_typeRun);
		buttonHiking = (RadioButton) view.findViewById(R.id.fragWorkoutSetupNew_typeHiking);
		buttonRide = (RadioButton) view.findViewById(R.id.fragWorkoutSetupNew_typeRide);
		buttonAddRecord = (RadioButton) view.findViewById(R.id.fragWorkoutSetupNew_typeMore);
		platformWebView = view.findViewById(R.id.workoutSetupFrag_platformWebView);
		pager = view.findViewById(R.id.workoutSetupFrag_pager);
		infoLayout = view.findViewById(R.id.workoutSetupFrag_infoLayout);
		gpsWarning = view.findViewById(R.id.workoutSetupFrag_gpsWarning);
		imageViewWarning = view.findViewById(R.id.workoutSetupFrag_warning);
		layoutWarning = view.findViewById(R.id.workoutSetupFrag_warningFrame);
		humidityLayout = view.findViewById(R.id.fragWorkoutSetupNew_humidityLayout);
		humidity = view.findViewById(R.id.fragWorkoutSetupNew_humidity);
		temperatureLayout = view.findViewById(R.id.fragWorkoutSetupNew_temperatureLayout);
		temperature = view.findViewById(R.id.fragWorkoutSetupNew_temperature);
		layoutPM25 = view.findViewById(R.id.fragWorkoutSetupNew_pm25Layout);
		pm25_status = view.findViewById(R.id.fragWorkoutSetupNew_pm25Status);
		pm25_value = view.findViewById(R.id.fragWorkoutSetupNew_pm25Value);
		imageViewTemperature = view.findViewById(R.id.fragWorkoutSetupNew_temperatureImage);
		imageViewHumidity = view.findViewById(R.id.fragWorkoutSetupNew_humidityImage);
		imageViewPm25 = view.findViewById(R.id.fragWorkoutSetupNew_pm25Image);
		layoutStart = (RelativeLayout) view.findViewById(R.id.fragWorkoutSetupNew_start);
		imageViewStart = view.findViewById(R.id.fragWorkoutSetupNew_startFrame);
		startWorkout = view.findViewById(R.id.fragWorkoutSetupNew_startWorkout);
		gpsImage = view.findViewById(R.id.fragWorkoutSetupNew_gps);
		gpsLayout = view.findViewById(R.id.fragWorkoutSetupNew_gpsLayout);
		gpsStatus = view.findViewById(R.id.fragWorkoutSetupNew_gpsStatus);

		//layout selector
		menuSettingLayout = (LinearLayout) view.findViewById(R.id.workoutSetupFrag_mainSettingLayout);
		_cond_txt = view.findViewById(R.id.txt_mainset);
		_cond_txt_value = view.findViewById(R.id.value_mainset);

		menubar_view = view.findViewById(R.id.menubar_layout);
		spinnerRunType = view.findViewById(R.id.workoutSetupFrag_spinnerRunType);
		imageViewMusic = view.findViewById(R.id.workoutSetupFrag_music);
		imageViewSetting = view.findViewById(R.id.workoutSetupFrag_setting);
		layoutDivide1 = view.findViewById(R.id.fragWorkoutSetupNew_divide1);
		layoutDivide2 = view.findViewById(R.id.fragWorkoutSetupNew_divide2);
		imageViewBackground = view.findViewById(R.id.fragWorkoutSetupNew_activityBackground);
		layoutBottomFrame = view.findViewById(R.id.workoutSetupFrag_bottomFrame);
		textViewTip = view.findViewById(R.id.fragWorkoutSetupNew_activityTip);
		checkBoxIndoor = view.findViewById(R.id.workoutSetupFrag_indoor);
		sensorList = view.findViewById(R.id.workoutSetupFrag_sensors);
	}

	private void initViews() {
		// An empty StateListDrawable removes the radio circle, so each tab shows only the top
		// compound drawable that refreshViewStyle sets.
		buttonRun.setButtonDrawable(new StateListDrawable()); 
		buttonHiking.setButtonDrawable(new StateListDrawable()); 
		buttonRide.setButtonDrawable(new StateListDrawable());
		buttonAddRecord.setButtonDrawable(new StateListDrawable());

		// Must run before onResume, which registers the permission receiver and filter built here.
		initReceiver();
		isSupportStepCount = Consts.isSupportStepCountSensor(mContext);
		if(isSupportStepCount) { //機器支援才可設定室內跑者
			// The listener is detached before setChecked so that restoring the saved value does
			// not write it back through refreshIndoorStatus.
			checkBoxIndoor.setOnCheckedChangeListener(null); 
			checkBoxIndoor.setChecked(_pref.isIndoorRun());
			checkBoxIndoor.setVisibility(View.VISIBLE);
			checkBoxIndoor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					refreshIndoorStatus(isChecked);
				}
			});
		}

		// The tab listeners must exist before getActivityMaterial, whose style refresh clicks the
		// run button.
		initWorkoutTypeListener();
		platformWebView.setVisibility(View.GONE);
		if(NEW_ADS) {
			platformWebView.setVisibility(View.VISIBLE);
			showAdsBoard();
		}

		checkBrand();
		// The stored selection only sets the starting state of the type bar and setup view; a few
		// lines below, the prefs are reset to type 6 with condition 1.
		EventType curtype = woType2barType(_pref.getGPSWorkoutTypeSelected(),
				_pref.getWorkoutCondType());
		_workout_type_bar_view = new WorkoutTypeBarView(menubar_view, _menubar_evt, curtype);
		// The setup view must exist before any uiUpdate or refreshCondition call, since both call
		// changeType and infoStringList on it.
		_workout_setup_view = new WorkoutSetupViewNew(_pref, getActivity(), curtype);
		uiUpdate(curtype);

		//music
		imageViewMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareMusic();
			}
		});

		//temp sensor
		imageViewSetting.setOnClickListener(new View.OnClickListener() {
			// Asks the host for MORE_OPTION_NEW and then TEMP_SENSOR, in that order, with the same
			// flags.
			@Override
			public void onClick(View v) {
				((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.MORE_OPTION_NEW, true, true, null);
				((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.TEMP_SENSOR, true, true, null);
			}
		});

		menuSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting mode 1 is handed to the setup view before its dialog opens.
				invokeSettingDlg(1);
			}
		});

		humidity.setTypeface(UtilsMgr.getDinTf(mContext));
		temperature.setTypeface(UtilsMgr.getDinTf(mContext));
		gpsStatus.setTypeface(UtilsMgr.getDinTf(mContext));

		layoutStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Start chain, each step returning early on failure: GPS must be on, permission
				// group 2 must be granted, and for an indoor run on Android 10 or later group 108
				// too; then comes the location tip or startSport. PermissionReceiver resumes only
				// for codes 102 and 109, so a request for 2 or 108 needs another tap.
				if(_gd_location != null) {
					if(!_gd_location.isGPSEnable()) {
						_gd_location.createGpsDisabledAlert();
						return;
					}
				}

				//check permission here
				if(!UtilsMgr.checkPermissions(mContext, 2)) {
					UtilsMgr.requestPermissions(mContext, 2);
					return;
				}

				//check permission once more
				if(_pref.isIndoorRun() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (!UtilsMgr.checkPermissions(mContext, 108)) {
						UtilsMgr.requestPermissions(mContext, 108);
						return;
					}
				}

				// The location tip dialog appears until the stored tip count reaches 3. Only its
				// turnOn path raises the count, so cancelling leaves it as it was. Example: a
				// count of 2 shows the dialog, turnOn makes it 3, and later taps go straight to
				// startSport.
				int tip_maxcnt = 3;
				int tip_cnt = _pref.getTipCount();
				Log.e(TAG, "tipCount: "+tip_cnt);
				// 顯示位置說明
				if(tip_cnt < tip_maxcnt) {
					requestLocationPermission();
				} else {
					startSport();
				}
			}
		});

		// Page order must match refreshCondition positions 0 to 5: basic, distance, time,
		// calories, bike, manual add.
		ArrayList<Fragment> fragments = new ArrayList<>();
		fragments.add(WorkoutSetupTypeFragment.newInstance(R.drawable._ic_workout_setup_run, R.string.basic_run));
		fragments.add(WorkoutSetupTypeFragment.newInstance(R.drawable._ic_workout_setup_distance_run, R.string.distance_run));
		fragments.add(WorkoutSetupTypeFragment.newInstance(R.drawable._ic_workout_setup_time_run, R.string.time_run));
		fragments.add(WorkoutSetupTypeFragment.newInstance(R.drawable._ic_workout_setup_calorie_run, R.string.calorie_run));
		fragments.add(WorkoutSetupTypeFragment.newInstance(R.drawable._ic_workout_setup_bike, R.string.bike));
		fragments.add(WorkoutSetupTypeFragment.newInstance(R.drawable._ic_workout_setup_manual, R.string.add_record_manual));
		pager.setAdapter(new PageAdapterWorkoutSetup(getChildFragmentManager(), fragments));
		// Whatever was stored, the screen opens on basic run with no condition, matching the
		// pager's first page.
		_pref.setGPSWorkoutTypeSelected(6);		//預設跑步
		_pref.setWorkoutCondType(1);		//預設沒有條件;
		_workout_setup_view.changeType(EventType.CLICK_BASIC_RUN);
		uiUpdateSetting();
		menuSettingLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
		layoutStart.setVisibility(View.VISIBLE);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Swiping applies the page position through refreshCondition, the same path the
				// tab buttons use.
				refreshCondition(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Ends in refreshViewStyle, which clicks the run button and so applies refreshCondition(0)
		// a second time.
		getActivityMaterial();
		initSensorList();
		// Fills the list with the stored sensors, each marked disconnected until a sensor
		// broadcast sets its flag.
		refreshConnectSensors(false);
	}


	/**
	 * The adapter starts empty; refreshSensors later passes it the stored list.
	 */
	private void initSensorList() {
		sensorList.setHasFixedSize(true);
		adapterSensorStatus = new AdapterSensorStatus(mContext, new ArrayList<MWBleDevice>());
		sensorList.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
		sensorList.setAdapter(adapterSensorStatus);
	}

	private void refreshSensors(ArrayList<MWBleDevice> list) {
		// Skips the update while initSensorList has not yet created the adapter.
		if (adapterSensorStatus != null) {
			adapterSensorStatus.add(list, true);
		}
	}

	/**
	 * Rebuilds each stored sensor's connection state from the connect flags. Every entry is first
	 * marked disconnected, then types 1, 2, 3, 4 and 6 are marked connected when their flag is
	 * set, and any other type stays disconnected. Example: after only UPDATE_HEART_BEAT, a type-1
	 * sensor comes out true and a type-4 one false. An empty stored list leaves the adapter
	 * untouched.
	 */
	private void refreshConnectSensors(boolean backLater) {
		ArrayList<MWBleDevice> sensorList = _pref.getTempSensors();
		if(sensorList.size() > 0) {
			for(MWBleDevice ble:sensorList) {
				ble.setConnectStatus(false);
				switch (ble.getSensorType()) {
					case 1:
						if(connectHr) {
							ble.setConnectStatus(true);
						}
						break;
					case 2:
						if(connectCadence) {
							ble.setConnectStatus(true);
						}
						break;
					case 3:
						if(connectVr) {
							ble.setConnectStatus(true);
						}
						break;
					case 4:
						if(connectSpeed) {
							ble.setConnectStatus(true);
						}
						break;
					case 6:
						if(connectPower) {
							ble.setConnectStatus(true);
						}
						break;
				}
			}
			//refresh sensorList
			refreshSensors(sensorList);
		}

		// With backLater set, the flag that gates refreshSensorLater's delayed refresh is raised
		// again after this refresh ran.
		if(backLater)
			refreshFlag = true;
	}

	private void requestLocationPermission() {
		// Shows the location tip dialog. Only turnOn counts the tip and continues to startSport;
		// cancel ends the start chain.
		FragmentTransaction transaction = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
		DialogFragmentRequestLocation fragment = new DialogFragmentRequestLocation();
		fragment.setupLocationListener(new DialogFragmentRequestLocation.LocationListener() {
			@Override
			public void turnOn() {
				_pref.addTipCount();
				startSport();
			}

			@Override
			public void cancel() {

			}
		});
		fragment.show(transaction, TAG);
	}

	private void startSport() {
		// Without group 102 it requests it and returns, and PermissionReceiver continues once the
		// grant broadcast for 102 arrives. With 102 granted, a missing 109 leads to the
		// settings-or-start dialog instead of an immediate start.
		if(!UtilsMgr.checkPermissions(mContext, 102)) {
			UtilsMgr.requestPermissions(mContext, 102);
			return;
		}

		// 背景定位檢查
		if(!UtilsMgr.checkPermissions(mContext, 109)) {
			showBackgroundLocationTip(false);
		} else {
			startSportNow();
		}
	}

	private void startSportNow() {
		// Logs the start event and asks the host to show SPORT_PREVIEW. If the host is not
		// MWMainActivity, only the event is logged.
		logFbEvent();
		FragmentActivity activity = getActivity();
		if(activity instanceof MWMainActivity)
			((MWMainActivity)activity).replaceFragment(FragUtils.FragID.SPORT_PREVIEW, false, true, null);
	}

	private void logFbEvent() {
		// Sends a StartTrial app event whose wtype parameter is the selected workout type as text,
		// for example "6" for the default selection.
		int workoutType = _pref.getGPSWorkoutTypeSelected();
		String extraType = String.valueOf(workoutType);

		Bundle params = new Bundle();
		params.putString("wtype", extraType);
		AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
		logger.logEvent("StartTrial", params);
	}

	private void refreshIndoorStatus(boolean isIndoor) {
		// Only stores the choice; the start button's extra permission check for indoor runs reads
		// it back from prefs.
		_pref.setIndoorRun(isIndoor);
	}

	private void refreshGpsWarning() {
		// Toggles the stored flag and shows the state for the old value. An old false expands the
		// warning, with text visible, the cross icon and a tinted background. An old true
		// collapses it to the bare warning icon. checkBrand derives the initial state from the
		// same flag.
		boolean isGPSWarningShow = _pref.gpsWarningShow();
		_pref.setGpsWarningShow(!isGPSWarningShow);
		gpsWarning.setVisibility(View.VISIBLE);
		imageViewWarning.setImageResource(R.drawable.ic_cross);
		layoutWarning.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_color_black_alpha_tip));
		if(isGPSWarningShow) {
			gpsWarning.setVisibility(View.INVISIBLE);
			imageViewWarning.setImageResource(R.drawable.warning);
			layoutWarning.setBackgroundDrawable(null);
		}
	}

	private void initDefault() {
		// Default look: the background comes from targetSportMode, then icons and colours follow
		// the current materialStyle.
		refreshBackground(targetSportMode);
		refreshViewStyle();
	}

	private void refreshBackground(int mode) {
		// Picks one of four backgrounds: mode 1 uses the _bike image and any other mode the plain
		// one, each in its _dark form for style 1 and its _light form otherwise.
		int defaultBitmap = 0;
		if(mode == 1) {
			defaultBitmap = materialStyle == 1 ? R.drawable.bg_workout_default_dark_bike : R.drawable.bg_workout_default_light_bike;
		} else {
			defaultBitmap = materialStyle == 1 ? R.drawable.bg_workout_default_dark : R.drawable.bg_workout_default_light;
		}

		imageViewBackground.setImageResource(defaultBitmap);
	}

	private void getActivityMaterial() {
		initDefault();
	}
	
	private void refreshMaterial(ArrayList<ActivityMaterial> list) {
		// Applies the first ActivityMaterial if it has not ended. A current entry sets
		// materialStyle, replaces the tip and start texts when they are non-empty, restyles the
		// views and then loads its background images over them. An expired first entry, or a null
		// or empty list, clears the stored material and falls back to the defaults.
		if(list != null && list.size() > 0) {
			_pref.tempActivityMaterial(list);
			ActivityMaterial material = list.get(0);
			// dateEnd is compared in seconds: with a current time of 999,500 ms the right side is
			// 999, so a dateEnd of 1000 still counts as current.
			if(material.getDateEnd() >= System.currentTimeMillis() / 1000) {
				materialStyle = material.getStyle();
				String backgroundPath = material.getBackgroundPath();
				String message = material.getMessage();
				if(!(TextUtils.isEmpty(message) || message == "")) {
					textViewTip.setText(message);
				}
				String bottomText = material.getBottomText();
				if(!(TextUtils.isEmpty(bottomText) || bottomText == "")) {
					startWorkout.setText(bottomText);
				}
				String backgroundPathBottom = material.getBackgroundPathBottom();

				// Restyling comes before the image loads because the run click inside
				// refreshViewStyle sets a built-in background, which the downloaded image then has
				// to replace.
				refreshViewStyle();
				if(!TextUtils.isEmpty(backgroundPath)) {
					UtilsMgr.getImageLoader(mContext).displayImage(backgroundPath, imageViewBackground, UtilsMgr.getDisplayOptions(), null);
				}
				if(!TextUtils.isEmpty(backgroundPathBottom)) {
					UtilsMgr.getImageLoader(mContext).displayImage(backgroundPathBottom, imageViewStart, UtilsMgr.getDisplayOptions(), null);
				}
			} else {
				_pref.tempActivityMaterial(null); // 過期的用不到
				initDefault();
			}
		} else {
			_pref.tempActivityMaterial(null); // 沒有的時候不能記錄.
			initDefault();
		}
	}

	private void refreshViewStyle() {
		// Recolours every icon, tab drawable and text for materialStyle, then resets the GPS
		// indicator and selects the run tab.
		int defaultColor = materialStyle == 1 ? Color.WHITE : Color.BLACK;
		if(materialStyle != 1) {
			imageViewMusic.setImageResource(R.drawable.ic_music_black);
			imageViewSetting.setImageResource(R.drawable.ic_setting_black);
			imageViewTemperature.setImageResource(R.drawable.ic_temperature_black);
			imageViewHumidity.setImageResource(R.drawable.ic_humidity_black);
			imageViewPm25.setImageResource(R.drawable.ic_pm25_black);
			buttonRun.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_running_default_black, 0, 0);
			buttonHiking.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_hiking_default_black, 0, 0);
			buttonRide.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_biking_default_black, 0, 0);
			buttonAddRecord.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_add_record_black, 0, 0);
		} else {
			imageViewMusic.setImageResource(R.drawable.ic_music_white);
			imageViewSetting.setImageResource(R.drawable.ic_setting_white);
			imageViewTemperature.setImageResource(R.drawable.ic_temperature_white);
			imageViewHumidity.setImageResource(R.drawable.ic_humidity_white);
			imageViewPm25.setImageResource(R.drawable.ic_pm25_white);
			buttonRun.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_running_default_white, 0, 0);
			buttonHiking.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_hiking_default_white, 0, 0);
			buttonRide.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_biking_default_white, 0, 0);
			buttonAddRecord.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_add_record_white, 0, 0);
		}
		textViewTip.setTextColor(defaultColor);
		layoutDivide1.setBackgroundColor(defaultColor);
		layoutDivide2.setBackgroundColor(defaultColor);
		_cond_txt.setTextColor(defaultColor);
		_cond_txt_value.setTextColor(defaultColor);
		temperature.setTextColor(defaultColor);
		humidity.setTextColor(defaultColor);
		pm25_status.setTextColor(defaultColor);
		pm25_value.setTextColor(defaultColor);	
		gpsWarning.setTextColor(defaultColor);
		startWorkout.setTextColor(defaultColor);
		gpsStatus.setTextColor(defaultColor);
		// The indicator starts again at weak until the next GPS fix sets a level.
		refreshGpsStatus(3);
		// Clicking the run button runs its listener. The style refresh therefore ends with the run
		// tab highlighted and the basic-run defaults saved, as on the pager's first page, and
		// the saved indoor choice kept.
		buttonRun.performClick(); // 刷新UI
	}
	
	/**
	 * Each tab highlights itself, applies a refreshCondition position and sets the background. Run
	 * uses position 0, hiking uses 6 after resetting the run-type spinner, ride uses 4 with the
	 * bike background, and add record opens the record editor without touching prefs. Because the
	 * run click ends refreshViewStyle, the background left after initDefault is the mode-0 image.
	 */
	private void initWorkoutTypeListener() {
		buttonRun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshButtonCheckStatus(buttonRun);
				refreshCondition(0);
				refreshBackground(0);
			}
		});

		buttonHiking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshButtonCheckStatus(buttonHiking);
				spinnerRunType.setSelection(0);
				refreshCondition(6);
				refreshBackground(0);
			}
		});

		buttonRide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshButtonCheckStatus(buttonRide);
				refreshCondition(4);
				refreshBackground(1);
			}
		});

		buttonAddRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshButtonCheckStatus(buttonAddRecord);
				addRecord();
			}
		});
	}
	
	private void refreshButtonCheckStatus(RadioButton rb) {
		// Resets all four tabs to the default text colour and a transparent background, then
		// inverts the chosen one. For styles other than 1 it gets a black background with white
		// text; for style 1, white with black text.
		int defaultColor = materialStyle == 1 ? Color.WHITE : Color.BLACK;
		buttonRun.setTextColor(defaultColor);
		buttonHiking.setTextColor(defaultColor);
		buttonRide.setTextColor(defaultColor);
		buttonAddRecord.setTextColor(defaultColor);

		Drawable dr = mContext.getResources().getDrawable(R.drawable.selector_color_transparent);
		buttonRun.setBackgroundDrawable(dr);
		buttonHiking.setBackgroundDrawable(dr);
		buttonRide.setBackgroundDrawable(dr);
		buttonAddRecord.setBackgroundDrawable(dr);

		if(materialStyle != 1) {
			rb.setTextColor(Color.WHITE);
			rb.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_color_black));
		} else {
			rb.setTextColor(Color.BLACK);
			rb.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_color_white));
		}
	}
	
	private void refreshCondition(int pos) {
		// Applies a page or tab position. Positions 0 to 4 store workout type and condition,
		// switch the setup view and refresh the label, and the setting row shows for 1 to 3 and
		// for 6. Position 5 hides the setting row, info area and start button without changing
		// prefs. Position 6 stores type 12 with view type NONE. Any other position only runs the
		// indoor check below.
		switch (pos) {
			case 0:
				_pref.setGPSWorkoutTypeSelected(6);		//預設跑步
				_pref.setWorkoutCondType(1);		//預設沒有條件;
				_workout_setup_view.changeType(EventType.CLICK_BASIC_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.VISIBLE);
				layoutStart.setVisibility(View.VISIBLE);
				break;
			case 1:
				_pref.setGPSWorkoutTypeSelected(6);		//走路跑步
				_pref.setWorkoutCondType(3);
				_workout_setup_view.changeType(EventType.CLICK_DIST_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
				layoutStart.setVisibility(View.VISIBLE);
				break;
			case 2:
				_pref.setGPSWorkoutTypeSelected(6);		//走路跑步
				_pref.setWorkoutCondType(2);
				_workout_setup_view.changeType(EventType.CLICK_TIME_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
				layoutStart.setVisibility(View.VISIBLE);
				break;
			case 3:
				_pref.setGPSWorkoutTypeSelected(6);		//走路跑步
				_pref.setWorkoutCondType(4);
				_workout_setup_view.changeType(EventType.CLICK_CALORIES_RUN);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
				layoutStart.setVisibility(View.VISIBLE);
				break;
			case 4:
				/**
				 * 單車第一種選項;
				 */
				_pref.setGPSWorkoutTypeSelected(7);
				_pref.setWorkoutCondType(1);		//沒有條件
				_workout_setup_view.changeType(EventType.CLICK_BIKE);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.VISIBLE);
				layoutStart.setVisibility(View.VISIBLE);
				break;
			case 5:
				menuSettingLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				layoutStart.setVisibility(View.GONE);
				break;
			case 6:
				_pref.setGPSWorkoutTypeSelected(12);
				_pref.setWorkoutCondType(1);		//沒有條件
				_workout_setup_view.changeType(EventType.NONE);
				uiUpdateSetting();
				menuSettingLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
				layoutStart.setVisibility(View.VISIBLE);
				break;
		}
		// Indoor is offered only at positions 0 and 6. Elsewhere, unchecking the box fires its
		// listener, so prefs also record a non-indoor run.
		if(isSupportStepCount) {
			if(pos == 0 || pos == 6) { //跑步或登山時可設定室內跑者
				checkBoxIndoor.setVisibility(View.VISIBLE);
			} else {
				checkBoxIndoor.setChecked(false);
				checkBoxIndoor.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void prepareMusic() {
		// 透過反射取得音樂播放器的Intent action
		try {
			Class mediaClass = MediaStore.class;
			String action = (String)mediaClass.getDeclaredField("INTENT_ACTION_MUSIC_PLAYER").get(null);
			Intent intent = new Intent(action);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addRecord() {
		// Opens the record editor directly, unlike the type bar's manual add, which first runs the
		// host's back handling.
		startActivity(new Intent(mContext, RecordEditActivity.class));
	}
	
	private void checkBrand() {
		// Shows a brand-specific GPS note for htc, Xiaomi, samsung and oppo; oppo gets a separate
		// text from Android 8.0 on. The first three brands must match case exactly, while oppo is
		// compared in lower case, and other brands keep the row hidden. The stored flag decides
		// whether the note opens expanded or as a bare icon, and tapping the icon toggles it
		// through refreshGpsWarning.
		layoutWarning.setVisibility(View.GONE);
		int warningRes = 0;
		if(Build.BRAND.equals("htc")) {
			warningRes = R.string.gps_htc_warning;
		}
		if(Build.BRAND.equals("Xiaomi")) {
			warningRes = R.string.gps_xiaomi_warning;
		}
		if(Build.BRAND.equals("samsung")) {
			warningRes = R.string.gps_samsung_warning;
		}
		if(Build.BRAND.toLowerCase().equals("oppo")) {
			warningRes = R.string.gps_oppo_warning;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				warningRes = R.string.gps_oppo_warning_81;
			}
		}
		if(warningRes != 0) {
			gpsWarning.setText(getString(warningRes));
			gpsWarning.setVisibility(View.VISIBLE);
			imageViewWarning.setImageResource(R.drawable.ic_cross);
			layoutWarning.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_color_black_alpha_tip));
			if(!_pref.gpsWarningShow()) {
				gpsWarning.setVisibility(View.INVISIBLE);
				imageViewWarning.setImageResource(R.drawable.warning);
				layoutWarning.setBackgroundDrawable(null);
			}
			layoutWarning.setVisibility(View.VISIBLE);
			imageViewWarning.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshGpsWarning();
				}
			});
		}
	}
	
	private void showAdsBoard() {
		// Loads the board tagged ads_on_workout in a background task; on success the web view is
		// filled, and on failure it is hidden. Called only when NEW_ADS is on.
		ShowAdsBoardTask task = new ShowAdsBoardTask(mContext, "ads_on_workout");
		task.setTaskCallback(new ShowAdsBoardTask.TaskCallback() {
			@Override
			public void onFinish(boolean result, AdsBoard adsBoard) {
				if(result) {
					platformWebView.refreshWebView(adsBoard);
				} else {
					platformWebView.setVisibility(View.GONE);
				}
			}
		});
		task.execute();
	}
	void invokeSettingDlg(int setting_mode) {
		// Opens the condition dialog after removing any dialog with the same tag, so only one is
		// shown. OK commits the edited value through updateCondVal before the label refresh, and
		// dismissing without OK still refreshes the label. Mode 4 keeps the dialog from changing
		// size.
		_workout_setup_view.setSettingMode(setting_mode);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("simple_dlg_tag");
		if (prev != null) {
			ft.remove(prev);
		}
		//popup dlg
		ft.addToBackStack(null);
		SimpleDlg dlg = new SimpleDlg(getActivity());
		if (setting_mode == 4)
			dlg.setChangeSize(false);
		dlg.setTitle(R.string.setting);
		dlg.setView(_workout_setup_view.getView());
		dlg.setOnOkClick(new SimpleDlg.onOKClick() {
			@Override
			public void okClick(View ok) {
				_workout_setup_view.updateCondVal();
				uiUpdateSetting();
			}
		});
		dlg.setOnDismiss(new SimpleDlg.onDismiss() {
			@Override
			public void onDismiss() {
				uiUpdateSetting();
			}
		});
		dlg.show(ft, "simple_dlg_tag");
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The sensor receiver registered with the view in initReceiver goes with it.
		getActivity().unregisterReceiver(getReceiver());
	}
	
	@Override
	public void onResume() {
		// Location updates, the host's fragment registry and the permission receiver are attached
		// only while resumed, and onPause undoes all three. The receiver and its filter come from
		// initReceiver, which ran earlier in onViewCreated.
		super.onResume();

		if (_gd_location != null) {
			_gd_location.onResume();
		}
		((MWMainActivity) getActivity()).addFrag(this);
		registerPermissionReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (_gd_location != null) {
			_gd_location.onPause();
		}
		unregisterPermissionReceiver();
		((MWMainActivity) getActivity()).removeFrag(this);
	}
	
	private void refreshGpsStatus(int status) {
		// Sets icon and text for a signal level: 1 strong, 2 okay and anything else weak. Each
		// icon comes from the black or the white set according to materialStyle.
		int msgId = 0;
		switch(status) {
		case 1:
			if(materialStyle != 1) {
				gpsImage.setImageResource(R.drawable.ic_signal_strong_black);
			} else {
				gpsImage.setImageResource(R.drawable.ic_signal_strong_white);
			}
			msgId = R.string.item_gps_strong;
			break;
		case 2:
			if(materialStyle != 1) {
				gpsImage.setImageResource(R.drawable.ic_signal_normal_black);
			} else {
				gpsImage.setImageResource(R.drawable.ic_signal_normal_white);
			}
			msgId = R.string.item_gps_okay;
			break;
		default:
			if(materialStyle != 1) {
				gpsImage.setImageResource(R.drawable.ic_signal_weak_black);
			} else {
				gpsImage.setImageResource(R.drawable.ic_signal_weak_white);
			}
			msgId = R.string.item_gps_weak;
			break;
		}
		gpsStatus.setText(mContext.getString(msgId));
	}
	
	@Override
	public void onLocationChanged(int type, Location location) {
		// The first fix from any provider starts the weather lookup with its coordinates. Only
		// GPS-provider fixes update the accuracy and the indicator. Example: 42 m is strong, 120 m
		// okay and 450 m weak.
		if(isNeedLocation) {
			isNeedLocation = false;
			firstLat = location.getLatitude();
			firstLng = location.getLongitude();
			GetWeatherTask task = new GetWeatherTask(mContext, firstLat, firstLng);
			task.hook(this);
			task.execute(new Void[] {});
		}
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			gpsAccuracy = location.getAccuracy();
			if (gpsAccuracy <= 50) {
				refreshGpsStatus(1);
			} else if (gpsAccuracy <= 300) {
				refreshGpsStatus(2);
			} else {
				refreshGpsStatus(3);
			}
		}
	}
	
	@Override
	public void onGetWeatherTaskFinish(TaskResult result, String weather, String humidityStr, String temperatureStr, String air) {
		// Fills only the fields the task returned as non-empty; a non-OK result leaves every row
		// as it was. The air value must be numeric text, or parseInt throws NumberFormatException.
		// Levels: 1 to 35 good, 36 to 53 normal, 54 to 70 bad, above 70 dangerous; 0 or below
		// leaves the row unchanged. Example: "40" shows normal with "(40)".
		if(result == TaskResult.OK) {
			if(!TextUtils.isEmpty(humidityStr)) {
				humidityLayout.setVisibility(View.VISIBLE);
				humidity.setText(humidityStr);
			}
			if(!TextUtils.isEmpty(temperatureStr)) {
				temperatureLayout.setVisibility(View.VISIBLE);
				temperature.setText(temperatureStr+ "°C");
			}
			if(!TextUtils.isEmpty(air)) {
				int value = Integer.parseInt(air);
				if(value > 0) {
					int msgId = R.string.item_air_quality_good;
					if(value > 35) {
						msgId = R.string.item_air_quality_normal;
					}
					if(value > 53) {
						msgId = R.string.item_air_quality_bad;
					}
					if(value > 70) {
						msgId = R.string.item_air_quality_dangerous;
					}
					layoutPM25.setVisibility(View.VISIBLE);
					pm25_status.setText(mContext.getString(msgId));
					pm25_value.setText(String.format("(%s)", air));
				}
			}
		}
	}
	
	/**
	 * The remaining GdLocation events have empty bodies on this screen.
	 */
	@Override
	public void onGPSStatusEvent(int gpsStatus) {}
	@Override
	public void onProviderDisabled(int gps_provider) {}
	@Override
	public void onProviderEnabled(int gps_provider) {}
	@Override
	public void onStatusChanged(int gps_provider, int status, Bundle bundle) {}


	private PermissionReceiver permissionReceiver;
	private IntentFilter intentFilterPermission;
	private void checkHeartbeat() {
		// From Android 11 on (SDK above Q), it stops with a toast when group 109, the one
		// startSport checks for background location, is missing. Otherwise, when Consts holds no
		// heartbeat service, it marks sport as resumed and posts a broadcast to
		// WakefulBroadcastReceiverHr.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			if(!UtilsMgr.checkPermissions(mContext, 109)) {
				Toast.makeText(mContext, "請先取得背景位置權限", Toast.LENGTH_LONG).show();
				return;
			}
		}

		//check if heartbeat is open
		if(Consts.heartbeatService == null) {
			Log.e(TAG, ">> WakefulBroadcastReceiverHr");
			MWApplication.sportResumed();
			final Intent intent = new Intent(mContext, WakefulBroadcastReceiverHr.class);
			// A fresh main-looper handler, separate from the activity's UI handler field.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				mContext.sendBroadcast(intent);
			});
		}
	}

	private void initReceiver() {
		// Builds both receivers' filters. The permission filter is kept for onResume, while the
		// sensor receiver is registered on the activity at once for heart rate, speed, cadence,
		// power, DEBUG_CMD1 and disconnect actions.
		Log.e(TAG, "initReceiver");
		intentFilterPermission = new IntentFilter();
		intentFilterPermission.addAction("BC_ACTION_PERMISSION");
		permissionReceiver = new PermissionReceiver();

		final IntentFilter mIntentFilter = new IntentFilter("UPDATE_HEART_BEAT");
		mIntentFilter.addAction("UPDATE_SPEED");
		mIntentFilter.addAction("UPDATE_CADENCE");
		mIntentFilter.addAction("UPDATE_CYCLING_POWER");

		mIntentFilter.addAction("SOMETHING_DISCONNECTED");
		mIntentFilter.addAction("DEBUG_CMD1");
		getActivity().registerReceiver(getReceiver(), mIntentFilter);

	}

	private SensorReceiver sensorReceiver = null;
	/**
	 * Creates the receiver lazily, so registration in initReceiver and removal in onDestroyView
	 * act on the same object.
	 */
	private SensorReceiver getReceiver() {
		if(sensorReceiver == null) {
			sensorReceiver = new SensorReceiver();
		}
		return sensorReceiver;
	}

	/**
	 * Connection flags set by SensorReceiver and read by refreshConnectSensors. Each goes true on
	 * its update broadcast, and all five drop to false on any disconnect.
	 */
	boolean connectHr = false;
	boolean connectCadence = false;
	boolean connectPower = false;
	boolean connectSpeed = false;
	boolean connectVr = false;
	/**
	 * Redraws the list 2 seconds after a disconnect, on the main looper, only while refreshFlag is
	 * set. The flag is cleared before the refresh, and refreshConnectSensors(true) raises it
	 * again.
	 */
	private void refreshSensorLater() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(refreshFlag) {
					refreshFlag = false;
					refreshConnectSensors(true);
				}
			}
		}, 2000);
	}

	/**
	 * Starts true so that the first delayed refresh runs.
	 */
	boolean refreshFlag = true;
	/**
	 * Each update action sets its flag and redraws the list at once; DEBUG_CMD1 drives the type-3
	 * flag. A disconnect clears every flag and waits 2 seconds before redrawing.
	 */
	public class SensorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(intent.getAction().equals("UPDATE_HEART_BEAT")) {
				connectHr = true;
				refreshConnectSensors(false);
			} else if(intent.getAction().equals("UPDATE_SPEED")) {
				connectSpeed = true;
				refreshConnectSensors(false);
			} else if(intent.getAction().equals("UPDATE_CADENCE")) {
				connectCadence = true;
				refreshConnectSensors(false);
			} else if(intent.getAction().equals("UPDATE_CYCLING_POWER")) {
				connectPower = true;
				refreshConnectSensors(false);
			} else if(intent.getAction().equals("DEBUG_CMD1")) {
				connectVr = true;
				refreshConnectSensors(false);
			} else if(intent.getAction().equals("SOMETHING_DISCONNECTED")) {
				connectHr = false;
				connectCadence = false;
				connectPower = false;
				connectSpeed = false;
				connectVr = false;
				refreshSensorLater();
			}
		}
	}

	private void showBackgroundLocationTip(boolean isNeeded) {
		// With isNeeded, it explains the permission choice and requests group 109 once the message
		// is read. Otherwise it offers a choice between this app's settings page and starting
		// without that permission.
		if(isNeeded) {
			FragmentTransaction transaction = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
			DialogFragmentMessage fragment = new DialogFragmentMessage();
			fragment.setDisplayContent("確保紀錄功能正常運作，位置權限請選擇'一律允許'");
			fragment.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
				@Override
				public void messageReadDone() {
					UtilsMgr.requestPermissions(mContext, 109);
				}
			});
			fragment.show(transaction, TAG);
		} else {
			FragmentTransaction transaction = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
			SimpleConfirmDialogFragment fragment = new SimpleConfirmDialogFragment();
			fragment.setDisplayContent("建議至應用程式變更位置權限。\n若直接開始請確保APP保持前景運作。", "設定", "開始");
			fragment.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
				@Override
				public void onClick(boolean isPositive) {
					// The positive choice opens the app details screen, and the start chain does
					// not continue from there.
					if(isPositive) {
						// Open the app's details settings.
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mContext.getPackageName()));
						startActivity(intent);
					} else {
						startSportNow();
					}
				}
			});
			fragment.show(transaction, TAG);
		}
	}

	private void registerPermissionReceiver() {
		Log.e(TAG, "registerPermissionReceiver");
		mContext.registerReceiver(permissionReceiver, intentFilterPermission);
	}

	private void unregisterPermissionReceiver() {
		Log.e(TAG, "unregisterPermissionReceiver");
		try {
			mContext.unregisterReceiver(permissionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes the start chain from a result broadcast carrying requestCode and requestResult. A
	 * grant of 102 starts at once on Android 10 and earlier, but on Android 11 and later it first
	 * asks for 109 when that is missing; a grant of 109 starts. A denial of 109 reruns startSport,
	 * which with 102 granted shows the settings-or-start choice; other denials and codes end here.
	 */
	public class PermissionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int requestCode = 0;
			boolean requestResult = false;
			Log.e(TAG, "action>> " + action);
			switch(action) {
				case "BC_ACTION_PERMISSION":
					requestCode = intent.getIntExtra("requestCode", 0);
					requestResult = intent.getBooleanExtra("requestResult", false);
					Log.e(TAG, "requestCode: "+requestCode+", requestResult: "+requestResult);
					if(requestResult) {
						switch (requestCode) {
							case 102:
								if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
									if(!UtilsMgr.checkPermissions(mContext, 109)) {
										showBackgroundLocationTip(true);
									} else {
										startSportNow();
									}
								} else {
									startSportNow();
								}
								break;
							case 109:
								startSportNow();
								break;
						}
					} else {
						if(requestCode == 109) {
							startSport();
						}
					}
					break;
			}
		}
	}
}
