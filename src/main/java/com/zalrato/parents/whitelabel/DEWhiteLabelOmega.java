/*
 * Configures the main menu, shortcut menu, notification badges and tile clicks for one white
 * label, building on DEWhiteLabelDefault. setupMainMenu relabels three tiles and clears the
 * student-tasks flag on the shared DEMenuUpdates, and setupShortcutMenu later reads that flag when
 * deciding the class shortcut. setupShortcutMenu sets each shortcut's visibility from DELogin
 * flags and DEMenuUpdates, and later blocks override earlier ones for the arriving shortcut. Badge
 * updates let the factory's default white label draw first and then overwrite its badges, and tile
 * clicks map each tile id to an Intent that the caller starts.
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
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DETimelineView;

public class DEWhiteLabelOmega  extends DEWhiteLabelDefault 
{	
	public DEWhiteLabelOmega()
	{		
	}

	/**
	 * Sets the center title to the timeline, the bottom-right tile to documents and the
	 * bottom-left tile to the diary; the top tiles are not touched here.
	 */
	@Override
	public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates)
	{
		//center
		((DETextView)activity.findViewById(R.id.titleCenter)).setText(activity.getResources().getString(R.string.timeline_title));
		//bottom right
		((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.filter_pdf_documents);
		((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_documents);
		//bottom left
		((DETextView)activity.findViewById(R.id.titleBottomLeft)).setText(R.string.title_diary);
		((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_main_diary);
				
		// Clearing this flag means the class-diary check in setupShortcutMenu depends only on
		// isClassDiaryEnabled, as long as nothing sets the flag again before that call.
		menuUpdates.setIsStudentTasksMainMenu(false);
	}

	@Override
	public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates)
	{				
		// Read once up front because the arriving flag drives both the cars shortcut in the
		// non-student branch and the final arriving block below.
		boolean arrivingEnabled = DELogin.isArrivingEnabled(activity);
		boolean isFinancialFeed = DELogin.isFinancialMuralFeedEnabled(activity);
		boolean enablemultipleLogin = DELogin.isMultipleLogin(activity);
		
		// Student logins lose the cars, arriving, medicines, financial and profile entries; every
		// other login gets medicines, and shows cars and financial only when their flags are on.
		if (menuUpdates.isStudentLogin())
		{
			activity.findViewById(R.id.cars_shortcut_seprator).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
			
			if (menuUpdates.isReportCardEnabled())
			{
				activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
			}
			else
			{
				activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
				activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
			}			
			
			activity.findViewById(R.id.shortcut_medicines).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);
			activity.findViewById(R.id.profile).setVisibility(View.GONE);
			// carros
			activity.findViewById(R.id.line_shortcut_cars).setVisibility(View.GONE);
			activity.findViewById(R.id.cars_shortcut).setVisibility(View.GONE);
		}
		else
		{
			activity.findViewById(R.id.cars_shortcut).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
			// carros
			activity.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);

			activity.findViewById(R.id.shortcut_financial).setVisibility(isFinancialFeed ? View.VISIBLE : View.GONE);
			activity.findViewById(R.id.shortcut_financial_separator).setVisibility(isFinancialFeed ? View.VISIBLE : View.GONE);
			
			// Hidden here, but the arriving block after the shared hides sets it again from
			// arrivingEnabled, so that later block decides.
			activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
			
			activity.findViewById(R.id.shortcut_medicines).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.VISIBLE);

			if (menuUpdates.isReportCardEnabled())
			{
				activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
			}
			else
			{
				activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
				activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
			}			
		}
		
		// Multilogin
		if (enablemultipleLogin) {
			activity.findViewById(R.id.shortcut_change_login_1).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_change_login_2).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_change_login_3).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_change_login_4).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_title_login).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.shortcut_change_login_1).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_change_login_2).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_change_login_3).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_change_login_4).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_title_login).setVisibility(View.GONE);
		}

		// all feature disabled
		activity.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_diary).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_diary_separator).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_pdf).setVisibility(View.GONE);
		activity.findViewById(R.id.shortcut_pdf_separator).setVisibility(View.GONE);
		
		// enable arriving/exiting if it's active
		if (arrivingEnabled)
		{
			activity.findViewById(R.id.shortcut_arriving).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.VISIBLE);
		}
		else
		{
			activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
		}
				
		// Example: class diary enabled and student-tasks flag false shows the class shortcut; if
		// either condition fails, the shortcut and its separator are hidden.
		if (menuUpdates.isClassDiaryEnabled() && !menuUpdates.isStudentTasksMainMenu())
		{
			activity.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
		}
		else
		{
			activity.findViewById(R.id.shortcut_class).setVisibility(View.GONE);
			activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
		}

		// The access-control shortcut and its separator follow isAccessControlEnabled, which is
		// read separately for each view.
		activity.findViewById(R.id.shortcut_access).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.shortcut_access_separator).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
	}	
	
	@Override
	public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates)
	{
		// The default white label fills the badges first; the lines below then overwrite the five
		// tile badges and the extras marker for this layout.
		DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(activity, menuUpdates);

		// The center badge counts unread timeline items through the inherited helper, not through
		// a raw DEMenuUpdates field.
		int unreadMensagesCount = (getTimelineUnreadCount(menuUpdates));
		setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationCenter), unreadMensagesCount);
				
		setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationTopLeft), menuUpdates.getNotificationCount());
		setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationTopRight), menuUpdates.getCalendarCount());
		setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomLeft), menuUpdates.getDiaryCount());
		setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomRight), menuUpdates.getUnreadDocuments());
		
		// The extras marker stays visible when any of unread documents, report cards or unread
		// access-timeline items is above zero; example: 0 documents, 2 report cards and 0 access
		// items give visible.
		if (menuUpdates.getUnreadDocuments() <= 0 && menuUpdates.getReportCardCount() <= 0 && getTimelineAccessUnreadCount(menuUpdates) <= 0)
			activity.findViewById(R.id.notificationExtras).setVisibility(View.GONE);
		else
			activity.findViewById(R.id.notificationExtras).setVisibility(View.VISIBLE);
		
		// Hidden after the default update has run, so this layout ends with no bottom-left
		// subtitle whatever the default set.
		activity.findViewById(R.id.subTitleBottomLeft).setVisibility(View.GONE);
	}

	@Override
	public Intent handleMainMenuClick(Activity activity, int menu, DEMenuUpdates menuUpdates)
	{		
		Intent intent = null;

		switch(menu)
		{
			// The timeline is opened with the publish permission from DEMenuUpdates, passed as the
			// enable.publish extra.
			case R.id.menuCenter:
				intent = new Intent(activity, DETimelineView.class);
				intent.putExtra("enable.publish", menuUpdates.isEnablePublishTimeline());
				break;
			case R.id.menuBottomLeft:
				// Resolved through getWhiteLabel so the active white label's getFilteredTimeline
				// is used. The bottom-left and bottom-right tiles differ only in the post
				// type passed.
				intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_DIARY);
				break;
			case R.id.menuBottomRight:
				intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_PDF);
				break;
			// The contact list receives the login type and three send permissions from
			// DEMenuUpdates as extras.
			case R.id.menuTopLeft:
				intent = new Intent(activity, DENotificationContactListView.class);
				intent.putExtra("isStudentLogin", menuUpdates.isStudentLogin());
				intent.putExtra("enable.send", menuUpdates.isEnableSendNotification());
				intent.putExtra("enable.send.audio", menuUpdates.isEnableSendAudio());
				intent.putExtra("notification.send.student", menuUpdates.isEnableNotificationSendStudent());
				break;
			case R.id.menuTopRight:
				intent = new Intent(activity, DECalendarViewNew.class);
				break;
			// Any unrecognised id gets an Intent back to the main menu rather than leaving intent
			// null.
			default:
				intent = new Intent(activity, DEMainMenu.class);
				break;
		}

		return intent;
	}
}
