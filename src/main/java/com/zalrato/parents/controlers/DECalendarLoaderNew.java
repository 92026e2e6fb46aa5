/*
 * Loads calendar events for a date range from the calendar service and arranges them in the
 * DECalendarHolder, either as consecutive seven-day weeks or, for search and filter, as a flat
 * search list. Each public load method sets fromDate, toDate, the mode and usually referenceDate,
 * then calls doExecute. The response is parsed by loadEvents, merged by event id, and then placed
 * by buildCalendarWeeks according to the mode. The stored Runnable runs once the holder has been
 * updated.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.models.DECalendarEvent2;
import com.zalrato.parents.models.DECalendarHolder;
import com.zalrato.parents.models.DECalendarWeek;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Controls the DE Daily calendar service.
 */
public class DECalendarLoaderNew  extends DEServiceCaller {

    /**
     * buildCalendarWeeks reads the mode to decide whether weeks are cleared, appended or
     * prepended, or whether a search list replaces them.
     */
    public enum LoadMode {
        PUSH,           // Reloads the currently loaded weeks
        RESET,          // Loads from 2 months before to 4 months after the new reference date
        PREVIOUS,       // Loads 'WeeksOffset' days before the current weeks
        NEXT,           // Loads 'WeeksOffset' days after the current weeks
        SEARCH,         // Replace the loaded weeks with the new search result
        FILTER           // Replace the loaded weeks with the new filter result

    }
    private LoadMode mode;
    /**
     * Null means no searchTerm key is sent; other modes leave it as last set, so a term from a
     * search is still sent on a later RESET.
     */
    private String searchTerm = null;
    private DEDate fromDate;                    // First date to load postings
    private DEDate toDate;                      // Last date to load postings
    private DEDate referenceDate;               // Date to scroll to after loading the weeks

    private final DECalendarHolder calendarHolder;

    /**
     * Stays set after a load, so it also runs after later loads until setCallback replaces it.
     */
    private Runnable loadingCallback;

    public DECalendarLoaderNew(Activity activity, DECalendarHolder holder) {
        super(activity,"calendarService","getEventsForResponsible");

        this.calendarHolder = holder;
    }

    public LoadMode getMode() {
        return mode;
    }

    public DECalendarHolder getCalendarHolder() {
        return calendarHolder;
    }

    public void setCallback(Runnable callback) {
        this.loadingCallback = callback;
    }

    /**
     * A reference in May loads from the first of March to the last day of September.
     */
    public void loadReferenceDate(DEDate date) {
        this.referenceDate = date;

        Calendar calendar = date.toCalendar();
        calendar.add(Calendar.MONTH,-2);
        calendar.set(Calendar.DAY_OF_MONTH,1);
        fromDate = new DEDate(calendar);
        // Adding 6 months to the first of month M-2 lands on the first of M+4, and the next line
        // moves to that month's actual last day, which also covers short months.
        calendar.add(Calendar.MONTH,6);
        calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        toDate = new DEDate(calendar);

        mode = LoadMode.RESET;
        doExecute();
    }

    /**
     * Does nothing while no weeks are loaded.
     */
    public void loadForPush() {
        if (calendarHolder.getCalendarWeeks().size()>0) {
            DECalendarWeek firstWeek = calendarHolder.getCalendarWeeks().get(0);
            DECalendarWeek lastWeek = calendarHolder.getCalendarWeeks().get(calendarHolder.getCalendarWeeks().size()-1);
            searchTerm = "";
            // Reuses the span of the loaded weeks, so PUSH rebuilds the same weeks with fresh
            // events.
            fromDate = firstWeek.getFromDate();
            toDate = lastWeek.getToDate();
            mode = LoadMode.PUSH;
            doExecute();
        }
    }

    /**
     * Leaves referenceDate unchanged, and the result goes to the holder's search list rather than
     * its weeks.
     */
    public void search(String searchTerm, DEDate aFromDate, DEDate aToDate) {
        this.searchTerm = searchTerm;

        fromDate = aFromDate;
        toDate = aToDate;
        mode = LoadMode.SEARCH;
        doExecute();
    }

    /**
     * Loads the whole calendar year of a new default DEDate, from January 1 to December 31, and
     * uses that DEDate as the reference.
     */
    public void filter () {
        DEDate newReferenceDate = new DEDate();
        referenceDate = newReferenceDate;

        Calendar calendar = newReferenceDate.toCalendar();
        calendar.set(Calendar.MONTH,Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH,1);
        fromDate = new DEDate(calendar);
        calendar.set(Calendar.MONTH,Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH,31);
        toDate = new DEDate(calendar);

        mode = LoadMode.FILTER;
        doExecute();
    }

    public void loadNextDates(Runnable callback) {
        setCallback(callback);

        // Needs at least one loaded week; an empty holder throws IndexOutOfBoundsException.
        DECalendarWeek lastCalendarWeek = calendarHolder.getCalendarWeeks().get(calendarHolder.getCalendarWeeks().size() - 1);
        referenceDate = lastCalendarWeek.getFromDate();

        Calendar calendar = lastCalendarWeek.getToDate().toCalendar();
        // Moves one day forward, to the day after the last loaded week ends.
        calendar.add(Calendar.DAY_OF_WEEK,1);
        fromDate = new DEDate(calendar);
        referenceDate = fromDate;

        // toDate ends up 98 days after fromDate, a span the week loop splits into seven-day weeks
        // starting at fromDate.
        calendar.add(Calendar.DAY_OF_MONTH,getWeeksOffset());
        toDate = new DEDate(calendar);

        mode = LoadMode.NEXT;
        doExecute();
    }


    public void loadPreviousDates(Runnable callback) {
        setCallback(callback);

        DECalendarWeek firstCalendarWeek = calendarHolder.getCalendarWeeks().get(0);

        Calendar calendar = firstCalendarWeek.getFromDate().toCalendar();
        // With the first week starting on day D, fromDate becomes D-98 and the next step gives
        // toDate D-1, so the new range ends just before the loaded weeks.
        calendar.add(Calendar.DAY_OF_MONTH,-getWeeksOffset());
        fromDate = new DEDate(calendar);

        calendar.add(Calendar.DAY_OF_MONTH,getWeeksOffset()-1);
        toDate = new DEDate(calendar);

        mode = LoadMode.PREVIOUS;
        doExecute();

        calendar = firstCalendarWeek.getFromDate().toCalendar();
        calendar.add(Calendar.DAY_OF_MONTH,-2); // After scrolling, fromDate should be visible
        referenceDate = new DEDate(calendar);
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/calendar/calendarService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("registerCode", getRegisterCode());

        if (searchTerm != null) {
            jsonObject.put("searchTerm", searchTerm);
        }

        jsonObject.put("startDate", fromDate.toString());
        jsonObject.put("endDate", toDate.toString());

        // Only FILTER asks the service to include events whose confirmation is pending.
        if (mode == LoadMode.FILTER) {
            jsonObject.put("fetchConfirmationStatusPending", true);
        }

        return jsonObject;
    }

    /**
     * Linear search that returns null when no event has that id.
     */
    private DECalendarEvent2 getEventById(ArrayList<DECalendarEvent2> eventList, int idEvent) {
        for (DECalendarEvent2 calendarEvent : eventList) {
            if (calendarEvent.getIdEvent() == idEvent) {
                return calendarEvent;
            }
        }
        return null;
    }

    /**
     * Entries that share an idEvent are folded into the first one through mergeEvent, so the
     * result has one event per id in first-seen order.
     */
    private ArrayList<DECalendarEvent2> loadEvents(JSONArray postings) throws Exception {
        ArrayList<DECalendarEvent2> calendarEventArrayList = new ArrayList<DECalendarEvent2>();

        int count = postings.length();
        for (int i = 0; i < count; i++) {

            JSONObject postingJSONObject = postings.getJSONObject(i);

            DECalendarEvent2 aCalendarEvent = new DECalendarEvent2();
            aCalendarEvent.load2(postingJSONObject);

            DECalendarEvent2 existingEvent = getEventById(calendarEventArrayList, aCalendarEvent.getIdEvent());
            if (existingEvent == null) {
                calendarEventArrayList.add(aCalendarEvent);
            } else {
                existingEvent.mergeEvent(aCalendarEvent);
            }


        }

        return calendarEventArrayList;
    }

    private void buildCalendarWeeks(ArrayList<DECalendarEvent2> calendarEvents) {
        Calendar calendar = fromDate.toCalendar();
        int insertPosition = 0;                         // Used in the case of a PREVIOUS
        boolean checkReferenceDate = false;

        // Search and filter results skip the week layout entirely.
        if (mode == LoadMode.SEARCH || mode == LoadMode.FILTER) {
            calendarHolder.buildSearchList(calendarEvents);
        } else {

            // Only RESET and PUSH clear the weeks and step back to the Sunday of fromDate; NEXT
            // and PREVIOUS start at fromDate as computed from the adjacent loaded week.
            if (mode == LoadMode.RESET || mode == LoadMode.PUSH) {
                calendarHolder.getCalendarWeeks().clear();
                calendar.get(Calendar.DAY_OF_WEEK);     // Settles the week fields on fromDate, not on today
                calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
                // Only a RESET lets an event override the requested reference date.
                checkReferenceDate = mode == LoadMode.RESET;
            }

            Calendar calendarLimit = toDate.toCalendar();

            // Each pass builds one week running from the current day to six days later, then moves
            // to the following day; the loop stops once a week would start on or after toDate.
            while (calendar.compareTo(calendarLimit)<0) {
                DEDate aFromDate = new DEDate(calendar);
                calendar.add(Calendar.DAY_OF_MONTH,6);
                DEDate aToDate = new DEDate(calendar);

                calendar.add(Calendar.DAY_OF_MONTH,1);

                DECalendarWeek calendarWeek = new DECalendarWeek(aFromDate,aToDate);

                for (DECalendarEvent2 calendarEvent : calendarEvents) {
                    // In RESET, the first event in week order, then list order, for which
                    // checkAndAddEvent returns true and which is new or needs an answer becomes
                    // the reference date.
                    if (calendarWeek.checkAndAddEvent(calendarEvent) && checkReferenceDate) {
                        if (calendarEvent.isNew() || calendarEvent.userShouldAnswer()) {
                            referenceDate = calendarEvent.getStartDate();
                            checkReferenceDate = false;
                        }
                    }
                }

                switch (mode) {
                    case PUSH:
                    case RESET:
                    case NEXT:
                        calendarHolder.getCalendarWeeks().add(calendarWeek);
                        break;
                    // Inserting at an increasing index keeps the new weeks in date order ahead of
                    // the existing ones.
                    case PREVIOUS:
                        calendarHolder.getCalendarWeeks().add(insertPosition, calendarWeek);
                        insertPosition++;
                        break;
                }
            }

            // Runs after every week change, so the holder's flat list matches its weeks.
            calendarHolder.buildCalendarList();
        }
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject jsonObject) throws Exception {
        ArrayList<DECalendarEvent2> calendarEvents = new ArrayList<DECalendarEvent2>();

        // On a failed response the empty list still goes through buildCalendarWeeks, so RESET and
        // PUSH rebuild their weeks without events, and the callback still runs.
        if (response.isResponseOk()) {
            JSONObject jo = jsonObject.getJSONObject("data");
            JSONArray events = jo.getJSONArray("events");

            calendarEvents = loadEvents(events);
        }

        buildCalendarWeeks(calendarEvents);

        if (loadingCallback != null) {
            loadingCallback.run();
        }

    }

    public DEDate getReferenceDate() {
        return referenceDate;
    }

    /*
    Number of days offsets before and after
     */
    private int getWeeksOffset() {
        // 98 days is exactly 14 weeks, so NEXT and PREVIOUS ranges keep the Sunday start of the
        // loaded weeks.
        return 98;
    }
}
