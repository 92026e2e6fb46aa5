/*
 * Adapts the platform LocationListener callbacks to a DELocationObserver, one instance per
 * provider. Each event is forwarded, and any exception the observer throws is caught and printed,
 * so it never propagates into the location framework's callback.
 */
package com.zalrato.parents.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class DELocationListener implements LocationListener {

    /**
     * Starts as an empty fix tagged with the provider name; each update copies the new fix into it
     * with set().
     */
    private final Location mLastLocation;
    private DELocationObserver mLocationObserver;

    public DELocationListener(String provider, DELocationObserver observer) {
        mLocationObserver = observer;
        mLastLocation = new Location(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // If the observer throws, the exception is printed and the listener stays registered
            // for further updates.
            mLastLocation.set(location);
            if (mLocationObserver != null)
                mLocationObserver.onLocationUpdated(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        try {
            if (mLocationObserver != null)
                mLocationObserver.onStatusChanged(provider, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        try {
            if (mLocationObserver != null)
                mLocationObserver.onProviderEnabled(provider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        try {
            if (mLocationObserver != null)
                mLocationObserver.onProviderDisabled(provider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
