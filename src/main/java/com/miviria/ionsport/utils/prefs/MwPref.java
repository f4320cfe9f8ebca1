/*
 * Wraps one private SharedPreferences file behind typed getters and setters, each with its own key
 * and default. Every setter writes with apply, so later reads see the change at once while the
 * disk write goes on in the background. Lists and the user profile are stored as JSON text through
 * Gson and decoded anew on each read. Since the constructor keeps only the application context, an
 * instance can be made from any screen or service, and all instances use the same file.
 */
package com.miviria.ionsport.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miviria.ionsport.datas.ActivityMaterial;
import com.miviria.ionsport.datas.MWBleDevice;
import com.miviria.ionsport.datas.UserProfile;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's settings and the signed-in user, kept in one SharedPreferences file.
 */
public class MwPref {
    private static final String TAG = "MwPref";
    private static final String PREF_NAME = "mw_pref";

    private static final String KEY_LOG_SUB_FOLDER = "log_sub_folder";
    private static final String KEY_VOICE_ENCOURAGEMENT = "service_workout_voice_encouragement";
    private static final String KEY_METRONOME_CONTINUE = "service_workout_metronome_continue";
    private static final String KEY_UID = "uid";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_TEMP_SENSORS = "temp_sensors";
    private static final String KEY_WHEEL = "wheel";
    private static final String KEY_GPS_WATCH_TYPE = "gps_watch_type";
    private static final String KEY_GPS_WATCH_ADDRESS = "gps_watch_address";
    private static final String KEY_CATEGORY_SEARCH_KEYS = "category_search_keys";
    private static final String KEY_WALL_PAGE_POSITION = "wall_page_position";
    private static final String KEY_USER_PROFILE = "user_profile";
    private static final String KEY_DISTANCE_UNIT = "user_distance_unit";
    private static final String KEY_USER_PRIVACY = "user_privacy";
    private static final String KEY_USER_SPORT_MODE = "user_sport_mode";
    private static final String KEY_INDOOR_RUN = "indoor_run";
    private static final String KEY_WORKOUT_TYPE = "gps_workout_type_selected";
    private static final String KEY_WORKOUT_COND_TYPE = "workout_cond_type";
    private static final String KEY_WORKOUT_LAP_MODE = "workout_is_lap_mode";
    private static final String KEY_WORKOUT_TIME = "workout_time_run_val";
    private static final String KEY_WORKOUT_DIST = "workout_dist_run_val";
    private static final String KEY_WORKOUT_CALORIE = "workout_calorie_run_val";
    private static final String KEY_AVERAGE_STRIDE = "average_stride";
    private static final String KEY_TRAINING_INDOOR = "training_indoor_";
    private static final String KEY_TIP_COUNT = "tip_count";
    private static final String KEY_GPS_WARNING_SHOW = "gps_warning_show";
    private static final String KEY_ACTIVITY_MATERIAL = "activity_material";

    private final Context _ctx;
    private final SharedPreferences _sp;

    public MwPref(Context ctx) {
        // Keeping the application context means no Activity is held; instances share one
        // SharedPreferences object, as getSharedPreferences returns the same one for a name within
        // a process.
        _ctx = ctx.getApplicationContext();
        _sp = _ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The folder of the app's log files; the app's own "logs" folder unless set otherwise. It is
     * created when missing.
     */
    public String getLogSubFolder() {
        String path = _sp.getString(KEY_LOG_SUB_FOLDER,
                new File(_ctx.getFilesDir(), "logs").getAbsolutePath());
        // mkdirs runs on every call and returns false when the folder already exists; its result
        // is not used, so the path is returned either way.
        new File(path).mkdirs();
        return path;
    }

    public boolean getServiceWorkoutVoiceEncouragement() {
        // Voice encouragement is on until the user turns it off, while the metronome below is off
        // by default.
        return _sp.getBoolean(KEY_VOICE_ENCOURAGEMENT, true);
    }

    public void setServiceWorkoutVoiceEncouragement(boolean on) {
        _sp.edit().putBoolean(KEY_VOICE_ENCOURAGEMENT, on).apply();
    }

    public boolean getServiceWorkoutMetronomeContinue() {
        return _sp.getBoolean(KEY_METRONOME_CONTINUE, false);
    }

    public void setServiceWorkoutMetronomeContinue(boolean on) {
        _sp.edit().putBoolean(KEY_METRONOME_CONTINUE, on).apply();
    }

    /**
     * The app's server; requests go to this address followed by the api name.
     */
    public String getServerUrl() {
        return _sp.getString(KEY_SERVER_URL, "https://www.sportportal.example/artapp/");
    }

    public void setServerUrl(String url) {
        _sp.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public String getUid() {
        // An empty uid, signature or password means nothing is stored yet; UtilsMgr.sendMwAppCmd
        // reads all three to build a web page's token and uid parameters.
        return _sp.getString(KEY_UID, "");
    }

    public void setUid(String uid) {
        _sp.edit().putString(KEY_UID, uid).apply();
    }

    public String getSignature() {
        return _sp.getString(KEY_SIGNATURE, "");
    }

    public void setSignature(String signature) {
        _sp.edit().putString(KEY_SIGNATURE, signature).apply();
    }

    public String getPassword() {
        return _sp.getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        _sp.edit().putString(KEY_PASSWORD, password).apply();
    }

    /**
     * The saved sensors, a new list on each call; never null.
     */
    public ArrayList<MWBleDevice> getTempSensors() {
        // The default "[]" decodes to an empty list; the null check covers a stored JSON null,
        // which Gson decodes to null.
        ArrayList<MWBleDevice> list = new Gson().fromJson(_sp.getString(KEY_TEMP_SENSORS, "[]"),
                new TypeToken<ArrayList<MWBleDevice>>() {}.getType());
        return list != null ? list : new ArrayList<MWBleDevice>();
    }

    public void tempSensors(ArrayList<MWBleDevice> sensors) {
        // The whole list replaces the stored one; a null list is stored as the text "null" and
        // reads back as an empty list.
        _sp.edit().putString(KEY_TEMP_SENSORS, new Gson().toJson(sensors)).apply();
    }

    /**
     * The wheel circumference in mm.
     */
    public int getWheel() {
        // Stored as an int, so only whole millimetres are kept; the default is 2096.
        return _sp.getInt(KEY_WHEEL, 2096);
    }

    public void updateWheel(int wheel) {
        _sp.edit().putInt(KEY_WHEEL, wheel).apply();
    }

    public int getGPSWatchType() {
        return _sp.getInt(KEY_GPS_WATCH_TYPE, 0);
    }

    public void setGPSWatchType(int type) {
        _sp.edit().putInt(KEY_GPS_WATCH_TYPE, type).apply();
    }

    public String getGPSWatchAddress() {
        // Null, not an empty string, means no watch address is stored, so callers have to test for
        // null.
        return _sp.getString(KEY_GPS_WATCH_ADDRESS, null);
    }

    public void setGPSWatchAddress(String address) {
        _sp.edit().putString(KEY_GPS_WATCH_ADDRESS, address).apply();
    }

    /**
     * The mall's searched keys, latest first; a new list on each call.
     */
    public ArrayList<String> getCategorySearchKeys() {
        ArrayList<String> keys = new Gson().fromJson(_sp.getString(KEY_CATEGORY_SEARCH_KEYS, "[]"),
                new TypeToken<ArrayList<String>>() {}.getType());
        // The order is that of the list last stored; nothing here sorts or limits it.
        return keys != null ? keys : new ArrayList<String>();
    }

    public void tempCategorySearchKeys(ArrayList<String> keys) {
        _sp.edit().putString(KEY_CATEGORY_SEARCH_KEYS, new Gson().toJson(keys)).apply();
    }

    /**
     * The display's height in dp.
     */
    public float getDisplayHeight() {
        DisplayMetrics metrics = _ctx.getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp: a screen 1920 px tall at density 3.0 is 640 dp.
        return metrics.heightPixels / metrics.density;
    }

    public float convertDpToPixel(float dp) {
        // At density 2.0, 16 dp gives 32 px; the result is a float and not rounded.
        return dp * _ctx.getResources().getDisplayMetrics().density;
    }

    public float convertPixelToDp(float px) {
        // The inverse of convertDpToPixel: 32 px at density 2.0 gives 16 dp.
        return px / _ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * The wall's last chosen tab.
     */
    public int getWallPagePosition() {
        return _sp.getInt(KEY_WALL_PAGE_POSITION, 0);
    }

    public void setWallPagePosition(int position) {
        _sp.edit().putInt(KEY_WALL_PAGE_POSITION, position).apply();
    }

    /**
     * The signed-in user's profile, or null before one is stored.
     */
    public UserProfile getUserProfile() {
        // With no profile stored the text is null, and Gson's fromJson returns null for null
        // input; a profile stored as null also reads back as null.
        return new Gson().fromJson(_sp.getString(KEY_USER_PROFILE, null), UserProfile.class);
    }

    public void tempUserProfile(UserProfile profile) {
        _sp.edit().putString(KEY_USER_PROFILE, new Gson().toJson(profile)).apply();
    }

    /**
     * 1 km, 2 miles.
     */
    public int getUserDistanceUnit() {
        // Consts.speedStringBySpeedMS treats 1 as km and any other value as miles.
        return _sp.getInt(KEY_DISTANCE_UNIT, 1);
    }

    public void setUserDistanceUnit(int unit) {
        _sp.edit().putInt(KEY_DISTANCE_UNIT, unit).apply();
    }

    /**
     * Who may see new records: 0 everyone, 1 friends, 2 only the user.
     */
    public int getUserPrivacy() {
        return _sp.getInt(KEY_USER_PRIVACY, 0);
    }

    /**
     * 1 when the user mostly rides.
     */
    public int getUserSportMode() {
        return _sp.getInt(KEY_USER_SPORT_MODE, 0);
    }

    public boolean isIndoorRun() {
        return _sp.getBoolean(KEY_INDOOR_RUN, false);
    }

    public void setIndoorRun(boolean indoor) {
        _sp.edit().putBoolean(KEY_INDOOR_RUN, indoor).apply();
    }

    /**
     * 6 run, 7 bike, 12 hiking.
     */
    public int getGPSWorkoutTypeSelected() {
        // A run by default; Consts.speedStringBySpeedMS shows a speed for type 7 and a pace for
        // every other type.
        return _sp.getInt(KEY_WORKOUT_TYPE, 6);
    }

    public void setGPSWorkoutTypeSelected(int type) {
        _sp.edit().putInt(KEY_WORKOUT_TYPE, type).apply();
    }

    /**
     * 1 none, 2 time, 3 distance, 4 calories.
     */
    public int getWorkoutCondType() {
        // No goal by default; the time, distance and calorie values below hold their goals.
        return _sp.getInt(KEY_WORKOUT_COND_TYPE, 1);
    }

    public void setWorkoutCondType(int type) {
        _sp.edit().putInt(KEY_WORKOUT_COND_TYPE, type).apply();
    }

    public boolean getWorkoutIsLapMode() {
        return _sp.getBoolean(KEY_WORKOUT_LAP_MODE, false);
    }

    /**
     * The time goal in minutes.
     */
    public int getWorkoutTimeRunVal() {
        // Thirty minutes until another value is stored.
        return _sp.getInt(KEY_WORKOUT_TIME, 30);
    }

    public void setWorkoutTimeRunVal(int minutes) {
        _sp.edit().putInt(KEY_WORKOUT_TIME, minutes).apply();
    }

    /**
     * The distance goal in tenths of a km.
     */
    public int getWorkoutDistRunVal() {
        // The default 50 tenths is 5.0 km; being an int, the goal moves in 0.1 km steps.
        return _sp.getInt(KEY_WORKOUT_DIST, 50);
    }

    public void setWorkoutDistRunVal(int tenthsKm) {
        _sp.edit().putInt(KEY_WORKOUT_DIST, tenthsKm).apply();
    }

    /**
     * The calorie goal in kcal.
     */
    public int getWorkoutCalorieRunVal() {
        // Three hundred kcal until another value is stored.
        return _sp.getInt(KEY_WORKOUT_CALORIE, 300);
    }

    public void setWorkoutCalorieRunVal(int kcal) {
        _sp.edit().putInt(KEY_WORKOUT_CALORIE, kcal).apply();
    }

    /**
     * Metres per step.
     */
    public float getAverageStride() {
        // 0.8 m per step by default, so 1000 steps make 800 m at this stride.
        return _sp.getFloat(KEY_AVERAGE_STRIDE, 0.8f);
    }

    public void updateAverageStride(float stride) {
        _sp.edit().putFloat(KEY_AVERAGE_STRIDE, stride).apply();
    }

    public void setTrainingIndoorStatus(long trainingId, boolean indoor) {
        // Each training gets its own key, the prefix followed by its id, such as
        // training_indoor_42.
        _sp.edit().putBoolean(KEY_TRAINING_INDOOR + trainingId, indoor).apply();
    }

    public boolean getTrainingIndoorStatus(long trainingId) {
        // A training id never stored reads as outdoor, false.
        return _sp.getBoolean(KEY_TRAINING_INDOOR + trainingId, false);
    }

    /**
     * How often the location tip was shown.
     */
    public int getTipCount() {
        return _sp.getInt(KEY_TIP_COUNT, 0);
    }

    public void addTipCount() {
        // Adds one to the stored count, so the first call stores 1.
        _sp.edit().putInt(KEY_TIP_COUNT, getTipCount() + 1).apply();
    }

    public boolean gpsWarningShow() {
        // The warning is shown until setGpsWarningShow(false) turns it off.
        return _sp.getBoolean(KEY_GPS_WARNING_SHOW, true);
    }

    public void setGpsWarningShow(boolean show) {
        _sp.edit().putBoolean(KEY_GPS_WARNING_SHOW, show).apply();
    }

    /**
     * The workout screen's current looks; null clears them.
     */
    public void tempActivityMaterial(ArrayList<ActivityMaterial> materials) {
        // Putting a null string removes the key, so a later read finds it absent rather than the
        // text "null".
        _sp.edit().putString(KEY_ACTIVITY_MATERIAL, materials == null ? null : new Gson().toJson(materials)).apply();
    }
}
