/*
 * Sends a position to get_weather.php and turns the JSON answer into four strings for the
 * callback, marked OK or FAIL.
 */
package com.miviria.ionsport.frgs.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the weather at a position: its description, humidity, temperature (°C) and
 * PM2.5; the callback runs on the main thread.
 */
public class GetWeatherTask extends MwRequestTask {
    private static final String TAG = "GetWeatherTask";

    public interface TaskCallback {
        void onGetWeatherTaskFinish(TaskResult result, String weather, String humidity, String temperature, String air);
    }

    private TaskCallback mCallback;

    public GetWeatherTask(Context context, double lat, double lng) {
        super(context, "get_weather.php");
        // Coordinates go as String.valueOf text, so 25.5 is sent as "25.5".
        addParam("lat", String.valueOf(lat));
        addParam("lng", String.valueOf(lng));
    }

    public void hook(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        if (mCallback == null)
            return;
        try {
            // Null data from a failed request, or an answer that is not a JSON object, ends in the
            // catch, which reports FAIL with all four strings null.
            JSONObject weather = new JSONObject(data);
            // optString returns an empty string for a missing key, so OK can come with empty
            // values.
            mCallback.onGetWeatherTaskFinish(TaskResult.OK, weather.optString("weather"), weather.optString("humidity"),
                    weather.optString("temperature"), weather.optString("pm25"));
        } catch (JSONException | NullPointerException e) {
            mCallback.onGetWeatherTaskFinish(TaskResult.FAIL, null, null, null, null);
        }
    }
}
