package com.zalrato.parents.location;

import android.location.Location;

/**
 * Receives the callbacks that DELocationListener forwards from the LocationManager.
 */
public interface DELocationObserver {

    void onLocationUpdated(Location location) throws Exception;

    void onStatusChanged(String provider, int status) throws Exception;

    void onProviderEnabled(String provider) throws Exception;

    void onProviderDisabled(String provider) throws Exception;
}
