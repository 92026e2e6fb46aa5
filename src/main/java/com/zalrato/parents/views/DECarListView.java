/*
 * Activity that shows the cars returned by DECarDataLoader in a ListView and changes them on the
 * server through DECarPostAdd, DECarPostSet and DECarRemove. Each of these callers reports back to
 * this activity as its ServiceCallback, and onServiceFinish tells them apart by type: a load
 * replaces the list, while any successful change shows a toast and reloads the whole list from the
 * server. The carList field is the state shared by the adapter and the callbacks, so whoever
 * replaces it must call notifyDataSetChanged and update the empty label. On recreation the list
 * comes back from instance state instead of from a new request. Each callback catches its own
 * exceptions, reports them with DEBug and shows an error dialog.
 */
package com.zalrato.parents.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.zalrato.parents.controlers.DECarDataLoader;
import com.zalrato.parents.controlers.DECarPostAdd;
import com.zalrato.parents.controlers.DECarPostSet;
import com.zalrato.parents.controlers.DECarRemove;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DECarDataList;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * The responsible's cars: list, add, edit and delete. With "car.selected.enabled" a tap picks the
 * car and returns it as "car.selected" (DECarData.save() as a string); otherwise a tap edits it.
 * A long tap offers edit and delete.
 */
public class DECarListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    public static final String REQUEST_PARAM_CAR_SELECTED_ENABLED = "car.selected.enabled";
    public static final String REQUEST_PARAM_CAR_SELECTED = "car.selected";

    /**
     * Read once from the launching intent in onCreate; the activity keeps that intent across
     * recreation, so this flag needs no saved state.
     */
    private boolean isSelectionEnabled = false;
    /**
     * Replaced as a whole by loads and restores rather than edited in place; the new list shows
     * once notifyDataSetChanged runs.
     */
    private DECarDataList carList = new DECarDataList();
    private DECarDataLoader carDataLoader;

    private ListView listViewCar;

    /**
     * Reads carList through the field on every call instead of keeping its own copy, so positions
     * and ids refer to whatever list the activity holds at that moment.
     */
    private final BaseAdapter carListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return carList.getList().size();
        }

        @Override
        public Object getItem(int position) {
            return carList.getList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return carList.getList().get(position).getIdCar();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Context context = parent.getContext();
            // Reuses the recycled row when the ListView offers one; a new row is inflated with
            // attachToRoot false because the ListView adds the row itself.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.row_car_list, parent, false);
            }

            DECarData car = carList.getList().get(position);
            ((ImageView) view.findViewById(R.id.imageCar)).setImageResource(car.getColorResourceId(context));
            ((TextView) view.findViewById(R.id.carDescription)).setText(car.getDescription(context));
            ((TextView) view.findViewById(R.id.carPlate)).setText(car.getPlate());

            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_car_list);

            Bundle extras = getIntent().getExtras();
            // Without extras the screen stays in edit mode, where a tap opens the edit dialog.
            if (extras != null) {
                isSelectionEnabled = extras.getBoolean(REQUEST_PARAM_CAR_SELECTED_ENABLED);
            }

            // The loader must exist before doLoadSavedInstance, which may start it, and
            // doInitControls must run before that because the restore path notifies the adapter
            // and looks up the empty label.
            carDataLoader = new DECarDataLoader(this);

            doInitControls();
            doLoadSavedInstance(savedInstanceState);
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Stored under the key that doLoadSavedInstance reads back, so a rotation shows the
            // same list without calling the server.
            outState.putString("car.list", carList.save().toString());
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Up closes with RESULT_CANCELED, so a caller waiting for a selection gets no car
            // extra; the item is still passed on to super below.
            if (item.getItemId() == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.buttonAddCar) {
                doShowCarDialog(null);
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        try {
            // getItemAtPosition returns the adapter's getItem, the DECarData object of that row.
            DECarData selectedCar = (DECarData) listViewCar.getItemAtPosition(position);

            // In edit mode the row's own object is passed on; doShowCarDialog edits a copy of it.
            if (!isSelectionEnabled) {
                doShowCarDialog(selectedCar);
                return;
            }

            Intent result = new Intent();
            result.putExtra(REQUEST_PARAM_CAR_SELECTED, selectedCar.save().toString());
            setResult(RESULT_OK, result);
            finish();
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onItemClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        try {
            final DECarData car = (DECarData) listViewCar.getItemAtPosition(position);

            // Action index 0 edits and every other index removes, so vb_car_actions must list the
            // edit action first.
            new AlertDialog.Builder(this)
                    .setTitle(car.getPlate())
                    .setItems(getResources().getStringArray(R.array.vb_car_actions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (which == 0) {
                                    doShowCarDialog(car);
                                }
                                else {
                                    doConfirmRemove(car);
                                }
                            }
                            catch (Exception ex) {
                                new DEBug(DECarListView.class.getSimpleName(), "onItemLongClick", ex).doReportBug();
                                DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
                            }
                        }
                    })
                    .show();
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onItemLongClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        setBusy(true);
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            setBusy(false);

            // Retry runs the same caller again with the data it already holds; declining closes
            // the screen only when the cancelled call was the list load, so a cancelled save or
            // removal leaves the current list in place.
            DEWindowHelper.showDialogTimeout(DECarListView.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            caller.doExecute();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (caller instanceof DECarDataLoader) {
                                finish();
                            }
                        }
                    });
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            setBusy(false);

            // After the alert, only a failed load closes the screen, since there is then no list
            // to show; a failed save or removal keeps the screen and the list unchanged.
            if (!caller.getServiceResponse().isResponseOk()) {
                final boolean isLoad = caller instanceof DECarDataLoader;
                DEWindowHelper.showDialogAlert(DECarListView.this,
                        caller.getServiceResponse().getServiceError().getMappedErrorMessage(DECarListView.this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isLoad) {
                                    finish();
                                }
                            }
                        });
                return;
            }

            if (caller instanceof DECarDataLoader) {
                carList = carDataLoader.getCarDataList();
                carListAdapter.notifyDataSetChanged();
                // The empty label appears only when the loaded list has no cars.
                findViewById(R.id.textCarEmpty).setVisibility(carList.getList().isEmpty() ? View.VISIBLE : View.GONE);
            }
            else if (caller instanceof DECarPostAdd || caller instanceof DECarPostSet || caller instanceof DECarRemove) {
                // After any successful change the list is fetched again rather than patched
                // locally, so the list shows what the server now holds.
                Toast.makeText(this, getString(caller instanceof DECarRemove ? R.string.vb_msg_car_removed : R.string.vb_msg_car_saved),
                        Toast.LENGTH_SHORT).show();
                doUpdateCarList();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
        }
    }

    private void doInitControls() throws Exception {
        listViewCar = (ListView) findViewById(R.id.carList);
        listViewCar.setAdapter(carListAdapter);
        listViewCar.setOnItemClickListener(this);
        listViewCar.setOnItemLongClickListener(this);

        findViewById(R.id.buttonAddCar).setOnClickListener(this);

        DETransparentNavigation.setTransparentNavigation(this);

        setTitle(R.string.vb_title_cars);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cars_ActionBar));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar is padded down by the status bar height and grown by the same amount, which
        // keeps a 56dp bar below the status bar; for example, a 24px inset at density 2 gives 24 +
        // 112 = 136px. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (insets.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(params);

            return windowInsets;
        });
    }

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        // A fresh start always fetches the list from the server.
        if (savedInstanceState == null) {
            doUpdateCarList();
            return;
        }

        String saved = savedInstanceState.getString("car.list");
        // Any non-empty saved string is parsed and shown without a request; a missing or empty one
        // falls back to a load.
        if (saved != null && !saved.isEmpty()) {
            carList = new DECarDataList();
            carList.load(new JSONArray(saved));
            carListAdapter.notifyDataSetChanged();
            findViewById(R.id.textCarEmpty).setVisibility(carList.getList().isEmpty() ? View.VISIBLE : View.GONE);
        }
        else {
            doUpdateCarList();
        }
    }

    private void doUpdateCarList() {
        // Reuses the single loader created in onCreate; its result arrives in onServiceFinish,
        // which replaces carList.
        carDataLoader.doExecute();
    }

    /**
     * Adds a car when none is given, otherwise edits a copy of it, so the list keeps the old data
     * until the server accepts the change.
     */
    private void doShowCarDialog(DECarData car) throws Exception {
        // The copy is a save/load round trip. A new car starts as a fresh DECarData, which
        // doSaveCar later sends to DECarPostAdd when its id is null or 0.
        final DECarData editedCar = new DECarData();
        if (car != null) {
            editedCar.load(car.save());
        }

        View content = LayoutInflater.from(this).inflate(R.layout.dialog_car_edit, null);
        final EditText editPlate = (EditText) content.findViewById(R.id.editCarPlate);
        final EditText editModel = (EditText) content.findViewById(R.id.editCarModel);
        final Spinner spinnerColor = (Spinner) content.findViewById(R.id.spinnerCarColor);

        final ArrayList<String> colors = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.vb_car_colors)));
        String currentColor = editedCar.getColor() == null ? "" : editedCar.getColor();
        // A colour missing from vb_car_colors is appended so the spinner can show it and an
        // unchanged save keeps it; for example, the list [A, B] with car colour C becomes [A, B,
        // C] and the selection is index 2.
        if (!currentColor.isEmpty() && !colors.contains(currentColor)) {
            colors.add(currentColor);
        }
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colors);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerColor.setAdapter(colorAdapter);
        // With no colour the spinner stays at its first position, so saving assigns the first
        // colour of the list.
        if (!currentColor.isEmpty()) {
            spinnerColor.setSelection(colors.indexOf(currentColor));
        }

        editPlate.setText(editedCar.getPlate());
        editModel.setText(editedCar.getModel());

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(car == null ? R.string.vb_title_car_new : R.string.vb_title_car_edit)
                .setView(content)
                .setPositiveButton(R.string.vb_button_car_save, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        dialog.show();

        // Set after show so an incomplete form keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The plate is trimmed and upper-cased, so " abc 12 " is saved as "ABC 12";
                    // the model is only trimmed.
                    String plate = editPlate.getText().toString().trim().toUpperCase();
                    String model = editModel.getText().toString().trim();

                    // Returning here leaves the dialog open with the values already typed.
                    if (plate.isEmpty() || model.isEmpty()) {
                        Toast.makeText(DECarListView.this, getString(R.string.vb_msg_car_incomplete), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    editedCar.setPlate(plate);
                    editedCar.setModel(model);
                    // Math.max maps INVALID_POSITION (-1), which the spinner reports when nothing
                    // is selected, to the first colour.
                    editedCar.setColor(colors.get(Math.max(spinnerColor.getSelectedItemPosition(), 0)));

                    // The dialog closes before the request starts; the outcome arrives later in
                    // onServiceFinish.
                    dialog.dismiss();
                    doSaveCar(editedCar);
                }
                catch (Exception ex) {
                    new DEBug(DECarListView.class.getSimpleName(), "doShowCarDialog", ex).doReportBug();
                    DEWindowHelper.showDialogUnexpectedError(DECarListView.this, ex);
                }
            }
        });
    }

    private void doSaveCar(DECarData car) {
        // An id of null or 0 marks a car that has never been stored, so it is added; any other id
        // updates that car. Each save builds a new caller object, and onServiceFinish tells them
        // apart by class.
        if (car.getIdCar() == null || car.getIdCar().equals(0)) {
            DECarPostAdd postAdd = new DECarPostAdd(this);
            postAdd.setCarData(car);
            postAdd.doExecute();
        }
        else {
            DECarPostSet postSet = new DECarPostSet(this);
            postSet.setCarData(car);
            postSet.doExecute();
        }
    }

    private void doConfirmRemove(final DECarData car) {
        // The message names the car by its plate; only the positive button builds a DECarRemove,
        // and a new one is built for each confirmation.
        DEWindowHelper.showDialogConfirm(DECarListView.this,
                getString(R.string.vb_msg_car_remove_confirm, car.getPlate()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DECarRemove remove = new DECarRemove(DECarListView.this);
                        remove.setCarData(car);
                        remove.doExecute();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void setBusy(boolean isBusy) {
        // Only toggles the progress bar; the list and the add button stay enabled while a call
        // runs.
        findViewById(R.id.progressbar).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }
}
