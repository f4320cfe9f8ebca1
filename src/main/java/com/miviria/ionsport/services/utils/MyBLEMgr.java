/*
 * Runs timed Bluetooth LE scans that look for a device named Smart Glasses and keep the one with
 * the strongest signal. A caller starts a scan with scanLeDevice(true). That call clears the
 * previous result, posts a ten-second timeout to the handler and reports START_SCANNING through
 * the Event callback. Each scan result goes to the LeScanCallback, which updates targetDevice
 * under the instance lock and passes it to the ScanListener. When the timeout fires, the scan
 * stops, the chosen device becomes the single entry of the device list and the state moves to
 * FINISH_SCANNING; if the scan cannot start, the adapter is power-cycled and the start retried
 * once.
 */
package com.miviria.ionsport.services.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.miviria.ionsport.MWApplication;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.utils.GPSWatchMgr;
import com.miviria.ionsport.utils.M1Logger;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <ul>
 * Control STATE : 
 * <li>NONE          : Initialization</li>
 * <li>START_SCANNING: Notify UI to use spinner</li>
 * <li>FINISH_SCANNING:Notify UI to check devices parameter,and build UI</li>
 * <li>NONE_SUPPORT  : Can't support shuldn't use BLE</li>
 * </ul>
 *
 */
public class MyBLEMgr {
	
	private static final String TAG = MyBLEMgr.class.getSimpleName();
	private static final Boolean DEBUG = true;
	/**
	 * When true, scan progress is also written to the application's debug logger, always at error
	 * level.
	 */
	private static final Boolean DEBUG_WRITE_TO_FILE = true;
	/**
	 * Receives targetDevice each time a scan result updates it; null means no listener.
	 */
	private ScanListener scanListener = null;
	
	M1Logger logger;
	
	/**
	 * Receives each state change made through changeState.
	 */
	public interface Event {

		public void stateChange(State_E state);

	}
	public enum State_E {
		NONE,
		START_SCANNING,
		FINISH_SCANNING,
		NONE_SUPPORT
	}
	
	Event _evt;
	/**
	 * Delay in milliseconds before the posted timeout stops a scan and publishes its result.
	 */
	public static final long SCAN_PERIOD = 10000L; // 10sec
	
	Context _cxt;
	MwPref _pref;
	Handler _handler;
	BluetoothAdapter _ble_adapter;
	/**
	 * True only on API 18 or later when the BLE feature is reported and an adapter exists; while
	 * false, every scanLeDevice call returns early.
	 */
	boolean _ble_support = false;
	boolean _is_scanning = false;
	String _nearestDeviceName;
	boolean _only_bonded = false;
	/**
	 * Result list of the last scan: cleared when a scan starts, and holding at most the one target
	 * device after the timeout.
	 */
	ArrayList<BluetoothDevice> _devices = new ArrayList<BluetoothDevice>();
	
	/**
	 * scanFinish moves this on only from START_SCANNING.
	 */
	State_E _c_state = State_E.NONE;
	
	GPSWatchMgr _gw_mgr;
	int _maxRSSI = 0;
	BluetoothDevice _nearestDevice = null;
	private LeScanCallback mLeScanCallback = null;
	private ScanCallback scanCallback = null;

	Map<String, Integer> _uuid_rssi = new HashMap<String, Integer>();
	/**
	 * Replaced at each scan start; its size is logged when the timeout fires.
	 */
	ArrayList<BluetoothDevice> _all_devices = new ArrayList<BluetoothDevice>();
	ArrayList<BluetoothDevice> bleBroadcastDevices = new ArrayList<BluetoothDevice>();
	int _DEFINE_CONST_BLE_RSSI = -75;
	
	/**
	 * Strongest Smart Glasses device seen in the current scan, or null, guarded by the instance
	 * lock.
	 */
	MWBleDevice targetDevice = null;
	
	/**
	 * Posted with a SCAN_PERIOD delay by scanLeDevice and removed by finish_scanning, so it runs
	 * only when a scan reaches its full length.
	 */
	private final Runnable _finish_scanning = new Runnable() {

		@Override
		public void run() {
			String msg = "finish_scanning count device: " + _all_devices.size();
			Log.d(TAG, msg);
			if (DEBUG_WRITE_TO_FILE) {
				logger.error(msg);
			}
			_is_scanning = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				_ble_adapter.stopLeScan(mLeScanCallback);
			}
			// targetDevice and _devices start empty with each scan, so this scan's device is the
			// only one added.
			synchronized (MyBLEMgr.this) {
				if (targetDevice != null) {
					Log.e(TAG, "add targetDevice>> " +  targetDevice.getAddress());
					_devices.add(targetDevice.getDevice());
				}
			}
			scanFinish();
		}

	};

	public MyBLEMgr(Context cxt, MwPref pref, GPSWatchMgr gw_mgr,
			Handler handler, Event evt, boolean only_bonded, String tag,
			String local_data_dir) {

		_cxt = cxt;
		// The application context must be an MWApplication, otherwise this cast throws.
		logger = ((MWApplication)_cxt.getApplicationContext()).getDebugLogger();
		_pref = pref;
		_gw_mgr = gw_mgr;

		// A new Handler binds to the calling thread's Looper, so without a supplied handler the
		// constructor must run on a thread that has one.
		if (handler == null)
			_handler = new Handler();
		else
			_handler = handler;

		_evt = evt;

		_only_bonded = only_bonded;

		// bulid call back
		// ------------------ rssi -----------------------
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mLeScanCallback = new LeScanCallback() {

				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) {
						
					String name = device.getName();
					String address = device.getAddress();
					
					Log.e(TAG, "onLeScan>> " + name);			
					
					// Only the exact name Smart Glasses passes; a device with a null name also
					// returns here.
					if(!TextUtils.equals(name,"Smart Glasses")){
						return;
					}
									
					// Keep the strongest-signal device seen so far. The scan's timeout reads it on
					// the handler thread, so it is filled under the same lock.
					synchronized (MyBLEMgr.this) {
						if (targetDevice == null) {
							targetDevice = new MWBleDevice();
						} else {
							// Only a strictly stronger stored value returns: with stored -60, a
							// new -70 is ignored, while -60 or -55 overwrites.
							if (targetDevice.getRssi() > rssi) {
								return;
							}
						}
					
						Log.e(TAG, "update target device");
						Log.e(TAG, "    name>> " + name
								+ ", address>> " + address + ", rssi>> " + rssi);
					
						targetDevice.setDevice(device);
						targetDevice.setName(name);
						targetDevice.setAddress(address);
						targetDevice.setRssi(rssi);
					}
					
					// The listener gets the shared targetDevice object outside the lock, so later
					// results may still change it.
					if(scanListener != null){
						scanListener.onScan(targetDevice);
					}			
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				scanCallback = new ScanCallback() {

					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
					}

					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						super.onBatchScanResults(results);
					}

					@Override
					public void onScanFailed(int errorCode) {
						super.onScanFailed(errorCode);
					}

					@Override
					public int hashCode() {
						return super.hashCode();
					}

					@Override
					public boolean equals(Object o) {
						return super.equals(o);
					}

					@Override
					protected Object clone() throws CloneNotSupportedException {
						return super.clone();
					}

					@Override
					public String toString() {
						return super.toString();
					}

					@Override
					protected void finalize() throws Throwable {
						super.finalize();
					}
				};
			}
		}

		// detect ble support
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Below API 18 this block is skipped and support stays false.
			if (_cxt.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				_ble_support = true;
				BluetoothManager blu_manager = (BluetoothManager) _cxt
						.getSystemService(Context.BLUETOOTH_SERVICE);
				_ble_adapter = blu_manager.getAdapter();
				if (_ble_adapter == null) {
					_ble_support = false;
				}
			}
		}

	}
	
	public void setupScanListener(ScanListener scanListener) {
		this.scanListener = scanListener;
	}

	public void releaseBle() {
		
	}
	
	public BluetoothAdapter getAdapter() {
		return _ble_adapter;
	}

	public boolean isBleSupport() {
		return _ble_support;
	}

	public boolean isScanning() {
		return _is_scanning;
	}

	/**
	 * Returns the live list, so its contents change when the next scan starts.
	 */
	public ArrayList<BluetoothDevice> getDevices() {
		return _devices;
	}

	public void changeState(State_E state, BluetoothDevice device) {
		_c_state = state;
		if (_evt != null)
			_evt.stateChange(_c_state);
	}

	/**
	 * With false, this only stops the scan and cancels the timeout, so a START_SCANNING state is
	 * left unchanged.
	 */
	public void scanLeDevice(boolean enable) {
		
		Log.e(TAG, "scanLeDevice: " + enable);
		
		if (DEBUG)
			Log.d(TAG, "scanLeDevice() " + enable + ", ble sup = "
					+ _ble_support);
		if (DEBUG_WRITE_TO_FILE)
			logger.error("scanLeDevice() " + enable + ", ble support = "
					+ _ble_support);

		if (!_ble_support)
			return;

		if (enable) {
			// ---
			if (!_ble_adapter.isEnabled()) {
				resetBluetooth();
			}
			// ---
			_uuid_rssi = new HashMap<String, Integer>();
			_all_devices = new ArrayList<BluetoothDevice>();
			// Cleared under the same lock the scan callback and timeout use.
			synchronized (this) {
				_devices.clear();
				targetDevice = null;
			}

			// Posted before the scan starts; if both start attempts fail, it is removed below.
			_handler.postDelayed(_finish_scanning, SCAN_PERIOD);

			changeState(State_E.START_SCANNING, null);

			_is_scanning = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (DEBUG)
					Log.d(TAG, "_ble_adapter startLeScan");
				if (DEBUG_WRITE_TO_FILE)
					logger.error("MyBLEMgr scanLeDevice() startLeScan");

				boolean suc = _ble_adapter.startLeScan(mLeScanCallback);
				
				if (suc == true) {
					if (DEBUG)
						Log.d(TAG, "startLeScan() success");
					if (DEBUG_WRITE_TO_FILE)
						logger.error("MyBLEMgr startLeScan success");
				} else {
					logger.error("MyBLEMgr startLeScan fail");

					// Disables the adapter with 200 ms pauses until it reports off, at most 10
					// times. Then it runs a full reset and retries once.
					int disableCnt = 0;
					// disableCnt++ < 10 compares before incrementing, so this runs at most ten
					// times, about two seconds of sleep.
					while (_ble_adapter.isEnabled() && disableCnt++ < 10) {
						SystemClock.sleep(200);
						Log.e(TAG, "disable() 1");
						_ble_adapter.disable();
					}
					resetBluetooth();

					suc = _ble_adapter.startLeScan(mLeScanCallback);
				}

				// After a failed retry the scan and its timeout are cancelled, and the state moves
				// on to FINISH_SCANNING.
				if (suc == false) {
					if (DEBUG_WRITE_TO_FILE)
						logger.error("MyBLEMgr startLeScan retry still fail");
					finish_scanning();
					_handler.removeCallbacks(_finish_scanning);
					scanFinish();
				}

			}
		} else {
			// stop before finish scanning
			finish_scanning();
		}
	}
	
	/**
	 * True when either the GPS or the network location provider is enabled.
	 */
	public final static boolean isGpsEnable(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS模块是否开启
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gpsEnabled || networkEnabled;
	}

	/**
	 * Blocks the caller throughout: at most ten disable and ten enable attempts with 200 ms sleeps
	 * each, then a fixed 3000 ms wait, so up to about seven seconds. It also clears the result
	 * list.
	 */
	public void resetBluetooth() {
		if (DEBUG)
			Log.d(TAG, "resetBluetooth");
		if (DEBUG_WRITE_TO_FILE)
			logger.error("MyBLEMgr resetBluetooth()");

		if (_ble_adapter == null)
			return;

		_devices.clear();

		int cnt = 0;
		int enableCnt = 0;
		int maxTries = 10;
		// cnt is checked before sleeping, so the eleventh pass breaks without another disable
		// call.
		while (_ble_adapter.isEnabled()) {
			cnt++;
			if (cnt > maxTries) {
				break;
			}

			SystemClock.sleep(200);
			Log.e(TAG, "disable() 2");
			Log.e(TAG, "resetBluetooth _ble_adapter.disable");
			_ble_adapter.disable();
		}
		// Stops once the adapter reports enabled or after ten enable calls.
		while (true) {
			if (!_ble_adapter.isEnabled()) {
				enableCnt++;
				if (enableCnt > maxTries) {
					break;
				}

				SystemClock.sleep(200);
				Log.e(TAG, "resetBluetooth _ble_adapter.enable");
				_ble_adapter.enable();
			} else {
				break;
			}
		}

		SystemClock.sleep(3000);
	}

	/**
	 * createBond is found by reflection and called with no arguments; any failure, including a
	 * missing method, is only printed.
	 */
	private void pairDevice(BluetoothDevice device) {
		try {
			Method method = device.getClass().getMethod("createBond",
					(Class[]) null);
			method.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same reflective pattern as pairDevice, calling removeBond.
	 */
	private void unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the scan only while the adapter is STATE_ON, then removes the pending timeout; unlike
	 * the timeout, it never calls scanFinish.
	 */
	void finish_scanning() {
		Log.e(TAG, "finish_scanning");
		String msg = "finish_scanning _c_state: " + _c_state;
		if (DEBUG_WRITE_TO_FILE)
			logger.error(msg);
		Log.e(TAG, msg);
		_is_scanning = false;
		if (mLeScanCallback != null) {
			if (_ble_adapter.getState() == BluetoothAdapter.STATE_ON) {
				_ble_adapter.stopLeScan(mLeScanCallback);
			}
		}
		if (_handler != null) {
			_handler.removeCallbacks(_finish_scanning);
		}
	}

	/**
	 * Scan finished, update state
	 */
	private void scanFinish() {
		// A second call, or one made from NONE, reports nothing.
		if (_c_state == State_E.START_SCANNING) {
			changeState(State_E.FINISH_SCANNING, null);
		}
	}
	
	/**
	 * Receives the current target device on every accepted scan result.
	 */
	public interface ScanListener {

		public void onScan(MWBleDevice device);
	}
}
