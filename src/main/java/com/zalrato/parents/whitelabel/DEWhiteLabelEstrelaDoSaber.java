/*
 * Adapts the default main menu and shortcut menu for one school flavor. Nearly every member
 * forwards to a new default white label taken from the factory. Menu setup lets the default fill
 * the views first, then changes the bottom-left tile depending on whether arriving is enabled. The
 * click handler makes the same check, so the tile opens the screen its label names. The default is
 * built anew on each call, so no state is kept between calls.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DEPreferenceView;

public final class DEWhiteLabelEstrelaDoSaber extends DEWhiteLabelBase implements
		DEWhiteLabelInterface {

	@Override
	public String getDefaultSchoolName() {
		return "";
	}

	@Override
	public double getMainMenuCenterImageSizePercentage(Activity context) {
		// All five tile image sizes come unchanged from the default, so this flavor's menu
		// geometry matches it.
		return DEWhiteLabelFactory.getWhiteLabelDefault()
				.getMainMenuCenterImageSizePercentage(context);
	}

	@Override
	public double getMainMenuTopLeftImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault()
				.getMainMenuTopLeftImageSizePercentage(context);
	}

	@Override
	public double getMainMenuTopRightImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault()
				.getMainMenuTopRightImageSizePercentage(context);
	}

	@Override
	public double getMainMenuBottomLeftImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault()
				.getMainMenuBottomLeftImageSizePercentage(context);
	}

	@Override
	public double getMainMenuBottomRightImageSizePercentage(Activity context) {
		return DEWhiteLabelFactory.getWhiteLabelDefault()
				.getMainMenuBottomRightImageSizePercentage(context);
	}

	@Override
	public void setupMainMenu(Activity context, DEMenuUpdates menuUpdates) {
		// The default has to run first: the lines below overwrite its bottom-left title and icon,
		// and in the other order the default would overwrite them instead.
		DEWhiteLabelFactory.getWhiteLabelDefault().setupMainMenu(context, menuUpdates);
		if (DELogin.isArrivingEnabled(context)) {
			((DETextView) context.findViewById(R.id.titleBottomLeft)).setText(R.string.title_arriving);
			((ImageView) context.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.arriving_main_white);
		}
		else {
			((DETextView) context.findViewById(R.id.titleBottomLeft)).setText(R.string.menu_settings);
			((ImageView) context.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_main_settings);
		}
	}

	@Override
	public void setupShortcutMenu(Activity context, DEMenuUpdates menuUpdates) {
		DEWhiteLabelFactory.getWhiteLabelDefault().setupShortcutMenu(context, menuUpdates);
		// Runs after the default setup, so the classroom shortcut and its separator stay hidden
		// whatever the default decided.
		context.findViewById(R.id.shortcut_classroom).setVisibility(View.GONE);
		context.findViewById(R.id.shortcut_classroom_separator).setVisibility(View.GONE);
	}

	@Override
	public void handleMainMenuNotificationUpdate(Activity context, DEMenuUpdates menuUpdates) {
		DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(
				context, menuUpdates);
	}

	@Override
	public Intent handleMainMenuClick(Activity context, int menuId, DEMenuUpdates menuUpdates) {
		switch (menuId) {
			case R.id.menuBottomLeft:
				// Same DELogin.isArrivingEnabled test as in setupMainMenu, which keeps the
				// bottom-left target in step with the title and icon shown there.
				if (DELogin.isArrivingEnabled(context)) {
					return new Intent(context, DEArrivingView.class);
				}
				else {
					// The settings screen gets one boolean extra per maintenance permission from
					// menuUpdates, plus whether this is a student login.
					Intent intent = new Intent(context, DEPreferenceView.class);
					intent.putExtra("isStudentLogin", menuUpdates.isStudentLogin());
					intent.putExtra("student.data.maintain", menuUpdates.isEnableStudentDataMaintain());
					intent.putExtra("student.picture.maintain", menuUpdates.isEnableStudentPictureMaintain());
					intent.putExtra("student.alergy.maintain", menuUpdates.isEnableStudentAlergyMaintain());
					intent.putExtra("student.picker.maintain", menuUpdates.isEnableStudentPickerMaintain());
					intent.putExtra("responsible.data.maintain", menuUpdates.isEnableResponsibleDataMaintain());
					intent.putExtra("responsible.picture.maintain", menuUpdates.isEnableResponsiblePictureMaintain());
					return intent;
				}
			// Every other tile id, and any unknown id, is resolved by the default's click handler.
			default:
				return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(
						context, menuId, menuUpdates);
		}
	}
}
