/*
 * Shows the medicines of one student at a time and opens screens to pick the student, view or edit
 * a medicine, and read the guidelines file. onCreate reads the intent flags, creates the loaders
 * and the adapter, wires the views, and then either fetches the students or restores them from
 * saved state. When the student loader finishes, a student is chosen and doShowStudent runs.
 * doShowStudent clears the list and starts the medicine loader, whose result fills the adapter.
 * The fields idStudent and studentList are the state these steps share; they are saved across
 * recreation and updated when the selection screen returns.
 */
package com.zalrato.parents.views;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEMedicineListAdapter;
import com.zalrato.parents.controlers.DEMedicineDataLoader;
import com.zalrato.parents.controlers.DEStudentsDataLoader;
import com.zalrato.parents.models.DEMedicineData;
import com.zalrato.parents.models.DEMedicineDataList;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DEStudentList;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Medicines of the selected student. The student is chosen in the header (DEStudentSelectionListView);
 * with "enable.maintain" the user may add medicines and edit them in DEMedicineDetailView, otherwise
 * the detail opens read-only. With "guidelines.enable" the school's medicine guidelines file can be
 * opened.
 */
public class DEMedicineListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The request codes tell onActivityResult which child screen is returning, so it can refresh
     * the selected student or only the medicines.
     */
    private static final int REQUEST_STUDENT_LIST = 3002;
    private static final int REQUEST_MEDICINE_DETAIL = 3003;
    /**
     * Marks that no student is selected yet; doLoadMedicines skips loading while idStudent holds
     * this value.
     */
    private static final long INVALID_STUDENT_ID = Long.MAX_VALUE;

    private boolean enableMaintain = false;
    private boolean enableGuidelines = false;
    private String guidelinesTitle = "";
    private String guidelinesUrl = "";
    private String guidelinesFileName = "";

    /**
     * idStudent is a boxed Long, so doLoadMedicines compares it with equals; == on boxed values
     * compares references.
     */
    private Long idStudent = INVALID_STUDENT_ID;
    private DEStudentList studentList = new DEStudentList();

    private DEStudentSelectionComponent studentSelection;
    private ListView listViewMedicines;
    private DEMedicineListAdapter medicineAdapter;

    private DEStudentsDataLoader studentsDataLoader;
    private DEMedicineDataLoader medicineDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_medicine_list);

            // The order matters: doInitControls reads the flags and guidelines strings set by
            // doReadExtras and puts the adapter from doInitFragments on the list view;
            // doLoadSavedInstance comes last because it uses the loaders and the header component.
            doReadExtras();
            doInitFragments();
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
            // The id and the whole student list are saved together so a recreation can show the
            // student without fetching the list again.
            outState.putLong("id.student", idStudent);
            outState.putString("student.list", studentList.save().toString());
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
                finish();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // Home closes the screen, but super's result is still returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == studentSelection.getButtonName().getId()) {
                Intent intent = new Intent(this, DEStudentSelectionListView.class);
                // The selection screen gets the whole list as a JSON string, and the chosen id
                // comes back in onActivityResult.
                intent.putExtra("student.list", studentList.save().toString());
                startActivityForResult(intent, REQUEST_STUDENT_LIST);
            }
            else if (v.getId() == R.id.buttonAddMedicine) {
                // Adding needs a student present in the list; before the students have loaded
                // nothing happens.
                DEStudent student = studentList.findByID(idStudent);
                if (student != null) {
                    startActivityForResult(buildDetailIntent(student, null), REQUEST_MEDICINE_DETAIL);
                }
            }
            else if (v.getId() == R.id.buttonGuidelines) {
                doOpenGuidelines();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Adapter items are DEMedicineData; the detail opens for the current student with this
            // medicine pre-filled.
            DEMedicineData medicine = (DEMedicineData) medicineAdapter.getItem(position);
            DEStudent student = studentList.findByID(idStudent);
            if (student != null) {
                startActivityForResult(buildDetailIntent(student, medicine), REQUEST_MEDICINE_DETAIL);
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onItemClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == REQUEST_STUDENT_LIST && resultCode == RESULT_OK && data != null) {
                // The returned id replaces the current one, and doShowStudent refreshes the header
                // and reloads that student's medicines.
                idStudent = data.getExtras().getLong(DEStudentSelectionListView.TAG_STUDENT_ID);
                doShowStudent();
            }
            else if (requestCode == REQUEST_MEDICINE_DETAIL && resultCode == RESULT_OK) {
                // Only a RESULT_OK return from the detail reloads the list; a cancelled detail
                // leaves it as it was.
                doLoadMedicines();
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
            // Image downloads are left out, so fetching a student photo never shows the progress
            // bar.
            if (caller instanceof DEStudentsDataLoader || caller instanceof DEMedicineDataLoader
                    || caller instanceof DEServiceCallerFileGet) {
                setBusy(true);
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
            // The bar is hidden for any caller before deciding whether to show the timeout dialog.
            setBusy(false);

            // A photo timeout is silent; the header keeps whatever image it already had.
            if (caller instanceof DEServiceCallerURLImageGet) {
                return;
            }

            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Retry restarts only the two data loaders; for a guidelines
                                // download, the retry button just closes the dialog.
                                if (caller instanceof DEStudentsDataLoader || caller instanceof DEMedicineDataLoader) {
                                    caller.doExecute();
                                }
                            }
                            catch (Exception ex) {
                                new DEBug(DEMedicineListView.class.getSimpleName(), "onServiceCancel", ex).doReportBug();
                                DEWindowHelper.showDialogUnexpectedError(DEMedicineListView.this, ex);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The other timeout button leaves the screen.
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
            // A finished photo download is stored as a thumbnail when a bitmap arrived, and the
            // header is redrawn either way; the busy state is untouched because it was never set
            // for images.
            if (caller instanceof DEServiceCallerURLImageGet) {
                DEStudent student = studentList.findByID(idStudent);
                if (student != null) {
                    if (student.getImage().hasBitmap()) {
                        student.getImage().saveImageThumbnail();
                    }
                    studentSelection.setStudent(student);
                }
            }
            else if (caller instanceof DEStudentsDataLoader) {
                setBusy(false);

                // A failed student fetch shows the mapped error and closes the screen once the
                // dialog is confirmed.
                if (!studentsDataLoader.getServiceResponse().isResponseOk()) {
                    doShowErrorAndClose(studentsDataLoader.getServiceResponse());
                    return;
                }

                studentList = studentsDataLoader.getStudentList();

                // With no students, the empty text is shown and no medicine load starts; idStudent
                // keeps its previous value.
                if (studentList.getList().isEmpty()) {
                    findViewById(R.id.textMedicineEmpty).setVisibility(View.VISIBLE);
                    return;
                }

                // A previous id that is missing from the new list, such as the initial
                // Long.MAX_VALUE on a fresh start, falls back to the first student.
                if (studentList.findByID(idStudent) == null) {
                    idStudent = studentList.getList().get(0).getIdStudent();
                }

                doShowStudent();
            }
            else if (caller instanceof DEMedicineDataLoader) {
                setBusy(false);

                // A failed medicine fetch closes the screen, just as a failed student fetch does.
                if (!medicineDataLoader.getMedicineDataList().getServiceResponse().isResponseOk()) {
                    doShowErrorAndClose(medicineDataLoader.getMedicineDataList().getServiceResponse());
                    return;
                }

                medicineAdapter.setMedicineList(medicineDataLoader.getMedicineDataList());
                // The empty text is toggled to match the new list, so a student with no medicines
                // shows it and one with medicines hides it.
                findViewById(R.id.textMedicineEmpty).setVisibility(
                        medicineDataLoader.getMedicineDataList().getList().isEmpty() ? View.VISIBLE : View.GONE);
            }
            else if (caller instanceof DEServiceCallerFileGet) {
                // The download's result is handled in the anonymous subclass in doOpenGuidelines;
                // here only the bar is hidden.
                setBusy(false);
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void doReadExtras() throws Exception {
        // Without extras the defaults stay: maintenance and guidelines off, strings empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            enableMaintain = extras.getBoolean("enable.maintain");
            enableGuidelines = extras.getBoolean("guidelines.enable");
            // nonNull turns absent strings into "" so the later isEmpty checks can run without a
            // null check.
            guidelinesTitle = nonNull(extras.getString("guidelines.title"));
            guidelinesUrl = nonNull(extras.getString("guidelines.mediaUrl"));
            guidelinesFileName = nonNull(extras.getString("guidelines.fileName"));
        }
    }

    private void doInitFragments() throws Exception {
        if (studentsDataLoader == null) {
            studentsDataLoader = new DEStudentsDataLoader(this);
        }
        if (medicineDataLoader == null) {
            medicineDataLoader = new DEMedicineDataLoader(this);
        }
        if (medicineAdapter == null) {
            medicineAdapter = new DEMedicineListAdapter(this);
        }
    }

    private void doInitControls() throws Exception {
        studentSelection = (DEStudentSelectionComponent) findViewById(R.id.studentSelection);
        studentSelection.getButtonName().setOnClickListener(this);

        listViewMedicines = (ListView) findViewById(R.id.medicineList);
        listViewMedicines.setAdapter(medicineAdapter);
        listViewMedicines.setOnItemClickListener(this);

        Button buttonAdd = (Button) findViewById(R.id.buttonAddMedicine);
        buttonAdd.setOnClickListener(this);
        // The add button is hidden without maintenance rights, but tapping a row still opens the
        // detail, which receives the same flag.
        buttonAdd.setVisibility(enableMaintain ? View.VISIBLE : View.GONE);

        Button buttonGuidelines = (Button) findViewById(R.id.buttonGuidelines);
        buttonGuidelines.setOnClickListener(this);
        // The guidelines button needs both the flag and a URL; a given title replaces the layout's
        // default text.
        buttonGuidelines.setVisibility(enableGuidelines && !guidelinesUrl.isEmpty() ? View.VISIBLE : View.GONE);
        if (!guidelinesTitle.isEmpty()) {
            buttonGuidelines.setText(guidelinesTitle);
        }

        DETransparentNavigation.setTransparentNavigation(this);

        setTitle(R.string.vb_title_medicines);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.medicines_ActionBar));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar is padded by the status bar height and grown by the same amount over 56dp;
        // for example, a 24px inset at density 2 gives 24 + 112 = 136px.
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
     * A fresh start loads the students; a recreation restores them and reloads only the medicines
     * of the student that was selected.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        if (savedInstanceState == null) {
            studentsDataLoader.doExecute();
            return;
        }

        // A missing saved id falls back to the invalid marker, which leads to a fresh fetch below.
        idStudent = savedInstanceState.getLong("id.student", INVALID_STUDENT_ID);
        String students = savedInstanceState.getString("student.list");

        // The saved list replaces the empty initial one only when a non-empty string was stored.
        if (students != null && !students.isEmpty()) {
            studentList = new DEStudentList();
            studentList.load(new JSONArray(students));
        }

        // If the saved id is not in the restored list, the students are fetched again and the
        // finish handler picks one; otherwise the medicines load straight away.
        if (studentList.findByID(idStudent) == null) {
            studentsDataLoader.doExecute();
        }
        else {
            doShowStudent();
        }
    }

    private void doShowStudent() throws Exception {
        // Returns quietly when the id is unknown, so callers need not check it first.
        DEStudent student = studentList.findByID(idStudent);
        if (student == null) {
            return;
        }

        DEImage image = student.getImage();
        // The photo is read from local storage only when it has a positive media id and no bitmap
        // yet, so a repeat call does not read it again.
        if (image != null && image.getIdMedia() > 0 && !image.hasBitmap()) {
            image.loadFromSD(120);
        }
        studentSelection.setStudent(student);

        // The old student's medicines are cleared before the new load, so they are not shown while
        // it runs.
        medicineAdapter.setMedicineList(new DEMedicineDataList());
        doLoadMedicines();
    }

    private void doLoadMedicines() throws Exception {
        if (idStudent.equals(INVALID_STUDENT_ID)) {
            return;
        }
        medicineDataLoader.setIdStudent(idStudent);
        medicineDataLoader.doExecute();
    }

    private Intent buildDetailIntent(DEStudent student, DEMedicineData medicine) throws Exception {
        Intent intent = new Intent(this, DEMedicineDetailView.class);
        // longValue unboxes the id so the extra is stored as a primitive long.
        intent.putExtra("student.id", student.getIdStudent().longValue());
        intent.putExtra("student.name", student.getName());
        intent.putExtra("enable.maintain", enableMaintain);
        // The current medicine list is passed serialized under "medicine.timeLimits" for every
        // detail, new or existing.
        intent.putExtra("medicine.timeLimits", medicineDataLoader.getMedicineDataList().save().toString());
        // A null medicine opens an empty detail for adding; otherwise the row's data is sent.
        if (medicine != null) {
            intent.putExtra("medicine.data", medicine.save().toString());
        }
        return intent;
    }

    /**
     * The guidelines file keeps the name it was given, so once downloaded it opens from storage.
     */
    private void doOpenGuidelines() throws Exception {
        // The name is taken from the extra, then from the URL's last path segment, then from a
        // fixed default; for example, a URL ending in /docs/guia.pdf with no extra gives
        // "guia.pdf".
        String fileName = guidelinesFileName;
        if (fileName.isEmpty()) {
            fileName = nonNull(Uri.parse(guidelinesUrl).getLastPathSegment());
        }
        if (fileName.isEmpty()) {
            fileName = "orientacoes_medicamentos.pdf";
        }
        // The MIME type is worked out from the final name and used both to create the file and to
        // open it.
        final String mimeType = getMimeType(fileName);

        File file = DEFileManager.doCreateDownloadFile(this, fileName, mimeType);

        // An existing file opens at once and is not downloaded again.
        if (file.exists()) {
            doViewFile(file, mimeType);
            return;
        }

        Toast.makeText(this, R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();
        // The anonymous caller downloads into the prepared file; on success it opens the
        // downloaded file, otherwise it shows the mapped error without closing the screen.
        new DEServiceCallerFileGet(this, guidelinesUrl, file) {
            @Override
            public void onServiceFinished(DEServiceResponse response, JSONObject jsonResponse) throws Exception {
                if (response.isResponseOk()) {
                    doViewFile(getDownloadedFile().getFile(), mimeType);
                }
                else {
                    DEWindowHelper.showDialogAlert(DEMedicineListView.this,
                            response.getServiceError().getMappedErrorMessage(DEMedicineListView.this), null);
                }
            }

            @Override
            public JSONObject getInputServiceParameter() throws Exception {
                // The download sends no request parameters.
                return null;
            }
        }.doExecute();
    }

    private void doViewFile(File file, String mimeType) {
        // Any MIME type containing "pdf" goes to the in-app PDF viewer instead of an external app.
        if (mimeType.contains("pdf")) {
            DEDocumentsView.openPDF(this, file);
            return;
        }
        try {
            // The FileProvider authority is the package name, so a provider must be declared with
            // that authority; a file outside its configured paths throws IllegalArgumentException,
            // which is caught below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName(), file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // The read grant lets the chosen app open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.open_file)));
        }
        catch (ActivityNotFoundException | IllegalArgumentException ex) {
            // A failure to open the file is reported to the bug log; the user gets no message.
            new DEBug(this.getClass().getSimpleName(), "doViewFile", ex).doReportBug();
        }
    }

    private static String getMimeType(String fileName) {
        // The extension is lowercased before the lookup; an unknown or missing extension falls
        // back to application/pdf, so a file such as "guide.DOCX" maps through "docx".
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType == null ? "application/pdf" : mimeType;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Shows the service's mapped error and finishes the activity when the dialog is confirmed.
     */
    private void doShowErrorAndClose(DEServiceResponse response) {
        DEWindowHelper.showDialogAlert(this,
                response.getServiceError().getMappedErrorMessage(this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private void setBusy(boolean isBusy) {
        // All busy callers share one progress bar, so the first finish hides it even if another
        // call is still running.
        findViewById(R.id.progressbar).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }
}
