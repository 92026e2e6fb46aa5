/*
 * Turns a list of calendar weeks into one flat list for display, mixing month separators
 * (DECalendarMonth), days (DECalendarDay) and placeholder rows. buildCalendarList walks
 * calendarWeeks in order, inserts a separator when a week starts a new month, and copies every
 * day. It then calls checkMonthHasNoData so each separator knows whether any day follows it before
 * the next separator. buildSearchList reuses the same calendarList for search results, so the two
 * builds replace each other's output. Loading placeholders are added at either end with
 * addLoadingBlockTop and addLoadingBlockBottom after a build.
 */
package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;

public class DECalendarHolder {
    DEDate date;
    /**
     * Filled by callers through getCalendarWeeks; the build reads it but never changes it.
     */
    private final ArrayList<DECalendarWeek> calendarWeeks = new ArrayList<>();
    /**
     * Holds mixed item types, so readers must check each element with instanceof; the getter hands
     * out this same list.
     */
    private final ArrayList<Object> calendarList = new ArrayList<>();
    boolean reachTopLoading = false;

    public ArrayList<DECalendarWeek> getCalendarWeeks() {
        return calendarWeeks;
    }

    public ArrayList<Object> getCalendarList() {
        return calendarList;
    }

    public void buildCalendarList() {
        DECalendarMonth month;
        calendarList.clear();
        // With no weeks, the list holds a single DELoadingBlock instead of separators and days.
        if (calendarWeeks.size() > 0) {
            for (DECalendarWeek week : calendarWeeks) {
                ArrayList<DECalendarDay> days = week.getDays();

                // At most one separator is handled per week, at the first day whose getDay() falls
                // in 1..6.
                boolean monthAdded = false;

                for (DECalendarDay day : days) {
                    if (!monthAdded && day.getDate().getDay() >= 1 && day.getDate().getDay() <= 6) {
                        // Inserir mes
                        month = new DECalendarMonth(week.getMonthSeparatorDate());
                        // Remove o separador anterior se for do mesmo ano e mês
                        if (!calendarList.isEmpty()) {
                            Object lastCalendarItem = calendarList.get(calendarList.size() - 1);
                            if (lastCalendarItem instanceof DECalendarMonth) {
                                if (isSameYearMonth((DECalendarMonth) lastCalendarItem, month))
                                    calendarList.remove(calendarList.size() - 1);
                            }
                        }
                        // Worked case: with [Mar separator, day] already in the list and another
                        // March week, the trailing item is a day, so nothing is removed, and
                        // isLastMonth finds the March separator, so no duplicate is added. With
                        // [Feb separator, day, Mar separator], the trailing March separator is
                        // removed, the last separator is then February, and March is added again,
                        // so it ends up as a single trailing separator.
                        if (!isLastMonth(month))
                            calendarList.add(month);
                        monthAdded = true;
                    }
                    calendarList.add(day);
                }

                // A week flagged as a month end still gets a separator when none of its days
                // triggered one, so an empty month shows up in the list; this branch adds without
                // checking isLastMonth.
                if (week.isMonthEnd()) {
                    if (!monthAdded) {

                        // add month even with no days
                        month = new DECalendarMonth(week.getMonthSeparatorDate());
                        // Remove o separador anterior se for do mesmo ano e mês
                        if (!calendarList.isEmpty()) {
                            Object lastCalendarItem = calendarList.get(calendarList.size() - 1);
                            if (lastCalendarItem instanceof DECalendarMonth) {
                                if (isSameYearMonth((DECalendarMonth) lastCalendarItem, month))
                                    calendarList.remove(calendarList.size() - 1);
                            }
                        }
                        calendarList.add(month);
                    }
                }

            }
            // Must run after the whole list is built, because a separator's no-days flag depends
            // on items that come after it.
            checkMonthHasNoData();
        } else {
            calendarList.add(new DELoadingBlock());
        }
    }

    /**
     * Precondition: eventList must not be null. Each event becomes its own DECalendarDay built
     * from the event's start date, so two events on the same date give two separate day entries;
     * an empty list yields one DENoSearchResult.
     */
    public void buildSearchList(ArrayList<DECalendarEvent2> eventList) {
        calendarList.clear();

        if (eventList.size() > 0) {
            for (DECalendarEvent2 event: eventList) {
                DECalendarDay calendarDay = new DECalendarDay(event.getStartDate());
                calendarDay.addEvent(event);
                calendarList.add(calendarDay);
            }
        } else {
            calendarList.add(new DENoSearchResult());
        }
    }

    public void checkMonthHasNoData() {

        if (calendarList == null || calendarList.isEmpty()) return;

        // Index positions of every separator, in list order; the range for separator i runs up to
        // the next separator's index or the end of the list.
        ArrayList<Integer> monthIndexList = new ArrayList<>();
        for (int i = 0; i < calendarList.size(); i++) {
            if (calendarList.get(i) instanceof DECalendarMonth) {
                monthIndexList.add(i);
            }
        }
        for (int i = 0; i < monthIndexList.size();i ++) {
            int indexStart = monthIndexList.get(i);
            int indexEnd = (i+1 < monthIndexList.size()) ? monthIndexList.get(i+1) : calendarList.size();
            boolean hasDays = false;
            // Example: for [Mar separator, Apr separator, day], March's range holds nothing, so it
            // gets hasNoDays true, while April's range holds a day and gets false. Loading blocks
            // and other non-day items don't count as days.
            for (int j = indexStart + 1; j < indexEnd;j ++) {
                if (calendarList.get(j) instanceof DECalendarDay) {
                    hasDays = true;
                    break;
                }
            }
            // Seta no DECalendarMonth se o mes tem dias.
            Object monthObj  = calendarList.get(monthIndexList.get(i));
            if (monthObj instanceof DECalendarMonth) {
                ((DECalendarMonth)monthObj).setHasNoDays(!hasDays);
            }
        }

    }

    /**
     * Appends without checking for an existing block at the end, so repeated calls stack several
     * blocks.
     */
    public void addLoadingBlockBottom() {
        calendarList.add(new DELoadingBlock());
    }
    public void addLoadingBlockTop() {
        // Only the first position is checked, so repeated calls never put two blocks in a row at
        // the top.
        if (!calendarList.isEmpty()) {
            if (calendarList.get(0) instanceof DELoadingBlock) {
                // ja tem loading block no inicio.
                return;
            }
        }
        calendarList.add(0, new DELoadingBlock());
    }

    /**
     * True when the last separator already in the list is for the same year and month, e.g. when
     * the month's first days fall in two weeks that both have events.
     */
    private boolean isLastMonth(DECalendarMonth month) {
        // Scans from the end and stops at the first separator found, returning false when the list
        // has none.
        for (int i = calendarList.size() - 1; i >= 0; i--) {
            if (calendarList.get(i) instanceof DECalendarMonth)
                return isSameYearMonth((DECalendarMonth) calendarList.get(i), month);
        }
        return false;
    }

    private boolean isSameYearMonth(DECalendarMonth left, DECalendarMonth right) {
        DEDate d1 = left.getDate();
        DEDate d2 = right.getDate();

        int y1 = d1.getYear();
        int y2 = d2.getYear();
        int m1 = d1.getMonth();
        int m2 = d2.getMonth();
        // The day of each date plays no part, so any two dates in the same year and month match.
        return y1 == y2 && m1 == m2;
    }
}
