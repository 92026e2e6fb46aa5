/*
 * Supplies menu behaviour for another white-label variant, forwarding sizes, menu setup, badge
 * updates and clicks to the default white label from DEWhiteLabelFactory. It differs from the
 * default in three places: an empty default school name, a center image size of 0.55, and a main
 * menu whose center title is blanked after the default setup has run.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;

public final class DEWhiteLabelTomJerry extends DEWhiteLabelBase implements DEWhiteLabelInterface
{
    @Override
    public String getDefaultSchoolName()
    {
        return "";
    }

    @Override
    public double getMainMenuTopLeftImageSizePercentage(Activity activity)
    {
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuTopLeftImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuTopRightImageSizePercentage(Activity activity)
    {
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuTopRightImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuBottomLeftImageSizePercentage(Activity activity)
    {
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuBottomLeftImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuBottomRightImageSizePercentage(Activity activity)
    {
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuBottomRightImageSizePercentage(activity);
    }

    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().setupMainMenu(activity, menuUpdates);
        // This must run after the default setup, or the default could write its own text back into
        // the center title. The activity's layout must contain titleCenter, because findViewById
        // returns null otherwise and setText would throw.
        DETextView titleCenter = activity.findViewById(R.id.titleCenter);
        titleCenter.setText("");
    }

    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().setupShortcutMenu(activity, menuUpdates);
    }

    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(activity, menuUpdates);
    }

    @Override
    public Intent handleMainMenuClick(Activity activity, int menuID, DEMenuUpdates menuUpdates)
    {
        return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(activity, menuID, menuUpdates);
    }

    @Override
    public double getMainMenuCenterImageSizePercentage(Activity activity)
    {
        // Fixed at 55 percent whatever the activity, larger than the 0.45 used by the Soleil
        // variant.
        return 0.55;
    }
}
