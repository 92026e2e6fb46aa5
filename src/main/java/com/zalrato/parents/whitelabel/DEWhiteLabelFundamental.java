/*
 * Behaves as the default white label except for the center image size. Every other member forwards
 * to a new default obtained from the factory on each call.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;

public final class DEWhiteLabelFundamental extends DEWhiteLabelBase implements DEWhiteLabelInterface {

	@Override
	public String getDefaultSchoolName() {
		// Uses the same school name as the default.
		return DEWhiteLabelFactory.getWhiteLabelDefault().getDefaultSchoolName();
	}

	@Override
	public double getMainMenuCenterImageSizePercentage(Activity context) {
		// Returns .40 only when the flavor test and the "clean" layout theme both hold; otherwise
		// it returns .45. The theme is checked only after the flavor test passes, because && stops
		// early.
		if (("desenvolver".equals("infantil") || "desenvolver".equals("fundamental"))
				&& (DELogin.getLayoutTheme(context).equals("clean"))) {
			return .40;
		}

		return .45;
	}

	@Override
	public double getMainMenuTopLeftImageSizePercentage(Activity context) {
		// The four corner sizes are taken from the default, so only the center differs from it.
		return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuTopLeftImageSizePercentage(context);
	}

	@Override
	public double getMainMenuTopRightImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuTopRightImageSizePercentage(context);
	}

	@Override
	public double getMainMenuBottomLeftImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuBottomLeftImageSizePercentage(context);
	}

	@Override
	public double getMainMenuBottomRightImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuBottomRightImageSizePercentage(context);
	}

	@Override
	public void setupMainMenu(Activity context, DEMenuUpdates menuUpdates) {
		// Menu setup, shortcut setup, badge updates and clicks are all forwarded to the default
		// unchanged.
		DEWhiteLabelFactory.getWhiteLabelDefault().setupMainMenu(context, menuUpdates);
	}

	@Override
	public void setupShortcutMenu(Activity context, DEMenuUpdates menuUpdates) {
		DEWhiteLabelFactory.getWhiteLabelDefault().setupShortcutMenu(context, menuUpdates);
	}

	@Override
	public void handleMainMenuNotificationUpdate(Activity context, DEMenuUpdates menuUpdates) {
		DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(
				context, menuUpdates);
	}

	@Override
	public Intent handleMainMenuClick(Activity context, int menuId, DEMenuUpdates menuUpdates) {
		return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(
				context, menuId, menuUpdates);
	}
}
