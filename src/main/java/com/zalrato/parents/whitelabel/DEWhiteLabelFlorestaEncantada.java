/*
 * Builds the main menu and shortcut menu for one school flavor and maps each main-menu tile to the
 * screen it opens. setupMainMenu sets its tile titles and icons itself, without calling the
 * default. handleMainMenuNotificationUpdate lets the default fill the badges first and then
 * overrides some of them. Shortcut visibility depends on login type, the arriving and
 * financial-feed flags, multiple login, the report-card button setting and access control, read
 * from DELogin and DEMenuUpdates. The bottom-left tile stands for meals and the bottom-right one
 * for health.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEDiaryViewList;
import com.zalrato.parents.views.DEHealthMenuView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DETimelineView;

public class DEWhiteLabelFlorestaEncantada extends DEWhiteLabelBase implements DEWhiteLabelInterface {

	@Override
	public String getDefaultSchoolName() {
		return "Diário Escola";
	}

	@Override
	public double getMainMenuCenterImageSizePercentage(Activity context) {
		// The center tile takes 0.4 and each corner 0.20 of the resolution, so the center is twice
		// the size of a corner.
		return .4;
	}

	@Override
	public double getMainMenuTopLeftImageSizePercentage(Activity context) {
		// The other three corners return this value, so changing it here resizes all four corners
		// together.
		return .20;
	}

	@Override
	public double getMainMenuTopRightImageSizePercentage(Activity context) {
		return getMainMenuTopLeftImageSizePercentage(context);
	}

	@Override
	public double getMainMenuBottomLeftImageSizePercentage(Activity context) {
		return getMainMenuTopLeftImageSizePercentage(context);
	}

	@Override
	public double getMainMenuBottomRightImageSizePercentage(Activity context) {
		return getMainMenuTopLeftImageSizePercentage(context);
	}

	@Override
	public void setupMainMenu(Activity context, DEMenuUpdates menuUpdates) {
		((DETextView) context.findViewById(R.id.titleCenter)).setText(context.getResources().getString(R.string.timeline_title));
		((DETextView) context.findViewById(R.id.titleBottomLeft)).setText(R.string.meal);
		((ImageView) context.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_meal_white);
		((DETextView) context.findViewById(R.id.titleBottomRight)).setText(R.string.title_health);
	}

	@Override
	public void setupShortcutMenu(Activity context, DEMenuUpdates menuUpdates) {
		// Each flag is read once, so all the checks below see the same values for the whole call.
		boolean arrivingEnabled = DELogin.isArrivingEnabled(context);
		boolean financialMuralFeed = DELogin.isFinancialMuralFeedEnabled(context);
		boolean isMultipleLogin = DELogin.isMultipleLogin(context);
		// Students never see the arriving, report card, medicines, financial, profile or cars
		// shortcuts, whatever the flags say.
		if (menuUpdates.isStudentLogin()) {
			context.findViewById(R.id.cars_shortcut_seprator).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_medicines).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);
			context.findViewById(R.id.profile).setVisibility(View.GONE);
			context.findViewById(R.id.line_shortcut_cars).setVisibility(View.GONE);
			context.findViewById(R.id.cars_shortcut).setVisibility(View.GONE);
		}
		else {
			// For responsible logins, the cars and arriving shortcuts follow the arriving flag and
			// the financial one follows the financial mural feed flag.
			context.findViewById(R.id.cars_shortcut).setVisibility(
					arrivingEnabled ? View.VISIBLE : View.GONE);
			context.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
			context.findViewById(R.id.shortcut_financial).setVisibility(
					financialMuralFeed ? View.VISIBLE : View.GONE);
			context.findViewById(R.id.shortcut_financial_separator).setVisibility(financialMuralFeed ? View.VISIBLE : View.GONE);
			context.findViewById(R.id.shortcut_arriving).setVisibility(
					arrivingEnabled ? View.VISIBLE : View.GONE);
			context.findViewById(R.id.shortcut_arriving_separator).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);

			// The report-card shortcut shows only when the setting is exactly "MAIN_LEFT". equals
			// is called on the returned value, so a null setting would throw a
			// NullPointerException.
			if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
				context.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
				context.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
			}
			else {
				context.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
				context.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
			}
		}
		// The four change-login entries and their title follow the multiple-login flag for both
		// login types.
		if (isMultipleLogin) {
			context.findViewById(R.id.shortcut_change_login_1).setVisibility(View.VISIBLE);
			context.findViewById(R.id.shortcut_change_login_2).setVisibility(View.VISIBLE);
			context.findViewById(R.id.shortcut_change_login_3).setVisibility(View.VISIBLE);
			context.findViewById(R.id.shortcut_change_login_4).setVisibility(View.VISIBLE);
			context.findViewById(R.id.shortcut_title_login).setVisibility(View.VISIBLE);
		}
		else {
			context.findViewById(R.id.shortcut_change_login_1).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_change_login_2).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_change_login_3).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_change_login_4).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_title_login).setVisibility(View.GONE);
		}
		// Test results and test contents are hidden for this flavor in every case.
		context.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
		context.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);
		context.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
		context.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);

		// The class shortcut follows the arriving flag for students too, while students never see
		// the arriving shortcut itself.
		if (arrivingEnabled) {
			context.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
			context.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
		}
		else {
			context.findViewById(R.id.shortcut_class).setVisibility(View.GONE);
			context.findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
		}
		// Both access-control lines call isAccessControlEnabled separately, so the shortcut and
		// its separator stay in step only if that value does not change between the calls.
		context.findViewById(R.id.shortcut_access).setVisibility(
				menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
		context.findViewById(R.id.shortcut_access_separator).setVisibility(
				menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);

	}

	@Override
	public void handleMainMenuNotificationUpdate(Activity context, DEMenuUpdates menuUpdates) {
		// The default runs first; the statements below then replace some of the badges it set.
		DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(
				context, menuUpdates);
		DETextView meal = (DETextView) context.findViewById(R.id.notificationBottomRight);
		// The bottom-right badge is always set to 0, so the health tile never shows a count here.
		setNotificationUpdate(meal, 0);
		// When the setting is not "MAIN_LEFT", the report-card highlight is left as the default
		// set it.
		if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
			context.findViewById(R.id.highlight_report_card).setVisibility(
					menuUpdates.getReportCardCount() > 0 ? View.VISIBLE : View.GONE);
		}
		// With arriving on, the classroom count drives only the classroom highlight and the
		// bottom-left counter is set to 0. With it off, the counter shows the count. For example,
		// a count of 3 gives a visible highlight and 0 in the first case, and 3 on the counter in
		// the second.
		if (DELogin.isArrivingEnabled(context)) {
			context.findViewById(R.id.highlight_classroom).setVisibility(
					menuUpdates.getClassRoomCount() > 0 ? View.VISIBLE : View.GONE);
			TextView classRoomText = (TextView) context.findViewById(R.id.subTitleBottomLeft);
			context.findViewById(R.id.subTitleBottomLeft).setVisibility(View.GONE);
			DETextView counter = (DETextView) context.findViewById(R.id.notificationBottomLeft);
			setNotificationUpdate(counter, 0);
		}
		else {
			context.findViewById(R.id.subTitleBottomLeft).setVisibility(View.GONE);
			DETextView counter = (DETextView) context.findViewById(R.id.notificationBottomLeft);
			setNotificationUpdate(counter, menuUpdates.getClassRoomCount());
		}
	}

	@Override
	public Intent handleMainMenuClick(Activity context, int menuId, DEMenuUpdates menuUpdates) {
		switch (menuId) {
			case R.id.menuTopRight:
				// Top-right opens the calendar with no extras.
				return new Intent(context, DECalendarViewNew.class);
			case R.id.menuTopLeft: {
				// Top-left opens the notification contact list and passes the sending permissions
				// from menuUpdates.
				Intent intent = new Intent(context, DENotificationContactListView.class);
				intent.putExtra("isStudentLogin", menuUpdates.isStudentLogin());
				intent.putExtra("enable.send", menuUpdates.isEnableSendNotification());
				intent.putExtra("enable.send.audio", menuUpdates.isEnableSendAudio());
				intent.putExtra("notification.send.student", menuUpdates.isEnableNotificationSendStudent());
				return intent;
			}
			case R.id.menuCenter:
				// The center tile opens the timeline with its publish permission when the timeline
				// is enabled, and the diary list otherwise.
				if (DELogin.isTimelineEnabled(context)) {
					Intent intent = new Intent(context, DETimelineView.class);
					intent.putExtra("enable.publish", menuUpdates.isEnablePublishTimeline());
					return intent;
				} else {
					return new Intent(context, DEDiaryViewList.class);
				}
			case R.id.menuBottomLeft:
				// Goes through the factory's current flavor rather than this instance, so the
				// result depends on the flavor it selects; the meal type is passed on.
				return DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(context, menuUpdates, DEPost.POST_TYPE_MEAL);
			case R.id.menuBottomRight: {
				// The health menu gets the check-in and medicine-maintenance flags, plus the
				// guideline title, media URL and file name.
				Intent intent = new Intent(context, DEHealthMenuView.class);
				intent.putExtra("enable.checkin", menuUpdates.isCheckinEnabled());
				intent.putExtra("enable.maintain", menuUpdates.isEnableMaintainMedicines());
				intent.putExtra("guidelines.enable", menuUpdates.isEnableMedicineGuidelines());
				intent.putExtra("guidelines.title", menuUpdates.getMedicineguidelinesTitle());
				intent.putExtra("guidelines.mediaUrl", menuUpdates.getMedicineGuidelinesUrl());
				intent.putExtra("guidelines.fileName", menuUpdates.getMedicineGuidelinesFileName());
				return intent;
			}
			default:
				// Any other id opens the main menu itself instead of being passed to the default.
				return new Intent(context, DEMainMenu.class);
		}
	}
}
