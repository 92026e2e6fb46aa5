/*
 * Implements the white-label interface mostly by forwarding calls to the default white label from
 * DEWhiteLabelFactory. Its own choices are a fixed center image size and a bottom-right tile
 * relabelled as diary. That tile opens a timeline filtered to diary posts only.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.models.DEPost;

public final class DEWhiteLabelNossoFruto extends DEWhiteLabelBase implements DEWhiteLabelInterface {

    @Override
    public String getDefaultSchoolName() {
        return "";
    }

    /**
     * The four corner image sizes are taken from the default white label, which is fetched from
     * the factory on each call.
     */
    @Override
    public double getMainMenuTopLeftImageSizePercentage(Activity activity) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        return whiteLabelDefault.getMainMenuTopLeftImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuTopRightImageSizePercentage(Activity activity) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        return whiteLabelDefault.getMainMenuTopRightImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuBottomLeftImageSizePercentage(Activity activity) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        return whiteLabelDefault.getMainMenuBottomLeftImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuBottomRightImageSizePercentage(Activity activity) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        return whiteLabelDefault.getMainMenuBottomRightImageSizePercentage(activity);
    }

    /**
     * Unlike the corner sizes, the center size is fixed at 0.45 rather than taken from the
     * default.
     */
    @Override
    public double getMainMenuCenterImageSizePercentage(Activity activity) {
        return 0.45;
    }

    /**
     * Main menu setup is left entirely to the default. The bottom-right relabel happens in
     * setupShortcutMenu instead.
     */
    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        whiteLabelDefault.setupMainMenu(activity, menuUpdates);
    }

    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        whiteLabelDefault.setupShortcutMenu(activity, menuUpdates);

        // After the default shortcut setup, the bottom-right main-menu tile gets the diary title
        // and the report card icon. handleMainMenuClick opens diary posts for that same tile.
        DETextView textView = (DETextView) activity.findViewById(R.id.titleBottomRight);
        textView.setText(R.string.title_diary);
        ImageView imageView = (ImageView)activity.findViewById(R.id.imageBottomRight);
        imageView.setImageResource(R.drawable.ic_main_report_card);
    }

    /**
     * Badge updates come unchanged from the default.
     */
    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {
        DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
        whiteLabelDefault.handleMainMenuNotificationUpdate(activity, menuUpdates);
    }

    @Override
    public Intent handleMainMenuClick(Activity activity, int id, DEMenuUpdates menuUpdates) {
        switch (id) {
            case R.id.menuBottomRight:
                // The bottom-right tile opens the default's timeline filtered to diary posts only,
                // passed as a one-element array.
                return DEWhiteLabelFactory.getWhiteLabelDefault().getFilteredTimeline(activity, menuUpdates, new int[] { DEPost.POST_TYPE_DIARY });
            // Every other id gets the default white label's result unchanged.
            default:
                DEWhiteLabelInterface whiteLabelDefault = DEWhiteLabelFactory.getWhiteLabelDefault();
                return whiteLabelDefault.handleMainMenuClick(activity, id, menuUpdates);
        }
    }
}
