/*
 * Turns the default main menu's two bottom tiles into an arrivals tile and a class activities
 * tile. Setup relabels them after the default setup. A click opens either the arrivals view or the
 * embedded view with initialView set to studentTasks. The notification update clears the
 * bottom-left badge and subtitle after the default update has run.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DEEmbedUI5;

public class DEWhiteLabelBemViver extends DEWhiteLabelDefault {


    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        super.setupMainMenu(activity, menuUpdates);

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWL.setupMainMenu(activity, menuUpdates);

        ((DETextView)activity.findViewById(R.id.titleBottomLeft)).setText(R.string.menu_arriving_main);
        ((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.class_activities);
        ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.arriving_main_white);
        ((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_class);
    }

    @Override
    public Intent handleMainMenuClick(Activity activity, int viewId, DEMenuUpdates menuUpdates) {

        switch (viewId) {
            case R.id.menuBottomLeft:
                return new Intent(activity, DEArrivingView.class);

            case R.id.menuBottomRight:

                Intent intent = new Intent(activity, DEEmbedUI5.class);
                intent.putExtra("initialView", "studentTasks");

                return intent;
        }

        // Both bottom tiles return before this point, so only other ids reach the default
        // handling.
        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        return defaultWL.handleMainMenuClick(activity, viewId, menuUpdates);
    }

    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWL.handleMainMenuNotificationUpdate(activity, menuUpdates);

        // Zero empties and hides the bottom-left badge, and the subtitle below is cleared as well,
        // so the arrivals tile shows neither a count nor a subtitle.
        setNotificationUpdate((DETextView) activity.findViewById(R.id.notificationBottomLeft), 0);

        TextView subTitle = (TextView)activity.findViewById(R.id.subTitleBottomLeft);

        subTitle.setText("");

    }
}
