/*
 * Holds the per-session state that the main menu reads from one server JSON object: badge counts,
 * feature switches, per-action authorizations, trip status, medicine guideline data, unread counts
 * per timeline post type, and a list of calendar event alarms. load fills the fields, and save
 * writes them back in a form that load can read again. The alarm list goes through a separate
 * path. loadAlarms fills it, setAndroidAlarms cancels the reminders set on its previous run and
 * schedules new ones with AlarmManager, and then stores the list in user preferences.
 * cancelAndroidAlarms reads that stored list to know how many request codes to cancel, so a call
 * to setAndroidAlarms depends on the list stored by the call before it.
 */
package com.zalrato.parents.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.parents.alarms.AlarmReceiver2;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEMenuUpdates {

    /**
     * Preferences key under which setAndroidAlarms stores the alarm list it scheduled.
     * cancelAndroidAlarms reads the length of that list to rebuild the request codes it must
     * cancel.
     */
    public static final String CALENDAR_ALARMS_TAG = "CalendarAlarms";
    /**
     * The position of each alarm in this list becomes its PendingIntent request code and its
     * "alarmIndex" extra, so the order set by loadAlarms decides which codes are in use.
     */
    private final ArrayList<DECalendarEventAlarm> alarms = new ArrayList<>();

    private long idTrip;
    private boolean isActiveTrip;
    private boolean showTripFinished;

    private Long idSchoolImage;
    private Integer calendarCount = 0;
    private Integer diaryCount = 0;
    private Integer notificationCount = 0;
    private Integer timelineCount = 0;
    private Integer classRoomCount = 0;
    private String dataUpdateType;
    private boolean isReviewEnabled;
    private boolean isMultipleLogin;
    private boolean showLoginEmailAlert;
    private boolean isLoginEmailMandatory;
    private int unreadDocuments;
    private boolean isContactDataUpdateRequired;
    private String requesDatatUpdateTitle = "";
    /**
     * Replaced by each load call. save does not write this field, so an object rebuilt from saved
     * JSON gets whatever DEDate makes of an absent "nextDueDate".
     */
    private DEDate nextDueDate = new DEDate("20000101");
    private String requesDatatUpdateText = "";
    private boolean requestDataIsPhoneRequired;
    private boolean requestDataIsEmailRequired;
    private boolean requestDataIsCPFRequired;

    private boolean isFinancialResponsible;
    private boolean isAcademicResponsible;

    private Integer reportCardCount;

    private Integer consentFormDaysOfFirstView;

    private boolean isPaymentAlert;
    private String paymentURL = "";
    private String schoolMediaURL = "";

    /**
     * The authorization switches start out true. They stay true until a load call sees an
     * "authorizations" object, and from then on any key missing from that object turns its switch
     * off.
     */
    private boolean enableMaintainMedicines = true;
    private boolean enableSendNotification = true;
    private boolean enablePublishTimeline = true;
    private boolean enableNotificationSendStudent = true;
    private boolean enableStudentDataMaintain = true;
    private boolean enableStudentPictureMaintain = true;
    private boolean enableStudentAlergyMaintain = true;
    private boolean enableStudentPickerMaintain = true;
    private boolean enableCheckin = true;
    private boolean forceCheckin = false;
    private boolean enableResponsibleDataMaintain = true;
    private boolean enableResponsiblePictureMaintain = true;
    private boolean enableSendAudio = true;
    private boolean enableReportCard = false;
    private boolean enableClassDiary = false;
    private boolean isStudentTasksMainMenu = false;
    private boolean isStudentLogin = false;
    private String reportCardIdButtonSetting = "";
    private boolean enableArrivingAtSchool = false;
    private boolean enableCamera = false;
    private boolean enableMkt = false;

    private boolean enableMedicineGuidelines;
    private boolean enableAccessControl;
    private boolean enableGoogleClassroom;
    private String medicineguidelinesTitle = "";
    private String medicineGuidelinesUrl = "";
    private String medicineGuidelinesFileName = "";

    /**
     * Unlike the other authorization switches, this one starts out false, so it stays off until an
     * "authorizations" object grants "justifyPresence.maintain".
     */
    private boolean enableJustifyPresenceMaintain;

    /**
     * Maps each idPostType to its unread count. load fills it, and save writes it back as an array
     * of idPostType and unreadCount pairs.
     */
    private final SparseArray<Integer> timelineTypeCount = new SparseArray<>();
    private JSONArray subsidiaries = new JSONArray();
    private String consentFormUserState = "";

    /**
     * Neither load nor save touches this field. It changes only through setServiceResponse.
     */
    private DEServiceResponse serviceResponse;

    public DEDate getNextDueDate() {
        return nextDueDate;
    }

    public String getDataUpdateType() {
        return dataUpdateType;
    }

    public JSONArray getSubsidiaries() {
        return subsidiaries;
    }

    public boolean isReviewEnabled() {
        return isReviewEnabled;
    }

    public String getConsentFormUserState() {
        return consentFormUserState;
    }

    public Integer getconsentFormDaysOfFirstView() {
        return consentFormDaysOfFirstView;
    }

    public String getRequesDatatUpdateTitle() {
        return requesDatatUpdateTitle;
    }

    public String getRequesDatatUpdateText() {
        return requesDatatUpdateText;
    }

    public boolean isRequestDataIsPhoneRequired() {
        return requestDataIsPhoneRequired;
    }

    public boolean isRequestDataIsEmailRequired() {
        return requestDataIsEmailRequired;
    }

    public boolean isRequestDataIsCPFRequired() {
        return requestDataIsCPFRequired;
    }

    public boolean isContactDataUpdateRequired() {
        return isContactDataUpdateRequired;
    }

    /**
     * Null until the first load call. After that it holds the server value, or "default" when the
     * key is absent.
     */
    private String layoutTheme;

    public String getLayoutTheme() {
        // Returns an empty string before any load, so callers never receive null.
        return (layoutTheme != null) ? layoutTheme : "";
    }

    public String getPaymentURL() {
        return paymentURL;
    }

    public boolean isPaymentAlert() {
        return isPaymentAlert;
    }

    /**
     * Returns the live list rather than a copy. Changes that callers make are therefore what
     * setAndroidAlarms schedules and what saveAlarms writes.
     */
    public ArrayList<DECalendarEventAlarm> getAlarms() {
        return alarms;
    }

    public boolean isFinancialResponsible() {
        return isFinancialResponsible;
    }

    private boolean isTokenExpired;

    public boolean isTokenExpired() {
        return isTokenExpired;
    }

    public void setFinancialResponsible(boolean financialResponsible) {
        isFinancialResponsible = financialResponsible;
    }

    public boolean isAcademicResponsible() {
        return isAcademicResponsible;
    }

    public void setAcademicResponsible(boolean academicResponsible) {
        isAcademicResponsible = academicResponsible;
    }

    public boolean isCheckinForced() {
        return forceCheckin;
    }

    public boolean isCheckinEnabled() {
        return enableCheckin;
    }

    public boolean isAccessControlEnabled() {
        return enableAccessControl;
    }
    public boolean isGoogleClassroomEnabled() {
        return enableGoogleClassroom;
    }

    /**
     * Set to null, not to an empty array, when the response lacks "pendingSurveys". save writes
     * the key only when this field is non-null.
     */
    private JSONArray pendingSurveys;

    public JSONArray getPendingSurveys() {
        return pendingSurveys;
    }

    public boolean isEnableMedicineGuidelines() {
        return enableMedicineGuidelines;
    }

    public boolean isStudentLogin() { return isStudentLogin; }

    public String getMedicineguidelinesTitle() {
        return medicineguidelinesTitle;
    }

    public String getMedicineGuidelinesUrl() {
        return medicineGuidelinesUrl;
    }

    public String getMedicineGuidelinesFileName() {
        return medicineGuidelinesFileName;
    }

    public boolean isEnableMaintainMedicines() {
        return enableMaintainMedicines;
    }

    public boolean isEnableSendNotification() {
        return enableSendNotification;
    }

    public boolean isEnablePublishTimeline() {
        return enablePublishTimeline;
    }

    public boolean isEnableNotificationSendStudent() {
        return enableNotificationSendStudent;
    }

    public boolean isEnableStudentDataMaintain() {
        return enableStudentDataMaintain;
    }

    public boolean isEnableStudentPictureMaintain() {
        return enableStudentPictureMaintain;
    }

    public boolean isEnableStudentAlergyMaintain() {
        return enableStudentAlergyMaintain;
    }

    public boolean isEnableStudentPickerMaintain() {
        return enableStudentPickerMaintain;
    }

    public boolean isEnableResponsibleDataMaintain(){return enableResponsibleDataMaintain;}

    public boolean isEnableResponsiblePictureMaintain(){return enableResponsiblePictureMaintain;}

    public boolean isEnableSendAudio(){return enableSendAudio;}

    public Integer getReportCardCount() {
        // Falls back to 0 while the field is still null, which is the case before any load.
        return (reportCardCount != null) ? reportCardCount : 0;
    }

    public boolean isReportCardEnabled() {
        return enableReportCard;
    }

    public boolean isClassDiaryEnabled() {
        return enableClassDiary;
    }

    public boolean isStudentTasksMainMenu() {
        return isStudentTasksMainMenu;
    }

    public String getReportCardIdButtonSetting() {
        return reportCardIdButtonSetting;
    }

    public boolean isArrivingAtSchoolEnabled() { return enableArrivingAtSchool; }

    /**
     * Overwrites the fields from one response object. Only calendarCount, diaryCount,
     * notificationCount and idSchoolImage are read without a has() check, so leaving any of them
     * out throws JSONException. Blocks that are guarded by a has() check and whose key is absent
     * (authorizations, confirmedEvents, medicineGuidelines) leave those fields as an earlier load
     * or the initializers set them.
     */
    public void load(JSONObject object) throws JSONException {

        // These reads use getInt and getLong directly. If a step throws, the fields assigned
        // before it already hold the new values and the rest keep their old ones.
        setCalendarCount(object.getInt("calendarCount"));
        setDiaryCount(object.getInt("diaryCount"));
        setNotificationCount(object.getInt("notificationCount"));
        idSchoolImage = object.getLong("idSchoolImage");
        timelineCount= object.has("timelineCount") ? object.getInt("timelineCount") : 0;
        classRoomCount= object.has("studentTasksNotificationsCount") ? object.getInt("studentTasksNotificationsCount") : 0;

        // Optional flags follow the has() && getBoolean pattern. An absent key gives false, and a
        // present key whose value is not a boolean throws JSONException.
        isPaymentAlert = object.has("isPaymentAlert") && object.getBoolean("isPaymentAlert");
        pendingSurveys = object.has("pendingSurveys") ? object.getJSONArray("pendingSurveys") : null;
        paymentURL = object.has("paymentURL") ?object.getString("paymentURL") :"";
        schoolMediaURL = object.has("schoolMediaURL") ?object.getString("schoolMediaURL") :"";

        unreadDocuments = object.has("unreadDocuments") ?object.getInt("unreadDocuments") :0;

        enableAccessControl = object.has("isAccessControlEnabled") && object.getBoolean("isAccessControlEnabled");

        enableGoogleClassroom = object.has("isGoogleClassroomEnabled") && object.getBoolean("isGoogleClassroomEnabled");
        enableReportCard = object.has("isReportCardEnabled") && object.getBoolean("isReportCardEnabled");
        enableClassDiary = object.has("isClassDiaryEnabled") && object.getBoolean("isClassDiaryEnabled");
        isStudentLogin = object.has("isStudentLogin") && object.getBoolean("isStudentLogin");
        enableCheckin = object.has("isCheckinEnabled") && object.getBoolean("isCheckinEnabled");
        forceCheckin = object.has("forceCheckin") && object.getBoolean("forceCheckin");
        isReviewEnabled = object.has("isReviewEnabled") && object.getBoolean("isReviewEnabled");

        isContactDataUpdateRequired = object.has("isContactDataUpdateRequired") &&  object.getBoolean("isContactDataUpdateRequired");
        // When the key is absent the fallback is "responsible", not an empty string.
        dataUpdateType = object.has("dataUpdateType") ?object.getString("dataUpdateType") :"responsible";
        requesDatatUpdateTitle = object.has("requestTitle") ?object.getString("requestTitle") :"";
        requesDatatUpdateText = object.has("requestDescription") ?object.getString("requestDescription") :"";
        requestDataIsPhoneRequired = object.has("isPhoneRequired") &&  object.getBoolean("isPhoneRequired");
        requestDataIsEmailRequired = object.has("isEmailRequired") &&  object.getBoolean("isEmailRequired");
        requestDataIsCPFRequired = object.has("isCPFRequired") &&  object.getBoolean("isCPFRequired");

        isMultipleLogin = object.has("isMultipleLogin") && object.getBoolean("isMultipleLogin");
        showLoginEmailAlert = object.has("showLoginEmailAlert") && object.getBoolean("showLoginEmailAlert");
        isLoginEmailMandatory = object.has("isLoginEmailMandatory") && object.getBoolean("isLoginEmailMandatory");

        subsidiaries = object.has("subsidiaries") ? object.getJSONArray("subsidiaries") : new JSONArray();
        consentFormUserState = object.has("consentFormUserState") ? object.getString("consentFormUserState") : "";
        consentFormDaysOfFirstView = object.has("consentFormDaysOfFirstView") ? object.getInt("consentFormDaysOfFirstView") : 0;

        isFinancialResponsible = object.has("isFinancialResponsible") &&  object.getBoolean("isFinancialResponsible");
        isAcademicResponsible = object.has("isAcademicResponsible") &&  object.getBoolean("isAcademicResponsible");
        layoutTheme = object.has("layoutTheme") ? object.getString("layoutTheme"): "default";

        isTokenExpired = object.has("isTokenExpired") && object.getBoolean("isTokenExpired");
        enableArrivingAtSchool = object.has("isArrivingAtSchoolEnabled") && object.getBoolean("isArrivingAtSchoolEnabled");

        enableCamera = object.has("isCamerasEnabled") && object.getBoolean("isCamerasEnabled");
        enableMkt = object.has("isMktEnabled") && object.getBoolean("isMktEnabled");

        // An absent key becomes an empty string, which is passed to DEDate as it is.
        String nextDueDateText = object.has("nextDueDate") ?object.getString("nextDueDate") :"";
        nextDueDate = new DEDate(nextDueDateText);

        // When isReportCardEnabled is true, "reportReportCardCount" is required and getInt throws
        // if it is missing. When the flag is false, the count is 0 whatever the object holds.
        reportCardCount = (enableReportCard) ? object.getInt("reportReportCardCount") : 0;

        // Precedence is: an explicit server value first, then "MAIN_BUTTON" if the report card is
        // enabled, otherwise "HIDE". For example, a response with isReportCardEnabled true and no
        // "reportCardIdButtonSetting" key gives "MAIN_BUTTON".
        if (object.has("reportCardIdButtonSetting")) {
            reportCardIdButtonSetting = object.getString("reportCardIdButtonSetting");
        }else if(enableReportCard) {
            reportCardIdButtonSetting = "MAIN_BUTTON";
        }else{
            reportCardIdButtonSetting = "HIDE";
        }

        // For a student login with the report card enabled, the button is forced to "MAIN_BUTTON".
        // This overrides even an explicit "reportCardIdButtonSetting" from the server, because
        // this block runs after the one above.
        if(isStudentLogin){
            if(enableReportCard) {
                reportCardIdButtonSetting = "MAIN_BUTTON";
                enableReportCard = true;
            }
        }

        // Once "authorizations" is present, every switch it covers is recomputed, and a missing
        // key means false. If the object is absent, all twelve switches keep their current values.
        if(object.has("authorizations")) {
            final JSONObject authorizations = object.getJSONObject("authorizations");
            enableMaintainMedicines = authorizations.has("medicine.maintain") && authorizations.getBoolean("medicine.maintain");
            enablePublishTimeline = authorizations.has("timeline.publish") && authorizations.getBoolean("timeline.publish");
            enableSendNotification = authorizations.has("notification.send") && authorizations.getBoolean("notification.send");
            enableNotificationSendStudent = authorizations.has("notification.send.student") && authorizations.getBoolean("notification.send.student");
            enableStudentDataMaintain = authorizations.has("student.data.maintain") && authorizations.getBoolean("student.data.maintain");
            enableStudentPictureMaintain = authorizations.has("student.picture.maintain") && authorizations.getBoolean("student.picture.maintain");
            enableStudentAlergyMaintain = authorizations.has("student.alergy.maintain") && authorizations.getBoolean("student.alergy.maintain");
            enableStudentPickerMaintain = authorizations.has("student.picker.maintain") && authorizations.getBoolean("student.picker.maintain");
            enableResponsibleDataMaintain = authorizations.has("responsible.data.maintain") && authorizations.getBoolean("responsible.data.maintain");
            enableResponsiblePictureMaintain = authorizations.has("responsible.picture.maintain") && authorizations.getBoolean("responsible.picture.maintain");
            enableSendAudio = authorizations.has("responsible.send.audio") && authorizations.getBoolean("responsible.send.audio");
            enableJustifyPresenceMaintain = authorizations.has("justifyPresence.maintain") && authorizations.getBoolean("justifyPresence.maintain");
        }

        // loadAlarms clears the list before refilling it, so a present but empty array removes
        // every alarm. If the key is absent, the previous alarms stay in place.
        if(object.has("confirmedEvents")) {
            loadAlarms(object.getJSONArray("confirmedEvents"));
        }

        if(object.has("showTripFinished")) {
            // A JSON null for showTripFinished is treated like false instead of throwing in
            // getBoolean.
            showTripFinished = object.has("showTripFinished") && !object.isNull("showTripFinished") && object.getBoolean("showTripFinished");
        }else{
            showTripFinished = false;
        }

        // Two trip formats are accepted. "activeTrip" is an array whose first element supplies
        // idTrip. The flat "isActiveTrip" with "idTrip" form is the one that save writes. A null
        // or empty "activeTrip" means no active trip and an idTrip of 0.
        if(object.has("activeTrip")) {
            isActiveTrip = object.has("activeTrip") && !object.isNull("activeTrip") && (object.getJSONArray("activeTrip").length() > 0);
            if(isActiveTrip) {
                idTrip = object.getJSONArray("activeTrip").getJSONObject(0).getLong("idTrip");
            }else{
                idTrip = 0;
            }
        }else if(object.has("isActiveTrip")) {
            // In this flat form, idTrip is required whenever isActiveTrip is true, and getInt
            // throws if it is missing.
            isActiveTrip = object.getBoolean("isActiveTrip");
            if(isActiveTrip) {
                idTrip = object.getInt("idTrip");
            }else{
                idTrip = 0;
            }
        }else{
            isActiveTrip = false;
            idTrip = 0;
        }

        // If "medicineGuidelines" is present, all four of its keys are required and getBoolean or
        // getString throws on any missing one.
        if(object.has("medicineGuidelines")) {
            JSONObject medicineGuidelines = object.getJSONObject("medicineGuidelines");

            enableMedicineGuidelines = medicineGuidelines.getBoolean("isEnabled");
            medicineguidelinesTitle = medicineGuidelines.getString("title");
            medicineGuidelinesUrl = medicineGuidelines.getString("mediaUrl");
            medicineGuidelinesFileName = medicineGuidelines.getString("originalFileName");
        }

        if(object.has("timelineTypeCount")) {
            JSONArray timelineTypeCountJson = object.getJSONArray("timelineTypeCount");

            for(int i = 0; i < timelineTypeCountJson.length(); i++) {
                JSONObject row = timelineTypeCountJson.getJSONObject(i);
                int id = row.getInt("idPostType");
                int value = row.getInt("unreadCount");
                // SparseArray.append adds at the end when the key is larger than every existing
                // key and otherwise behaves like put. A repeated idPostType therefore keeps the
                // count from its last row.
                timelineTypeCount.append(id,value);
            }
        }

    }

    public SparseArray<Integer> getTimelineTypeCount() {
        return timelineTypeCount;
    }

    public int getUnreadDocuments() {
        return unreadDocuments;
    }

    /**
     * Writes a JSON form of the state. Trips are written in the flat isActiveTrip and idTrip form
     * that load also accepts, and pendingSurveys is written only when it is non-null. The confirmed
     * events are kept apart by setAndroidAlarms, and nextDueDate is not written.
     */
    public JSONObject save() throws Exception {
        final JSONObject authorizations;
        final JSONObject medicineGuidelines;
        final JSONObject object = new JSONObject();

        // JSONObject.put with a null value removes the key. Fields that stay null before the first
        // load, such as idSchoolImage, layoutTheme, dataUpdateType and reportCardCount, are
        // therefore left out of the result.
        object.put("calendarCount", getCalendarCount());
        object.put("diaryCount", getDiaryCount());
        object.put("notificationCount", getNotificationCount());
        object.put("idSchoolImage", getIdSchoolImage());
        object.put("timelineCount", timelineCount);

        object.put("isPaymentAlert", isPaymentAlert);
        object.put("paymentURL", paymentURL);
        object.put("schoolMediaURL", schoolMediaURL);

        object.put("showTripFinished", showTripFinished);
        // The flat form is always written here, even when load read the "activeTrip" array. The
        // idTrip taken from the first array element comes back through load's "isActiveTrip"
        // branch.
        object.put("isActiveTrip", isActiveTrip);
        object.put("idTrip", idTrip);
        object.put("unreadDocuments", unreadDocuments);

        object.put("isAccessControlEnabled", enableAccessControl);
        object.put("isGoogleClassroomEnabled", enableGoogleClassroom);
        object.put("isCheckinEnabled", enableCheckin);
        object.put("isReviewEnabled", isReviewEnabled);
        object.put("forceCheckin", forceCheckin);
        object.put("isContactDataUpdateRequired", isContactDataUpdateRequired);
        object.put("dataUpdateType", dataUpdateType);
        object.put("requestTitle", requesDatatUpdateTitle);
        object.put("requestDescription", requesDatatUpdateText);
        object.put("isPhoneRequired", requestDataIsPhoneRequired);
        object.put("isEmailRequired", requestDataIsEmailRequired);
        object.put("isCPFRequired", requestDataIsCPFRequired);
        if(pendingSurveys != null) {
            object.put("pendingSurveys", pendingSurveys);
        }

        authorizations = new JSONObject();
        authorizations.put("medicine.maintain", enableMaintainMedicines);
        authorizations.put("timeline.publish", enablePublishTimeline);
        authorizations.put("notification.send", enableSendNotification);

        authorizations.put("student.data.maintain", enableStudentDataMaintain);
        authorizations.put("student.picture.maintain", enableStudentPictureMaintain);
        authorizations.put("student.alergy.maintain", enableStudentAlergyMaintain);
        authorizations.put("student.picker.maintain", enableStudentPickerMaintain);
        authorizations.put("notification.send.student", enableNotificationSendStudent);
        authorizations.put("responsible.data.maintain", enableResponsibleDataMaintain);
        authorizations.put("responsible.picture.maintain", enableResponsiblePictureMaintain);
        authorizations.put("responsible.send.audio", enableSendAudio);
        authorizations.put("justifyPresence.maintain", enableJustifyPresenceMaintain);

        object.put("authorizations", authorizations);

        medicineGuidelines = new JSONObject();

        medicineGuidelines.put("isEnabled", enableMedicineGuidelines);
        medicineGuidelines.put("title", medicineguidelinesTitle);
        medicineGuidelines.put("mediaUrl", medicineGuidelinesUrl);
        medicineGuidelines.put("originalFileName", medicineGuidelinesFileName);

        object.put("medicineGuidelines", medicineGuidelines);
        object.put("isReportCardEnabled", enableReportCard);
        object.put("isClassDiaryEnabled", enableClassDiary);
        // Stored under the same key load reads. On reload it is used only when isReportCardEnabled
        // is true, and otherwise load resets it to 0.
        object.put("reportReportCardCount", reportCardCount);
        object.put("reportCardIdButtonSetting", reportCardIdButtonSetting);
        object.put("isArrivingAtSchoolEnabled", enableArrivingAtSchool);
        object.put("isCamerasEnabled", enableCamera);
        object.put("isMktEnabled", enableMkt);

        object.put("studentTasksNotificationsCount", classRoomCount);
        object.put("isStudentLogin", isStudentLogin);
        object.put("isMultipleLogin", isMultipleLogin);
        object.put("showLoginEmailAlert", showLoginEmailAlert);
        object.put("isLoginEmailMandatory", isLoginEmailMandatory);
        object.put("subsidiaries", subsidiaries);
        object.put("consentFormUserState", consentFormUserState);
        object.put("consentFormDaysOfFirstView", consentFormDaysOfFirstView);
        object.put("isFinancialResponsible", isFinancialResponsible);
        object.put("isAcademicResponsible", isAcademicResponsible);
        object.put("layoutTheme", layoutTheme);
        object.put("isTokenExpired", isTokenExpired);

        // keyAt and valueAt walk the SparseArray in ascending idPostType order, so the array is
        // written sorted by id whatever order load received.
        JSONArray timelineTypeCountJson = new JSONArray();
        for (int i = 0; i < timelineTypeCount.size(); i++)
            timelineTypeCountJson.put(new JSONObject().put("idPostType", timelineTypeCount.keyAt(i))
                    .put("unreadCount", timelineTypeCount.valueAt(i)));
        object.put("timelineTypeCount", timelineTypeCountJson);

        return object;
    }

    public String getSchoolMediaURL() {
        return schoolMediaURL;
    }

    /**
     * Cancels the reminders set by the previous setAndroidAlarms call. A PendingIntent is rebuilt
     * for each request code it may have used, with the same receiver class, and
     * AlarmManager.cancel is called on it. The extras are not set again here, because Android
     * leaves extras out when it matches intents.
     */
    public void cancelAndroidAlarms(Context context, AlarmManager alarmManager) {

        Intent intent1;
        PendingIntent pIntent;

        intent1 = new Intent(context, AlarmReceiver2.class);

        try {
            // The alarms set last used the indexes of the list saved with them, and the day-before
            // reminders used those indexes offset by the list size.
            String savedAlarms = DEUserPreferences.getString(context, CALENDAR_ALARMS_TAG);
            // If nothing has been saved yet, the count is zero and the loop does nothing.
            int count = savedAlarms.isEmpty() ? 0 : new JSONArray(savedAlarms).length();
            // Each saved alarm may have used two codes, so the loop covers 0 to 2*count-1. For
            // example, 3 saved alarms give codes 0, 1 and 2 for the hour-before and custom-minute
            // reminders, and 3, 4 and 5 for the day-before ones.
            for (int index = 0; index < count * 2; index++) {
                pIntent = PendingIntent.getBroadcast(context, index, intent1, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pIntent);
            }
        }catch (Exception e) {
            // Any failure, such as unparsable saved JSON, is reported through DEBug and not
            // rethrown. setAndroidAlarms then goes on to schedule new alarms with the old ones
            // possibly still set.
            new DEBug(this.getClass().getSimpleName(), "cancelAndroidAlarms", e).doReportBug();
        }

    }

    /**
     * Replaces every scheduled reminder with reminders for the current alarm list. The cancel step
     * runs first because it reads the preferences entry that the last step of this method then
     * overwrites. Reversing the order would size the cancel loop by the new list instead of the
     * old one.
     */
    public void setAndroidAlarms(Context context) throws Exception {
        final DETime now;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        cancelAndroidAlarms(context, alarmManager);

        // recreate the alarms

        int alarmCounter;
        long alarmTimeInMilis;

        now = new DETime();
        alarmCounter = 0;

        for(DECalendarEventAlarm alarm: alarms) {
            DEDate date;
            DETime time;
            int minutes;

            date = alarm.getDate();
            time = alarm.getTime();
            minutes = alarm.getMinutes();

            // An alarm without a time gets no reminder, but it still uses up its index, so the
            // codes of the alarms after it do not shift.
            if(time != null) {

                long nowInMilis = now.toCalendar().getTimeInMillis();

                // If minutes is zero or negative, two reminders are scheduled, one hour and one
                // day before the event. If minutes is positive, a single reminder is scheduled
                // that many minutes before. A reminder whose time has already passed is skipped.
                if(minutes <= 0) {
                    long hourBefore = getHourBeforeInMilis(date, time);
                    long dayBefore = getDayBeforeInMilis(date, time);

                    if(hourBefore > nowInMilis) {
                        setAlarm(context, alarmManager, alarmCounter, hourBefore);
                    }

                    if(dayBefore > nowInMilis) {
                        // The day-before reminder uses the index offset by the list size, so it
                        // cannot share a request code with any alarm's first reminder. With 3
                        // alarms, the day-before reminder of alarm 1 uses code 4, while its
                        // alarmIndex extra stays 1.
                        setAlarm(context, alarmManager, alarmCounter, alarmCounter + alarms.size(), dayBefore);
                    }

                }else{
                    alarmTimeInMilis = getAlarmTimeInMilis(date, time, minutes);

                    if(alarmTimeInMilis > nowInMilis) {
                        setAlarm(context, alarmManager, alarmCounter, alarmTimeInMilis);
                    }
                }
            }

            // Incremented for every alarm, including skipped ones, so the counter always equals
            // the alarm's list index.
            alarmCounter++;
        }

        // Stores the list just scheduled. Its length is what the next cancelAndroidAlarms call
        // uses to size its loop.
        DEUserPreferences.setString(context, CALENDAR_ALARMS_TAG, saveAlarms().toString());
    }

    /**
     * Builds the event time from the date and time fields of a Calendar for the default time zone,
     * then subtracts a fixed 86,400,000 ms (24*60*60*1000). The result is a span of elapsed time
     * rather than the same clock time on the previous day.
     */
    private long getDayBeforeInMilis(DEDate date, DETime time) {
        Calendar calendar;
        long result;

        calendar = Calendar.getInstance();
        calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute());

        result = calendar.getTimeInMillis();

        result = result - 24*60*60*1000;

        return result;
    }


    /**
     * Same construction as getDayBeforeInMilis, but it subtracts 3,600,000 ms (60*60*1000). For
     * example, an event at 10:00 gives a reminder at 09:00.
     */
    private long getHourBeforeInMilis(DEDate date, DETime time) {
        Calendar calendar;
        long result;

        calendar = Calendar.getInstance();
        calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute());

        result = calendar.getTimeInMillis();

        result = result - 60*60*1000;

        return result;
    }

    /**
     * minutes is a long, so minutes*60*1000 is computed in long arithmetic. For example, 30
     * minutes subtracts 1,800,000 ms and moves an event at 10:00 to 09:30.
     */
    private long getAlarmTimeInMilis(DEDate date, DETime time, long minutes) {
        Calendar calendar;
        long result;

        calendar = Calendar.getInstance();
        calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute());

        result = calendar.getTimeInMillis();

        result = result - (minutes*60*1000);

        return result;
    }

    /**
     * The usual case, where the request code equals the alarm's list index.
     */
    private void setAlarm(Context context, AlarmManager alarmManager, int alarmCounter, long alarmTimeInMilis) {
        setAlarm(context, alarmManager, alarmCounter, alarmCounter, alarmTimeInMilis);
    }

    /**
     * Schedules one exact broadcast to AlarmReceiver2. alarmCounter goes into the extras, and
     * requestCode keeps the PendingIntent apart from the others.
     */
    private void setAlarm(Context context, AlarmManager alarmManager, int alarmCounter, int requestCode, long alarmTimeInMilis) {
        Intent intent1;
        PendingIntent pIntent;

        intent1 = new Intent(context, AlarmReceiver2.class);
        // The receiver gets the list index in "alarmIndex" even for a day-before reminder whose
        // request code is offset.
        intent1.putExtra("isAlarm", true);
        intent1.putExtra("alarmIndex", alarmCounter);

        // The request code keeps one PendingIntent per reminder. Android ignores extras when it
        // compares intents, so alarms sharing a code would replace one another. FLAG_IMMUTABLE is
        // set because recent Android versions reject PendingIntents without an explicit mutability
        // flag.
        pIntent = PendingIntent.getBroadcast(context, requestCode, intent1, PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device.
        // setExactAndAllowWhileIdle also lets the alarm fire while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeInMilis, pIntent);
    }

    /**
     * Replaces the alarm list with one entry per array element, in array order. If an element
     * fails to load, the exception propagates and the list keeps the entries added before it.
     */
    public void loadAlarms(JSONArray jsonAlarms) throws JSONException {

        alarms.clear();

        for (int index = 0; index < jsonAlarms.length(); index++) {
            final DECalendarEventAlarm alarm = new DECalendarEventAlarm();

            alarm.load(jsonAlarms.getJSONObject(index));
            alarms.add(alarm);
        }

    }

    /**
     * Writes the alarms in list order, so a later loadAlarms rebuilds the same indexes and request
     * codes.
     */
    public JSONArray saveAlarms() throws Exception {
        final JSONArray jsonAlarms = new JSONArray();

        for (DECalendarEventAlarm alarm : alarms) {
            jsonAlarms.put(alarm.save());
        }

        return jsonAlarms;
    }

    /**
     * Only setServiceResponse sets this value, so it stays null until that is called.
     */
    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(final DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final Integer getNotificationCount() {
        return this.notificationCount;
    }

    public final void setNotificationCount(final Integer notificationCount) {
        this.notificationCount = notificationCount;
    }

    public final Integer getCalendarCount() {
        return this.calendarCount;
    }

    public final void setCalendarCount(final Integer calendarCount) {
        this.calendarCount = calendarCount;
    }

    public final Integer getDiaryCount() {
        return this.diaryCount;
    }

    public final void setDiaryCount(final Integer diaryCount) {
        this.diaryCount = diaryCount;
    }

    public final Integer getClassRoomCount() {
        return this.classRoomCount;
    }

    public final void setClassRoomCount(final Integer classRoomCount) {
        this.classRoomCount = classRoomCount;
    }

    /**
     * Null before the first load. After load it holds the required "idSchoolImage" value.
     */
    public final Long getIdSchoolImage() {
        return this.idSchoolImage;
    }

    public Integer getTimelineCount() {
        return timelineCount;
    }

    public final boolean isShowTripFinished() {
        return showTripFinished;
    }

    public final boolean isActiveTrip() {
        return isActiveTrip;
    }

    public long getIdTrip() {
        return idTrip;
    }

    public boolean isJustifyPresenceEnabled() {
        return enableJustifyPresenceMaintain;
    }

    /**
     * These setters change only the in-memory state. The next load call recomputes each of these
     * fields from the response.
     */
    public void setEnableReportCard(boolean enableReportCard) {
        this.enableReportCard = enableReportCard;
    }

    public void setEnableClassDiary(boolean enableClassDiary) {
        this.enableClassDiary = enableClassDiary;
    }

    public void setIsStudentTasksMainMenu(boolean isStudentTasksMainMenu) {
        this.isStudentTasksMainMenu = isStudentTasksMainMenu;
    }

    public void setReportCardIdButtonSetting(String reportCardIdButtonSetting) {
        this.reportCardIdButtonSetting = reportCardIdButtonSetting;
    }

    public boolean isMultipleLogin() {
        return isMultipleLogin;
    }

    public void setMultipleLogin(boolean multipleLogin) {
        isMultipleLogin = multipleLogin;
    }

    public boolean showLoginEmailAlert() {
        return showLoginEmailAlert;
    }

    public void setShowLoginEmailAlert(boolean showLoginEmailAlert) {
        this.showLoginEmailAlert = showLoginEmailAlert;
    }

    public boolean isLoginEmailMandatory() {
        return isLoginEmailMandatory;
    }

    public void setLoginEmailMandatory(boolean loginEmailMandatory) {
        isLoginEmailMandatory = loginEmailMandatory;
    }

    public boolean isCamerasEnabled() {
        return enableCamera;
    }

    public boolean isMktEnabled() {
        return enableMkt;
    }
}
