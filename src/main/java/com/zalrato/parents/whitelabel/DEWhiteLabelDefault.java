/*
 * Decides, for the default white-label, how the parents' app main menu tiles and shortcut drawer
 * look and where each tile leads. setupMainMenu writes tile titles and icons and records in the
 * shared DEMenuUpdates whether the bottom-left tile is the class-activities tile.
 * setupShortcutMenu later reads that flag to avoid offering the class diary twice, so it should
 * run after setupMainMenu. handleMainMenuNotificationUpdate turns the counts held by DEMenuUpdates
 * into tile badges and highlight markers. handleMainMenuClick maps a tapped tile id to an Intent
 * built from the same settings, with feature switches read from DELogin per activity and from
 * DEMenuUpdates.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEDiaryViewList;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEHealthMenuView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DEPreferenceView;

public class DEWhiteLabelDefault extends DEWhiteLabelBase implements DEWhiteLabelInterface {

    /**
     * Corner tile image size as a fraction (0.20). The top-right, bottom-left and bottom-right
     * getters all return this value, so overriding only this method resizes all four corners: 0.25
     * here gives 0.25 at each corner while the center stays 0.4.
     */
    @Override
    public double getMainMenuTopLeftImageSizePercentage(Activity activity) {
        return 0.20;
    }

    @Override
    public double getMainMenuTopRightImageSizePercentage(Activity activity) {
        return getMainMenuTopLeftImageSizePercentage(activity);
    }

    /**
     * The center tile is sized on its own at 0.4, twice the 0.20 corner value, and does not follow
     * the top-left getter.
     */
    @Override
    public double getMainMenuCenterImageSizePercentage(Activity activity) {
        return 0.4;
    }

    @Override
    public double getMainMenuBottomLeftImageSizePercentage(Activity activity) {
        return getMainMenuTopLeftImageSizePercentage(activity);
    }

    @Override
    public double getMainMenuBottomRightImageSizePercentage(Activity activity) {
        return getMainMenuTopLeftImageSizePercentage(activity);
    }

    @Override
    public String getDefaultSchoolName() {
        return "Diário Escola";
    }

    @Override
    public void setupMainMenu(Activity activity, DEMenuUpdates menuUpdates) {
        // Setup diary title.
        ((DETextView)activity.findViewById(R.id.titleCenter)).setText(activity.getResources().getString(R.string.timeline_title));

        // isReportCardEnabled is checked first, so the button setting is read only when the report
        // card is on. "MAIN_BUTTON" puts the report card on this tile; any other setting leaves
        // health here, and "MAIN_LEFT" is handled as a shortcut and an extras highlight instead.
        if (menuUpdates.isReportCardEnabled() && menuUpdates.getReportCardIdButtonSetting().equals("MAIN_BUTTON")) {
            ((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.title_report_card);
            ((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_report_card);
        }
        else {
            ((DETextView)activity.findViewById(R.id.titleBottomRight)).setText(R.string.title_health);
            ((ImageView)activity.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_health);
        }

        // Arriving takes the bottom-left tile before class activities; the same priority is used
        // by handleMainMenuClick, so the tile opens what its title shows.
        if (DELogin.isArrivingEnabled(activity)) {
            ((DETextView)activity.findViewById(R.id.titleBottomLeft)).setText(R.string.title_arriving);
            ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.arriving_main_white);
            // False lets setupShortcutMenu still offer the class diary shortcut, since the
            // arriving tile occupies bottom-left.
            menuUpdates.setIsStudentTasksMainMenu(false);
        }
        else {
            // With arriving and class diary both off, neither the title, the icon nor the
            // student-tasks flag is changed, so the flag keeps whatever value DEMenuUpdates
            // already held.
            if (menuUpdates.isClassDiaryEnabled()) {
                ((DETextView) activity.findViewById(R.id.titleBottomLeft)).setText(R.string.class_activities);
                ((ImageView) activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_main_class);
                // True tells setupShortcutMenu to hide the class diary shortcut, because this tile
                // already leads there.
                menuUpdates.setIsStudentTasksMainMenu(true);
            }
        }
    }

    /**
     * Setup shortcut menu.
     *
     * @param activity
     */
    @Override
    public void setupShortcutMenu(Activity activity, DEMenuUpdates menuUpdates) {
        // Each switch is read once up front and reused in both the student and the non-student
        // paths.
        boolean arrivingEnabled = DELogin.isArrivingEnabled(activity);
        boolean financialMuralFeedEnabled = DELogin.isFinancialMuralFeedEnabled(activity);
        boolean multiplelogin = DELogin.isMultipleLogin(activity);

        // A student login hides arriving, report card, medicines, financial, profile and the car
        // map regardless of the switches; the else branch decides them from the switches.
        if (menuUpdates.isStudentLogin()) {
            // Hide arriving bus
            activity.findViewById(R.id.cars_shortcut_seprator).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
            // Hide report card
            activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            // Hide medicines
            activity.findViewById(R.id.shortcut_medicines).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_medicines_separator).setVisibility(View.GONE);
            // Hide financial
            activity.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);

            //alterar o perfil
            activity.findViewById(R.id.profile).setVisibility(View.GONE);

            // Hide car map
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(View.GONE);
            activity.findViewById(R.id.cars_shortcut).setVisibility(View.GONE);
        } else {
            // The car map and its line follow the arriving switch; the financial shortcut follows
            // the financial mural feed switch.
            activity.findViewById(R.id.cars_shortcut).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.line_shortcut_cars).setVisibility(arrivingEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial).setVisibility(financialMuralFeedEnabled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.shortcut_financial_separator).setVisibility(financialMuralFeedEnabled ? View.VISIBLE : View.GONE);

            // Hide arriving here; it is set again below
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);

            // Show report card
            if (menuUpdates.isReportCardEnabled()) {
                // Only "MAIN_LEFT" shows the report card shortcut; under "MAIN_BUTTON" it sits on
                // the bottom-right tile, so a shortcut would duplicate it.
                if (menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
                    activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
                } else {
                    activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
                    activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
                }
            }
            else {
                activity.findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
                activity.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
            }
        }

        // The four change-login entries and their title show only when DELogin reports multiple
        // logins, for students and parents alike.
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

        // Show arriving
        if (arrivingEnabled && !menuUpdates.isStudentLogin()) {
            // This block has the final say on the arriving shortcut, overriding the earlier hide
            // in both branches. A parent with arriving on ends with it visible; a student never
            // does.
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.VISIBLE);
        }
        else {
            activity.findViewById(R.id.shortcut_arriving).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_arriving_separator).setVisibility(View.GONE);
        }

        // Show class diary.
        if (menuUpdates.isClassDiaryEnabled() && !menuUpdates.isStudentTasksMainMenu()) {
            // Shown only when the class diary is on and setupMainMenu did not put class activities
            // on the bottom-left tile. With arriving on, the flag is false, so both the arriving
            // tile and this shortcut appear.
            activity.findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
        }
        else {
            activity.findViewById(R.id.shortcut_class).setVisibility(View.GONE);
            activity.findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
        }

        //Show access control
        activity.findViewById(R.id.shortcut_access).setVisibility(View.VISIBLE);
        // The access control shortcut shows for every login here, unlike its highlight, which
        // handleMainMenuNotificationUpdate drives from the unread count.
        activity.findViewById(R.id.shortcut_access_separator).setVisibility(View.VISIBLE);

    }

    /**
     * Sums the per-type unread counts from DEMenuUpdates over the thirteen timeline types behind
     * the center tile. Types absent from the sparse array add nothing. Example: counts {2:3, 9:5,
     * 15:1} give 4, because 9 is not in the list.
     */
    protected int getTimelineUnreadCount(DEMenuUpdates menuUpdates) {
        SparseArray<Integer> counts = menuUpdates.getTimelineTypeCount();

        // Timeline types counted for the center menu item
        int[] type = new int[] { 2, 7, 4, 1, 10, 6, 13, 3, 8, 11, 12, 14, 15 };

        int count = 0;
        for (int i = 0; i < type.length; i++) {
            // SparseArray.get returns null for a missing key, and unboxing that null would throw,
            // hence the check.
            if (counts.get(type[i]) != null) {
                count += counts.get(type[i]);
            }
        }

        return count;
    }

    /**
     * Same summing, over type 9 only. It feeds the access highlight and the extras marker, and a
     * missing entry counts as 0.
     */
    protected int getTimelineAccessUnreadCount(DEMenuUpdates menuUpdates) {
        SparseArray<Integer> counts = menuUpdates.getTimelineTypeCount();
        // Access control timeline type
        int[] type = new int[] { 9 };
        int count = 0;
        for (int i = 0; i < type.length; i++) {
            count += counts.get(type[i]) != null ? counts.get(type[i]) : 0;
        }

        return count;
    }

    /**
     * Setup main menu notification.
     *
     * @param activity
     */
    @Override
    public void handleMainMenuNotificationUpdate(Activity activity, DEMenuUpdates menuUpdates) {
        // Setup notification.
        setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationTopLeft), menuUpdates.getNotificationCount());

        // Setup calendar notification.
        setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationTopRight), menuUpdates.getCalendarCount());

        // Setup report card notification.
        if (menuUpdates.isReportCardEnabled() && menuUpdates.getReportCardIdButtonSetting().equals("MAIN_BUTTON")) {
            // The bottom-right badge carries the report card count only when the tile is the
            // report card; as the health tile its badge is zeroed.
            setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomRight), menuUpdates.getReportCardCount());
        }
        else {
            setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomRight), 0);
        }

        // With the timeline on, the center badge sums the listed timeline types; otherwise it
        // shows the diary count. This matches where handleMainMenuClick sends the center tile.
        if (DELogin.isTimelineEnabled(activity)) {
            setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationCenter), getTimelineUnreadCount(menuUpdates));
        }
        else {
            setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationCenter), menuUpdates.getDiaryCount());
        }

        // Maintain extras.
        if (menuUpdates.getUnreadDocuments() > 0 ||
                (menuUpdates.isReportCardEnabled() && menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT") && menuUpdates.getReportCardCount() > 0) ||
                getTimelineAccessUnreadCount(menuUpdates) > 0) {
            // The extras marker shows if any item behind it has something new: unread documents, a
            // "MAIN_LEFT" report card with a count, or access timeline entries. Example: 0
            // documents, a "MAIN_LEFT" report card with count 2 and no type 9 entries make it
            // visible, along with the report card highlight below.
            activity.findViewById(R.id.notificationExtras).setVisibility(View.VISIBLE);
        }
        else {
            activity.findViewById(R.id.notificationExtras).setVisibility(View.GONE);
        }

        // Setup documents notification.
        activity.findViewById(R.id.highlight_documents).setVisibility(menuUpdates.getUnreadDocuments() > 0 ? View.VISIBLE : View.GONE);
        // Each highlight repeats one condition of the extras check above, so the marker and the
        // individual highlights agree.
        activity.findViewById(R.id.highlight_access).setVisibility(this.getTimelineAccessUnreadCount(menuUpdates) > 0 ? View.VISIBLE : View.GONE);

        // Setup report card notification.
        if (menuUpdates.isReportCardEnabled() && menuUpdates.getReportCardIdButtonSetting().equals("MAIN_LEFT")) {
            // When the report card is not "MAIN_LEFT", this highlight's visibility is left as it
            // was.
            activity.findViewById(R.id.highlight_report_card).setVisibility(menuUpdates.getReportCardCount() > 0 ? View.VISIBLE : View.GONE);
        }

        // With arriving on, the bottom-left tile is arriving. A finished trip takes precedence
        // over an active trip for the subtitle and icon; with neither, the subtitle hides and the
        // plain arriving icon returns. The class room count moves to a highlight, and the tile
        // badge is zeroed.
        if (DELogin.isArrivingEnabled(activity)) {
            activity.findViewById(R.id.highlight_classroom).setVisibility(menuUpdates.getClassRoomCount() > 0 ? View.VISIBLE : View.GONE);
            TextView centerText = ((TextView)activity.findViewById(R.id.subTitleBottomLeft));

            if (menuUpdates.isShowTripFinished()) {
                centerText.setText(R.string.msg_arriving_at_school_subtitle);
                activity.findViewById(R.id.subTitleBottomLeft).setVisibility(View.VISIBLE);
                ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_chegando_voce_chegou_na_escola);
            }
            else if (DELogin.isTripActive(activity)) {
                centerText.setText(R.string.menu_arriving_sub_ontheway);
                activity.findViewById(R.id.subTitleBottomLeft).setVisibility(View.VISIBLE);
                ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.ic_chegando_deslocamento);
            }
            else {
                activity.findViewById(R.id.subTitleBottomLeft).setVisibility(View.GONE);
                ((ImageView)activity.findViewById(R.id.imageBottomLeft)).setImageResource(R.drawable.arriving_main_white);
            }

            setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomLeft), 0);
        }
        else {
            activity.findViewById(R.id.subTitleBottomLeft).setVisibility(View.GONE);
            // Without arriving, the bottom-left badge shows the class room count, even when
            // setupMainMenu left that tile unchanged because class diary is off.
            setNotificationUpdate((DETextView)activity.findViewById(R.id.notificationBottomLeft), menuUpdates.getClassRoomCount());
        }
    }

    /**
     * Handle main menu clicked.
     *
     * @param activity
     * @param id
     */
    @Override
    public Intent handleMainMenuClick(Activity activity, int id, DEMenuUpdates menuUpdates) {

        // Each branch returns an Intent, and unknown ids end at the main menu Intent below, so the
        // result is never null.
        switch (id) {
            case R.id.menuCenter:
                if (DELogin.isTimelineEnabled(activity)) {
                    // This list must stay equal to the one in getTimelineUnreadCount, so the
                    // center badge counts the same types the filtered timeline is asked for.
                    int[] types = new int[] { 2, 7, 4, 1, 10, 6, 13, 3, 8, 11, 12, 14, 15 };

                    Intent intent = DEWhiteLabelFactory.getWhiteLabelDefault().getFilteredTimeline(activity, menuUpdates, types);
                    // Added on top of whatever extras getFilteredTimeline put on the Intent.
                    intent.putExtra("enable.publish", menuUpdates.isEnablePublishTimeline());

                    return intent;
                }

                // Without the timeline, the center tile opens the diary list, matching the diary
                // count on its badge.
                return new Intent(activity, DEDiaryViewList.class);

            case R.id.menuTopLeft:
                // The notification list receives the login kind and three sending permissions as
                // extras, read from DEMenuUpdates at click time.
                Intent notificationList = new Intent(activity, DENotificationContactListView.class);
                notificationList.putExtra("isStudentLogin", menuUpdates.isStudentLogin());
                notificationList.putExtra("enable.send", menuUpdates.isEnableSendNotification());
                notificationList.putExtra("enable.send.audio", menuUpdates.isEnableSendAudio());
                notificationList.putExtra("notification.send.student", menuUpdates.isEnableNotificationSendStudent());
                return notificationList;

            case R.id.menuTopRight:
                return new Intent(activity, DECalendarViewNew.class);

            case R.id.menuBottomRight:
                // Uses the same "MAIN_BUTTON" test as setupMainMenu, so the tile opens what its
                // title and icon advertise; DEEmbedUI5 is told which view to show through the
                // "initialView" extra.
                if (menuUpdates.isReportCardEnabled() && menuUpdates.getReportCardIdButtonSetting().equals("MAIN_BUTTON")) {
                    Intent intent = new Intent(activity, DEEmbedUI5.class);
                    intent.putExtra("initialView", "reportCard");
                    return intent;
                }

                // Otherwise health opens, with the check-in, medicine upkeep and guideline
                // settings passed as extras.
                Intent healthIntent = new Intent(activity, DEHealthMenuView.class);
                healthIntent.putExtra("enable.checkin", menuUpdates.isCheckinEnabled());
                healthIntent.putExtra("enable.maintain", menuUpdates.isEnableMaintainMedicines());
                healthIntent.putExtra("guidelines.enable", menuUpdates.isEnableMedicineGuidelines());
                healthIntent .putExtra("guidelines.title", menuUpdates.getMedicineguidelinesTitle());
                healthIntent .putExtra("guidelines.mediaUrl", menuUpdates.getMedicineGuidelinesUrl());
                healthIntent .putExtra("guidelines.fileName", menuUpdates.getMedicineGuidelinesFileName());
                return healthIntent;

            case R.id.menuBottomLeft:
                // Same priority as setupMainMenu: arriving first, then the class diary as
                // "studentTasks" in DEEmbedUI5.
                if (DELogin.isArrivingEnabled(activity)) {
                    return new Intent(activity, DEArrivingView.class);
                }

                if (menuUpdates.isClassDiaryEnabled()) {
                    Intent intent = new Intent(activity, DEEmbedUI5.class);
                    intent.putExtra("initialView", "studentTasks");
                    return intent;
                }

                // Preferences are the fallback when neither arriving nor class diary is on.
                return new Intent(activity, DEPreferenceView.class);

            default:
                break;

        }

        // Reached only through the default case, returning to the main menu.
        return new Intent(activity, DEMainMenu.class);
    }
}
