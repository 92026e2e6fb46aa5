/*
 * Adapts the default main menu, notification badges and shortcut drawer for one white label.
 * setupMainMenu picks the center image by school stage, which isFundamental infers from subsidiary
 * names in the menu updates, and relabels the bottom tiles as presence justification and
 * financial. handleMainMenuClick routes those two tiles to their own screens and sends every other
 * id to the default white label from DEWhiteLabelFactory. setupShortcutMenu sets shortcut
 * visibility itself from DELogin flags and menu update fields, without calling the default's
 * version.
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
import com.zalrato.parents.views.DEEmbedUI5;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEWhiteLabelMiguelCervantes extends DEWhiteLabelDefault {

    /**
     * Runs the inherited setup and picks the center image. It then runs the factory default's
     * setup and only afterwards overrides the top-left title and both bottom tiles.
     */
    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        super.setupMainMenu(activity, menuUpdates);
        ImageView imageCenter = (ImageView)activity.findViewById(R.id.imageCenter);
        if (isFundamental(menuUpdates)) {
            imageCenter.setImageResource(R.drawable.ic_main_diary_fundamental);
        } else {
            imageCenter.setImageResource(R.drawable.ic_main_diary_infantil);
        }
        DEWhiteLabelDefault defaultWhiteLabel = DEWhiteLabelFactory.getWhiteLabelDefault();
        defaultWhiteLabel.setupMainMenu(activity, menuUpdates);
        DETextView textViewTopRight = (DETextView) activity.findViewById(R.id.titleTopLeft);
        textViewTopRight.setText(R.string.menu_notification);
        DETextView textView = (DETextView) activity.findViewById(R.id.titleBottomLeft);
        textView.setText(R.string.title_pesence_justification);
        DETextView textViewBottomRight = (DETextView) activity.findViewById(R.id.titleBottomRight);
        textViewBottomRight.setText(R.string.menu_finacial);
        // These icons pair with the titles above, and handleMainMenuClick opens the matching
        // screens for these two tiles.
        ImageView imageViewBottomLeft = (ImageView)activity.findViewById(R.id.imageBottomLeft);
        imageViewBottomLeft.setImageResource(R.drawable.add_activity_2_dark);
        ImageView imageViewBottomRight = (ImageView)activity.findViewById(R.id.imageBottomRight);
        imageViewBottomRight.setImageResource(R.drawable.ic_main_financial);
    }

    /**
     * Only the bottom-left and bottom-right ids are handled here. All other ids return whatever
     * the factory default's handler returns.
     */
    @Override
    public Intent handleMainMenuClick(Activity activity, int id, DEMenuUpdates menuUpdates) {
        switch (id) {
            // Bottom-left opens DEEmbedUI5 with the initialView extra set to
            // presenceJustification, which matches the title set in setupMainMenu.
            case R.id.menuBottomLeft: {
                Intent intent = new Intent(activity, DEEmbedUI5.class);
                intent.putExtra("initialView", "presenceJustification");
                return intent;
            }
            case R.id.menuBottomRight:
                // The bottom-right tile goes through the active white label and opens the timeline
                // filtered to finance, matching the financial title set in setupMainMenu.
                return DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menuUpdates, DEPost.POST_TYPE_FINANCE);
            // Other ids go to the factory default's handler, not to super.
            default:
                DEWhiteLabelDefault defaultWhiteLabel = DEWhiteLabelFactory.getWhiteLabelDefault();
                return defaultWhiteLabel.handleMainMenuClick(activity, id, menuUpdates);
        }
    }

    /**
     * Reports whether any subsidiary name contains "fundamental" after lower-casing, and stops at
     * the first match. For example, a name of "Ensino Fundamental II" lowers to "ensino
     * fundamental ii" and returns true.
     */
    public boolean isFundamental(DEMenuUpdates menuUpdates) {
        try {
            JSONArray subsidiaries = menuUpdates.getSubsidiaries();
            // Both operands of the single & are evaluated. A null array therefore throws on
            // length(), and the catch turns that into false. An empty array skips the loop and
            // also yields false.
            if (subsidiaries!=null & subsidiaries.length()>0 ) {
                for (int i = 0; i < subsidiaries.length(); i++) {
                    JSONObject subsidiary = subsidiaries.getJSONObject(i);
                    // getString throws if an entry lacks a name key, and the catch then returns
                    // false even if a later entry would have matched.
                    String subsidiaryName = subsidiary.getString("name").toLowerCase();
                    if (subsidiaryName.contains("fundamental")) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Applies the factory default's badge update first. It then forces the bottom-left badge to 0
     * and clears its subtitle, because that tile is repurposed here for presence justification.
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
     * Sets shortcut visibility directly instead of delegating, so any shortcut not touched here
     * keeps whatever visibility it already had.
     */
    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates) {
        boolean arrivingEnabled = DELogin.isArrivingEnabled(activity);
        boolean financialEnabled = DELogin.isFinancialMuralFeedEnabled(activity);
        boolean multipleLogin = DELogin.isMultipleLogin(activity);
        // Student logins hide the cars, arriving, report card, medicines, financial and profile
        // entries, regardless of the DELogin flags.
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
            // For other logins, arrivingEnabled drives the cars and arriving entries, and
            // financialEnabled drives the financial entry. Medicines is not set on this path.
            activity.findViewById(R.id.cars_shortcut).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(financialEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(financialEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            // The report card shows only when the setting equals exactly MAIN_LEFT. The setting
            // must be non-null, since equals is called on it.
            if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            }
        }
        // The four change-login entries and their title show or hide together, following
        // DELogin.isMultipleLogin.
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
        // Test results and test contents are hidden for every login type.
        activity.findViewById(R.id.shortcut_test_results).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_results_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents).setVisibility(View.GONE);
        activity.findViewById(R.id.shortcut_test_contents_separator).setVisibility(View.GONE);
        // The class shortcut follows arrivingEnabled even for student logins, because this check
        // sits outside the student branch.
        if (arrivingEnabled) {
            activity.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.shortcut_class).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
        }
        // Access control is read from the menu updates, not from DELogin, and it decides both the
        // entry and its separator.
        activity.findViewById(R.id.shortcut_access).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.shortcut_access_separator).setVisibility(menuUpdates.isAccessControlEnabled() ? View.VISIBLE : View.GONE);

    }

    @Override
    public String getTheme() {
        return "elegant.miguelcervantes";
    }
}
