/*
 * Defines the contract each school flavor implements. Menu screens use it to get the school name,
 * theme, tile image sizes, menu setup, badge updates, click targets, documents and filtered
 * timelines without knowing which flavor is active. The factory returns one implementation per
 * flavor, and flavors can forward any member to the default one.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.models.DEMenuUpdates;

import org.json.JSONArray;

public interface DEWhiteLabelInterface {
	String getDefaultSchoolName();

	String getTheme();

	/**
	 * @return %resolution, 0 .. 1
	 */
	double getMainMenuCenterImageSizePercentage(Activity context);

	/**
	 * @return %resolution, 0 .. 1
	 */
	double getMainMenuTopLeftImageSizePercentage(Activity context);

	/**
	 * @return %resolution, 0 .. 1
	 */
	double getMainMenuTopRightImageSizePercentage(Activity context);

	/**
	 * @return %resolution, 0 .. 1
	 */
	double getMainMenuBottomLeftImageSizePercentage(Activity context);

	/**
	 * @return %resolution, 0 .. 1
	 */
	double getMainMenuBottomRightImageSizePercentage(Activity context);

	/**
	 * The implementations shown look up views by id on the given activity and call methods on them
	 * directly, so the menu layout must already be set on that activity.
	 */
	void setupMainMenu(Activity context, DEMenuUpdates menuUpdates);

	void setupShortcutMenu(Activity context, DEMenuUpdates menuUpdates);

	void handleMainMenuNotificationUpdate(Activity context, DEMenuUpdates menuUpdates);

	/**
	 * Maps a tile's view id to the Intent for the screen it should open; the caller is expected to
	 * start it.
	 */
	Intent handleMainMenuClick(Activity context, int menuId, DEMenuUpdates menuUpdates);

	Intent getDocumentsIntent(Activity context);

	/**
	 * Four overloads build a filtered timeline: by one type, by one type with an extra label, by
	 * several types, and by several types limited to the given students.
	 */
	Intent getFilteredTimeline(Activity context, DEMenuUpdates menuUpdates,
			int typeTimeline);

	Intent getFilteredTimeline(Activity context, DEMenuUpdates menuUpdates,
			int typeTimeline, String additionalLabel);

	Intent getFilteredTimeline(Activity context, DEMenuUpdates menuUpdates,
			int[] typesTimeline);

	Intent getFilteredTimeline(Activity context, DEMenuUpdates menuUpdates,
			int[] typesTimeline, JSONArray students);

	boolean showCustomPopups(Activity context, DEMenuUpdates menuUpdates);
}
