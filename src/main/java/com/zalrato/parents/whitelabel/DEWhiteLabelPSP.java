/*
 * Supplies a white label that reuses the factory's default white label for nearly everything,
 * overriding only the default school name, the center image size and the icon tinting. Each
 * delegating method resolves the default through DEWhiteLabelFactory on every call rather than
 * holding a reference to it.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMenuUpdates;

public final class DEWhiteLabelPSP extends DEWhiteLabelBase implements DEWhiteLabelInterface
{	
	@Override
	public String getDefaultSchoolName()
	{
		return "";
	}

	@Override
	public double getMainMenuCenterImageSizePercentage(Activity activity)
	{
		// Fixed at 0.45 for every activity, while the four corner sizes come from the default
		// white label.
		return 0.45;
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
		// The default setup runs first, so these four tints are the last change this method makes
		// to the corner icons; each corner takes its own color resource.
		DEWhiteLabelFactory.getWhiteLabelDefault().setupMainMenu(activity, menuUpdates);
		((ImageView)activity.findViewById(R.id.imageTopLeft)).setColorFilter(activity.getColor(R.color.mainMenu_textSubItens_top_left));
		((ImageView)activity.findViewById(R.id.imageTopRight)).setColorFilter(activity.getColor(R.color.mainMenu_textSubItens_top_right));
		((ImageView)activity.findViewById(R.id.imageBottomLeft)).setColorFilter(activity.getColor(R.color.mainMenu_textSubItens_botton_left));
		((ImageView)activity.findViewById(R.id.imageBottomRight)).setColorFilter(activity.getColor(R.color.mainMenu_textSubItens_botton_right));
	}

	@Override
	public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates)
	{
		// Shortcuts, badges and clicks are unchanged from the default white label.
		DEWhiteLabelFactory.getWhiteLabelDefault().setupShortcutMenu(activity, menuUpdates);
	}	
	
	@Override
	public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates)
	{
		DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(activity, menuUpdates);
	}

	@Override
	public Intent handleMainMenuClick(Activity activity, int menu, DEMenuUpdates menuUpdates)
	{		
		return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(activity, menu, menuUpdates);
	}
}
