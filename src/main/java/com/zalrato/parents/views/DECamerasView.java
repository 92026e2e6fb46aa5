/*
 * Drives the camera screen around one DECameraLoader. onCreate builds the loader and the list
 * adapter, wires up the list and the search bar, and starts a load. The loader reports back
 * through the ServiceCallback methods: onServiceStart shows the progress bar, and onServiceFinish
 * hides it, then either shows the server error and closes the screen or hands the cameras to the
 * adapter. onServiceCancel offers a retry or closing. Searching sets the loader's search term and
 * reloads, and cancelling clears the term and reloads. onCameraPressed opens a camera's link in an
 * external app, or in DEWebView when no app handles it.
 */
package com.zalrato.parents.views;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import com.zalrato.parents.adapters.DECameraListAdapter;
import com.zalrato.parents.controlers.DECameraLoader;
import com.zalrato.parents.models.DECamera;

/**
 * Lists the school's cameras, grouped by subsidiary, and opens the streaming link of the camera
 * the user taps. The search of the menu lists those that match its term.
 */
public class DECamerasView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    /**
     * Created once in doInitFragments. It receives the loaded cameras in onServiceFinish.
     */
    private DECameraListAdapter cameraListAdapter;
    /**
     * One loader is reused for the first load, every search and every retry, and its search term
     * carries over between runs.
     */
    private DECameraLoader cameraLoader;
    /**
     * Shown by the search menu item and hidden again when a search is cancelled.
     */
    private DESearchButton searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_cameras);

            // Order matters. doInitControls hands the adapter to the list, so the adapter must
            // exist first, and the load starts only after the list is wired.
            doInitFragments();
            doInitControls();

            // Results come back through onServiceStart, onServiceFinish or onServiceCancel.
            cameraLoader.doExecute();
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
            else if (item.getItemId() == R.id.menu_search) {
                // The same menu icon toggles search: with the bar visible it cancels the search,
                // otherwise it shows the bar and activates it.
                if (searchButton.getVisibility() == View.VISIBLE) {
                    searchButton.cancelSearch();
                }
                else {
                    searchButton.setVisibility(View.VISIBLE);
                    searchButton.activateSearch();
                }
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // Reached for every item, home and search included, so handled items still go on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    public void onCameraPressed(DECamera camera) {
        try {
            String link = camera.getStreamingLink();

            // A null or empty link only shows a short toast, and no activity is started.
            if (link == null || link.isEmpty()) {
                Toast.makeText(this, getString(R.string.vb_msg_camera_no_link), Toast.LENGTH_SHORT).show();
                return;
            }

            // Any app that handles the link is tried first. When none exists, startActivity throws
            // ActivityNotFoundException, and the link opens in DEWebView with the camera name as
            // the title.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
            catch (ActivityNotFoundException notFound) {
                Intent intent = new Intent(this, DEWebView.class);
                intent.putExtra("urlToOpen", link);
                intent.putExtra("urlTitle", camera.getName());
                startActivity(intent);
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCameraPressed", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try {
            // Only the camera loader shows the progress bar, and other callers are ignored here.
            if (caller instanceof DECameraLoader) {
                findViewById(R.id.progressBarCamera).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            // Hides the progress bar whatever the caller was. onServiceStart and onServiceFinish
            // check the caller type first.
            findViewById(R.id.progressBarCamera).setVisibility(View.GONE);

            // Timeout dialog: the first listener reruns the loader, and the second closes the
            // screen.
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The check uses the caller passed in, declared final so the
                                // listener can capture it. The rerun uses the field, which is the
                                // same loader.
                                if (caller instanceof DECameraLoader) {
                                    cameraLoader.doExecute();
                                }
                            }
                            catch (Exception ex) {
                                // Inside the listener, this is the anonymous class, so the class
                                // literal and DECamerasView.this name the activity.
                                new DEBug(DECamerasView.class.getSimpleName(), "onServiceCancel", ex).doReportBug();
                                DEWindowHelper.showDialogUnexpectedError(DECamerasView.this, ex);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            if (caller instanceof DECameraLoader) {
                findViewById(R.id.progressBarCamera).setVisibility(View.GONE);

                // On a failed response, the mapped error message is shown and closing the alert
                // ends the activity. The return skips the list update, so the adapter keeps what
                // it had.
                if (!cameraLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this,
                            cameraLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    return;
                }

                // The adapter gets the whole camera set. The empty text is shown only when the
                // camera list has no entries: 0 cameras shows textCameraEmpty, and 3 cameras hide
                // it.
                cameraListAdapter.setCameras(cameraLoader.getCameras());
                findViewById(R.id.textCameraEmpty).setVisibility(
                        cameraLoader.getCameras().getCamerasList().isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void doInitFragments() throws Exception {
        // The null checks keep an existing loader and adapter if this runs again, so the adapter
        // the list holds is not replaced.
        if (cameraLoader == null) {
            cameraLoader = new DECameraLoader(this);
        }
        if (cameraListAdapter == null) {
            cameraListAdapter = new DECameraListAdapter(this);
        }
    }

    private void doInitControls() throws Exception {
        ListView listCameras = (ListView) findViewById(R.id.cameraList);
        listCameras.setAdapter(cameraListAdapter);

        searchButton = (DESearchButton) findViewById(R.id.de_search_button);
        // Each search sets the term on the loader and reloads. Cancelling hides the bar and
        // reloads with an empty term.
        searchButton.setSearchListener(new DESearchButton.SearchListener() {
            @Override
            public void onSearch(String searchText) {
                cameraLoader.setSearchTerm(searchText);
                cameraLoader.doExecute();
            }

            @Override
            public void onCancelSearch() {
                searchButton.setVisibility(View.GONE);
                cameraLoader.setSearchTerm("");
                cameraLoader.doExecute();
            }
        });

        DETransparentNavigation.setTransparentNavigation(this);

        setTitle(R.string.vb_title_cameras);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.vb_cameras_ActionBar));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The layout draws under the status bar, so the toolbar gets top padding equal to the
        // status-bar inset and a height of that inset plus 56 dp. For example, a 24 px inset at
        // density 2 gives 24 + 112 = 136 px, which leaves a 56 dp bar below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (insets.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(params);

            // The insets are returned as received, so views further down still get them.
            return windowInsets;
        });
    }
}
