/*
 * Replaces the default main menu's bottom-left tile with a meal tile. Setup relabels the tile
 * after the default setup runs. A click on it opens the timeline filtered to meal posts, and other
 * ids fall back to the default white label.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.models.DEPost;

public class DEWhiteLabelCristaTrindade extends DEWhiteLabelDefault {

    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        super.setupMainMenu(activity, menuUpdates);

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWL.setupMainMenu(activity, menuUpdates);

        ((DETextView)activity.findViewById(R.id.titleBottomLeft)).setText(R.string.meal);
        ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_meal_white);
    }

    @Override
    public Intent handleMainMenuClick(Activity activity, int viewId, DEMenuUpdates menuUpdates) {

        switch (viewId) {
            case R.id.menuBottomLeft:
                // The intent is built through the factory's current white label, so any override
                // of getFilteredTimeline there decides the result.
                DEWhiteLabelInterface wl = DEWhiteLabelFactory.getWhiteLabel();
                return wl.getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_MEAL);

        }

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        return defaultWL.handleMainMenuClick(activity, viewId, menuUpdates);
    }

    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWL.handleMainMenuNotificationUpdate(activity, menuUpdates);

        // Zero hides the bottom-left badge. The meal icon is then set again and the subtitle
        // cleared, so the tile keeps its meal look after the default update.
        setNotificationUpdate((DETextView) activity.findViewById(R.id.notificationBottomLeft), 0);

        TextView subTitle = (TextView)activity.findViewById(R.id.subTitleBottomLeft);

        ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_meal_white);

        subTitle.setText("");

    }

}
