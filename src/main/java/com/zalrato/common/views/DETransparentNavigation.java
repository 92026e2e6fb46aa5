/*
 * Lets an activity's content draw behind the system bars and makes the navigation bar transparent.
 * It uses the API 30+ window calls or the older system UI flags, chosen by SDK level. Any
 * exception is swallowed, so the activity keeps its current look.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class DETransparentNavigation {
    public static void setTransparentNavigation(Activity activity) {
        try {
            final Window window = activity.getWindow();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                window.setNavigationBarColor(Color.TRANSPARENT);
                // Stops the system from adding a contrast scrim behind the bar.
                window.setNavigationBarContrastEnforced(false);
            } else {
                window.setStatusBarColor(Color.TRANSPARENT);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        } catch (Exception ex) {

        }
    }
}
