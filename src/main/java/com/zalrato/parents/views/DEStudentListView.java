/*
 * Lets the user check one or more students from a list fetched by a DEStudentDataLoader, and hands
 * the choice back to the calling activity as JSON under REQUEST_PARAM_STUDENT_SELECTED. onCreate
 * builds the loader, list and toolbar, then either starts a fetch or rebuilds the list from the
 * saved bundle. The ServiceCallback methods toggle the progress bar and keep studentDataLoader
 * pointing at the caller that reported. They also fill the adapter, or offer retry and close on
 * failure. confirmSelection reads the list's checked positions and returns the chosen students,
 * finishing only when at least one is checked.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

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
import com.zalrato.parents.adapters.DEStudentAdapter;
import com.zalrato.parents.controlers.DEStudentDataLoader;
import com.zalrato.parents.models.DEStudentData;
import com.zalrato.parents.models.DEStudentDataList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEStudentListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, AdapterView.OnItemClickListener {
    public static final String REQUEST_PARAM_STUDENT_SELECTED = "student.selected";
    public static final int REQUEST_STUDENT_SELECT_ID = 3915;

    private DEStudentDataLoader studentDataLoader;
    private DEStudentAdapter studentListAdapter;
    private ListView listViewStudent;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.view_student_list);

            doInitFragments();
            doInitControls();

            // Must follow doInitControls, because loading or restoring fills studentListAdapter,
            // which is created there.
            doLoadSavedInstance(savedInstanceState);

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onCreate", e)).doReportBug();
            // Setup failures are reported through DEBug and shown as an unexpected-error dialog;
            // the activity stays open.
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onResume()
    {
        try {
            // Creates a loader only if none exists. The progress bar then mirrors whether the
            // current loader is still running, so a fetch in flight keeps the bar shown when the
            // screen comes back.
            doInitFragments();
            setBusy(studentDataLoader.isExecuting());

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onResume", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // super.onResume runs after the try block, so it is called even when the setup above
        // throws.
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The up arrow cancels the selection; every item, including home, still goes on to the
            // superclass.
            if (item.getItemId() == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
            }


            } catch (Exception e) {
                (new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e)).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, e);
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            super.onSaveInstanceState(savedInstanceState);

            // Stores the adapter's current list as a JSON string under "student.list", which
            // doLoadSavedInstance reads back.
            doPostSavedInstance(savedInstanceState);

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onSaveInstanceState", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // In multiple choice mode the list has already toggled this row before calling here,
            // so the state it set is kept as is.
            listViewStudent.setItemChecked(position, listViewStudent.isItemChecked(position));
        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onItemClick", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller serviceCaller)
    {
        try {
            // The progress bar is shown for any service start, but only a DEStudentDataLoader is
            // stored.
            setBusy(true);

            if (serviceCaller instanceof DEStudentDataLoader) {
                // Each callback stores the reporting loader, so later isExecuting checks and
                // retries use that instance.
                studentDataLoader = (DEStudentDataLoader) serviceCaller;
            }

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onServiceStart", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller serviceCaller)
    {
        try {
            setBusy(false);

            if (serviceCaller instanceof DEStudentDataLoader) {
                studentDataLoader = (DEStudentDataLoader) serviceCaller;
            }

            // On timeout, the first button retries by running the loader again and the second
            // closes the screen.
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (serviceCaller instanceof DEStudentDataLoader) {
                            doUpdateStudentList();
                        }
                    } catch (Exception e) {
                        (new DEBug(getClass().getSimpleName(), "onServiceCancel", e)).doReportBug();
                        DEWindowHelper.showDialogUnexpectedError(DEStudentListView.this, e);
                    }
                }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onServiceCancel", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller)
    {
        try {
            setBusy(false);

            if (serviceCaller instanceof DEStudentDataLoader) {
                studentDataLoader = (DEStudentDataLoader) serviceCaller;

                // A failed response shows the mapped error message and closes the screen once the
                // alert is dismissed.
                if (! studentDataLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this,
                            studentDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    return;
                }
                // The loaded list replaces whatever the adapter held, including a list restored
                // from saved state.
                studentListAdapter.setStudentList(studentDataLoader.getStudentDataList());
            }

        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "onServiceFinish", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Keeps an existing loader across onResume calls so a request already running is not replaced.
     */
    private void doInitFragments() throws Exception {
        if (studentDataLoader == null) {
            studentDataLoader = new DEStudentDataLoader(this);
        }
    }

    /**
     * Needs the layout's progressbar view, so it is only valid after setContentView.
     */
    private void setBusy(boolean busy) {

        View view;
        view = findViewById(R.id.progressbar);
        view.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void doInitControls() throws Exception {
        studentListAdapter = new DEStudentAdapter(this);
        listViewStudent = (ListView) findViewById(R.id.studentList);

        // Multiple choice mode makes the list keep the checked positions that confirmSelection
        // reads.
        listViewStudent.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listViewStudent.setAdapter(studentListAdapter);
        listViewStudent.setOnItemClickListener(this);

        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cars_ActionBar));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());

            // Ajusta o padding do toolbar para acomodar a StatusBar
            v.setPadding(0, statusBarInsets.top, 0, 0);

            // Ajusta a altura do toolbar para considerar a altura da StatusBar
            float statusBarHeight = statusBarInsets.top;
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // For example, a 24 px status bar inset at density 3.0 gives 24 + 168 = 192 px.
            layoutParams.height = (int) (statusBarHeight + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));
            v.setLayoutParams(layoutParams);

            // Retorna os insets originais
            return insets;
        });

        // Confirming is the only path that returns RESULT_OK with data; the up arrow returns
        // RESULT_CANCELED.
        this.confirmButton = (Button) findViewById(R.id.studentConfirmSelection);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
    }

    private void doPostSavedInstance(Bundle outState) throws Exception {
        outState.putString("student.list", studentListAdapter.getStudentList().save().toString());
    }

    /**
     * Without saved state the students are fetched from the service; with it they are rebuilt from
     * the "student.list" JSON and no request is made. An empty saved string leaves the adapter as
     * doInitControls created it.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        DEStudentDataList studentDataList;

        if (savedInstanceState == null) {
            doUpdateStudentList();
        } else {
            studentDataList = new DEStudentDataList();
            if (! savedInstanceState.getString("student.list").isEmpty()) {
                studentDataList.load(new JSONArray(savedInstanceState.getString("student.list")));
                studentListAdapter.setStudentList(studentDataList);
            }
        }
    }

    private void doUpdateStudentList() throws Exception {
        // Starts the fetch; results arrive through the ServiceCallback methods above.
        studentDataLoader.doExecute();
    }

    private void confirmSelection() {
        try {
            // The array can hold positions whose value is false, rows that were checked and then
            // unchecked, so each entry's value is tested before its key is used.
            SparseBooleanArray selecionados = listViewStudent.getCheckedItemPositions();
            ArrayList<DEStudentData> studentsSelected = new ArrayList<>();

            for (int i = 0; i < selecionados.size(); i++) {
                if (selecionados.valueAt(i)) {
                    int posicao = selecionados.keyAt(i);
                    // Rows whose item is null are skipped, so the counts below only include real
                    // students.
                    DEStudentData student = (DEStudentData) listViewStudent.getItemAtPosition(posicao);
                    if (student != null) {
                        studentsSelected.add(student);
                    }
                }
            }

            // One student is returned as its own saved JSON object, while two or more are wrapped
            // as {"students": [...]}, so the receiver has to handle both shapes. For example,
            // checked states {0:true, 2:false, 3:true} pick rows 0 and 3 and take the wrapped
            // form. With no student checked, nothing happens and the screen stays open.
            if (studentsSelected.size() == 1) {
                Intent intent = new Intent();
                intent.putExtra(REQUEST_PARAM_STUDENT_SELECTED, studentsSelected.get(0).save().toString());

                setResult(RESULT_OK, intent);
                finish();
            } else
            if (studentsSelected.size() > 1) {
                JSONObject studentsObject = new JSONObject();
                JSONArray studentsArray = new JSONArray();

                for (DEStudentData studentSelected : studentsSelected) {
                    studentsArray.put(studentSelected.save());
                }

                studentsObject.put("students", studentsArray);

                Intent intent = new Intent();
                intent.putExtra(REQUEST_PARAM_STUDENT_SELECTED, studentsObject.toString());

                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            (new DEBug(getClass().getSimpleName(), "confirmSelection", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }
}
