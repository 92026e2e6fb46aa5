/*
 * Runs inside the tracking service: it receives GPS and network fixes through two
 * DELocationListener instances and keeps the best fix seen so far. Each accepted fix is either
 * posted to the server or, once it lies inside the destination gate's perimeter, triggers the
 * end-of-trip request and stops the service. startLocation must come first, because it sets the
 * gate that checkArrived reads and registers the listeners, while finishLocation unregisters them.
 * Every state change goes out as a broadcast limited to this app's package, carrying a status code
 * and the current location.
 */
package com.zalrato.parents.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.volley.DEVolleyCallback;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.volley.DELocationEnd;
import com.zalrato.parents.volley.DELocationSend;

import org.json.JSONObject;

public class DELocationHandler implements DELocationObserver {

    /**
     * Indexes into mLocationListeners; the order of the array built in the constructor must match
     * these two values.
     */
    private final int INDEX_GPS_PROVIDER = 0;
    private final int INDEX_NETWORK_PROVIDER = 1;
    private final Service mService;
    private final LocationManager mLocationManager;
    private final DELocationListener[] mLocationListeners;
    /**
     * Best fix so far as judged by isBetterLocation; it is null until the first fix and is
     * included in every broadcast.
     */
    private Location mCurrentLocation;
    /**
     * Assigned in startLocation before any fix is processed, because checkArrived reads its
     * location and perimeter.
     */
    private DEGateData mDestinationGate;

    public DELocationHandler(Service service) {
        mService = service;
        mLocationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // One listener per provider, each forwarding its events back to this observer.
        mLocationListeners = new DELocationListener[]{new DELocationListener(LocationManager.GPS_PROVIDER, this), new DELocationListener(LocationManager.NETWORK_PROVIDER, this)};
    }

    @Override
    public void onStatusChanged(String provider, int status) throws Exception {
        DELogger.info(getClass().getSimpleName(), "onStatusChanged", "provider", provider);
        DELogger.info(getClass().getSimpleName(), "onStatusChanged", "status", String.valueOf(status));

        Intent intent = new Intent();
        intent.putExtra("provider", provider);
        intent.putExtra("providerStatus", status);
        // The provider name and its status ride as extras next to the numeric status code.
        broadCastLocationStatusChange(7, intent);
    }

    @Override
    public void onProviderEnabled(String provider) throws Exception {
        DELogger.info(getClass().getSimpleName(), "onProviderEnabled", "provider", provider);

        Intent intent = new Intent();
        intent.putExtra("provider", provider);
        broadCastLocationStatusChange(8, intent);
    }

    @Override
    public void onProviderDisabled(String provider) throws Exception {
        DELogger.info(getClass().getSimpleName(), "onProviderDisabled", "provider", provider);

        Intent intent = new Intent();
        intent.putExtra("provider", provider);
        broadCastLocationStatusChange(9, intent);
    }

    @Override
    public void onLocationUpdated(Location location) throws Exception {
        DELogger.infoBegin(getClass().getSimpleName(), "onLocationUpdated");
        setLocation(location);
    }

    private boolean checkArrived() throws Exception {
        // distanceTo yields metres and is compared straight against the perimeter: with a
        // perimeter of 100, a fix 80 m away ends the trip, while one 120 m away is posted as a
        // normal update.
        if (mCurrentLocation.distanceTo(mDestinationGate.getLocation()) <= mDestinationGate.getPerimeter()) {
            // Both outcomes of the end request broadcast arrival and stop the service, so the trip
            // ends even when the server call fails; only a successful response also shows the
            // notification.
            new DELocationEnd().post(mService, new DEVolleyCallback() {
                @Override
                public void onRequestResponse(DEServiceResponse response, JSONObject responseData) throws Exception {
                    DELocation.notifyIsArriving(mService);
                    broadCastLocationStatusChange(DELocationConstants.STATUS_ARRIVED);
                    mService.stopSelf();
                }

                @Override
                public void onRequestError(Exception exception) throws Exception {
                    broadCastLocationStatusChange(DELocationConstants.STATUS_ARRIVED);
                    mService.stopSelf();
                }
            });

            // Returning true keeps setLocation from also posting this fix as a regular update.
            return true;
        }

        return false;
    }

    /**
     * Null-safe equality: two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * A fix more than 180000 ms (3 min) newer always wins, and one more than 3 min older always
     * loses. Inside that window any gain in accuracy wins, a newer fix wins if it is not less
     * accurate, and a newer fix up to 200 m less accurate wins only from the same provider. For
     * example, a network fix 60 s newer with accuracy 150 against a GPS fix with accuracy 20 gives
     * a delta of 130 from a different provider, so it is rejected.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null)
            return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();

        boolean isSignificantlyNewer = (timeDelta > 180000L);
        boolean isSignificantlyOlder = (timeDelta < -180000L);
        boolean isNewer = (timeDelta > 0);

        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;

        // The int cast truncates toward zero, so differences under 1 m count as equal accuracy; a
        // fix 0.6 m worse is neither more nor less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = (accuracyDelta > 0);
        boolean isMoreAccurate = (accuracyDelta < 0);
        boolean isSignificantlyLessAccurate = (accuracyDelta > 200);
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate)
            return true;

        if (isNewer && !isLessAccurate)
            return true;

        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    @SuppressLint("MissingPermission")
    private Location getLastBestLocation() {
        Location gpsLocation = null;
        Location networkLocation = null;

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (gpsLocation == null && networkLocation == null)
            return null;

        if (networkLocation != null && isBetterLocation(networkLocation, gpsLocation))
            return networkLocation;
        else
            return gpsLocation;
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates(String provider, LocationListener listener) {
        DELogger.info(getClass().getSimpleName(), "requestLocationUpdates", "provider", provider);

        // Asks for updates about every 30 s with a minimum distance of 0, so a device that is not
        // moving still produces fixes.
        mLocationManager.requestLocationUpdates(provider, 30000L, 0.0F, listener);
    }

    private void setLocation(Location location) throws Exception {
        // Guards against getLastBestLocation finding no cached fix.
        if (location == null)
            return;

        logLocation(location);

        // Rejected fixes are logged but neither stored nor sent.
        if (isBetterLocation(location, mCurrentLocation)) {
            DELogger.info(getClass().getSimpleName(), "setLocation", "isBetterLocation");

            mCurrentLocation = location;
            if (!checkArrived()) {
                new DELocationSend().post(mService, mCurrentLocation, new DEVolleyCallback() {
                    @Override
                    public void onRequestResponse(DEServiceResponse response, JSONObject responseData) throws Exception {
                        if (response.isResponseOk()) {
                            // A successful post is announced with status 4, carrying the stored
                            // fix.
                            broadCastLocationStatusChange(4);
                        } else {
                            DEServiceError serviceError = response.getServiceError();
                            if (serviceError != null) {
                                String code = serviceError.getCode();
                                if (code != null) {
                                    // These error codes stop the location tracking
                                    switch (code) {
                                        case "ER33":
                                        case "ER55":
                                        case "ER57":

                                            // This path removes the listeners and broadcasts but
                                            // does not call stopSelf, so the service stays alive
                                            // with no updates arriving.
                                            finishLocation();
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onRequestError(Exception exception) throws Exception {
                    }
                });
            }
        }
    }

    private boolean isProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void startLocation(DEGateData gate) {
        DELogger.infoBegin(getClass().getSimpleName(), "startLocation");
        try {
            // isAuthorized passes no activity, so no dialog can appear from the service; it only
            // broadcasts status 6 and returns.
            if (!DELocationValidate.isAuthorized(mService)) {
                DELogger.info(getClass().getSimpleName(), "startLocation", "not authorized");
                broadCastLocationStatusChange(6);
                return;
            }

            if (!isProviderEnabled()) {
                DELogger.info(getClass().getSimpleName(), "startLocation", "no provider enabled");
                broadCastLocationStatusChange(5);
                return;
            }

            broadCastLocationStatusChange(DELocationConstants.STATUS_STARTED);

            // The gate is assigned before setLocation, so checkArrived can already test the seeded
            // fix.
            mDestinationGate = gate;
            setLocation(getLastBestLocation());
            // An exception in either registration skips the rest of this block and is only printed
            // below.
            requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mLocationListeners[INDEX_NETWORK_PROVIDER]);
            requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationListeners[INDEX_GPS_PROVIDER]);
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the service's onStartCommand never sees
            // them.
            e.printStackTrace();
        }
        DELogger.info(getClass().getSimpleName(), "startLocation", "end");
    }

    public void finishLocation() {
        try {
            // Removes both provider listeners before announcing that tracking has finished.
            for (DELocationListener mLocationListener : mLocationListeners) {
                mLocationManager.removeUpdates(mLocationListener);
            }

            broadCastLocationStatusChange(DELocationConstants.STATUS_FINISHED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void logLocation(Location location) {
        if (location == null)
            return;

        DELogger.info(getClass().getSimpleName(), "logLocation", "Provider", location.getProvider());
        DELogger.info(getClass().getSimpleName(), "logLocation", "Accuracy", String.valueOf(location.getAccuracy()));
        DELogger.info(getClass().getSimpleName(), "logLocation", "Altitude", String.valueOf(location.getAltitude()));
        DELogger.info(getClass().getSimpleName(), "logLocation", "Latitude", String.valueOf(location.getLatitude()));
        DELogger.info(getClass().getSimpleName(), "logLocation", "Longitude", String.valueOf(location.getLongitude()));
    }

    /**
     * The action and package limit delivery to this app's receivers. Status and the current
     * location always go in, and the extras of the given intent are then copied on top.
     */
    private void broadCastLocationStatusChange(int status, Intent intent) throws Exception {
        Intent locationIntent = new Intent();
        locationIntent.setAction(DELocationConstants.ACTION_LOCATION_UPDATE);
        locationIntent.setPackage(mService.getPackageName());
        locationIntent.putExtra("status", status);
        locationIntent.putExtra("location", mCurrentLocation);
        if (intent != null) {
            locationIntent.putExtras(intent);
        }
        mService.sendBroadcast(locationIntent);
    }

    private void broadCastLocationStatusChange(int status) throws Exception {
        broadCastLocationStatusChange(status, null);
    }

    /**
     * Sends the serialized error under the key "error" with status 99.
     */
    private void broadCastLocationError(DEServiceError serviceError) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("error", serviceError.save().toString());
        broadCastLocationStatusChange(99, intent);
    }
}
