/*
 * Makes the bottom-right main tile a financial tile that opens the finance-filtered timeline, and
 * otherwise reuses the default white-label through DEWhiteLabelFactory. Main menu and notification
 * setup let the default write everything first. They then overwrite the bottom-right title and
 * icon and the bottom-left badge and subtitle text, so the overrides must follow the delegated
 * calls. The shortcut drawer is rebuilt here in full rather than delegated: medicines always hide,
 * the class diary shortcut follows arriving, and access control follows its own switch.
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

public class DEWhiteLabelEgalite extends DEWhiteLabelDefault {
    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        // Both the parent and the factory's default run the default tile setup, each writing a
        // report card or health title to bottom-right and setting the student-tasks flag. The
        // financial lines below must come after both, or they would be overwritten.
        super.setupMainMenu(activity, menuUpdates);

        // Apply the default main menu setup.
        DEWhiteLabelFactory.getWhiteLabelDefault().setupMainMenu(activity, menuUpdates);

        // Handle financial.
        ((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.menu_finacial);
        ((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_financial);
    }

    /**
     * Handle main menu item click.
     *
     * @param activity
     * @param id
     */
    @Override
    public Intent handleMainMenuClick(Activity activity, int id, DEMenuUpdates menuUpdates) {
        // Only the bottom-right id is handled here; every other id gets the default's Intent,
        // including the main menu fallback for unknown ids.
        switch (id) {
            // Bottom-right is the financial tile here and opens the timeline filtered to finance.
            // The report card and health screens are not reachable from this tile.
            case R.id.menuBottomRight:
                // Financial timeline type
                return DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_FINANCE);

            default:
                return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(activity, id, menuUpdates);
        }
    }

    /**
     * Setup main menu notification.
     *
     * @param activity
     * @param menuUpdates
     */
    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {
        // Apply the default notification handling.
        DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(activity, menuUpdates);

        // The default may have put the class room count on this badge or an arriving subtitle
        // here. This zeroes the badge and empties the subtitle text, leaving its visibility as the
        // default set it. The bottom-right badge keeps the default's value: the report card count
        // under "MAIN_BUTTON", else 0.
        setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomLeft), 0);
        ((TextView)activity.findViewById(R.id.subTitleBottomLeft)).setText("");
    }

    /**
     * Setup shortcut menu.
     *
     * @param activity
     */
    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates) {
        boolean arrivingEnabled = DELogin.isArrivingEnabled(activity);
        boolean financialMuralFeedEnabled = DELogin.isFinancialMuralFeedEnabled(activity);
        boolean multiplelogin = DELogin.isMultipleLogin(activity);

        // Medicines are hidden before the login branch, so they stay hidden for parents and
        // students alike.
        activity.findViewById(R.id.shortcut_medicines).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.GONE);

        if (menuUpdates.isStudentLogin()) {
            // Hide arriving bus
            activity.findViewById(R.id.cars_shortcut_seprator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
            // Hide report card
            activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            // Hide financial
            activity.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);

            //alterar o perfil
            activity.findViewById(R.id.profile).setVisibility(View.GONE);

            // Hide car map
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(View.GONE);
            activity.findViewById(R.id.cars_shortcut).setVisibility(View.GONE);
        } else {
            // Unlike the default, the arriving shortcut is set once here for non-students and not
            // revisited after the login branch; students keep it hidden.
            activity.findViewById(R.id.cars_shortcut).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(financialMuralFeedEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(financialMuralFeedEnabled ? View.VISIBLE : View.GONE);

            // Show arriving when enabled
            activity.findViewById(R.id.shortcut_arriving).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);

            // Show report card
            if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            }
        }

        activity.findViewById(R.id.shortcut_change_login_1).setVisibility(multiplelogin ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.shortcut_change_login_2).setVisibility(multiplelogin ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.shortcut_change_login_3).setVisibility(multiplelogin ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.shortcut_change_login_4).setVisibility(multiplelogin ? View.VISIBLE : View.GONE);

        activity.findViewById(R.id.shortcut_title_login).setVisibility(multiplelogin ? View.VISIBLE : View.GONE);

        // Hide tests
        activity.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);

        // Show class diary.
        if (arrivingEnabled) {
            // The class diary shortcut follows the arriving switch rather than the class diary and
            // student-tasks flags the default uses, and this applies to student logins too.
            activity.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
        }
        else {
            activity.findViewById(R.id.shortcut_class).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
        }

        // Access control and its separator show only when DEMenuUpdates enables it, whereas the
        // default always shows them.
        activity.findViewById(R.id.shortcut_access).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.shortcut_access_separator).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
    }
}
