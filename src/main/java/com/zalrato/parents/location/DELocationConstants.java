/*
 * Holds the location permissions to request, plus the broadcast action, the extra key and the
 * status codes used to report a trip's tracking state.
 */
package com.zalrato.parents.location;

import android.Manifest;

public final class DELocationConstants {

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Broadcast by DELocationHandler, within this package, on each change of the trip's tracking.
     */
    public static final String ACTION_LOCATION_UPDATE = "com.zalrato.parents.location.DE_LOCATION_UPDATE";

    public static final String EXTRA_STATUS = "status";

    /**
     * Possible values of the EXTRA_STATUS int.
     */
    public static final int STATUS_STARTED = 1;

    public static final int STATUS_FINISHED = 2;

    public static final int STATUS_ARRIVED = 3;

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private DELocationConstants() {
    }
}
