/*
 * Lets the user write a post and choose which timeline it goes to, then returns both to the
 * calling screen instead of sending them. On start, the timelines come from saved state, then from
 * the intent, and only when neither has any are they fetched by the loader. The loader and the
 * activity share one holder: the loader is built with it, and after it finishes, doShowTimelines
 * reads the holder to fill the spinner. Publishing checks the text and the spinner position, then
 * finishes with the text and the matching timeline id.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEPublishTimelinesLoader;
import com.zalrato.parents.models.DETimeline;
import com.zalrato.parents.models.DETimelineHolder;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Writes a new timeline post. The user picks one of the timelines received in "publishTimelines"
 * (or loaded from the server when none came) and types the text; the result carries "postText"
 * and "idTimeline" for the timeline screen to record.
 */
public class DENewPost extends AppCompatActivity implements DEServiceCaller.ServiceCallback, View.OnClickListener {

    /**
     * These keys are the contract with the calling screen: one is read from the intent, and the
     * other two are written to the result.
     */
    private static final String TAG_PUBLISH_TIMELINES = "publishTimelines";
    private static final String TAG_POST_TEXT = "postText";
    private static final String TAG_ID_TIMELINE = "idTimeline";

    /**
     * The holder is created once and handed to the loader, so the loader's results land where
     * doShowTimelines and doPublish read them.
     */
    private final DETimelineHolder timelineHolder = new DETimelineHolder();
    private DEPublishTimelinesLoader publishTimelinesLoader;

    private Spinner spinnerTimeline;
    private EditText editPostText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_new_post);

            publishTimelinesLoader = new DEPublishTimelinesLoader(this, timelineHolder);

            doInitControls();
            doLoadSavedInstance(savedInstanceState);
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // The timelines are saved so a recreation restores the spinner without fetching again.
            outState.putString(TAG_PUBLISH_TIMELINES, timelineHolder.savePublishTimelines().toString());
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // Up always reports RESULT_CANCELED, so the caller records nothing.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.buttonPublish) {
                doPublish();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        // Every service call shows the bar; this screen starts only the timelines loader.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            progressBar.setVisibility(View.GONE);
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry runs the timelines loader again whatever caller timed out.
                            publishTimelinesLoader.doExecute();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            progressBar.setVisibility(View.GONE);

            if (caller instanceof DEPublishTimelinesLoader) {
                // A failed fetch closes the screen as cancelled once the error dialog is
                // confirmed, since no post can be made without timelines.
                if (!caller.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this,
                            caller.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                    return;
                }

                doShowTimelines();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void doInitControls() throws Exception {
        spinnerTimeline = (Spinner) findViewById(R.id.spinnerTimeline);
        editPostText = (EditText) findViewById(R.id.editPostText);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        ((Button) findViewById(R.id.buttonPublish)).setOnClickListener(this);

        DETransparentNavigation.setTransparentNavigation(this);

        setTitle(R.string.vb_title_new_post);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.timeline_header_background));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (insets.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(params);

            return windowInsets;
        });
    }

    /**
     * The timelines come from the saved state, then from the intent; when neither holds any, they
     * are requested from the server.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        String timelines = null;

        // Saved state takes priority; on recreation the intent is not read, even when the saved
        // string is empty.
        if (savedInstanceState != null) {
            timelines = savedInstanceState.getString(TAG_PUBLISH_TIMELINES);
        }
        else if (getIntent().getExtras() != null) {
            timelines = getIntent().getExtras().getString(TAG_PUBLISH_TIMELINES);
        }

        // A null or empty string leaves the holder unchanged.
        if (timelines != null && !timelines.isEmpty()) {
            timelineHolder.loadPublishTimelines(new JSONArray(timelines));
        }

        // An empty holder at this point means the server must supply the timelines; otherwise the
        // spinner is filled right away.
        if (timelineHolder.getPublishTimelines().isEmpty()) {
            publishTimelinesLoader.doExecute();
        }
        else {
            doShowTimelines();
        }
    }

    private void doShowTimelines() throws Exception {
        ArrayList<String> names = new ArrayList<>();
        for (DETimeline timeline : timelineHolder.getPublishTimelines()) {
            names.add(timeline.getDescription());
        }

        // The current selection is read before the adapter is replaced so it can be restored; for
        // example, position 2 with four names stays at 2, while 0 needs no restore because it is
        // the default.
        int selected = spinnerTimeline.getSelectedItemPosition();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeline.setAdapter(adapter);

        if (selected > 0 && selected < names.size()) {
            spinnerTimeline.setSelection(selected);
        }

        // An empty list after loading means the user cannot post anywhere, so the screen shows a
        // message and closes as cancelled.
        if (names.isEmpty()) {
            DEWindowHelper.showDialogAlert(this, getString(R.string.vb_msg_post_no_timeline),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
        }
    }

    private void doPublish() throws Exception {
        // The text is trimmed, so text made only of whitespace counts as empty and is rejected.
        String text = editPostText.getText().toString().trim();

        if (text.isEmpty()) {
            Toast.makeText(this, getString(R.string.vb_msg_post_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        int position = spinnerTimeline.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, and the upper bound guards
        // against a spinner and holder that differ in size.
        if (position < 0 || position >= timelineHolder.getPublishTimelines().size()) {
            Toast.makeText(this, getString(R.string.vb_msg_post_select_timeline), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent result = new Intent();
        result.putExtra(TAG_POST_TEXT, text);
        // Spinner positions match holder indexes because the names were added in the holder's
        // order.
        result.putExtra(TAG_ID_TIMELINE, timelineHolder.getPublishTimelines().get(position).getIdTimeline());
        // The post is not sent here; the caller receives the text and timeline id with RESULT_OK.
        setResult(RESULT_OK, result);
        finish();
    }
}
