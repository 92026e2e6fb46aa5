/*
 * Shows a form for one medicine of a student and posts it to the server as a new medicine or as an
 * update. onCreate reads the extras, binds the controls and locks them by the maintain flag, then
 * fills them from saved state or from the intent. The medicine field is the one model that every
 * step reads and writes. A camera photo replaces the downloaded prescription image and is kept
 * across recreation as bytes, while a stored photo is fetched again from its URL. Service
 * callbacks are split by caller type: the image download only drives its own small progress bar,
 * while add and set posts lock the save button and close the screen on success.
 */
package com.zalrato.parents.views;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEMedicinePostAdd;
import com.zalrato.parents.controlers.DEMedicinePostSet;
import com.zalrato.parents.models.DEMedicineData;
import com.zalrato.parents.models.DEMedicineDataList;
import com.zalrato.parents.models.DEMedicinePresentation;
import com.zalrato.parents.controlers.DEMenuUpdatesLoader;
import com.zalrato.parents.models.DEMenuUpdates;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds or edits one medicine of a student: name, dose, presentation, period, times and a photo of
 * the prescription. Without "enable.maintain" the medicine is only shown. Opened from a push
 * (command 6) it carries no medicine, so it hands over to the medicine list.
 */
public class DEMedicineDetailView extends AppCompatActivity implements DEServiceCaller.ServiceCallback,
        View.OnClickListener {

    /**
     * Request code for the camera intent, matched again in onActivityResult so that no other
     * result is taken as a photo.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 3004;

    /**
     * Stays 0 until doReadExtras runs, and is copied into the medicine before it is loaded and
     * again before each save.
     */
    private Long idStudent = 0L;
    private boolean enableMaintain = false;
    /**
     * Replaced in doLoadSavedInstance, so a save or a state save works on the loaded medicine, not
     * on this empty default.
     */
    private DEMedicineData medicine = new DEMedicineData();
    private final DEMedicineDataList timeLimits = new DEMedicineDataList();
    /**
     * Index-matched to the spinner rows, so a spinner position maps straight to a presentation in
     * doFillMedicine.
     */
    private final ArrayList<DEMedicinePresentation> presentations = new ArrayList<>();
    /**
     * Download target for the stored photo, kept apart from the medicine's own image so that a
     * late download cannot overwrite a new camera photo.
     */
    private final DEImage displayImage = new DEImage();
    /**
     * True once a camera photo replaces the stored one; it decides whether the photo bytes are
     * saved with the state and whether a finished download is shown.
     */
    private boolean isNewPhoto = false;

    private EditText editMedicineName;
    private EditText editDose;
    private Spinner spinnerPresentation;
    private Button buttonStartDate;
    private Button buttonEndDate;
    private DETimeListComponent timeList;
    private ImageView imageMedicine;
    private ProgressBar progressImage;
    private ProgressBar progressBar;

    /**
     * Holds the last add or set post; doSave checks it so a second tap cannot start another post
     * while one is still running.
     */
    private DEServiceCaller medicinePost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.containsKey("student.id")) {
                doOpenMedicineList();
                return;
            }

            // The layout must be set before doReadExtras, which writes the student name into a
            // view.
            setContentView(R.layout.view_medicine_detail);

            doReadExtras(extras);
            // Controls are bound before doLoadSavedInstance, because loading writes straight into
            // them.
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
            // Null when onCreate redirected to the list or failed before the controls were bound;
            // then there is no form to save.
            if (editMedicineName == null) {
                return;
            }
            // The form is copied into the medicine first, so unsaved typing survives recreation.
            doFillMedicine();
            outState.putString("medicine.data", medicine.save().toString());
            outState.putBoolean("medicine.newPhoto", isNewPhoto);
            // Only a camera photo is stored as bytes; a stored photo is downloaded again from its
            // URL after recreation.
            if (isNewPhoto && medicine.getImage().hasBitmap()) {
                outState.putByteArray("medicine.photo", medicine.getImage().toByteArray());
            }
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
                // RESULT_CANCELED lets the opener tell a back press apart from a successful save,
                // which returns RESULT_OK.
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
            if (v.getId() == R.id.buttonStartDate) {
                doPickDate(medicine.getStartDate(), buttonStartDate);
            }
            else if (v.getId() == R.id.buttonEndDate) {
                doPickDate(medicine.getEndDate(), buttonEndDate);
            }
            else if (v.getId() == R.id.buttonPhoto) {
                doTakePhoto();
            }
            else if (v.getId() == R.id.buttonSave) {
                doSave();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Without an output file, the camera app returns its picture as a small bitmap in the
            // "data" extra; a cancel or a missing extra leaves the current photo unchanged.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap != null) {
                    medicine.setImage(new DEImage(bitmap));
                    isNewPhoto = true;
                    doShowPhoto();
                }
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onActivityResult", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try {
            // The image download only toggles its own small progress bar; any other caller is a
            // save, which also locks the save button until it ends.
            if (caller instanceof DEServiceCallerURLImageGet) {
                progressImage.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.buttonSave).setEnabled(false);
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
            // A cancelled download just hides its progress bar, and no dialog is shown for it.
            if (caller instanceof DEServiceCallerURLImageGet) {
                progressImage.setVisibility(View.GONE);
                return;
            }

            progressBar.setVisibility(View.GONE);
            findViewById(R.id.buttonSave).setEnabled(true);

            // On a timeout the first button calls doSave again with the current form, and the
            // second just closes the dialog.
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                doSave();
                            }
                            catch (Exception ex) {
                                new DEBug(DEMedicineDetailView.class.getSimpleName(), "onServiceCancel", ex).doReportBug();
                                DEWindowHelper.showDialogUnexpectedError(DEMedicineDetailView.this, ex);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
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
            if (caller instanceof DEServiceCallerURLImageGet) {
                progressImage.setVisibility(View.GONE);
                // The downloaded image is shown only if no camera photo has replaced it in the
                // meantime.
                if (!isNewPhoto && displayImage.hasBitmap()) {
                    imageMedicine.setImageBitmap(displayImage.getBitmapImage());
                    imageMedicine.setVisibility(View.VISIBLE);
                }
                return;
            }

            progressBar.setVisibility(View.GONE);
            findViewById(R.id.buttonSave).setEnabled(true);

            if (caller instanceof DEMedicinePostAdd || caller instanceof DEMedicinePostSet) {
                DEMedicineData result = caller instanceof DEMedicinePostAdd ?
                        ((DEMedicinePostAdd) caller).getMedicineData() : ((DEMedicinePostSet) caller).getMedicineData();

                // On a server error the screen stays open with the form intact, so the user can
                // correct it and save again.
                if (!result.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this,
                            result.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    return;
                }

                Toast.makeText(this, getString(R.string.vb_msg_medicine_saved), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                // RESULT_OK is set before finish so the opener sees the save as successful.
                finish();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    /**
     * A push carries no medicine, so the medicine list opens instead, with the menu settings last
     * saved by the main menu.
     */
    private void doOpenMedicineList() throws Exception {
        Intent intent = new Intent(this, DEMedicineListView.class);

        DEMenuUpdates menuUpdates = DEMenuUpdatesLoader.getSavedMenuUpdates(this);
        intent.putExtra("enable.maintain", menuUpdates.isEnableMaintainMedicines());
        intent.putExtra("guidelines.enable", menuUpdates.isEnableMedicineGuidelines());
        intent.putExtra("guidelines.title", menuUpdates.getMedicineguidelinesTitle());
        intent.putExtra("guidelines.mediaUrl", menuUpdates.getMedicineGuidelinesUrl());
        intent.putExtra("guidelines.fileName", menuUpdates.getMedicineGuidelinesFileName());

        startActivity(intent);
        finish();
    }

    private void doReadExtras(Bundle extras) throws Exception {
        // getLong returns 0 if the key holds no long, although onCreate has already checked that
        // the key is present.
        idStudent = extras.getLong("student.id");
        enableMaintain = extras.getBoolean("enable.maintain");

        String limits = extras.getString("medicine.timeLimits");
        // Without limits, timeLimits keeps its defaults and the time list gets those values in
        // doInitControls.
        if (limits != null && !limits.isEmpty()) {
            timeLimits.load(idStudent, new JSONObject(limits));
        }

        String studentName = extras.getString("student.name");
        ((TextView) findViewById(R.id.textStudentName)).setText(studentName == null ? "" : studentName);
    }

    private void doInitControls() throws Exception {
        editMedicineName = (EditText) findViewById(R.id.editMedicineName);
        editDose = (EditText) findViewById(R.id.editDose);
        spinnerPresentation = (Spinner) findViewById(R.id.spinnerPresentation);
        buttonStartDate = (Button) findViewById(R.id.buttonStartDate);
        buttonEndDate = (Button) findViewById(R.id.buttonEndDate);
        timeList = (DETimeListComponent) findViewById(R.id.timeList);
        imageMedicine = (ImageView) findViewById(R.id.imageMedicine);
        progressImage = (ProgressBar) findViewById(R.id.progressImage);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        buttonStartDate.setOnClickListener(this);
        buttonEndDate.setOnClickListener(this);
        findViewById(R.id.buttonPhoto).setOnClickListener(this);
        findViewById(R.id.buttonSave).setOnClickListener(this);

        // The time list takes its limit flag and its available times from the extras before any
        // times are loaded into it.
        timeList.enableTimeLimits = timeLimits.enableTimeLimits;
        timeList.availableTimes = timeLimits.availableTimes;

        // Without the maintain flag, every input is disabled and the photo and save buttons are
        // removed, so the screen only shows the medicine.
        editMedicineName.setEnabled(enableMaintain);
        editDose.setEnabled(enableMaintain);
        spinnerPresentation.setEnabled(enableMaintain);
        buttonStartDate.setEnabled(enableMaintain);
        buttonEndDate.setEnabled(enableMaintain);
        timeList.setEnabled(enableMaintain);
        findViewById(R.id.buttonPhoto).setVisibility(enableMaintain ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonSave).setVisibility(enableMaintain ? View.VISIBLE : View.GONE);

        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.medicines_ActionBar));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar grows by the status bar height and pads its content below it. For example, a
        // 24 px inset at density 2 gives 24 + 112 = 136 px in height.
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
     * The medicine comes from the saved state, or from the list that opened the screen; without
     * either a new medicine is started for the student.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        String data = null;
        if (savedInstanceState != null) {
            data = savedInstanceState.getString("medicine.data");
            isNewPhoto = savedInstanceState.getBoolean("medicine.newPhoto");
        }
        else {
            // onCreate has already checked that the extras exist, so getExtras is not null here.
            data = getIntent().getExtras().getString("medicine.data");
        }

        medicine = new DEMedicineData();
        medicine.setIdStudent(idStudent);
        if (data != null && !data.isEmpty()) {
            medicine.load(idStudent, new JSONObject(data));
        }

        // A saved state claiming a new photo but holding no bytes falls back to the stored photo,
        // so the URL download below still runs.
        if (savedInstanceState != null && isNewPhoto) {
            byte[] photo = savedInstanceState.getByteArray("medicine.photo");
            if (photo != null) {
                medicine.setImage(new DEImage(photo));
            }
            else {
                isNewPhoto = false;
            }
        }

        if (getSupportActionBar() != null) {
            // An id of 0 marks a medicine not yet saved on the server; doSave uses the same test
            // to choose an add or an update.
            getSupportActionBar().setTitle(medicine.getIdMedicine() == 0L ?
                    getString(R.string.vb_title_medicine_new) : medicine.getName());
        }

        editMedicineName.setText(medicine.getName());
        editDose.setText(medicine.getDose());
        doShowPresentations();
        buttonStartDate.setText(medicine.getStartDate().getDateFormat());
        buttonEndDate.setText(medicine.getEndDate().getDateFormat());
        timeList.setObjects(medicine.getTimeList());

        // A camera photo is shown at once, and otherwise the stored photo is fetched into
        // displayImage and shown in onServiceFinish.
        if (isNewPhoto) {
            doShowPhoto();
        }
        else if (!medicine.getMediaURL().isEmpty()) {
            new DEServiceCallerURLImageGet(this, displayImage, medicine.getMediaURL()).doExecute();
        }
    }

    /**
     * The fixed presentations have ids 1..n in list order; a presentation loaded from the server
     * that is not among them is kept as an extra choice.
     */
    private void doShowPresentations() throws Exception {
        presentations.clear();
        String[] names = getResources().getStringArray(R.array.vb_medicine_presentations);
        for (int i = 0; i < names.length; i++) {
            presentations.add(new DEMedicinePresentation(i + 1, names[i]));
        }

        // With no current presentation, or an id of 0 or less, the first fixed entry (id 1) is
        // preselected.
        int selected = 0;
        DEMedicinePresentation current = medicine.getPresentation();
        if (current != null && current.getId() > 0) {
            selected = -1;
            for (int i = 0; i < presentations.size(); i++) {
                // The loop does not stop at a match, so with duplicate ids the last matching row
                // is selected.
                if (presentations.get(i).getId() == current.getId()) {
                    selected = i;
                }
            }
            if (selected < 0) {
                presentations.add(current);
                selected = presentations.size() - 1;
            }
        }

        ArrayList<String> labels = new ArrayList<>();
        for (DEMedicinePresentation presentation : presentations) {
            labels.add(presentation.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPresentation.setAdapter(adapter);
        spinnerPresentation.setSelection(selected);
    }

    private void doShowPhoto() {
        DEImage image = medicine.getImage();
        if (image != null && image.hasBitmap()) {
            imageMedicine.setImageBitmap(image.getBitmapImage());
            imageMedicine.setVisibility(View.VISIBLE);
        }
    }

    private void doPickDate(final DEDate date, final Button button) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The day is set to 1 before the year and month change, so no step holds a day
                // that the new month lacks, such as 31 with a 30-day month; the picked day is
                // applied last.
                date.setDay(1);
                date.setYear(year);
                // The month goes to the picker and comes back from it with no offset, so DEDate
                // keeps the picker's own month count.
                date.setMonth(month);
                date.setDay(dayOfMonth);
                button.setText(date.getDateFormat());
            }
        }, date.getYear(), date.getMonth(), date.getDay()).show();
    }

    private void doTakePhoto() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
        catch (ActivityNotFoundException | SecurityException ex) {
            Toast.makeText(this, R.string.msg_err_device_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dates are not read here, because doPickDate writes into the DEDate objects returned by the
     * medicine's getters.
     */
    private void doFillMedicine() {
        medicine.setIdStudent(idStudent);
        medicine.setName(editMedicineName.getText().toString().trim());
        medicine.setDose(editDose.getText().toString().trim());

        int position = spinnerPresentation.getSelectedItemPosition();
        // A position of -1 (nothing selected) leaves the medicine's presentation as it was.
        if (position >= 0 && position < presentations.size()) {
            medicine.setPresentation(presentations.get(position));
        }
    }

    private void doSave() throws Exception {
        if (medicinePost != null && medicinePost.isExecuting()) {
            return;
        }

        // The form is copied into the medicine before it is checked, so each check sees the
        // trimmed values.
        doFillMedicine();

        // Checks run in the order name, dose, then period, and only the first failing one is
        // reported; a name made only of spaces counts as empty.
        if (medicine.getName().isEmpty()) {
            Toast.makeText(this, getString(R.string.vb_msg_medicine_no_name), Toast.LENGTH_SHORT).show();
            return;
        }
        if (medicine.getDose().isEmpty()) {
            Toast.makeText(this, getString(R.string.vb_msg_medicine_no_dose), Toast.LENGTH_SHORT).show();
            return;
        }
        // An end date equal to the start date is accepted, so a one-day period such as start and
        // end on the same day passes.
        if (!medicine.getEndDate().isAfterOrEqual(medicine.getStartDate())) {
            Toast.makeText(this, getString(R.string.vb_msg_medicine_bad_period), Toast.LENGTH_SHORT).show();
            return;
        }

        if (medicine.getIdMedicine() == 0L) {
            DEMedicinePostAdd postAdd = new DEMedicinePostAdd(this);
            postAdd.setMedicineData(medicine);
            medicinePost = postAdd;
        }
        else {
            DEMedicinePostSet postSet = new DEMedicinePostSet(this);
            postSet.setMedicineData(medicine);
            medicinePost = postSet;
        }
        // onServiceStart locks the save button while the post runs, and onServiceFinish or
        // onServiceCancel unlocks it again.
        medicinePost.doExecute();
    }
}
