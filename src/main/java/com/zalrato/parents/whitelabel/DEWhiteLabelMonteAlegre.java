/*
 * Adapts the default main menu, badges and shortcut drawer for one white label. setupMainMenu
 * relabels the bottom-right tile as financial, and handleMainMenuClick opens the finance-filtered
 * timeline for it. Every other click goes to the default white label from DEWhiteLabelFactory.
 * setupShortcutMenu sets shortcut visibility itself from DELogin flags and menu update fields,
 * without calling the default's version, and always hides medicines.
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

public class DEWhiteLabelMonteAlegre extends DEWhiteLabelDefault {
    /**
     * Runs the inherited setup and then the factory default's setup. After that, only the
     * bottom-right title and icon are replaced with the financial ones.
     */
    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        super.setupMainMenu(activity, menuUpdates);
        DEWhiteLabelDefault defaultWhiteLabel = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWhiteLabel.setupMainMenu(activity, menuUpdates);
        DETextView textView = (DETextView) activity.findViewById(R.id.titleBottomRight);
        textView.setText(R.string.menu_finacial);
        ImageView imageView = (ImageView)activity.findViewById(R.id.imageBottomRight);
        imageView.setImageResource(R.drawable.ic_main_financial);
    }

    /**
     * Only the bottom-right id is handled here. All other ids return whatever the factory
     * default's handler returns.
     */
    @Override
    public Intent handleMainMenuClick(Activity activity, int id, DEMenuUpdates menuUpdates) {
        switch (id) {
            case R.id.menuBottomRight:
                // The bottom-right tile goes through the active white label and opens the timeline
                // filtered to finance, matching the financial title.
                return DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_FINANCE);
            default:
                DEWhiteLabelDefault defaultWhiteLabel = DEWhiteLabelFactory.getWhiteLabelDefault();
                return defaultWhiteLabel.handleMainMenuClick(activity, id, menuUpdates);
        }
    }

    /**
     * After the default badge update, the bottom-left badge is forced to 0 and its subtitle
     * cleared. As a result, no count or subtitle from the default shows on that tile.
     */
    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {
        DEWhiteLabelDefault defaultWhiteLabel = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWhiteLabel.handleMainMenuNotificationUpdate(activity, menuUpdates);
        DETextView justificationsTextView = (DETextView) activity.findViewById(R.id.notificationBottomLeft);
        this.setNotificationUpdate(justificationsTextView, 0);
        TextView justificationsSubTextView = (TextView) activity.findViewById(R.id.subTitleBottomLeft);
        justificationsSubTextView.setText("");
    }

    /**
     * Sets shortcut visibility directly rather than delegating to the default. The arriving,
     * financial and multiple-login flags are each read once from DELogin at the start.
     */
    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates) {
        boolean arrivingEnabled = DELogin.isArrivingEnabled(activity);
        boolean financialEnabled = DELogin.isFinancialMuralFeedEnabled(activity);
        boolean multipleLogin = DELogin.isMultipleLogin(activity);
        // Medicines is hidden before the login branch, so it stays hidden for student and other
        // logins alike.
        activity.findViewById(R.id.shortcut_medicines).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.GONE);
        // Student logins hide the cars, arriving, report card, financial and profile entries,
        // whatever the DELogin flags say.
        if (menuUpdates.isStudentLogin()) {
            activity.findViewById(R.id.cars_shortcut_seprator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);
            activity.findViewById(R.id.profile).setVisibility(View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(View.GONE);
            activity.findViewById(R.id.cars_shortcut).setVisibility(View.GONE);
        } else {
            // Otherwise, arrivingEnabled controls the cars and arriving entries, and
            // financialEnabled controls the financial entry and its separator.
            activity.findViewById(R.id.cars_shortcut).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(financialEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(financialEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            // The report card shows only for an exact MAIN_LEFT setting. Because equals is called
            // on the setting, it must be non-null.
            if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            }
        }
        // All four change-login entries and the login title follow the multipleLogin flag
        // together.
        if (multipleLogin) {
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
        // Test results and test contents stay hidden for every login.
        activity.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);
        // This check is outside the student branch, so class visibility follows arrivingEnabled
        // for students too.
        if (arrivingEnabled) {
            activity.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.shortcut_class).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
        }
        // isAccessControlEnabled is read once for each of the two views and decides the access
        // entry and its separator.
        activity.findViewById(R.id.shortcut_access).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.shortcut_access_separator).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
    }
}
