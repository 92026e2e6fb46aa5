/*
 * Models a calendar event with its date, start and finish times, and the confirmations of the
 * students it concerns. load and save use the same JSON keys, with each confirmation handled by
 * DECalendarConfirmation. getUnreadNotification counts the confirmations still marked new.
 */
package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECalendarEvent {
    private Long idEvent;
    private String name;
    private DEDate date;
    private DETime startTime;
    private DETime finishTime;
    /**
     * The list is final and never cleared, so each load appends to it: loading the same event
     * twice duplicates its confirmations.
     */
    private final ArrayList<DECalendarConfirmation> confirmationList = new ArrayList<>();

    public void load(JSONObject event) throws Exception {
        setIdEvent(event.getLong("idEvent"));
        setName(event.getString("name"));
        setDate(new DEDate(event.getString("date")));
        setStartTime(new DETime(event.getString("startTime")));
        setFinishTime(new DETime(event.getString("finishTime")));
        // The "confirmations" array is required, and getJSONArray throws if it is missing. A bad
        // entry stops the loop, leaving the earlier entries already added.
        loadEvents(event.getJSONArray("confirmations"));
    }

    public void loadEvents(JSONArray confirmations) throws Exception {
        for (int i = 0; i < confirmations.length(); i++) {
            DECalendarConfirmation calendarConfirmation = new DECalendarConfirmation();
            calendarConfirmation.load(confirmations.getJSONObject(i));
            addConfirmation(calendarConfirmation);
        }
    }

    /**
     * Requires the date and both times to be set; otherwise toString throws NullPointerException.
     */
    public JSONObject save() throws Exception {
        JSONObject event = new JSONObject();
        event.put("idEvent", getIdEvent());
        event.put("name", getName());
        event.put("date", getDate().toString());
        event.put("startTime", getStartTime().toString());
        event.put("finishTime", getFinishTime().toString());
        event.put("confirmations", saveConfirmations());

        return event;
    }

    public JSONArray saveConfirmations() throws Exception {
        JSONArray confirmations = new JSONArray();
        for (DECalendarConfirmation confirmation : getConfirmationList()) {
            confirmations.put(confirmation.save());
        }

        return confirmations;
    }

    public final Long getIdEvent(){
        return this.idEvent;
    }

    public final void setIdEvent(Long idEvent){
        this.idEvent = idEvent;
    }

    public final String getName(){
        return this.name;
    }

    public final void setName(String name){
        this.name = name;
    }

    public final DEDate getDate(){
        return this.date;
    }

    public final void setDate(DEDate date){
        this.date = date;
    }

    public final DETime getStartTime(){
        return this.startTime;
    }

    public final void setStartTime(DETime startTime){
        this.startTime = startTime;
    }

    public final DETime getFinishTime(){
        return this.finishTime;
    }

    public final void setFinishTime(DETime finishTime){
        this.finishTime = finishTime;
    }

    /**
     * Returns the live list, so changes made by callers alter the event and the count below.
     */
    public final ArrayList<DECalendarConfirmation> getConfirmationList(){
        return this.confirmationList;
    }

    public final void addConfirmation(DECalendarConfirmation confirmation){
        this.confirmationList.add(confirmation);
    }

    /**
     * For example, confirmations with isNew true, false and true give 2. A confirmation whose
     * isNew was never set throws NullPointerException on unboxing.
     */
    public final Integer getUnreadNotification(){
        Integer totalUnreadNotifications = 0;
        for (DECalendarConfirmation confirmation: this.confirmationList) {
            if (confirmation.isNew()) totalUnreadNotifications++;
        }

        return totalUnreadNotifications;
    }
}
