/*
 * Shows a feed of posts in a main list beside a sliding pane that lists followed timelines. Both
 * lists are drawn by adapters over one shared DETimelineHolder, which the loaders fill. Launch
 * extras turn on publishing and set post-type or extra filters, and each resume reloads the whole
 * screen unless a post was just created or an attachment viewer was opened. Search, menu actions,
 * scrolling and push messages start DEFeedLoader, DETimelinesLoader and other service callers.
 * Their outcomes return through onServiceFinish, which refreshes the adapters and starts follow-up
 * calls such as recording reads.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEFeedAdapter;
import com.zalrato.parents.adapters.DETimelineAdapter;
import com.zalrato.parents.controlers.DEFeedLoader;
import com.zalrato.parents.controlers.DEFeedReadRecorder;
import com.zalrato.parents.controlers.DEPostRecorder;
import com.zalrato.parents.controlers.DEPostRemover;
import com.zalrato.parents.controlers.DEResetUnreadPostCount;
import com.zalrato.parents.controlers.DESurveyAnswerRecorder;
import com.zalrato.parents.controlers.DETimelineScreenLoader;
import com.zalrato.parents.controlers.DETimelinesLoader;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DENewsAttachment;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DESurveyDocument;
import com.zalrato.parents.models.DETimelineHolder;
import com.google.firebase.messaging.RemoteMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DETimelineView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, DEPushCallback
{
    /**
     * Holder shared by both adapters and every loader: loaders write posts and timelines into it
     * and the adapters read from it, so a notifyDataSetChanged call is what makes new data
     * visible.
     */
    DETimelineHolder timelineHolder = new DETimelineHolder();
    DEFeedAdapter feedAdapter;
    DETimelineAdapter timelineAdapter;
    ListView timelineList;
    private SlidingPaneLayout pannel = null;
    /**
     * Post-type filter from the launch extras, kept after parsing so the screen load can pass it
     * to DEResetUnreadPostCount; null when no filter was given.
     */
    JSONArray filterPostsArray;
    JSONArray extraFilters;
    /**
     * Date sent with feed loads; it is set only while one date-picker reload is built and is null
     * otherwise.
     */
    DEDate filterDate = null;
    /**
     * Set when a post was just recorded or an attachment viewer was opened, so the next onResume
     * skips the full screen reload once.
     */
    private boolean creatingPost = false;
    /**
     * Edit text that currently holds focus inside the list; scrolling clears its focus and forgets
     * it.
     */
    public DEEditText currentInputFocus = null;

    private View searchBar;
    private DEEditText searchField;
    /**
     * Read from the launch extras and false when absent; it decides whether the add menu item is
     * shown.
     */
    private boolean enablePublish;

    @Override
    protected void onResume()
    {
        super.onResume();
        // The pane starts closed on every return to the screen.
        pannel.closePane();
        // Push messages go to this activity while it is in front, and onPushNotification then
        // pulls newer posts.
        DEMessagingService.currentReceiver = this;

        if(!creatingPost)
        {
            new DETimelineScreenLoader(this, timelineHolder).doExecute();
        }
        // The flag is cleared after one check, so only a single resume is skipped.
        creatingPost = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The shared receiver is cleared only if it still points here, so a receiver registered by
        // another screen stays in place.
        if(DEMessagingService.currentReceiver == this) {
            DEMessagingService.currentReceiver = null;
        }
    }

    /**
     * Set after a successful feed load, just before the menu is invalidated; onCreateOptionsMenu
     * uses it once and sets it back to false.
     */
    private boolean isFilteringTimelineFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any failure here, including a JSONException from malformed filter extras, is reported
        // and shown as an unexpected-error dialog instead of ending the activity.
        try
        {
            super.onCreate(savedInstanceState);

            // Inicializar interface
            setContentView(R.layout.view_timeline);

            // Both adapters are built before doInitControls, which attaches them to their lists.
            feedAdapter = new DEFeedAdapter(timelineHolder);

            timelineAdapter = new DETimelineAdapter(timelineHolder);

            Intent intent = getIntent();
            if(intent != null)
            {
                Bundle extras = intent.getExtras();
                if(extras != null)
                {
                    enablePublish = extras.getBoolean("enable.publish");
                    final String preFilterTypes = extras.getString("filter.posts");
                    final String preFilterExtras = extras.getString("filter.extras");

                    // Aplicar filtros selecionados
                    if(preFilterTypes != null)
                    {
                        // The extras carry the filters as JSON array text; they are parsed here
                        // and applied to the holder before any loader runs.
                        filterPostsArray = new JSONArray(preFilterTypes);
                        timelineHolder.filterPostsForTypes(filterPostsArray);
                    }
                    else
                    {
                        filterPostsArray = null;
                    }

                    // Aplicar filtros extras
                    if(preFilterExtras != null)
                    {
                        extraFilters = new JSONArray(preFilterExtras);
                        timelineHolder.setExtraFilters(extraFilters);
                    }
                    else
                    {
                        extraFilters = null;
                    }
                }
            }

            // Criação dos controles visuais
            doInitControls();
        }
        catch(Exception e)
        {
            DEBug bug = new DEBug(getClass().getSimpleName(), "onCreate", e);

            bug.doReportBug();

            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private boolean isLandscape()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private String getTextLink(String text)
    {
        String[] words = text.split("\\s+");
        for (String word : words)
        {
            try
            {
                // A trailing dot, as in "end.", does not count as a domain, so the word gets no
                // protocol and fails to parse.
                if ((word.contains("www") || (word.contains(".") && word.indexOf(".") < word.length()-1)) && !word.contains("http"))
                {
                    word = "http://".concat(word);
                }

                URL url = new URL(word);
                return url.toString();

            }
            catch (MalformedURLException e)
            {
                //not an url
            }
        }

        return "";
    }

    private void doInitControls() throws Exception
    {
        // These lookups depend on the layout that onCreate sets before calling this method.
        pannel = (SlidingPaneLayout) findViewById(R.id.timeline_pane);

        ListView feedList = (ListView) findViewById(R.id.timeline_list);

        LayoutInflater inflater = getLayoutInflater();
        // Footers are added before setAdapter, which older platform versions require for ListView
        // footers.
        View notchView = inflater.inflate(R.layout.row_notch_footer, feedList, false);
        feedList.addFooterView(notchView); // Adiciona como footer

        feedList.setAdapter(feedAdapter);

        // Feed scrolling uses a separate handler class; the timeline list uses the anonymous
        // handler below.
        feedList.setOnScrollListener(new DETimelineScrollHandler());

        searchBar = findViewById(R.id.search_bar);
        searchField = (DEEditText) findViewById(R.id.search_field);
        final Button searchCancel = (Button) findViewById(R.id.search_cancel);

        // Any editor action runs a fresh feed load with the typed text and the current date
        // filter, with no older or newer boundary post, then hides the keyboard.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String searchedText = v.getText().toString();
                new DEFeedLoader((Activity) v.getContext(), timelineHolder, null, null, searchedText, filterDate).doExecute();
                InputMethodManager imm = (InputMethodManager) getSystemService(v.getContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                feedAdapter.notifyDataSetChanged();

                return true;
            }
        });

        searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });

        timelineList = (ListView) findViewById(R.id.timeline_left_menu);

        LayoutInflater timelineInflater = getLayoutInflater();
        View timelineNotchView = timelineInflater.inflate(R.layout.row_notch_footer, timelineList, false);
        timelineList.addFooterView(timelineNotchView); // Adiciona como footer

        timelineList.setAdapter(timelineAdapter);

        final DETimelineView activity = this;

        timelineList.setOnScrollListener(new DEProgressiveLoadScrollHandler()
        {
            @Override
            protected void onReachTop() { }

            @Override
            protected void onReachBottom()
            {
                // Page number from the followed-timeline count n and page size P: n / P + 1, plus
                // one more when n is not a multiple of P. With n = 2P this gives page 3; with n =
                // 2P + 1 it gives 2 + 1 + 1 = 4.
                int pageNumber = timelineHolder.getFollowedTimelines().size() / DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE + 1 + (timelineHolder.getFollowedTimelines().size() % DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE > 0 ? 1 : 0);

                // Loads with empty search text and the default page size; the adapter is notified
                // now and again in onServiceFinish when the page arrives.
                new DETimelinesLoader(activity, timelineHolder, "", DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE, pageNumber).doExecute();
                timelineAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onTouchScroll()
            {
                // Same as the public onTouchScroll: a scroll drops focus from the tracked edit
                // text.
                if(currentInputFocus != null)
                {
                    currentInputFocus.clearFocus();
                    currentInputFocus = null;
                }
            }
        });

        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.timeline_header_background));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // With transparent navigation the toolbar draws under the status bar, so it gets top
        // padding equal to the status bar inset and grows by that amount above the standard 56dp.
        // A 24px inset on a density-2 screen gives 24 + 112 = 136px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBars.top, 0, 0);

            float statusBarHeight = systemBars.top;
            float standardToolbarHeight = TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            float toolbarHeight = statusBarHeight + standardToolbarHeight;
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

            layoutParams.height = (int) toolbarHeight;
            v.setLayoutParams(layoutParams);

            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });
    }

    /**
     * Closes search and reloads the feed from scratch with empty search text, keeping the current
     * date filter.
     */
    private void cancelSearch()
    {
        searchBar.setVisibility(View.GONE);
        searchField.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(getBaseContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        new DEFeedLoader((Activity) this, timelineHolder, null, null, "", filterDate).doExecute();
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search, then a pane that overlays the feed; only when neither
        // applies does the default handling run. When both panes fit side by side the pane is not
        // slideable, and back leaves the screen.
        if (searchBar.getVisibility() == View.VISIBLE)
        {
            cancelSearch();
        }
        else
        {
            if (pannel.isOpen() && pannel.isSlideable())
            {
                pannel.closePane();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    // The up button acts exactly like back, so it also closes search or the pane
                    // first.
                    onBackPressed();
                    break;

                case R.id.menu_search:
                    // The search item toggles: a visible bar is cancelled, and a hidden one is
                    // shown with focus and the keyboard.
                    if (searchBar.getVisibility() == View.VISIBLE)
                    {
                        cancelSearch();
                    }
                    else
                    {
                        searchBar.setVisibility(View.VISIBLE);
                        searchField.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(getBaseContext().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                    }
                    break;

                case R.id.menu_filter_pending_surveys:
                    int messageId;
                    // Toggles the pending-surveys extra filter in the holder, then reloads the
                    // feed so the new filter takes effect.
                    if (timelineHolder.hasExtraFilter("FILTER_PENDING_SURVEYS"))
                    {
                        // Desativar filtro de enquetes pendentes
                        timelineHolder.removeExtraFilter("FILTER_PENDING_SURVEYS");
                        messageId = R.string.filter_pending_surveys_disabled;
                    }
                    else
                    {
                        // Ativar filtro de enquetes pendentes
                        timelineHolder.addExtraFilter("FILTER_PENDING_SURVEYS");
                        messageId = R.string.filter_pending_surveys_enabled;
                    }

                    onFilterChange();

                    Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
                    break;

                case R.id.menu_change_date:

                    // The picker opens on today's date.
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                            // onFilterChange hands the date to the loader it builds, so clearing
                            // it afterward leaves that load intact; later searches, scroll loads
                            // and filter changes run without a date.
                            filterDate = new DEDate(view);
                            onFilterChange();
                            filterDate = null;
                        }

                    }, year, month, day);
                    datePickerDialog.show();
                    break;

                case R.id.menu_filter:

                    // The filter item toggles the timeline pane, and the list is made visible
                    // before the pane opens.
                    if(pannel.isOpen())
                    {
                        pannel.closePane();
                    }
                    else
                    {
                        timelineList.setVisibility(View.VISIBLE);
                        pannel.openPane();
                    }
                    break;

                case R.id.menu_add:
                    // The holder's publish timelines travel as a JSON string; the result comes
                    // back in onActivityResult.
                    Intent intent = new Intent(this, DENewPost.class);
                    intent.putExtra("publishTimelines", timelineHolder.savePublishTimelines().toString());
                    startActivityForResult(intent,0);
                    break;

            }
        }
        catch(Exception e)
        {
            DEBug bug = new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e);
            bug.doReportBug();

            DEWindowHelper.showDialogUnexpectedError(this, e);
        }

        // True is returned for every item, including items not handled above, and also after an
        // error.
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent intent)
    {
        // Any request code is accepted; only RESULT_OK with post text and a timeline id leads to a
        // post.
        if(resultCode == RESULT_OK)
        {
            String postText = intent.getExtras().getString("postText");
            long idTimeline =  intent.getExtras().getLong("idTimeline");

            try
            {
                // createPost can return null, and then nothing is recorded; exceptions are only
                // printed.
                DEPost post = timelineHolder.createPost(idTimeline, postText);
                if (post != null)
                {
                    new DEPostRecorder(this, post).doExecute();
                    feedAdapter.notifyDataSetChanged();
                    // onActivityResult runs before onResume, so this flag keeps the coming resume
                    // from reloading the screen over the post being recorded.
                    creatingPost = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onServiceStart(DEServiceCaller caller)
    {
        if (caller instanceof DEFeedLoader)
        {
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller)
    {
        // A cancelled call takes the same path as a failed response.
        onServiceResponseError(caller);
    }

    private void onServiceResponseError(DEServiceCaller caller)
    {
        DEServiceResponse response = caller != null ? caller.getServiceResponse() : null;
        if (response != null)
        {
            response.getServiceError();
        }

        if (caller instanceof DEFeedLoader)
        {
        }
    }

    /**
     * Menu items may be absent, hence the null checks. The add item follows enablePublish, and the
     * pending-surveys item is shown only while the holder reports post type 6 as selected.
     */
    private void prepareOptionsMenu(final Menu menu)
    {
        MenuItem addMenuItem = menu.findItem(R.id.menu_add);
        MenuItem filterMenuItem = menu.findItem(R.id.menu_filter_pending_surveys);

        if (addMenuItem != null)
        {
            addMenuItem.setVisible(enablePublish);
        }

        if (filterMenuItem != null)
        {
            filterMenuItem.setVisible(timelineHolder.isPostTypeFilterSelected(6));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown or invalidated, so item visibility follows the current
        // holder state.
        prepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_timeline, menu);

            // The flag is set by a successful feed load before invalidateOptionsMenu, so
            // visibility is applied on that rebuild and the flag is then reset.
            if (isFilteringTimelineFeed)
            {
                // Configurar menu
                prepareOptionsMenu(menu);
                isFilteringTimelineFeed = false;
            }
        }
        catch (Exception error)
        {
            DEBug bug = new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", error);

            bug.doReportBug();

            DEWindowHelper.showDialogUnexpectedError(this, error);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller)
    {
        // Calls that end without a response object are ignored.
        DEServiceResponse response = caller != null ? caller.getServiceResponse() : null;

        if (response == null)
            return;

        boolean responseError = !response.isResponseOk();

        if (responseError)
        {
            if (caller instanceof DEFeedLoader)
            {
                // Resetting the load status lets loadOlderPosts and loadLatestPosts start again,
                // so a failed page can be retried by scrolling.
                timelineHolder.setLoadStatus(DETimelineHolder.LOANDING_NONE);
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DEPostRemover)
            {
                // A failed removal or recording marks its post with an error status, so the
                // adapter can draw it that way.
                DEPostRemover remover = (DEPostRemover) caller;
                DEPost post = remover.getPost();

                post.setServiceStatus(DEServiceStatus.ERROR);
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DEPostRecorder)
            {
                DEPostRecorder recorder = (DEPostRecorder) caller;
                DEPost post = recorder.getPost();

                post.setServiceStatus(DEServiceStatus.ERROR);
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DETimelineScreenLoader)
            {
                DETimelineScreenLoader loader = (DETimelineScreenLoader) caller;
                // A failed screen load is not rerun here; the next onResume loads the screen again.
                onServiceResponseError(loader);
            }
            else
            {
                onServiceResponseError(caller);
            }
        }
        else
        {
            // Mensagem de resposta recebida
            if (caller instanceof DEFeedLoader)
            {
                // After a feed load the menu is rebuilt so filter-dependent items update, and the
                // loaded posts are recorded as read.
                feedAdapter.notifyDataSetChanged();
                isFilteringTimelineFeed = true;
                invalidateOptionsMenu();
                new DEFeedReadRecorder(this, timelineHolder).doExecute();
            }
            else if (caller instanceof DETimelinesLoader)
            {
                timelineAdapter.notifyDataSetChanged();
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DETimelineScreenLoader)
            {
                // After a full screen load, unread counts are reset for the launch post-type
                // filter and reads are recorded, then both lists are redrawn.
                new DEResetUnreadPostCount(this, filterPostsArray).doExecute();
                new DEFeedReadRecorder(this, timelineHolder).doExecute();
                timelineAdapter.notifyDataSetChanged();
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DEPostRemover)
            {
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DEServiceCallerURLImageGet)
            {
                DEServiceCallerURLImageGet get = (DEServiceCallerURLImageGet) caller;
                DEImage image = get.getImage();

                // The tag tells what the image belongs to. Posts, JSON objects and survey
                // documents keep the full image, news attachments are saved in full too, and any
                // other tag keeps only a thumbnail.
                if (get.getTag() instanceof DEPost || get.getTag() instanceof JSONObject || get.getTag() instanceof DESurveyDocument)
                {
                    image.saveImage();
                }
                else if (get.getTag() instanceof DENewsAttachment)
                {
                    image.saveImage();
                    DENewsAttachment newsAttachment = (DENewsAttachment) get.getTag();
                    // Reference comparison: the viewer opens only when the downloaded image is the
                    // attachment's own image object, and creatingPost stops the return from the
                    // viewer from reloading the screen.
                    if (newsAttachment.getImage() == get.getImage())
                    {
                        creatingPost = true;
                        newsAttachment.showInViewer(this);
                    }
                }
                else
                {
                    image.saveImageThumbnail();
                }

                // Both lists are redrawn, since either may show the downloaded image.
                feedAdapter.notifyDataSetChanged();
                timelineAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DEPostRecorder)
            {
                feedAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DESurveyAnswerRecorder)
            {
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    public void loadOlderPosts()
    {
        final DEFeedLoader feedLoader;

        // At least two posts are needed. With one post, lastIndex is 0 and nothing loads. A load
        // already in progress also blocks a new one.
        int lastIndex = timelineHolder.getPosts().size() - 1;

        if((lastIndex <= 0) || (timelineHolder.getLoadStatus() != DETimelineHolder.LOANDING_NONE))
        {
            return;
        }

        // The last post in the holder is the boundary for the older page and is passed with the
        // current search text and date.
        DEPost currentOlderPost = (DEPost) timelineHolder.getPosts().get(lastIndex);

        feedLoader = new DEFeedLoader(this, timelineHolder, currentOlderPost, null, searchField.getText().toString(), filterDate);

        feedLoader.doExecute();

        feedAdapter.notifyDataSetChanged();
    }

    public void loadLatestPosts()
    {
        // Needs at least one post and no load in progress; the first post in the holder is passed
        // as the newer boundary, along with the current search text and date.
        if (timelineHolder.getPosts().size() <= 0 || timelineHolder.getLoadStatus() != DETimelineHolder.LOANDING_NONE)
        {
            return;
        }

        DEPost newerPost = timelineHolder.getFirstPost();
        new DEFeedLoader(this, timelineHolder, null, newerPost, searchField.getText().toString(), filterDate).doExecute();
        feedAdapter.notifyDataSetChanged();
    }

    public void onFilterChange()
    {
        // Reloads the feed with no boundary post, using the current search text and date, after
        // any filter change in the holder.
        new DEFeedLoader(this, timelineHolder, null, null, searchField.getText().toString(), filterDate).doExecute();
        timelineAdapter.notifyDataSetChanged();
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPushNotification(RemoteMessage msg)
    {
        // Every push message asks for newer posts; the guards in loadLatestPosts make this do
        // nothing while the feed is empty or already loading.
        loadLatestPosts();
    }

    /**
     * Same focus clearing as the timeline list's scroll handler, available to other callers.
     */
    public void onTouchScroll()
    {
        if (currentInputFocus != null)
        {
            currentInputFocus.clearFocus();
            currentInputFocus = null;
        }
    }
}
