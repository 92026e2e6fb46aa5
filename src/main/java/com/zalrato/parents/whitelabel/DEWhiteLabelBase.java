/*
 * Shared helpers for white labels. They build badge text from update counts and timeline intents
 * that carry post filters. They also give default answers for the theme, custom popups and the
 * documents screen, which subclasses may override.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DETimelineView;

import org.json.JSONArray;

public class DEWhiteLabelBase {
    /**
     * Hides the badge when the count text is empty, so a zero or negative count leaves no visible
     * badge.
     */
    protected void setNotificationUpdate(DETextView view, int updates) {
        view.setText(getUpdateCountOutput(updates));
        view.setVisibility(view.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Caps the shown count at nine: 12 gives "+9", 3 gives "3", and 0 or -1 gives an empty string.
     */
    private String getUpdateCountOutput(int updates) {
        if (updates > 9)
            return "+9";
        else if (updates > 0)
            return Integer.toString(updates);
        else
            return "";
    }

    public String getTheme() {
        return "";
    }

    public Intent getFilteredTimeline(Activity activity, DEMenuUpdates updates, int filterId) {
        return getFilteredTimeline(activity, updates, new int[]{filterId});
    }

    /**
     * Wraps the single extra string in a one-element JSON array, so it reaches the timeline under
     * filter.extras.
     */
    public Intent getFilteredTimeline(Activity activity, DEMenuUpdates updates, int filterId, String extra) {
        JSONArray extras = new JSONArray();
        extras.put(extra);
        return getFilteredTimeline(activity, updates, new int[] {filterId}, extras);
    }

    /**
     * Puts the filter ids as a JSON array string under filter.posts; for example, ids {3, 7}
     * become "[3,7]". It also passes whether publishing is enabled. The intent targets the
     * timeline view through the application context.
     */
    public Intent getFilteredTimeline(Activity activity, DEMenuUpdates updates, int[] filter) {
        Intent intent = new Intent(activity.getApplicationContext(), DETimelineView.class);
        JSONArray jsonFilter = new JSONArray();

        for (int item: filter)
            jsonFilter.put(item);

        intent.putExtra("filter.posts", jsonFilter.toString());
        intent.putExtra("enable.publish", updates.isEnablePublishTimeline());

        return intent;
    }

    /**
     * Works like the overload above but also adds the extras array, as a string, under
     * filter.extras.
     */
    public Intent getFilteredTimeline(Activity activity, DEMenuUpdates updates, int[] filter, JSONArray extra) {
        Intent intent = new Intent(activity.getApplicationContext(), DETimelineView.class);
        JSONArray jsonFilter = new JSONArray();

        for (int item : filter)
            jsonFilter.put(item);

        intent.putExtra("filter.posts", jsonFilter.toString());
        intent.putExtra("filter.extras", extra.toString());
        intent.putExtra("enable.publish", updates.isEnablePublishTimeline());

        return intent;
    }

    public boolean showCustomPopups(Activity activity, DEMenuUpdates menuUpdates) {
        return false;
    }

    public Intent getDocumentsIntent(Activity activity) {
        return new Intent(activity, DEDocumentsView.class);
    }
}
