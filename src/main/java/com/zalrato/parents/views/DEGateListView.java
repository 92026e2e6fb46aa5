package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEGateAdapter;
import com.zalrato.parents.controlers.DEGateDataLoader;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DEGateDataList;

import org.json.JSONArray;

/**
 * Implementation of the gate list view, where the user selects a gate.<br>
 * Implements the {@link AdapterView.OnItemClickListener} interface to handle the event
 * of selecting an item in the gate list.<br>
 * Implements the {@link DEServiceCaller.ServiceCallback} interface to handle the events
 * of starting, cancelling, ending the call to the service.
 */
public class DEGateListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, AdapterView.OnItemClickListener {

    /* Auxiliary constants for the specific requests and returns */
    public static final int REQUEST_GATE_SELECT_ID 					= 3912;

    /**
     * Result extra key. Its value is the selected DEGateData's save() output as a string, which
     * the caller must parse back.
     */
    public static final String REQUEST_PARAM_GATE_SELECTED			= "gate.selected";

    private ListView listViewGate;
    private DEGateAdapter gateListAdapter;

    /* Fragments */
    private DEGateDataLoader gateDataLoader;

    /**
     * Creates the content view for this activity. Then it loads the instance recovering from any bundles,
     * or requests the gate list when there is no saved state.
     *
     * @param savedInstanceState - {@link Bundle} containing saved data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters: doLoadSavedInstance uses gateListAdapter and gateDataLoader, so both must
        // exist before it runs.
        try {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.view_gate_list);

            /* Initializes the fragment */
            doInitFragments();

            /* Initializes the view controls */
            doInitControls();

            /* Loads the instance*/
            doLoadSavedInstance(savedInstanceState);

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

    }

    @Override
    protected void onResume() {

        try {

            doInitFragments();
            // Makes the progress bar match the loader's state each time the screen comes back.
            setBusy(gateDataLoader.isExecuting());

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onResume", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            if(item.getItemId() == android.R.id.home) {
                // Up navigation returns RESULT_CANCELED with no gate.
                setResult(RESULT_CANCELED);
                finish();
            }

        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {

            super.onSaveInstanceState(outState);
            doPostSavedInstance(outState);

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        try {

            // The list item is the DEGateData held by the adapter. Its JSON goes back as a string
            // with RESULT_OK, and then the screen closes.
            DEGateData selectedGate = (DEGateData)listViewGate.getItemAtPosition(position);

            Intent result = new Intent();
            result.putExtra(REQUEST_PARAM_GATE_SELECTED, selectedGate.save().toString());
            setResult(RESULT_OK, result);

            finish();

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onItemClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

        try {

            // The progress bar is shown for any caller, but only a DEGateDataLoader replaces the
            // stored field.
            setBusy(true);

            if(caller instanceof DEGateDataLoader) {
                this.gateDataLoader = (DEGateDataLoader)caller;
            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {

        try {

            setBusy(false);

            if(caller instanceof DEGateDataLoader) {
                this.gateDataLoader = (DEGateDataLoader)caller;
            }

            // The timeout dialog appears for any caller, but retry reloads only when the caller is
            // the gate loader. The other button closes the screen without setting a result, so the
            // caller gets the default RESULT_CANCELED.
            DEWindowHelper.showDialogTimeout(DEGateListView.this,
                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        if(caller instanceof DEGateDataLoader) {
                                            doUpdateGateList();
                                        }

                                    }
                                    catch (Exception ex)
                                    {
                                        new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
                                        DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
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
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {

        try {

            // Hides the progress bar before any alert or toast.
            setBusy(false);

            if(caller instanceof DEGateDataLoader) {

                this.gateDataLoader = (DEGateDataLoader) caller;

                /* Check if the response was Ok */
                if (!gateDataLoader.getServiceResponse().isResponseOk()) {

                    // A failed load closes the list once the alert is acknowledged.
                    DEWindowHelper.showDialogAlert(DEGateListView.this,
                            gateDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(DEGateListView.this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });

                    return;

                }

                // An empty result shows a toast, leaves the adapter's current list in place, and
                // keeps the screen open.
                if(gateDataLoader.getGateDataList().getList().isEmpty()) {
                    Toast.makeText(DEGateListView.this, getString(R.string.msg_gate_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                // This list is also what doPostSavedInstance saves for a restore.
                gateListAdapter.setGateList(gateDataLoader.getGateDataList());

            }

        }
        catch(Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DEGateListView.this, ex);
        }

    }

    /**
     * Initializes the fragments of the view
     * @throws Exception - In case of error
     */
    private void doInitFragments() throws Exception {

        // Called from both onCreate and onResume. The loader is created at most once per instance.
        if(gateDataLoader == null) {
            gateDataLoader = new DEGateDataLoader(this);
        }

    }

    private void setBusy(boolean isBusy){
        // GONE removes the bar from the layout instead of leaving blank space. The layout must
        // contain the progressbar view.
        findViewById(R.id.progressbar).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    /**
     * This method initializes the controls of the view.
     * @throws Exception - In case of error
     */
    private void doInitControls() throws Exception {

        /* Creates the administrator to the data of the gates */
        this.gateListAdapter = new DEGateAdapter(DEGateListView.this);

        /* Define the controls the view */
        this.listViewGate = (ListView) findViewById(R.id.gateList);

        /* Set the content of the list */
        this.listViewGate.setAdapter(this.gateListAdapter);
        this.listViewGate.setOnItemClickListener(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        // Sets the status bar color directly on the window to match the toolbar.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cars_ActionBar));

        /* Set action bar for this activity */
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Ajusta o padding da toolbar para evitar conteúdos sobrepostos na barra de status
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            // Pads the toolbar by the status bar height and grows it by the same amount, keeping a
            // 56dp area for its content. For example, at density 2.0 with a 24dp status bar,
            // insets.top is 48 px and 56dp is 112 px, so the height becomes 160 px with 48 px of
            // top padding.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);

            // Atualiza a altura da toolbar para corresponder ao status bar mais a altura fixa
            float toolbarHeight = insets.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) toolbarHeight;
            v.setLayoutParams(params);

            // The insets are returned unconsumed, so other views still receive them.
            return windowInsets;
        });
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle)
     * @param outState - Bundle to put any state
     * @throws Exception - Returns error if an exception occurs
     */
    private void doPostSavedInstance(Bundle outState) throws Exception {

        /* Stores all states of the controls */
        outState.putString("gate.list", gateListAdapter.getGateList().save().toString());

    }

    /**
     * This method is called when an activity is re-initialized after previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). or null if there was no previous state.
     * @param savedInstanceState - Bundle of any state
     * @throws Exception - Returns error if an exception occurs
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {

        // No saved state means a fresh start, so the gate list is fetched. With saved state there
        // is no fetch, and the list comes from the bundle.
        if(savedInstanceState == null) {
            doUpdateGateList();
            return;
        }

        DEGateDataList gateList = new DEGateDataList();

        // An empty saved string leaves the adapter as it was created and starts no reload.
        if(!savedInstanceState.getString("gate.list").isEmpty()) {
            gateList.load(new JSONArray(savedInstanceState.getString("gate.list")));
            gateListAdapter.setGateList(gateList);
        }

    }

    /**
     * This method is called when it is necessary to run a task whose purpose is to update the list of gates
     * @throws Exception - Returns error if an exception occurs
     */
    private void doUpdateGateList() throws Exception {

        /* Run the gate data loader task */
        gateDataLoader.doExecute();

    }

}
