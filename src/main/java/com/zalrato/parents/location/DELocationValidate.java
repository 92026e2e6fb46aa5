/*
 * Checks location permission and whether any location provider is on, prompting the user when an
 * activity is given. With an activity, missing permission shows a non-cancelable dialog whose OK
 * button requests the permissions, and disabled providers show a confirm dialog that opens
 * location settings. Without an activity the checks just return false. validate runs the
 * permission check first and skips the provider check when it fails, so at most one prompt
 * appears.
 */
package com.zalrato.parents.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

public class DELocationValidate {

    public static boolean validate(Context context, Activity activity, int requestCode) {
        boolean isPermissionOK = checkPermission(context, activity, requestCode);
        return isPermissionOK && checkGPS(context, activity);
    }

    public static boolean isAuthorized(Context context) {
        // No activity is passed, so the request code is never used and no prompt appears.
        return checkPermission(context, null, 53153);
    }

    private static void showLocationAlert(final Activity context, final int requestCode) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.app_name));
        alertDialog.setMessage(context.getString(R.string.app_location_popup_message));
        // Not cancelable, so OK is the only way out; it triggers the system permission request,
        // whose result reaches the activity's onRequestPermissionsResult with requestCode.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(context, DELocationConstants.PERMISSIONS_LOCATION, requestCode);
            }
        });

        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    private static boolean checkPermission(Context context, Activity activity, int requestCode) {
        // Either fine or coarse permission is enough; the check fails only when both are denied.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (activity != null)
                showLocationAlert(activity, requestCode);
            return false;
        }
        return true;
    }

    public static boolean checkGPS(Context context, final Activity activity) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // isGPS is true when both GPS and network providers are disabled, meaning the check fails;
        // a null LocationManager makes it false, so the check passes.
        boolean isGPS = locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPS) {
            if (activity != null) {
                DEWindowHelper.showDialogConfirm(context, context.getString(R.string.msg_gps_required), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The settings screen returns to the activity's onActivityResult with
                        // request code 53154; this method has already returned false, so the
                        // checks must be run again there.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 53154);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(activity, context.getString(R.string.gps_not_atcivated), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        }
        return true;
    }

    public static boolean checkGPS(Context context) {
        return checkGPS(context, null);
    }
}
