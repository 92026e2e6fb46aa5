/*
 * Customises the main menu and shortcut menu for one white-label variant on top of the default
 * white label from DEWhiteLabelFactory. Each setup and update method lets the default run first
 * and then overrides selected views. The top-right tile becomes class activities, the bottom-left
 * tile becomes the calendar, and chosen shortcut rows are shown or hidden. In the badge update,
 * getTimelineUnreadCount sums a fixed set of timeline types for the center badge. Clicks on the
 * three customised tiles build dedicated intents here, and every other menu ID falls back to the
 * default.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEEmbedUI5;

public final class DEWhiteLabelUnificado extends DEWhiteLabelBase implements DEWhiteLabelInterface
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
    public String getTheme()
    {
        return "";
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

        // These lines run after the default setup so that their texts and icons replace the
        // default ones on the two tiles.
        DETextView titleTopRight = activity.findViewById(R.id.titleTopRight);
        titleTopRight.setText(R.string.class_activities);
        ImageView imageTopRight = activity.findViewById(R.id.imageTopRight);
        imageTopRight.setImageResource(R.drawable.ic_main_class);

        DETextView titleBottomLeft = activity.findViewById(R.id.titleBottomLeft);
        titleBottomLeft.setText(R.string.title_calendar);
        ImageView imageBottomLeft = activity.findViewById(R.id.imageBottomLeft);
        imageBottomLeft.setImageResource(R.drawable.ic_main_calendar);
    }

    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().setupShortcutMenu(activity, menuUpdates);

        // The arriving shortcut and its separator are only ever made visible here, never hidden,
        // so when the flag is off they keep whatever visibility the default setup gave them.
        if(DELogin.isArrivingEnabled(activity))
        {
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.VISIBLE);
        }

        activity.findViewById(R.id.shortcut_classdiary_events).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.shortcut_classdiary_events_separator).setVisibility(View.VISIBLE);

        // Only the texts row is hidden, and its separator keeps the visibility the default gave
        // it.
        activity.findViewById(R.id.shortcut_texts).setVisibility(View.GONE);

        activity.findViewById(R.id.shortcut_photo_album).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.shortcut_photo_album_separator).setVisibility(View.VISIBLE);

        activity.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);

        activity.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);

        activity.findViewById(R.id.shortcut_pdf).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_pdf_separator).setVisibility(View.GONE);

        activity.findViewById(R.id.shortcut_classroom).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_classroom_separator).setVisibility(View.GONE);

        activity.findViewById(R.id.shortcut_access).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.shortcut_access_separator).setVisibility(View.VISIBLE);
    }

    /**
     * Sums unread counts for timeline types 2, 7, 10, 6 and 13 only. Absent types are skipped,
     * because SparseArray.get returns null for a missing key and unboxing null would throw. For
     * example, counts {2:3, 4:5, 13:1} give 4, since type 4 is not in the list.
     */
    private int getTimelineUnreadCount(DEMenuUpdates menuUpdates)
    {
        SparseArray<Integer> unreadPerType = menuUpdates.getTimelineTypeCount();

        // Timeline types counted on the center button
        int[] timelineTypes = new int[]{2, 7, 10, 6, 13};

        int count = 0;

        for(int type : timelineTypes)
            if(unreadPerType.get(type) != null)
                count += unreadPerType.get(type);

        return count;
    }

    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(activity, menuUpdates);

        // Top Right
        DETextView topRight = activity.findViewById(R.id.notificationTopRight);
        // Set to zero here, but the classroom count written at the end of this method goes into
        // the same view and replaces it.
        setNotificationUpdate(topRight, 0);

        // Bottom Left
        DETextView bottomLeft = activity.findViewById(R.id.notificationBottomLeft);
        setNotificationUpdate(bottomLeft, menuUpdates.getCalendarCount());

        View subTitleBottomLeft = activity.findViewById(R.id.subTitleBottomLeft);
        // Hidden after the default update so that no subtitle shows under the calendar tile.
        subTitleBottomLeft.setVisibility(View.GONE);

        // Center
        DETextView center = activity.findViewById(R.id.notificationCenter);
        setNotificationUpdate(center, getTimelineUnreadCount(menuUpdates));

        // This looks up notificationTopRight again, so the center badge set just above is left
        // alone and the top-right badge ends up showing the classroom count.
        center = activity.findViewById(R.id.notificationTopRight);
        setNotificationUpdate(center, menuUpdates.getClassRoomCount());
    }

    @Override
    public Intent handleMainMenuClick(Activity activity, int menuID, DEMenuUpdates menuUpdates)
    {
        // Returns an intent without starting it, so the caller decides whether and when to launch
        // it.
        if (menuID == R.id.menuTopRight)
        {
            Intent intent = new Intent(activity, DEEmbedUI5.class);
            intent.putExtra("initialView", "studentTasks");
            return intent;
        }
        else if (menuID == R.id.menuBottomLeft)
        {
            return new Intent(activity, DECalendarViewNew.class);
        }
        else if (menuID == R.id.menuCenter)
        {
            // The filter also includes types 4 and 1, which getTimelineUnreadCount leaves out of
            // the center badge total.
            return DEWhiteLabelFactory.getWhiteLabelDefault().getFilteredTimeline(activity, menuUpdates, new int[]{2, 7, 4, 1, 10, 6, 13});
        }
        else
        {
            // Every other menu ID, including the top-left and bottom-right tiles, gets the default
            // click handling.
            return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(activity, menuID, menuUpdates);
        }
    }

    @Override
    public double getMainMenuCenterImageSizePercentage(Activity activity)
    {
        return 0.45;
    }
}
