/*
 * Wraps the platform LocationManager for one screen: onResume registers a single listener with
 * both the GPS and network providers, onPause removes it, and each callback is passed to the Event
 * with the provider name reduced to a type number. The owner has to call the two from its own
 * lifecycle, since updates keep arriving until onPause runs. isGPSEnable and
 * createGpsDisabledAlert let the screen check for GPS and send the user to the location settings.
 */
package com.miviria.ionsport.utils.locations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.miviria.ionsport.R;

/**
 * Location fixes for a screen, from GPS and the network, while it is resumed; types: 1 GPS,
 * 2 network.
 */
public class GdLocation {
    private static final String TAG = "GdLocation";
    public static final int TYPE_GPS = 1;
    public static final int TYPE_NETWORK = 2;

    public interface Event {
        void onLocationChanged(int type, Location location);

        void onGPSStatusEvent(int status);

        void onProviderDisabled(int type);

        void onProviderEnabled(int type);

        void onStatusChanged(int type, int status, Bundle extras);
    }

    private final FragmentActivity mActivity;
    private final Event mEvent;
    private final LocationManager mLocationManager;

    /**
     * Any provider other than GPS, such as fused or passive, is reported as TYPE_NETWORK.
     */
    private static int type(String provider) {
        return LocationManager.GPS_PROVIDER.equals(provider) ? TYPE_GPS : TYPE_NETWORK;
    }

    /**
     * One listener serves both providers, so the single removeUpdates call in onPause stops both.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mEvent.onLocationChanged(type(location.getProvider()), location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mEvent.onStatusChanged(type(provider), status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            mEvent.onProviderEnabled(type(provider));
        }

        @Override
        public void onProviderDisabled(String provider) {
            mEvent.onProviderDisabled(type(provider));
        }
    };

    public GdLocation(FragmentActivity activity, Event event) {
        mActivity = activity;
        mEvent = event;
        // The location service is looked up once; the activity is kept for the dialog and the
        // settings launch.
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGPSEnable() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Offers the location settings.
     */
    public void createGpsDisabledAlert() {
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.gps_disabled)
                .setPositiveButton(R.string.gps_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void onResume() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Asks for a fix at most every second with no minimum distance, delivered on the
                // main thread; a denied permission or an absent provider is logged and skipped, so
                // the other provider can still register.
                mLocationManager.requestLocationUpdates(provider, 1000, 0, mListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, provider + ">> " + e);
            }
        }
    }

    public void onPause() {
        mLocationManager.removeUpdates(mListener);
    }
}
