/*
 * Background service that restores the trip data handed over by DELocation.start into stored
 * preferences and starts tracking toward the default gate through one DELocationHandler. It
 * returns START_STICKY, so the system may restart it with a null intent; then the handler is
 * created, but nothing is restored and tracking is not started. onDestroy stops tracking and
 * clears the stored trip id.
 */
package com.zalrato.parents.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DELocationService extends Service {

    private DELocationHandler mLocationHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created once and reused across repeated start commands.
        if (mLocationHandler == null)
            mLocationHandler = new DELocationHandler(this);

        if (intent != null) {
            if (intent.hasExtra("tripId"))
                DELogin.setTripId(this, intent.getLongExtra("tripId", 0L));

            if (intent.hasExtra(DEUserPreferences.PREF_REGISTER_CODE))
                DEUserPreferences.setRegisterCode(this, intent.getStringExtra(DEUserPreferences.PREF_REGISTER_CODE));

            if (intent.hasExtra("defaultCar")) {
                try {
                    DECarData carData = new DECarData();
                    // Malformed car JSON stores an empty car instead of failing the command.
                    carData.load(new JSONObject(intent.getStringExtra("defaultCar")));
                    DELogin.setDefaultCar(this, carData);
                } catch (Exception exception) {
                    DELogin.setDefaultCar(this, new DECarData());
                }
            }

            if (intent.hasExtra("defaultGate")) {
                try {
                    DEGateData gateData = new DEGateData();
                    gateData.load(new JSONObject(intent.getStringExtra("defaultGate")));
                    DELogin.setDefaultGate(this, gateData);
                    // Tracking starts only after the gate parses; on failure an empty gate is
                    // stored and no listeners are registered.
                    mLocationHandler.startLocation(gateData);
                } catch (Exception exception) {
                    DELogin.setDefaultGate(this, new DEGateData());
                }
            }
        }

        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLocationHandler != null)
            mLocationHandler.finishLocation();

        // Reset to 0 after tracking has been stopped.
        DELogin.setTripId(this, 0L);
        super.onDestroy();
    }
}
