/*
 * Customises the main menu and the shortcut menu for one white label on top of the default one.
 * Setup and notification updates first run the default white label's logic and then overwrite the
 * tiles this class relabels, so those overrides must stay last. A click on either bottom tile
 * opens the timeline filtered to finance or to meals, built through the factory's current white
 * label, and every other tile falls back to the default click handling. The shortcut menu hides or
 * shows each entry from login flags and menu update settings.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class DEWhiteLabelAmiguinhosPraca extends DEWhiteLabelDefault {

    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        // Runs the inherited setup and then the factory default's setup. The relabelling below
        // comes after both, so neither of them can undo it.
        super.setupMainMenu(activity, menuUpdates);

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWL.setupMainMenu(activity, menuUpdates);

        ((DETextView)activity.findViewById(R.id.titleTopLeft)).setText(R.string.menu_notification);
        ((DETextView)activity.findViewById(R.id.titleBottomLeft)).setText(R.string.menu_finacial);
        ((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.meal);
        ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_main_financial);
        ((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_meal_white);
    }

    @Override
    public Intent handleMainMenuClick(Activity activity, int viewId, DEMenuUpdates menuUpdates) {
        DEWhiteLabelInterface wl;
        switch (viewId) {
            case R.id.menuBottomLeft:
                // The bottom-left tile, labelled financial in setupMainMenu, opens the timeline
                // filtered to finance. AtelieBambu uses the same filter for its financial tile.
                wl = DEWhiteLabelFactory.getWhiteLabel();
                return wl.getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_FINANCE);

            case R.id.menuBottomRight:
                // The bottom-right tile, labelled meal, uses the meal filter, as CristaTrindade
                // does for its meal tile.
                wl = DEWhiteLabelFactory.getWhiteLabel();
                return wl.getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_MEAL);

            // Every other tile id goes to the default white label's click handling, so only the
            // two bottom tiles behave differently here.
            default:
                DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
                return defaultWL.handleMainMenuClick(activity, viewId, menuUpdates);
        }
    }

    /**
     * Reports whether any subsidiary's name contains "fundamental" in any letter case; for
     * example, a subsidiary named "Fundamental II" gives true. An empty array gives false. Any
     * exception thrown while reading, such as a subsidiary without a name key, is swallowed and
     * also gives false.
     */
    public boolean isFundamental(DEMenuUpdates menuUpdates) {
        try {
            JSONArray subsidiaries = menuUpdates.getSubsidiaries();

            if ((subsidiaries != null) & (subsidiaries.length() >  0)) {
                for (int i = 0; i < subsidiaries.length(); i++) {
                    JSONObject subsidiary = subsidiaries.getJSONObject(i);
                    String name = subsidiary.getString("name");
                    if (name.toLowerCase().contains("fundamental"))
                        return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {

        DEWhiteLabelDefault defaultWL = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWL.handleMainMenuNotificationUpdate(activity, menuUpdates);

        // After the default badge update, the bottom-left badge is forced to zero, which empties
        // and hides it, and that tile's subtitle is cleared.
        setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomLeft), 0);
        ((TextView)activity.findViewById(R.id.subTitleBottomLeft)).setText("");

    }

    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates) {
        // Reads the three login flags once. Together with the menuUpdates settings, they drive all
        // the shortcut visibility below.
        boolean arrivingEnabled = DELogin.isArrivingEnabled(activity);
        boolean financialMuralFeedEnabled = DELogin.isFinancialMuralFeedEnabled(activity);
        boolean isMultiLogin = DELogin.isMultipleLogin(activity);

        // A student login hides the arrival, report card, medicines, financial, profile and car
        // shortcuts, with their separators, whatever the flags say.
        if (menuUpdates.isStudentLogin()) {
            activity.findViewById(R.id.cars_shortcut_seprator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_medicines).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.profile).setVisibility(View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(View.GONE);
            activity.findViewById(R.id.cars_shortcut).setVisibility(View.GONE);
        } else {
            // For other logins, the car and arrival shortcuts follow the arriving flag and the
            // financial shortcut follows the financial mural feed flag. Each shortcut's separator
            // line shares its visibility.
            activity.findViewById(R.id.cars_shortcut).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(financialMuralFeedEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(financialMuralFeedEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);

            // The report card shortcut shows only when the button setting is exactly "MAIN_LEFT",
            // and the comparison is case-sensitive.
            if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            }
        }

        // The four change-login entries and their title show only for multiple logins, and this
        // holds for students too.
        if (isMultiLogin) {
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

        // For this white label, the test results and test contents shortcuts are always hidden and
        // the class shortcut is always shown, whatever the login type.
        activity.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);

        // The access control shortcut and its separator share one visibility taken from
        // menuUpdates.
        int accessControlVisibility = menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.shortcut_access).setVisibility(accessControlVisibility);
        activity.findViewById(R.id.shortcut_access_separator).setVisibility(accessControlVisibility);
    }
}
