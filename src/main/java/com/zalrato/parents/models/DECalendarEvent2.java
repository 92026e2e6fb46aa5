/*
 * Models one calendar event for the parents app. It holds the event's dates, times, recurrence,
 * scope, confirmation settings, recipient destinations, reminders and attachment, and draws its
 * thumbnail, icon and background color into Android views. load2 reads the calendar-event JSON
 * with destinations and reminders, and save2 writes the same keys back, while load reads a shape
 * keyed by idEvent and sorts students into confirmed and absent lists through a lookup map.
 * moveStartDate and moveStartTime shift the dependent dates and the finish time along with the
 * start, so the offsets between them are kept. Both constructors create the reminders list, which
 * load2, save2 and newDefaultEvent all use.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.parents.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarEvent2 {

    public static final String SCOPE_CLASS = "Class";
    private DECalendarEventList owner;

    private int idMedia = 0;
    private String mediaURL = "";
    private String thumbnailURL = "";
    private int idEvent = 0;
    private String name = "";
    private DEDate startDate = null;
    private DEDate endDate = null;
    /**
     * Starts as today; load2 replaces it with a copy of the start date when the server sends no
     * recurrence end date.
     */
    private DEDate recurrencyDate = new DEDate();
    private DETime startTime = null;
    private DETime finishTime = null;
    private String recurrency = "";
    private String ocurrency = "";
    private ArrayList<DECalendarReminder> reminders;
    private String scope = "";
    private boolean isNew;
    private boolean isEditMode;
    private boolean isDiaryStatusReporter;
    private String location = "";
    private String description;
    private boolean isAllDay = false;
    /**
     * Holds one of "none", "day", "week", "month" or "year" when set through setRecurrencyIndex,
     * but load2 copies the server string as it is.
     */
    private String idCalendarRecurrency = "none";
    /**
     * Holds "student" or "responsible" when set through setCalendarScopeIndex; load2 copies the
     * server string as it is.
     */
    private String idCalendarScope = "student";
    private int idCalendarEventType = 2;
    /**
     * Final, so load2 clears and refills it in place rather than replacing it, and callers holding
     * getDestinations see the new contents.
     */
    private final ArrayList<DECalendarDestination> destinations = new ArrayList<>();
    private String idCalendarEventMaster = "";
    private String idExternal = "";
    private String idCalendarIcon;
    private String googleCalendarStatus = "";
    private String conferenceLink = "";

    private boolean isConfirmationRequired = true;
    private boolean isConfirmationOpened = true;
    /**
     * Starts as today; moveStartDate keeps its distance from the start date when the start moves.
     */
    private DEDate confirmDueDate = new DEDate();
    private boolean isActive = true;

    /**
     * Status of the event itself; the thumbnail download tracks its own status inside image.
     */
    private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;
    /**
     * These three counts change only when load2 finds a "confirmations" object; otherwise they
     * keep their previous values, which are zero on a new object.
     */
    private int acceptedCount;
    private int declinedCount;
    private int notAnsweredCount;

    /**
     * Filled only by load, which never clears these lists, so a second call to load appends the
     * same students again.
     */
    private final ArrayList<DEStudent> confirmed = new ArrayList<>();
    private final ArrayList<DEStudent> absent = new ArrayList<>();

    /**
     * Carries the downloaded thumbnail bitmap and the download status that putInImageView checks
     * before starting a request.
     */
    private DEImage image = new DEImage();
    /**
     * When set, save2 sends this file's mime type, path and download address in place of the
     * stored thumbnail and media URLs.
     */
    DEUploadFile uploadFile = null;
    private String mimeType = "";

    public String getGoogleCalendarStatus() {
        return googleCalendarStatus;
    }

    public String getConferenceLink() {
        return conferenceLink;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public DEUploadFile getUploadFile() {
        return uploadFile;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUploadFile(DEUploadFile uploadFile) {
        this.uploadFile = uploadFile;
    }

    /**
     * Maps the recurrence string to a list index, e.g. "week" gives 2; "none" or any unknown
     * string gives 0, so both read as no recurrence.
     */
    public int getRecurrencyIndex() {
        switch (idCalendarRecurrency) {
            case "day":
                return 1;
            case "week":
                return 2;
            case "month":
                return 3;
            case "year":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Unlike setRecurrencyIndex, values other than 0 and 1 leave the scope unchanged rather than
     * resetting it.
     */
    public void setCalendarScopeIndex(int value) {
        switch (value) {
            case 0:
                idCalendarScope = "student";
                return;
            case 1:
                idCalendarScope = "responsible";
                return;
        }
    }

    /**
     * An unknown scope string reads as 0, the same as "student".
     */
    public int getCalendarScopeIndex() {
        switch (idCalendarScope) {
            case "student":
                return 0;
            case "responsible":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Inverse of getRecurrencyIndex; any value outside 1 to 4 stores "none".
     */
    public void setRecurrencyIndex(int value) {
        switch (value) {
            case 1:
                idCalendarRecurrency = "day";
                return;
            case 2:
                idCalendarRecurrency = "week";
                return;
            case 3:
                idCalendarRecurrency = "month";
                return;
            case 4:
                idCalendarRecurrency = "year";
                return;
            default:
                idCalendarRecurrency = "none";
        }
    }

    public boolean isConfirmationRequired() {
        return isConfirmationRequired;
    }

    public boolean isConfirmationOpened() {
        return isConfirmationOpened;
    }

    public void setConfirmationRequired(boolean value) {
        isConfirmationRequired = value;
    }

    public DEDate getConfirmDueDate() {
        return confirmDueDate;
    }

    public void setConfirmDueDate(DEDate date) {
        confirmDueDate = date;
    }

    /**
     * Returns true when at least one destination has confirmation opened and required and is still
     * NEW, and today is not past the start date. The dates are compared through their toString
     * forms as plain strings. startDate must be set once any destination qualifies.
     */
    public boolean userShouldAnswer() {
        DEDate now = new DEDate();
        boolean result = false;
        for (DECalendarDestination destination : destinations) {
            if (destination.isConfirmationOpened() && destination.isConfirmationRequired() &&
                    destination.getConfirmStatus() == DECalendarDestination.ConfirmStatus.NEW)
                if (now.toString().compareTo(startDate.toString()) <= 0)
                    result = true;
        }
        return result;
    }
    /**
     * Reads the calendar-event JSON shape. Keys read with get* are required, and org.json throws
     * JSONException if one is missing. idMedia, isActive, googleCalendarStatus, conferenceLink,
     * confirmations, destinations, destination and reminders are optional.
     */
    public void load2(JSONObject json) throws Exception {
        idEvent = json.getInt("idCalendarEvent");
        name = json.getString("name");
        location = json.getString("location");
        startTime = new DETime(json.getString("startTime"));
        finishTime = new DETime(json.getString("endTime"));
        description = json.getString("description");
        startDate = new DEDate(json.getString("startDate"));
        endDate = new DEDate(json.getString("endDate"));
        idMedia = json.has("idMedia") ? json.getInt("idMedia") : 0;
        isAllDay = json.getBoolean("isAllDay");
        idCalendarRecurrency = json.getString("idCalendarRecurrency");
        idCalendarEventType = json.getInt("idCalendarType");
        idCalendarScope = json.getString("idCalendarScope");
        idCalendarEventMaster = json.getString("idCalendarEventMaster");
        // A missing isActive key counts as active.
        isActive = !json.has("isActive") || json.getBoolean("isActive");
        googleCalendarStatus = json.has("googleCalendarStatus") ? json.getString("googleCalendarStatus") : "";
        conferenceLink = json.has("conferenceLink") ? json.getString("conferenceLink") : "";
        thumbnailURL = json.getString("thumbnailURL");
        mediaURL = json.getString("mediaURL");
        mimeType = json.getString("mimeType");
        // The server sends whether the event was read, so isNew is its inverse.
        isNew = !json.getBoolean("isRead");
        idCalendarIcon = json.getString("idCalendarIcon");
        // For all-day events any server times are replaced with the whole day, 00:00 to 23:59.
        if (isAllDay) {
            startTime = new DETime("00:00");
            finishTime = new DETime("23:59");
        }
        if (json.has("confirmations")) {
            JSONObject jsconfirmed = json.getJSONObject("confirmations");
            acceptedCount = jsconfirmed.getInt("confirmed");
            declinedCount = jsconfirmed.getInt("notConfirmed");
            notAnsweredCount = jsconfirmed.getInt("notAnswered");
        }
        // A missing master id may arrive as null, empty or the text "null"; all three become "" so
        // later checks only test for an empty string.
        if (idCalendarEventMaster == null || idCalendarEventMaster.isEmpty() || idCalendarEventMaster.equals("null"))
            idCalendarEventMaster = "";
        idExternal = json.getString("idExternal");
        if (idExternal != null && idExternal.equals("null"))
            idExternal = "";
        // Location is read a second time so that a "null" text can be turned into "".
        location = json.getString("location");
        if (location == null || location.equals("null"))
            location = "";
        // With no end date, e.g. "" or "null", the recurrence ends on a copy of startDate; this
        // requires startDate to have been parsed above.
        String recurrencyEndDate = json.getString("recurrencyEndDate");
        if (recurrencyEndDate.isEmpty() || recurrencyEndDate.equals("null"))
            recurrencyDate = new DEDate(startDate.toString());
        else
            recurrencyDate = new DEDate(recurrencyEndDate);
        isConfirmationRequired = json.getBoolean("isConfirmationRequired");
        isConfirmationOpened = json.getBoolean("isConfirmationOpened");
        confirmDueDate = new DEDate(json.getString("confirmDueDate"));
        // A "destinations" array replaces the whole list with freshly loaded entries.
        if (json.has("destinations")) {
            destinations.clear();
            JSONArray jsarrays = json.getJSONArray("destinations");
            for (int i = 0; i < jsarrays.length(); i++) {
                DECalendarDestination destination = new DECalendarDestination();
                destination.load(jsarrays.getJSONObject(i));
                destinations.add(destination);
            }
        }
        // A single "destination" object also replaces the list and wins if both keys are present.
        // Its status comes from the top-level confirmationStatus: "confirmed" becomes CONFIRMED,
        // "pending" becomes NEW and "declined" becomes DECLINED. Any other text leaves whatever
        // DECalendarDestination.load set.
        if (json.has("destination")) {
            destinations.clear();
            JSONObject jsdestination = json.getJSONObject("destination");
            DECalendarDestination destination = new DECalendarDestination();
            destination.load(jsdestination);
            String confirmationStatus = json.getString("confirmationStatus");
            switch (confirmationStatus) {
                case "confirmed":
                    destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.CONFIRMED);
                    break;
                case "pending":
                    destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.NEW);
                    break;
                case "declined":
                    destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.DECLINED);
                    break;
            }
            // The event id and the confirmation flags are copied onto the destination because
            // userShouldAnswer reads them from the destinations, not from the event.
            destination.setIdEvent(idEvent);
            destination.setConfirmationOpened(isConfirmationOpened);
            destination.setConfirmationRequired(isConfirmationRequired);
            destinations.add(destination);
        }
        // Needs reminders to be non-null; both constructors create it, but setReminders(null)
        // would make this line throw.
        if (json.has("reminders")) {
            reminders.clear();
            JSONArray jsarrays = json.getJSONArray("reminders");
            for (int i = 0; i < jsarrays.length(); i++) {
                DECalendarReminder reminder = new DECalendarReminder();
                reminder.load(jsarrays.getJSONObject(i));
                reminders.add(reminder);
            }
        }
    }

    public int getAcceptedCount() {
        return acceptedCount;
    }

    public int getDeclinedCount() {
        return declinedCount;
    }

    public int getNotAnsweredCount() {
        return notAnsweredCount;
    }

    /**
     * Starts the thumbnail download at most once: only while the image status is UNKNOWN, and it
     * marks the status EXCECUTING before running so later calls do not start a second request. The
     * view's context is cast to Activity. The bitmap is shown only when the status is COMPLETED at
     * the time of the call; in every other case the attachment placeholder is shown.
     */
    public void putInImageView(ImageView view) {
        DEServiceCallerURLImageGet service;

        if (thumbnailURL != null && !thumbnailURL.isEmpty() && !thumbnailURL.equals("null")) {
            if (image.getServiceStatus() == DEServiceStatus.UNKNOWN) {
                service = new DEServiceCallerURLImageGet((Activity)view.getContext(), image, thumbnailURL);
                service.setTag(this);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                service.doExecute();
            }
        }
        if (image.getServiceStatus() == DEServiceStatus.COMPLETED) {
            if (image.getBitmapImage() != null)
                view.setImageBitmap(image.getBitmapImage());
            else
                view.setImageResource(R.drawable.ic_attachment);
        } else
            view.setImageResource(R.drawable.ic_attachment);
    }

    /**
     * A null, empty or "null" media URL all mean there is no attachment.
     */
    public boolean hasAttachment() {
        return mediaURL != null && !mediaURL.isEmpty() && !mediaURL.equals("null");
    }

    /**
     * Writes the event using the same keys load2 reads, so the output can be loaded again.
     * startTime, endTime and confirmDueDate are put as objects rather than as toString values.
     * "location" is put twice with the same value.
     */
    public void save2(JSONObject json) throws Exception {
        json.put("idCalendarEvent", idEvent);
        json.put("name", name);
        json.put("location", location);
        json.put("startTime", startTime);
        json.put("endTime", finishTime);
        json.put("description", description);
        json.put("startDate", startDate.toString());
        json.put("endDate", endDate.toString());
        json.put("isAllDay", isAllDay);
        json.put("idCalendarRecurrency", idCalendarRecurrency);
        json.put("recurrencyEndDate", recurrencyDate.toString());
        json.put("isConfirmationRequired", isConfirmationRequired);
        json.put("confirmDueDate", confirmDueDate);
        json.put("idCalendarType", idCalendarEventType);
        json.put("idCalendarScope", idCalendarScope);
        json.put("googleCalendarStatus", googleCalendarStatus);
        json.put("conferenceLink", conferenceLink);
        json.put("idCalendarEventMaster", idCalendarEventMaster);
        json.put("idExternal", idExternal);
        json.put("location", location);
        json.put("isActive", isActive);
        json.put("idCalendarIcon", idCalendarIcon);
        // A pending upload takes the place of stored media: the thumbnail is sent empty and the
        // media URL becomes the upload's download address.
        if (uploadFile != null) {
            json.put("mimeType", uploadFile.getMimeType());
            json.put("filePath", uploadFile.getFilePath());
            json.put("thumbnailURL", "");
            json.put("mediaURL", uploadFile.getDownloadAddress());
        } else {
            json.put("thumbnailURL", thumbnailURL);
            json.put("mediaURL", mediaURL);
            json.put("mimeType", mimeType);
        }
        JSONArray jsarray = new JSONArray();
        for (DECalendarDestination destination : destinations) {
            JSONObject jsdestination = new JSONObject();
            destination.save(jsdestination);
            jsarray.put(jsdestination);
        }
        json.put("destinations", jsarray);
        jsarray = new JSONArray();
        for (DECalendarReminder reminder : reminders) {
            JSONObject jsreminder = new JSONObject();
            reminder.save(jsreminder);
            jsarray.put(jsreminder);
        }
        json.put("reminders", jsarray);
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setLocation(String value) {
        location = value;
    }

    /**
     * Prepares a fresh event for today, starting on the current hour and lasting one hour; e.g. at
     * 14:37 it gives 14:00 to 15:00. The reminders are replaced with two defaults, one hour and
     * one day before.
     */
    public void newDefaultEvent() {
        startDate = new DEDate();
        endDate = new DEDate();
        startTime = new DETime();
        startTime.setMinute(0);
        finishTime = new DETime();
        finishTime.setMinute(0);
        finishTime.setHour(finishTime.getHour() + 1);
        reminders.clear();
        reminders.add(new DECalendarReminder(DECalendarReminder.MINUTES_1_HOUR));
        reminders.add(new DECalendarReminder(DECalendarReminder.MINUTES_1_DAY));
    }

    public ArrayList<DECalendarDestination> getDestinations() {
        return destinations;
    }

    public ArrayList<DECalendarReminder> getReminders() {
        return reminders;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public void setAllDay(boolean value) {
        isAllDay = value;
    }

    public static final String EVENT_IMAGE_PREFIX = "EventImage";

    public int getIdMedia() {
        return idMedia;
    }

    public DECalendarEvent2() {
        reminders = new ArrayList<>();
    }

    /**
     * The owning list is stored only so getOwner can return it.
     */
    public DECalendarEvent2(DECalendarEventList owner) {
        this.owner = owner;
        reminders = new ArrayList<>();
    }

    /**
     * Reads the shape keyed by idEvent. Each confirmation is matched to a student through
     * mapIdStudent; ids not in the map are skipped, and the rest go to confirmed or absent by
     * isConfirmed.
     */
    public void load(JSONObject json, SparseArray<DEStudent> mapIdStudent) throws JSONException {

        idEvent = json.getInt("idEvent");
        name = json.getString("name");
        startDate = new DEDate(json.getString("startDate"));
        recurrency = json.getString("recurrency");
        ocurrency = json.getString("ocurrency");
        startTime = new DETime(json.getString("startTime"));
        finishTime = new DETime(json.getString("finishTime"));
        isDiaryStatusReporter = json.getBoolean("isDiaryStatusReporter");
        scope = json.getString("scope");
        // isNew and isEditMode default to false when their keys are absent.
        isNew = json.has("isNew") && json.getBoolean("isNew");
        isEditMode = json.has("isEditMode") && json.getBoolean("isEditMode");
        JSONArray jsconfirmations = json.getJSONArray("confirmations");
        for (int i = 0; i < jsconfirmations.length(); i++) {
            JSONObject jsconfirmation = jsconfirmations.getJSONObject(i);
            int idStudent = jsconfirmation.getInt("idStudent");
            boolean isConfirmed = jsconfirmation.getBoolean("isConfirmed");
            DEStudent student = mapIdStudent.get(idStudent);
            if (student != null) {
                if (isConfirmed)
                    confirmed.add(student);
                else
                    absent.add(student);
            }
        }
    }

    public final int getIdEvent() {
        return idEvent;
    }

    /**
     * Setting an id also marks the event as no longer new.
     */
    public final void setIdEvent(int value) {
        idEvent = value;
        isNew = false;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String Name) {
        name = Name;
    }

    public final DEDate getStartDate() {
        return startDate;
    }

    public DEDate getEndDate() {
        return endDate;
    }

    /**
     * Keeps the start on or before the end: setting end to the 5th when start is the 8th moves
     * start to a copy of the 5th. startDate must already be set.
     */
    public void setEndDate(DEDate endDate) {
        this.endDate = endDate;
        if (endDate.toCalendar().getTimeInMillis() < startDate.toCalendar().getTimeInMillis())
            startDate = new DEDate(endDate.toString());
    }

    public DEDate getRecurrencyDate() {
        return recurrencyDate;
    }

    public void setRecurrencyDate(DEDate recurrencyDate) {
        this.recurrencyDate = recurrencyDate;
    }

    public final void setStartDate(DEDate date) {
        startDate = date;
    }

    public final DETime getStartTime() {
        return startTime;
    }

    public final void setStartTime(DETime value) {
        startTime = value;
    }

    public final DETime getFinishTime() {
        return finishTime;
    }

    public final void setFinishTime(DETime finishTime) {
        this.finishTime = finishTime;
    }

    public ArrayList<DEStudent> getConfirmed() {
        return confirmed;
    }

    public ArrayList<DEStudent> getAbsent() {
        return absent;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean value) {
        isEditMode = value;
    }

    public DECalendarEventList getOwner() {
        return owner;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
    }

    public void setRecurrency(String value) {
        recurrency = value;
    }

    public void setOcurrency(String value) {
        ocurrency = value;
    }

    public String getScope() {
        return scope;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public void setReminders(ArrayList<DECalendarReminder> reminders) {
        this.reminders = reminders;
    }

    /**
     * Moves the start date and keeps the millisecond offsets of endDate, confirmDueDate and
     * recurrencyDate from the old start. The offsets must be taken before startDate is replaced.
     * Example: start on the 10th, end on the 12th and due date on the 9th, moved to the 20th, give
     * an end of the 22nd and a due date of the 19th.
     */
    public void moveStartDate(DEDate startDate) {
        long timeDuration = endDate.toCalendar().getTimeInMillis() - this.startDate.toCalendar().getTimeInMillis();
        long dueTimeDuration = confirmDueDate.toCalendar().getTimeInMillis() - this.startDate.toCalendar().getTimeInMillis();
        long recurrencyTimeDuration = recurrencyDate.toCalendar().getTimeInMillis() - this.startDate.toCalendar().getTimeInMillis();
        this.startDate = startDate;
        Calendar calendar = startDate.toCalendar();
        calendar.setTimeInMillis(startDate.toCalendar().getTimeInMillis() + timeDuration);
        endDate = new DEDate(calendar);
        calendar = startDate.toCalendar();
        calendar.setTimeInMillis(startDate.toCalendar().getTimeInMillis() + dueTimeDuration);
        confirmDueDate = new DEDate(calendar);
        calendar = startDate.toCalendar();
        calendar.setTimeInMillis(startDate.toCalendar().getTimeInMillis() + recurrencyTimeDuration);
        recurrencyDate = new DEDate(calendar);
    }

    /**
     * Computes the shift from the old start time to the new one on the start date, then adds it to
     * the finish time placed on the end date. Only the hour and minute are kept, e.g. 09:00 to
     * 10:30 moved to 11:15 gives a finish of 12:45. A finish that passes midnight wraps, e.g.
     * 23:30 plus one hour becomes 00:30, while endDate stays unchanged. finishTime is changed in
     * place.
     */
    public void moveStartTime(DETime startTime) {
        Calendar calendarStartTime = startDate.toCalendar();
        calendarStartTime.set(Calendar.HOUR_OF_DAY, this.startTime.getHour());
        calendarStartTime.set(Calendar.MINUTE, this.startTime.getMinute());
        Calendar calendarNewStartTime = startDate.toCalendar();
        calendarNewStartTime.set(Calendar.HOUR_OF_DAY, startTime.getHour());
        calendarNewStartTime.set(Calendar.MINUTE, startTime.getMinute());
        long timeDuration = calendarNewStartTime.getTimeInMillis() - calendarStartTime.getTimeInMillis();
        Calendar calendarFinishTime = endDate.toCalendar();
        calendarFinishTime.set(Calendar.HOUR_OF_DAY, this.finishTime.getHour());
        calendarFinishTime.set(Calendar.MINUTE, this.finishTime.getMinute());
        calendarFinishTime.add(Calendar.MILLISECOND, (int)timeDuration);
        finishTime.setHour(calendarFinishTime.get(Calendar.HOUR_OF_DAY));
        finishTime.setMinute(calendarFinishTime.get(Calendar.MINUTE));
        // Assigned last because the steps above need the old start time.
        this.startTime = startTime;
    }

    public void setDescription(String value) {
        description = value;
    }

    public int getIdCalendarEventType() {
        return idCalendarEventType;
    }

    public void setIdCalendarEventType(int value) {
        idCalendarEventType = value;
    }

    /**
     * Drops the pending upload and the stored media references; mimeType and the cached image are
     * left as they are.
     */
    public void clearAttachment() {
        uploadFile = null;
        mediaURL = "";
        thumbnailURL = "";
        idMedia = 0;
    }

    /**
     * Editable until the end of endDate, comparing the toString forms of today and endDate as
     * strings.
     */
    public boolean isEditable() {
        DEDate now = new DEDate();
        return now.toString().compareTo(endDate.toString()) <= 0;
    }

    public void loadReport(JSONObject json) throws Exception {
    }

    /**
     * Appends only the first destination of the other event, so that event must have at least one
     * destination or get(0) throws IndexOutOfBoundsException.
     */
    public void mergeEvent(DECalendarEvent2 calendarEvent) {
        destinations.add(calendarEvent.destinations.get(0));
    }

    /**
     * Switching on a null string throws NullPointerException, so idCalendarIcon must have been
     * set, as load2 does; both constructors and newDefaultEvent leave it null. Unknown icon keys
     * fall back to the general calendar icon.
     */
    public void iconToView(ImageView iconView) {
        switch (idCalendarIcon) {
            case "commemorative":
                iconView.setImageResource(R.drawable.ic_event_festive);
                break;
            case "meeting":
                iconView.setImageResource(R.drawable.ic_meeting_black);
                break;
            case "vacation":
                iconView.setImageResource(R.drawable.ic_event_vacation);
                break;
            case "holiday":
                iconView.setImageResource(R.drawable.ic_event_holiday);
                break;
            case "anniversary":
                iconView.setImageResource(R.drawable.ic_event_birthday);
                break;
            default:
                iconView.setImageResource(R.drawable.ic_main_calendar_black);
                break;
        }
    }

    /**
     * Uses the same icon keys as iconToView to pick a background color, which is resolved against
     * the view's own context.
     */
    public void colorToView(View view) {
        int colorResId;
        switch (idCalendarIcon) {
            case "commemorative":
                colorResId = R.color.calendar_event_commemorative_background;
                break;
            case "meeting":
                colorResId = R.color.calendar_event_meeting_background;
                break;
            case "vacation":
                colorResId = R.color.calendar_event_vacation_background;
                break;
            case "holiday":
                colorResId = R.color.calendar_event_holiday_background;
                break;
            case "anniversary":
                colorResId = R.color.calendar_event_anniversary_background;
                break;
            default:
                colorResId = R.color.calendar_event_general_background;
                break;
        }
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorResId));
    }
}
