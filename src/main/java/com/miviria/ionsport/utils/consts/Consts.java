package com.miviria.ionsport.utils.consts;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.miviria.ionsport.frgs.SportFragment;
import com.miviria.ionsport.services.HeartbeatService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Shared constants and conversions.
 */
public class Consts {
    private static final String TAG = "Consts";

    public enum WorkoutState {
        IN_WORKOUT_STATE,
        IN_PAUSE_STATE
    }

    public static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_CYCLING_SPEED_AND_CADENCE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_CYCLING_POWER = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");

    /**
     * The running sensor service, or null.
     */
    public static HeartbeatService heartbeatService = null;
    /**
     * connectGatt's autoConnect: connect at once rather than when the device next shows up.
     */
    public static boolean autoConnect = false;

    /**
     * "0A1B..." for the bytes, "" for null.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * The 8 bits of b, bit 0 first.
     */
    public static boolean[] getBooleanArray(byte b) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = getBit(b, i) == 1;
        }
        return bits;
    }

    /**
     * Bit bitIndex of b, 0 or 1.
     */
    public static int getBit(byte b, int bitIndex) {
        return (b >> bitIndex) & 1;
    }

    /**
     * The low length bytes of value, most significant first.
     */
    public static byte[] byteDataInt(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    /**
     * Formats an epoch time in seconds; type 1 gives date and time, any other type the date.
     */
    public static String getDateFormatWithType(long seconds, int type) {
        String pattern = type == 1 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * "2026-12-10T09:30:00" as "2026-12-10 09:30:00"; "" for null.
     */
    public static String parseDateWithoutT(String date) {
        return date == null ? "" : date.replace('T', ' ');
    }

    /**
     * The display text of an order status; an unknown status as it is.
     */
    public static String processOrderStatus(Context ctx, String status) {
        int id = ctx.getResources().getIdentifier("order_status_" + status, "string", ctx.getPackageName());
        return id != 0 ? ctx.getString(id) : status;
    }

    /**
     * The device's offset from UTC now, in minutes.
     */
    public static int getCurrentTimeDiff() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * A speed in m/s as shown for the workout: km/h or mph with one decimal for a ride (type 7),
     * otherwise the pace in minutes and seconds per km or mile; "--" when standing. The suffix,
     * when given, follows.
     */
    public static CharSequence speedStringBySpeedMS(int unitType, int workoutType, double speedMS, String suffix) {
        double unitMetres = unitType == 1 ? 1000.0 : 1609.344;
        String text;
        if (workoutType == 7) {
            text = String.format(Locale.US, "%.1f", speedMS * 3600 / unitMetres);
        } else if (speedMS <= 0) {
            text = "--";
        } else {
            long secs = Math.round(unitMetres / speedMS);
            text = String.format(Locale.US, "%d'%02d\"", secs / 60, secs % 60);
        }
        return suffix != null ? text + suffix : text;
    }

    private static SportFragment.TrackData trackData = null;

    /**
     * Keeps the stopped workout's track data for the screens after it.
     */
    public static void tempTrackData(SportFragment.TrackData data) {
        trackData = data;
    }

    public static boolean isSupportStepCountSensor(Context ctx) {
        SensorManager manager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }
}
