package com.zalrato.parents.location;

import android.Manifest;

public final class DELocationConstants {

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private DELocationConstants() {
    }
}
