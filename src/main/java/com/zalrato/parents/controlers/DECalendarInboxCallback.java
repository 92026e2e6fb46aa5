package com.zalrato.parents.controlers;

/**
 * Implemented by the activity that hosts the calendar inbox fragments, which call it after an
 * event confirmation changed the stored events.
 */
public interface DECalendarInboxCallback {

    void onDataUpdated();
}
