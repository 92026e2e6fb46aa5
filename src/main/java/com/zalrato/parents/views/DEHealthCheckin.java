/*
 * Activity that loads the responsible's students with DEStudentsDataLoader, builds one card of
 * check boxes per student, sends all answers at once through DEHealthCheckinRecorder and then
 * starts the result screen. Each student is paired with its check boxes in a StudentAnswer, and
 * the answers list is what gets read when sending, saving state and building the result;
 * doShowStudents rebuilds it in student order. Both service callers report back to this activity,
 * and onServiceFinish tells them apart by type. On recreation the student list and the checked
 * boxes come back from instance state, and the answers are parsed before the cards are built
 * because building them applies the saved checks.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEHealthCheckinRecorder;
import com.zalrato.parents.controlers.DEStudentsDataLoader;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DEStudentList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily health check-in: for each student the responsible marks the symptoms seen today, or that
 * there are none. After the check-in is recorded the result opens in DEHealthSymptomsTrue or
 * DEHealthSymptomsFalse, whose "edit" button comes back here.
 */
public class DEHealthCheckin extends AppCompatActivity implements DEServiceCaller.ServiceCallback, View.OnClickListener {

    private DEStudentList studentList = new DEStudentList();
    /**
     * Same order as studentList; the first entry decides which result screen opens.
     */
    private final ArrayList<StudentAnswer> answers = new ArrayList<>();
    /**
     * Filled only from instance state; while it is empty, optJSONArray finds nothing and every
     * card starts unchecked.
     */
    private JSONObject savedAnswers = new JSONObject();

    private LinearLayout studentContainer;
    private DEStudentsDataLoader studentsDataLoader;
    private DEHealthCheckinRecorder checkinRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_health_checkin);

            studentsDataLoader = new DEStudentsDataLoader(this);
            checkinRecorder = new DEHealthCheckinRecorder(this);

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
            outState.putString("student.list", studentList.save().toString());
            // Stored as the indexes of the checked boxes for each student, which doShowStudents
            // puts back onto the newly built cards.
            outState.putString("checkin.answers", saveAnswers().toString());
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
                // Up closes the screen without setting a result.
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
            if (v.getId() == R.id.buttonSendCheckin) {
                doSendCheckin();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        setBusy(true);
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            setBusy(false);
            // Retry runs the same caller again; declining closes the screen whichever call was
            // cancelled.
            DEWindowHelper.showDialogTimeout(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            caller.doExecute();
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
            setBusy(false);

            if (!caller.getServiceResponse().isResponseOk()) {
                // A failed load closes the screen after the alert; a failed recording keeps the
                // cards and their checks so the answers can be sent again.
                final boolean isLoad = caller instanceof DEStudentsDataLoader;
                DEWindowHelper.showDialogAlert(this,
                        caller.getServiceResponse().getServiceError().getMappedErrorMessage(this),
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

            if (caller instanceof DEStudentsDataLoader) {
                // The loaded list replaces the current one, and the cards are rebuilt from it.
                studentList = studentsDataLoader.getStudentList();
                doShowStudents();
            }
            else if (caller instanceof DEHealthCheckinRecorder) {
                doShowResult();
            }
        }
        catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void doInitControls() throws Exception {
        studentContainer = (LinearLayout) findViewById(R.id.studentContainer);
        findViewById(R.id.buttonSendCheckin).setOnClickListener(this);

        DETransparentNavigation.setTransparentNavigation(this);

        setTitle(R.string.vb_title_health_checkin);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.reportCard_header_background));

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

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        // The answers are parsed before the students because doShowStudents reads savedAnswers
        // while it builds the cards.
        if (savedInstanceState != null) {
            String students = savedInstanceState.getString("student.list");
            String saved = savedInstanceState.getString("checkin.answers");
            if (saved != null && !saved.isEmpty()) {
                savedAnswers = new JSONObject(saved);
            }
            if (students != null && !students.isEmpty()) {
                studentList = new DEStudentList();
                studentList.load(new JSONArray(students));
                if (!studentList.getList().isEmpty()) {
                    doShowStudents();
                    return;
                }
            }
        }

        // Reached on a fresh start and whenever the saved student list is missing, empty or has no
        // students.
        studentsDataLoader.doExecute();
    }

    /**
     * One card per student with a check box for each symptom and one for "no symptoms"; the two
     * kinds exclude each other.
     */
    private void doShowStudents() throws Exception {
        // Clearing both first lets a reload rebuild the cards without duplicates.
        studentContainer.removeAllViews();
        answers.clear();

        String[] symptoms = getResources().getStringArray(R.array.vb_health_symptoms);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (DEStudent student : studentList.getList()) {
            View card = inflater.inflate(R.layout.row_health_checkin_student, studentContainer, false);
            ((TextView) card.findViewById(R.id.textStudentName)).setText(student.getName());

            final StudentAnswer answer = new StudentAnswer(student);
            LinearLayout symptomContainer = (LinearLayout) card.findViewById(R.id.symptomContainer);

            // Boxes are created in the order of vb_health_symptoms, so a box's index in
            // symptomBoxes is its position in that array; save and restore rely on that index.
            for (String symptom : symptoms) {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(symptom);
                symptomContainer.addView(checkBox);
                answer.symptomBoxes.add(checkBox);
            }

            answer.noSymptomBox = (CheckBox) card.findViewById(R.id.checkNoSymptoms);
            // Every card repeats this id, so the state is kept in "checkin.answers" instead.
            answer.noSymptomBox.setSaveEnabled(false);
            // Saved checks are applied before bindExclusion, so restoring fires none of the
            // exclusion listeners; the key is the student id as a string, matching saveAnswers.
            answer.restore(savedAnswers.optJSONArray(String.valueOf(student.getIdStudent())));
            answer.bindExclusion();

            answers.add(answer);
            studentContainer.addView(card);
        }

        // With no students the empty label shows and the send button is hidden.
        findViewById(R.id.textCheckinEmpty).setVisibility(answers.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonSendCheckin).setVisibility(answers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void doSendCheckin() throws Exception {
        // A tap while a recording runs does nothing, on top of setBusy disabling the button.
        if (checkinRecorder.isExecuting()) {
            return;
        }

        // One date string from a new DEDate is shared by every student's entry.
        String date = new DEDate().toString();
        JSONArray checkins = new JSONArray();

        for (StudentAnswer answer : answers) {
            // The first unanswered student stops the whole send with a toast naming them, and
            // nothing is recorded.
            if (!answer.isAnswered()) {
                Toast.makeText(this, getString(R.string.vb_msg_checkin_incomplete, answer.student.getName()), Toast.LENGTH_LONG).show();
                return;
            }

            JSONArray symptomNames = new JSONArray();
            for (CheckBox box : answer.symptomBoxes) {
                if (box.isChecked()) {
                    // Symptoms are sent as the check box labels, which are the strings of
                    // vb_health_symptoms.
                    symptomNames.put(box.getText().toString());
                }
            }

            JSONObject checkin = new JSONObject();
            checkin.put("idStudent", answer.student.getIdStudent());
            checkin.put("date", date);
            // A student with only the no-symptom box checked gets hasSymptoms false and an empty
            // symptoms array; with the first and third symptoms checked, the student gets true and
            // those two labels.
            checkin.put("hasSymptoms", answer.hasSymptoms());
            checkin.put("symptoms", symptomNames);
            checkins.put(checkin);
        }

        checkinRecorder.setCheckins(checkins);
        checkinRecorder.doExecute();
    }

    /**
     * Opens the result for the first student; the result screens hand the same list on to each
     * other for the next students.
     */
    private void doShowResult() throws Exception {
        String date = new DEDate().toString();
        JSONArray studentsSymptons = new JSONArray();

        for (StudentAnswer answer : answers) {
            // One entry per answer, in card order, with the name, the current date and "TRUE" or
            // "FALSE" as a string under "symptons".
            JSONObject item = new JSONObject();
            item.put("name", answer.student.getName());
            item.put("date", date);
            item.put("symptons", answer.hasSymptoms() ? "TRUE" : "FALSE");
            studentsSymptons.put(item);
        }

        // With no students nothing opens.
        if (studentsSymptons.length() == 0) {
            return;
        }

        // Only the first student's result picks the screen, and "index" 0 tells that screen which
        // entry of the list it is showing.
        Intent intent = new Intent(this, answers.get(0).hasSymptoms() ? DEHealthSymptomsTrue.class : DEHealthSymptomsFalse.class);
        intent.putExtra("studentsSymptons", studentsSymptons.toString());
        intent.putExtra("index", 0);
        startActivity(intent);
    }

    /**
     * Keyed by student id: the indexes of the checked symptoms, with -1 for "no symptoms".
     */
    private JSONObject saveAnswers() throws Exception {
        JSONObject result = new JSONObject();
        for (StudentAnswer answer : answers) {
            result.put(String.valueOf(answer.student.getIdStudent()), answer.save());
        }
        return result;
    }

    private void setBusy(boolean isBusy) {
        findViewById(R.id.progressbar).setVisibility(isBusy ? View.VISIBLE : View.GONE);
        // Disabling the send button while a call runs, together with the isExecuting check, keeps
        // a second recording from starting.
        findViewById(R.id.buttonSendCheckin).setEnabled(!isBusy);
    }

    /**
     * Keeps no answer flags of its own: the check box states are the answer, read by hasSymptoms,
     * isAnswered and save.
     */
    private static class StudentAnswer {
        final DEStudent student;
        final ArrayList<CheckBox> symptomBoxes = new ArrayList<>();
        CheckBox noSymptomBox;

        StudentAnswer(DEStudent student) {
            this.student = student;
        }

        boolean hasSymptoms() {
            for (CheckBox box : symptomBoxes) {
                if (box.isChecked()) {
                    return true;
                }
            }
            return false;
        }

        boolean isAnswered() {
            // A student counts as answered when any symptom box or the no-symptom box is checked.
            return hasSymptoms() || noSymptomBox.isChecked();
        }

        /**
         * Clearing a box fires its listener with false, which does nothing, so the two kinds of
         * listener never trigger each other in a loop.
         */
        void bindExclusion() {
            noSymptomBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        for (CheckBox box : symptomBoxes) {
                            box.setChecked(false);
                        }
                    }
                }
            });
            for (CheckBox box : symptomBoxes) {
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            noSymptomBox.setChecked(false);
                        }
                    }
                });
            }
        }

        JSONArray save() {
            JSONArray checked = new JSONArray();
            // Example: only the no-symptom box checked gives [-1]; symptoms 0 and 2 checked give
            // [0, 2]; the -1 is written ahead of any index.
            if (noSymptomBox.isChecked()) {
                checked.put(-1);
            }
            for (int i = 0; i < symptomBoxes.size(); i++) {
                if (symptomBoxes.get(i).isChecked()) {
                    checked.put(i);
                }
            }
            return checked;
        }

        void restore(JSONArray checked) {
            // A student with no saved entry keeps every box unchecked.
            if (checked == null) {
                return;
            }
            for (int i = 0; i < checked.length(); i++) {
                // A non-numeric entry reads as -2 and is skipped, as is an index beyond the
                // current number of symptom boxes.
                int index = checked.optInt(i, -2);
                if (index == -1) {
                    noSymptomBox.setChecked(true);
                }
                else if (index >= 0 && index < symptomBoxes.size()) {
                    symptomBoxes.get(index).setChecked(true);
                }
            }
        }
    }
}
