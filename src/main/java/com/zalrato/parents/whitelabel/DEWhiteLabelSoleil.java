/*
 * Supplies main-menu and shortcut-menu behaviour for one white-label variant by forwarding nearly
 * every call to the default white label from DEWhiteLabelFactory. Only two values are decided
 * here: the default school name, which is empty, and the center image size, fixed at 0.45. Any
 * change to the default implementation therefore reaches this variant with no edit here.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.models.DEMenuUpdates;

public final class DEWhiteLabelSoleil extends DEWhiteLabelBase implements DEWhiteLabelInterface
{
    @Override
    public String getDefaultSchoolName()
    {
        return "";
    }

    @Override
    public double getMainMenuTopLeftImageSizePercentage(Activity activity)
    {
        // The default white label is fetched again on every call rather than kept in a field, so
        // whatever the factory returns at that moment decides the corner sizes.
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
        // Fixed at 45 percent and ignores the activity, unlike the corner sizes, which all come
        // from the default.
        return 0.45;
    }
}
