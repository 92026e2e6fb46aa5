/*
 * Runs the calendar screen, which pairs a scrolling list of calendar months, weeks and days with a
 * month grid, a search bar and a filter mode. Each load builds a DECalendarLoaderNew on the shared
 * calendarHolder and hands it this activity. Results come back in onServiceFinish, which refreshes
 * the list adapter, gathers every event from the holder's weeks for the grid, and may scroll the
 * list. viewType decides whether loading at the list edges runs, and isLoading and pauseLoad gate
 * it further. onCreate must build the list before the calendar bar, because the bar reads the grid
 * adapter that the list setup creates.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DECalendarAdapterNew;
import com.zalrato.parents.adapters.DECalendarEventsAdapterNew;
import com.zalrato.parents.controlers.DECalendarLoaderNew;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DECalendarDay;
import com.zalrato.parents.models.DECalendarDestination;
import com.zalrato.parents.models.DECalendarEvent2;
import com.zalrato.parents.models.DECalendarEventList;
import com.zalrato.parents.models.DECalendarHolder;
import com.zalrato.parents.models.DECalendarMonth;
import com.zalrato.parents.models.DECalendarWeek;
import com.google.firebase.messaging.RemoteMessage;


/**
 * Receives service results as a ServiceCallback and push messages as a DEPushCallback; both paths
 * end in DECalendarLoaderNew requests on calendarHolder.
 */
public class DECalendarViewNew extends AppCompatActivity implements DEServiceCaller.ServiceCallback,  DEPushCallback {

    //
    // Constants
    //
    private static final String dateTemplate = "MMMM yyyy";


    //
    // Properties
    //
    private DECalendarHolder calendarHolder = new DECalendarHolder();
    /**
     * The list adapter, given calendarHolder in initCalendarList; wherever viewType changes, it is
     * also passed to this adapter so the rows match the mode.
     */
    DECalendarEventsAdapterNew eventsAdapter = new DECalendarEventsAdapterNew();
    /**
     * Stays null until initCalendarList creates it, so initCalendarBar, which reads its current
     * date, has to run after that.
     */
    DECalendarAdapterNew calendarAdapter = null;

    /**
     * Screen size in dp, filled by getScreenSize; for example, 1080 px at density 2.625 gives 411.
     */
    int measuredWidth, measuredHeight;

    LinearLayout calendarBar;
    /**
     * Null until initSearchBar runs; the toggle methods read it, so menu actions depend on
     * onCreate having completed.
     */
    LinearLayout searchBar = null;
    RelativeLayout searchCancelBar;
    DEDateSelectButton dateFromButton, dateToButton;
    DESearchButton searchButton;
    DETextView searchTermDisplay;
    ListView eventsList;

    /**
     * Month and year header; set in initCalendarBar and rewritten whenever the grid's displayed
     * date changes.
     */
    private TextView currentMonth = null;

    boolean autoRefreshFilters = false;      // Set when the screen is at least 700dp wide
    boolean pauseLoad = false;               // True while the list is being scrolled to a position; suspends progressive loading

    // Tells if the events list shows the whole calendar, the results of a search
    // or the results of a filter
    public enum ViewType {CALENDAR, SEARCH_RESULTS, FILTER}

    /**
     * Set when a top or bottom block load starts and cleared only by the Runnable handed to that
     * loader, so at most one edge load is pending at a time.
     */
    private boolean isLoading = false;

    /**
     * Only CALENDAR lets the scroll handler load more blocks; SEARCH_RESULTS and FILTER leave the
     * list as the last load built it.
     */
    ViewType viewType = ViewType.CALENDAR;


    @Override
    public void onPushNotification(RemoteMessage message) {
        // A missing or non-numeric "command" value is no calendar command.
        int command;
        try {
            command = Integer.parseInt(message.getData().get("command"));
        } catch (NumberFormatException e) {
            return;
        }
        if (command  == DEMessagingService.COMMAND_CALENDAR) {
            // Refresh calendar data
            DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(this, calendarHolder);
            // Reloads on the current holder without touching view state; any result still comes
            // through onServiceFinish.
            calendarLoader.loadForPush();

        }
    }



    /**
     * Resets the list around today: drops all weeks, rebuilds the list, then starts a load with a
     * new DEDate as reference. The notify redraws the list without the cleared rows right away;
     * loaded rows appear later through onServiceFinish.
     */
    private void doCallLoader() {
        calendarHolder.getCalendarWeeks().clear();
        calendarHolder.buildCalendarList();
        DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(this, calendarHolder);
        calendarLoader.loadReferenceDate(new DEDate());
        eventsAdapter.notifyDataSetChanged();
    }




    /**
     * Showing the search bar hides the calendar bar, but hiding it does not bring the calendar bar
     * back, so both bars can end up hidden.
     */
    private void toggleSearchBar() {
        if (searchBar.getVisibility() == View.GONE) {
            // Show search bar
            calendarBar.setVisibility(View.GONE);        // Flip use of search and calendar bars
            searchBar.setVisibility(View.VISIBLE);

            searchButton.activateSearch();

        }else{
            // Hide (cancel) search bar
            searchButton.cancelSearch();
            searchBar.setVisibility(View.GONE);
        }
    }



    /**
     * Opening the calendar bar first cancels and hides the search bar, so this path never leaves
     * both bars open.
     */
    private void toggleCalendarBar(){

        if (calendarBar.getVisibility() == View.GONE) {

            searchButton.cancelSearch();
            searchBar.setVisibility(View.GONE);
            calendarBar.setVisibility(View.VISIBLE);
        }else{
            calendarBar.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the search bar without calling searchButton.cancelSearch, unlike toggleSearchBar.
     */
    private void hideSearchBar(){
        LinearLayout sb = findViewById(R.id.search_bar);
        sb.setVisibility(View.GONE);
    }




    //
    // Event Handlers
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An exception from any menu action is reported and shown in a dialog instead of
        // propagating. The method returns true in every case, including ids not listed here.
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;

                case R.id.event_search:
                    // Toggle search bar
                    toggleSearchBar();
                    break;

                case R.id.menu_calendar_inbox:
                    toggleCalendarInbox();
                    break;

                case R.id.menu_change_date:
                    toggleCalendarBar();
                    break;


            }
        }
        catch(Exception ex){
            DEBug bug = new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex);
            bug.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return true;
    }


    /**
     * Switches between FILTER and CALENDAR. Leaving FILTER reloads the full calendar around today;
     * any other mode, including SEARCH_RESULTS, switches to FILTER.
     */
    private void toggleCalendarInbox(){
        if (viewType == ViewType.FILTER){
            viewType = ViewType.CALENDAR;
            eventsAdapter.setCalendarViewType(viewType);
            doCallLoader();
        }else {
            // The filter request goes out before viewType changes; once viewType is FILTER, the
            // scroll handler stops adding blocks.
            DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(this, calendarHolder);
            calendarLoader.filter();
            viewType = ViewType.FILTER;
            eventsAdapter.setCalendarViewType(viewType);
            hideSearchBar();            // No reason to have these options on at the same time
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_calendar_new, menu);
        }
        catch(Exception ex){
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }

        // The menu items are inflated into the menu above; the return value comes from the
        // superclass.
        return super.onCreateOptionsMenu(menu);
    }




    /**
     * Sets up the events list with progressive loading and a footer, then creates the month grid
     * adapter and links date changes on the grid to the list's position.
     */
    private void initCalendarList(){


        calendarHolder.buildCalendarList();          // Build the event list for the first time
        eventsAdapter.setCalendarHolder(calendarHolder);
        eventsList = findViewById(R.id.calendar_events_list);

        // Captured so the anonymous listeners can pass the activity to each loader.
        DECalendarViewNew activity = this;

        // Loading for next/previous calendar blocks
        eventsList.setOnScrollListener(new DEProgressiveLoadScrollHandler(){


            protected void onReachBottom() {


                // Edge loads run only in CALENDAR mode, not during a programmatic jump
                // (pauseLoad), and not while another edge load is pending.
                if (viewType != ViewType.CALENDAR ||
                        pauseLoad ||
                        isLoading){
                    return;
                }

                // Set before the request starts, so further bottom or top events during the load
                // return early.
                isLoading = true;

                // Adds a loading block to the end of the holder's list and redraws before the next
                // dates are requested.
                calendarHolder.addLoadingBlockBottom();
                eventsAdapter.notifyDataSetChanged();
                DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(activity, calendarHolder);
                // This Runnable is the only place isLoading is cleared after a bottom load; if it
                // never runs, edge loading stays blocked.
                calendarLoader.loadNextDates(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                    }
                });
            }

            protected void onReachTop() {

                if (viewType != ViewType.CALENDAR ||
                        pauseLoad ||
                        isLoading){
                    return;
                }

                isLoading = true;

                // Same as the bottom case, but the loading block goes at the start of the list and
                // earlier dates are requested.
                calendarHolder.addLoadingBlockTop();
                eventsAdapter.notifyDataSetChanged();
                DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(activity, calendarHolder);
                calendarLoader.loadPreviousDates(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                    }
                });
            }

        });


        // The footer is added before setAdapter; older Android versions let a ListView take
        // footers only before an adapter is set.
        View footer = getLayoutInflater().inflate(R.layout.row_notch_footer, eventsList, false);
        eventsList.addFooterView(footer);

        // Note:  The calendar controls the adapter (hence the setCalendarHolder stated above),
        // So, doing these out of order can cause crashes
        eventsList.setAdapter(eventsAdapter);

        GridView calendarGrid = (GridView) findViewById(R.id.gridViewCalendar);
        // The grid adapter is created and assigned to the field in the same step, so the listeners
        // below can use calendarAdapter.
        calendarGrid.setAdapter((calendarAdapter = new DECalendarAdapterNew(this)));
        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap only tells the adapter which cell was chosen; any list scrolling is done
                // in the date-change listener set below.
                calendarAdapter.selectDayByPosition(position);

            }
        });



        // Two callbacks: a chosen day aligns the list on that day or its week, and a changed
        // display month updates the header and aligns the list on the month block.
        calendarAdapter.setDateChangeListener(new DECalendarAdapterNew.DEDateChangeListener() {
            @Override
            public void onCurrentDateChanged(DEDate date) {

                // Try to get an item that represents exactly this date in the LIST.
                        // If successful, align on it.
                        // If not, reload around the clicked date.
                        int i = getListIndexForDate(date);
                        // If you can find it, go to it
                        if (i >= 0) {
                            // Scrolls smoothly over 100 ms so that the matched row sits at the top
                            // of the list.
                            eventsList.smoothScrollToPositionFromTop(i, 0, 100);
                        }
                        // If not, try to rebuild the List (instead of connect it) and fill it up with
                        // the new block of dates
                        else {
                            // The date is not in the loaded range, so the list is cleared and
                            // reloaded around the chosen date rather than extended.
                            calendarHolder.getCalendarWeeks().clear();
                            calendarHolder.buildCalendarList();

                            DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(activity, calendarHolder);
                            calendarLoader.loadReferenceDate(date);
                            eventsAdapter.notifyDataSetChanged();
                        }

                        // The bar is hidden in both cases, found or reloaded.
                        calendarBar.setVisibility(View.GONE);        // Hide the calendar bar


            }

            @Override
            public void onDisplayDateChanged(DEDate date) {
                // The header uses dateTemplate: a full month name and a four-digit year.
                currentMonth.setText(DateFormat.format(dateTemplate, date.toCalendar().getTime()));
                        // Uses the month block rather than a day, so moving one month in the grid
                        // jumps the list to that month's header.
                        int i = getMonthIndexForDate(date);
                        // If you can find it, go to it
                        if (i >= 0) {
                            eventsList.smoothScrollToPositionFromTop(i, 0, 100);

                        } else{
                            calendarHolder.getCalendarWeeks().clear();
                            calendarHolder.buildCalendarList();

                            DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(activity, calendarHolder);
                            calendarLoader.loadReferenceDate(date);
                            eventsAdapter.notifyDataSetChanged();

                        }
            }
        });


    }

    /**
     * Wires the previous and next month buttons to the grid adapter and sets the header from the
     * adapter's current date; calendarAdapter has to exist already.
     */
    private void initCalendarBar(){
        String font = getString(R.string.font_book);
        // The font is loaded from assets once and shared by the two buttons and the header.
        final Typeface fontBook = Typeface.createFromAsset(getAssets(), font);
        Button nextMonth = (Button)findViewById(R.id.nextMonth);
        nextMonth.setTypeface(fontBook);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the grid; the header and the list follow through onDisplayDateChanged
                // when the adapter reports the change.
                calendarAdapter.nextMonth();
            }
        });

        Button lastMonth = (Button)findViewById(R.id.prevMonth);
        lastMonth.setTypeface(fontBook);
        lastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarAdapter.prevMonth();
            }
        });

        currentMonth = (TextView)this.findViewById(R.id.currentMonth);
        currentMonth.setTypeface(fontBook);
        currentMonth.setText(DateFormat.format(dateTemplate, calendarAdapter.getCurrentDate().toCalendar().getTime()));

    }

    /**
     * Wires the search button, the date range buttons and the cancel bar, and finds the two bars
     * that the toggles use; the search bar starts hidden.
     */
    private void initSearchBar(){
        searchButton = (DESearchButton) findViewById(R.id.de_search_button);
        searchTermDisplay = (DETextView) findViewById(R.id.search_term_display);
        searchCancelBar = (RelativeLayout) findViewById(R.id.cancel_search_bar);        // The search cancel bar (shows search term and {x} for cancel)
        // Captured so the anonymous listeners can pass the activity to the loader.
        DECalendarViewNew activity = this;


        searchButton.setSearchListener(new DESearchButton.SearchListener() {
            @Override
            public void onSearch(String searchTerm) {
                DECalendarLoaderNew calendarLoader = new DECalendarLoaderNew(activity, calendarHolder);
                // The search covers the range currently set on the From and To buttons.
                calendarLoader.search(searchTerm, dateFromButton.getDate(), dateToButton.getDate());
                searchTermDisplay.setText(searchTerm);
                searchCancelBar.setVisibility(View.VISIBLE);
                // Switching to SEARCH_RESULTS stops the scroll handler from adding calendar blocks
                // to the results.
                viewType = ViewType.SEARCH_RESULTS;
                eventsAdapter.setCalendarViewType(viewType);
                // The search bar closes while the cancel bar shows the term; onServiceFinish later
                // scrolls the results to the top.
                hideSearchBar();
            }
            @Override
            public void onCancelSearch() {
                hideSearchBar();
            }
        });


        dateFromButton = (DEDateSelectButton) findViewById(R.id.date_from);
        DEDate fromDate = new DEDate();
        // Months here are 0-based, as 11 with day 31 shows: From defaults to 1 January of the
        // current year.
        fromDate.setMonth(0);
        fromDate.setDay(1);
        dateFromButton.setDate(fromDate);

        dateToButton = (DEDateSelectButton) findViewById(R.id.date_to);
        DEDate toDate = new DEDate();
        toDate.setMonth(11);
        toDate.setDay(31);
        // To defaults to 31 December of the next year, so the default search spans two calendar
        // years.
        toDate.setYear(toDate.getYear()+1);
        dateToButton.setDate((toDate));

        calendarBar = (LinearLayout) findViewById(R.id.calendar_bar);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);


        // Tapping the cancel bar outside its close image reopens the search bar so the term can be
        // changed, and keeps the results shown.
        searchCancelBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCancelBar.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
            }
        });

        ImageView searchCancel = findViewById(R.id.search_cancel_image);
        searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close image ends the search: mode goes back to CALENDAR, the search field
                // and cancel bar are hidden, and the list is rebuilt and reloaded around today.
                viewType = ViewType.CALENDAR;
                eventsAdapter.setCalendarViewType(viewType);
                searchButton.hideSearchField();
                searchCancelBar.setVisibility(View.GONE);
                calendarHolder.getCalendarWeeks().clear();
                calendarHolder.buildCalendarList();
                eventsAdapter.notifyDataSetChanged();
                doCallLoader();
            }
        });

        searchBar.setVisibility(View.GONE);
    }


    /**
     * Converts the display size from pixels to dp by dividing by the density and rounding; for
     * example, 2340 px tall at 2.625 gives 891.
     */
    private void getScreenSize(){
        // Screen size in dp
        WindowManager wm = getWindowManager();
        float scale = getResources().getDisplayMetrics().density;
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        measuredWidth = Math.round(size.x / scale);
        measuredHeight = Math.round(size.y / scale);
    }

    /**
     *  Set up action bar/toolbar/status bar colors and texts
     */

    @Override
    @SuppressWarnings({"ResourceType"})
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // The adapter is told its starting mode before any list is attached.
        eventsAdapter.setCalendarViewType(viewType);


        DEFileManager.setContext(this);
        setContentView(R.layout.view_calendar_new);
        getScreenSize();
        // Screens at least 700 dp wide get autoRefreshFilters set.
        autoRefreshFilters = measuredWidth >= 700;
        // Order matters: the list setup creates calendarAdapter, which initCalendarBar reads;
        // initSearchBar sets the bar fields that the menu toggles use.
        initCalendarList();
        initCalendarBar();
        initSearchBar();

        // Make navigation/status bar transparent (so, on devices that support it)
        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.calendar_header_background));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Pads the toolbar by the status bar inset and sets its height to that inset plus 56 dp;
        // for example, a 63 px inset at density 2.625 gives 63 + 147 = 210 px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarInsets.top, 0, 0);
            int height = statusBarInsets.top;
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = height + (int) TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            v.setLayoutParams(layoutParams);

            return insets;
        });

        // First load, around today, once all views and adapters are in place.
        doCallLoader();






    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push messages are routed to this activity through the shared static receiver while it
        // is shown.
        DEMessagingService.currentReceiver = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the receiver only if it is still this activity, so a receiver set by another
        // screen is kept.
        if (DEMessagingService.currentReceiver == this) {
            DEMessagingService.currentReceiver = null;
        }
    }



    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        // A cancelled call goes through the same path as a failed one.
        onServiceError(caller);
    }

    /**
     *
     * Based on incoming 'date', find the list INDEX of the month block that contains it
     * If it's found, return the index, otherwise, return (-1)
     */
    private int getMonthIndexForDate(DEDate date){
        // Returns the position of the first month block that holds the date; indexOf finds that
        // element again by equality.
        for(Object o : calendarHolder.getCalendarList()){
            if (o instanceof DECalendarMonth){
                if (((DECalendarMonth) o).isMonthOfDate(date)){
                    return calendarHolder.getCalendarList().indexOf(o);
                }
            }
        }
        return -1;
    }
    private void eventsListScrollToIndex(final int listIndex){
        // pauseLoad stays set until the posted jump has run, so the jump itself does not start top
        // or bottom loads.
        pauseLoad = true;
        eventsList.clearFocus();
        eventsList.post(new Runnable() {
            public void run() {
                eventsList.setSelection(listIndex);
                pauseLoad = false;
            }
        });
    }

    /**
     *
     * Based on incoming 'date'. find the VISUAL list INDEX (not necessary the calendar list index) that is associated to it
     * If it's found, return the index, otherwise, return (-1)
     */
    private int getListIndexForDate(DEDate date){
        // The scan keeps the last matching week and the last matching day. Days match when their
        // toString text equals the date's, and a day match is returned before a week match.
        int currentDayIndex=-1, currentWeekIndex=-1;
        for(Object o : calendarHolder.getCalendarList()){
            if (o instanceof DECalendarWeek){
                if (((DECalendarWeek) o).contains(date)){
                    currentWeekIndex = calendarHolder.getCalendarList().indexOf(o);
                }
            } else if (o instanceof DECalendarDay){
                if (((DECalendarDay) o).getDate().toString().equals(date.toString())){
                    currentDayIndex = calendarHolder.getCalendarList().indexOf(o);
                }
            }
        }

        // First priority...if you can find the day to display, then return it's index
        if (currentDayIndex >= 0){
            return currentDayIndex;
        } else // Second priority, if you can find the week block containing the date to display, then return it's index
            if (currentWeekIndex >=0){
            return currentWeekIndex;
        }else{
            return -1;
        }
    }


    /**
     * Asks the user to retry: the positive choice runs the same caller again, and the negative
     * choice leaves the screen through onBackPressed.
     */
    private void showTryAgain(int messageId, final DEServiceCaller caller){
        DEWindowHelper.showDialogConfirm(this, getResources().getString(messageId),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        caller.doExecute();
                    }
                },
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
    }

    private void onServiceError(DEServiceCaller caller){

        // Calendar load errors offer a retry, except those of the next and previous weeks, which
        // a failed reply has already added without events; other errors are not shown to the user
        boolean isCalendarLoad = caller instanceof DECalendarLoaderNew;
        if (isCalendarLoad && ((DECalendarLoaderNew) caller).getMode() != DECalendarLoaderNew.LoadMode.NEXT
                && ((DECalendarLoaderNew) caller).getMode() != DECalendarLoaderNew.LoadMode.PREVIOUS) {
            showTryAgain(R.string.dialog_msg_timeout, caller);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // Only OK responses are handled here; anything else goes to onServiceError.
        if (caller.getServiceResponse().isResponseOk()) {

            if (caller instanceof DECalendarLoaderNew) {

                DECalendarLoaderNew loader = (DECalendarLoaderNew) caller;
                // Takes the holder the loader reports as the current one before the list is
                // redrawn.
                calendarHolder = loader.getCalendarHolder();
                eventsAdapter.notifyDataSetChanged();
                // Collects every event from every day of every week into one list for the grid;
                // for example, two weeks with three events each give six.
                DECalendarEventList gridEvents = new DECalendarEventList();
                for (DECalendarWeek week : calendarHolder.getCalendarWeeks()) {
                    for (DECalendarDay day : week.getDays()) {
                        for (DECalendarEvent2 event : day.getEvents()) {
                            gridEvents.add(event);
                        }
                    }
                }
                calendarAdapter.setEventList(gridEvents);
                // After RESET or PREVIOUS loads the list is aligned on the loader's reference
                // date, and SEARCH results start at the top. Other modes, such as NEXT, keep the
                // current scroll position.
                if (loader.getMode() == DECalendarLoaderNew.LoadMode.RESET || loader.getMode() == DECalendarLoaderNew.LoadMode.PREVIOUS) {
                    eventsListScrollToIndex(getListIndexForDate(loader.getReferenceDate()));
                } else if (loader.getMode() == DECalendarLoaderNew.LoadMode.SEARCH){
                    eventsListScrollToIndex(0);
                }
            }
            else if (caller instanceof DEServiceCallerURLImageGet){

                // Thumbnails are saved only for images tagged with a DECalendarDestination; the
                // list is redrawn for every image.
                DEImage img = ((DEServiceCallerURLImageGet) caller).getImage();
                if (((DEServiceCallerURLImageGet) caller).getTag() instanceof DECalendarDestination){
                    img.saveImageThumbnail();
                }
                eventsAdapter.notifyDataSetChanged();
            }

        } else {
            onServiceError(caller);
        }
    }

    /**
     * Nothing is shown when a call starts; the loading rows added before edge loads are the only
     * progress shown.
     */
    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }


}
