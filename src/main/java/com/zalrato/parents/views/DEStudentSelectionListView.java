/*
 * Lets the user pick one student and returns that student's id and name to the calling activity.
 * The list comes from one of three sources: saved instance state after recreation, a JSON
 * "student.list" extra on the launching intent, or a server load through DEStudentsDataLoader. The
 * loader and image downloads report back through the ServiceCallback methods, which drive a
 * non-cancelable progress dialog, show errors and feed the adapter. Picking a row ends with
 * RESULT_OK; the up button, a failed load or a refused retry end with RESULT_CANCELED.
 */
package com.zalrato.parents.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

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
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEStudentSelectionListAdapter;
import com.zalrato.parents.controlers.DEStudentsDataLoader;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DEStudentList;

import org.json.JSONArray;

public class DEStudentSelectionListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback,
        DEStudentSelectionListAdapter.StudentSelectionCallback {
    /**
     * Extra keys under which onStudentSelected returns the chosen student's id and name to the
     * caller.
     */
    public final static String TAG_STUDENT_ID = "student.id";
    public final static String TAG_STUDENT_NAME = "student.name";

    private DEStudentSelectionListAdapter studentAdapter;
    private DEStudentsDataLoader studentDataLoader;
    private ProgressDialog progressDialog;
    private ListView listViewStudents;
    /**
     * True on a fresh start (no saved state), false when the activity is recreated.
     */
    private Boolean isResetImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // getCallingActivity is null unless the activity was started for a result, in which
            // case this throws and onCreate ends in the error dialog. Callers whose class name
            // contains "DEDiaryViewList" get the diary theme; all others get the medicine theme.
            if (this.getCallingActivity().getClassName().contains("DEDiaryViewList"))
                setTheme(R.style.diary_Theme);
            else
                setTheme(R.style.medicine_Theme);

            setContentView(R.layout.view_student_selection_list);

            // Order matters: doInitFragments must create the adapter and loader before
            // doInitControls attaches the adapter to the list and before doLoadSavedInstance fills
            // them.
            doInitFragments();
            doInitControls();
            doLoadSavedInstance(savedInstanceState);
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            // Repeating doInitFragments is harmless because it only creates what is still null. If
            // a load is still running on return to the foreground, the progress dialog is shown
            // again.
            doInitFragments();

            if (studentDataLoader.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_student_loading));
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // The up button cancels without result data; super still handles the item
                // afterwards.
                setResult(RESULT_CANCELED);
                this.finish();
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Stores the current list as JSON so recreation can restore it without another server
            // call.
            doPostSavedInstance(outState);
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onStudentSelected(DEStudent student) {
        Intent data = new Intent();
        data.putExtra(DEStudentSelectionListView.TAG_STUDENT_ID, student.getIdStudent());
        data.putExtra(DEStudentSelectionListView.TAG_STUDENT_NAME, student.getName());
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onServiceStart(DEServiceCaller service) {
        try {
            if (service instanceof DEStudentsDataLoader) {
                // The field is replaced with the reporting instance, so later reads and the retry
                // button use the loader that actually ran.
                this.studentDataLoader = (DEStudentsDataLoader) service;
                this.progressDialog.setMessage(getString(R.string.msg_student_loading));
                this.progressDialog.show();
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceStart", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller service) {
        try {
            if (service instanceof DEStudentsDataLoader) {
                this.studentDataLoader = (DEStudentsDataLoader) service;
                this.progressDialog.dismiss();
                // The first listener re-runs the same loader, which shows the progress dialog
                // again via onServiceStart; the second closes the screen as cancelled.
                DEWindowHelper.showDialogTimeout(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                studentDataLoader.doExecute();
                            }
                        },

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                DEStudentSelectionListView.this.finish();
                            }
                        }
                );
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller service) {
        try {
            if (service instanceof DEStudentsDataLoader) {
                this.studentDataLoader = (DEStudentsDataLoader) service;
                this.progressDialog.dismiss();

                // On an error response the mapped message is shown, and acknowledging it closes
                // the screen as cancelled; on success the adapter receives the loaded list.
                if (!this.studentDataLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this,
                            this.studentDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                    );
                } else {
                    studentAdapter.setStudentList(this.studentDataLoader.getStudentList());
                }
            } else if (service instanceof DEServiceCallerURLImageGet) {
                // For a finished thumbnail download the image is saved only if a bitmap arrived.
                // The adapter is refreshed either way, so each row redraws with the downloaded
                // picture or its avatar.
                DEImage image = ((DEServiceCallerURLImageGet) service).getImage();
                if (image != null) {
                    if (image.hasBitmap())
                        image.saveImageThumbnail();
                }
                studentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void doInitFragments() throws Exception {
        if (this.studentDataLoader == null)
            this.studentDataLoader = new DEStudentsDataLoader(this);

        if (studentAdapter == null)
            studentAdapter = new DEStudentSelectionListAdapter(this, this);
    }

    private void doInitControls() throws Exception {
        this.progressDialog = new ProgressDialog(this);
        // The user cannot dismiss the dialog, so only the service callbacks or onDestroy close it.
        this.progressDialog.setCancelable(false);

        this.listViewStudents = (ListView) findViewById(R.id.studentList);
        this.listViewStudents.setAdapter(this.studentAdapter);

        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.medicines_ActionBar));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Pads the toolbar by the status bar height and sets its height to that inset plus 56 dp
        // in pixels. For example, a 72 px status bar at density 3.0 gives 72 + 168 = 240 px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());

            v.setPadding(0, systemInsets.top, 0, 0);

            // Ajusta a altura da Toolbar para incluir o valor da barra de status
            float toolbarHeight = 56; // Altura padrão da Toolbar em dp
            float statusBarHeight = systemInsets.top; // Altura da barra de status em pixels
            float additionalHeight = statusBarHeight + TypedValueCompat.dpToPx(toolbarHeight, v.getContext().getResources().getDisplayMetrics()); // Converte a altura da Toolbar de dp para pixels
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = (int) additionalHeight; // Altura da Toolbar com a barra de status (convertida para int)
            v.setLayoutParams(layoutParams);

            return insets;
        });
    }

    private void doPostSavedInstance(Bundle outState) throws Exception {
        // Uses the same key as the launch extra; the adapter's list is serialized as a JSON array
        // string.
        outState.putString("student.list", this.studentAdapter.getStudentList().save().toString());
    }

    private void doLoadSavedInstance(Bundle savedInstance) throws Exception {
        isResetImage = savedInstance == null;
        if (savedInstance != null) {
            // Relies on the key written by doPostSavedInstance. A non-empty string is restored
            // into both the adapter and the loader's own list, so the two stay in step.
            if (!savedInstance.getString("student.list").isEmpty()) {
                JSONArray studentListArray = new JSONArray(savedInstance.getString("student.list"));
                DEStudentList studentList = new DEStudentList();
                studentList.load(studentListArray);
                this.studentAdapter.setStudentList(studentList);
                this.studentDataLoader.getStudentList().load(studentListArray);
                // An empty saved list means no students arrived before the restart, so the
                // server is queried again.
                if (studentListArray.length() == 0)
                    this.studentDataLoader.doExecute();
            }
        } else {
            // On a first start, a JSON list passed by the caller spares a server call; a missing
            // or empty extra triggers a load instead.
            Bundle extras = getIntent().getExtras();
            String studentListStr = null;

            if (extras != null)
                studentListStr = extras.getString("student.list");

            if (studentListStr != null && !studentListStr.isEmpty()) {
                DEStudentList studentList = new DEStudentList();
                studentList.load(new JSONArray(studentListStr));
                this.studentAdapter.setStudentList(studentList);
                this.studentAdapter.notifyDataSetChanged();
            } else {
                this.studentDataLoader.doExecute();
            }
        }
    }
}
