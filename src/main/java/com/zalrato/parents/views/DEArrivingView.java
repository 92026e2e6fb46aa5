/*
 * Screen where the user picks a car, a gate and one or more students, then starts a trip, cancels
 * the active trip or announces an arrival. Selections arrive from three list screens through
 * activity results, from defaults stored in DELogin, or from server loaders. Each server operation
 * is a DEServiceCaller that reports back through onServiceStart, onServiceCancel and
 * onServiceFinish. setBusy() drives the progress bar and calls invalidateOptionsMenu, so
 * onCreateOptionsMenu re-toggles the start, cancel and announce layouts. Each successful trip or
 * announce call ends the activity with RESULT_OK and an arrivalMessage extra, and the selections
 * survive recreation through the saved-instance bundle.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.zalrato.parents.controlers.DEAnnounceArrival;
import com.zalrato.parents.controlers.DECarDataLoader;
import com.zalrato.parents.controlers.DEGateDataLoader;
import com.zalrato.parents.controlers.DEGeoLocationCancelTrip;
import com.zalrato.parents.controlers.DEGeoLocationDefaultsLoader;
import com.zalrato.parents.controlers.DEGeoLocationDefaultsRecorder;
import com.zalrato.parents.controlers.DEGeoLocationStartTrip;
import com.zalrato.parents.controlers.DEStudentDataLoader;
import com.zalrato.parents.location.DELocation;
import com.zalrato.parents.location.DELocationValidate;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEStudentData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback for every service caller it creates and as the click listener for every
 * tappable view wired in doInitControls.
 */
public class DEArrivingView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, View.OnClickListener {

    /**
     * Request codes for the three list screens; onActivityResult uses them to tell which selection
     * came back.
     */
    private static final int DE_ACTIVITY_RESULT_CAR_LIST = 3899;

    private static final int DE_ACTIVITY_RESULT_GATE_LIST = 3912;

    private static final int DE_ACTIVITY_RESULT_STUDENT_LIST = 3915;

    /**
     * Passed to DELocationValidate.validate by doNavigationStart. onActivityResult and
     * onRequestPermissionsResult match it so that, once location is allowed, they run
     * doNavigationStart again.
     */
    private static final int DE_PERMISSION_REQUEST_CODE_START = 53153;

    /**
     * onActivityResult handles this code by re-checking GPS directly and ignores the result code.
     */
    private static final int DE_ACTIVITY_RESULT_PHONE_GPS_START = 53154;

    /**
     * Counterpart of the start code for the announce flow; a matching result reruns
     * doAnnounceArrival.
     */
    private static final int DE_PERMISSION_REQUEST_CODE_ANNOUNCE = 53155;

    /**
     * Each service caller is created in doInitFragments with this activity as its callback. The
     * service callbacks then store back whichever instance they receive, so isExecutingService and
     * the result getters read that instance.
     */
    private DECarDataLoader carDataLoader;

    private DEGateDataLoader gateDataLoader;

    private DEStudentDataLoader studentDataLoader;

    private DEGeoLocationDefaultsLoader geoLocationDefaultsLoader;

    private DEGeoLocationDefaultsRecorder geoLocationDefaultsRecorder;

    private DEGeoLocationStartTrip geoLocationStartTrip;

    private DEGeoLocationCancelTrip geoLocationCancelTrip;

    private DEAnnounceArrival announceArrival;

    /**
     * A car whose id equals 0 counts as no car. doLoadModel then shows the colour placeholder, and
     * isDataValid blocks trip and announce.
     */
    private DECarData currentCar = new DECarData();

    /**
     * A gate whose id equals 0 counts as no gate, and isDataValid rejects it.
     */
    private DEGateData currentGate = new DEGateData();

    /**
     * Holds the student whose name is shown when at most one student is selected. It is replaced
     * by the first list entry after a multi-student pick or a successful student load.
     */
    private DEStudentData currentStudent = new DEStudentData();

    /**
     * Students chosen on the list screen. The whole list goes to the announcer, the first entry's
     * id goes to trip start, and the list is saved under the "students" key.
     */
    private ArrayList<DEStudentData> selectedStudents = new ArrayList<>();

    private Toolbar mainBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before doInitControls looks up views. Service callers must exist
        // before doLoadSavedInstance, because a fresh start runs the defaults loader. Any
        // exception is reported and shown as a dialog, and the activity stays open.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_arriving);
            doInitFragments();
            doInitControls();
            doLoadSavedInstance(savedInstanceState);
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            // Creates only callers that are still null, so after onCreate this mostly just resyncs
            // the busy state.
            doInitFragments();
            setBusy();
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onResume", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        super.onResume();
    }

    /**
     * Only the recorder, start, cancel and announce callers are checked. The car, gate, student
     * and defaults loaders do not keep the controls disabled or the progress bar shown.
     */
    private boolean isExecutingService() {
        return (geoLocationDefaultsRecorder.isExecuting() ||
                geoLocationStartTrip.isExecuting() ||
                geoLocationCancelTrip.isExecuting() ||
                this.announceArrival.isExecuting());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each list screen returns its choice as a JSON string extra. A car or gate is loaded
            // into the existing object and the screen is redrawn.
            if (requestCode == DE_ACTIVITY_RESULT_CAR_LIST && resultCode == RESULT_OK) {
                currentCar.load(new JSONObject(data.getStringExtra("car.selected")));
                doLoadModel();
            } else if (requestCode == DE_ACTIVITY_RESULT_GATE_LIST && resultCode == RESULT_OK) {
                currentGate.load(new JSONObject(data.getStringExtra("gate.selected")));
                doLoadModel();
            } else if (requestCode == DE_ACTIVITY_RESULT_STUDENT_LIST && resultCode == RESULT_OK) {
                String jsonStudent = data.getStringExtra("student.selected");
                // A null extra leaves the selection untouched and skips the redraw.
                if (jsonStudent != null) {
                    JSONObject jsonData = new JSONObject(jsonStudent);
                    // Clearing first means a new pick replaces the previous selection instead of
                    // adding to it.
                    selectedStudents.clear();
                    // Two payload shapes are accepted. A "students" array gives a multi-student
                    // pick whose first entry becomes currentStudent. A bare object is a single
                    // student. An empty array leaves the list empty and currentStudent unchanged.
                    if (jsonData.has("students")) {
                        JSONArray jsonList = jsonData.getJSONArray("students");
                        for (int i = 0; i <= jsonList.length() - 1; i++) {
                            DEStudentData student = new DEStudentData();
                            student.load(jsonList.getJSONObject(i));
                            selectedStudents.add(student);
                        }
                        if (!selectedStudents.isEmpty()) {
                            currentStudent = selectedStudents.get(0);
                        }
                    } else {
                        // The single student is loaded into the current object, and that same
                        // object is added to the list.
                        currentStudent.load(jsonData);
                        selectedStudents.add(currentStudent);
                    }
                    doLoadModel();
                }
            } else if (requestCode == DE_PERMISSION_REQUEST_CODE_START) {
                if (resultCode == RESULT_OK) {
                    doNavigationStart();
                } else {
                    Toast.makeText(this, getString(R.string.gps_not_atcivated), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == DE_ACTIVITY_RESULT_PHONE_GPS_START) {
                if (DELocationValidate.checkGPS(this)) {
                    doNavigationStart();
                } else {
                    Toast.makeText(this, getString(R.string.gps_not_atcivated), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == DE_PERMISSION_REQUEST_CODE_ANNOUNCE) {
                if (resultCode == RESULT_OK) {
                    doAnnounceArrival();
                } else {
                    Toast.makeText(this, getString(R.string.gps_not_atcivated), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // Called after the handling, including when the handling threw.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Only the first grant result is checked. An empty array, as returned when the request
            // is interrupted, counts as denied and shows the GPS toast.
            switch (requestCode) {
                case DE_PERMISSION_REQUEST_CODE_START:
                    if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        doNavigationStart();
                    } else {
                        Toast.makeText(this, getString(R.string.gps_not_atcivated), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DE_PERMISSION_REQUEST_CODE_ANNOUNCE:
                    if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        doAnnounceArrival();
                    } else {
                        Toast.makeText(this, getString(R.string.gps_not_atcivated), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onRequestPermissionsResult", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    /**
     * No menu items are added here. invalidateOptionsMenu from setBusy() reaches this method,
     * which then swaps the trip layouts: with an active trip only the cancel layout is visible;
     * otherwise start and announce are visible. All three are disabled while a tracked service
     * runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            boolean tripActive = DELogin.isTripActive(this);
            findViewById(R.id.arrivingStartLayout).setVisibility(!tripActive ? View.VISIBLE : View.GONE);
            findViewById(R.id.arrivingCancelLayout).setVisibility(tripActive ? View.VISIBLE : View.GONE);
            findViewById(R.id.arrivingAnnounceLayout).setVisibility(tripActive ? View.GONE : View.VISIBLE);
            findViewById(R.id.arrivingStartLayout).setEnabled(!isExecutingService());
            findViewById(R.id.arrivingCancelLayout).setEnabled(!isExecutingService());
            findViewById(R.id.arrivingAnnounceLayout).setEnabled(!isExecutingService());
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Every item returns true. Only the toolbar up button acts, finishing with
            // RESULT_CANCELED so the caller gets no arrivalMessage.
            if (item.getItemId() == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.detailCar) {
                Intent intent = new Intent(getApplicationContext(), DECarListView.class);
                // Only the car list receives this flag; the gate and student lists are opened
                // without extras.
                intent.putExtra("car.selected.enabled", true);
                startActivityForResult(intent, DE_ACTIVITY_RESULT_CAR_LIST);
            } else if (v.getId() == R.id.detailGate) {
                Intent intent = new Intent(getApplicationContext(), DEGateListView.class);
                startActivityForResult(intent, DE_ACTIVITY_RESULT_GATE_LIST);
            } else if (v.getId() == R.id.detailStudent) {
                Intent intent = new Intent(getApplicationContext(), DEStudentListView.class);
                startActivityForResult(intent, DE_ACTIVITY_RESULT_STUDENT_LIST);
            } else if (v.getId() == R.id.arrivingStart) {
                doNavigationStart();
            } else if (v.getId() == R.id.arrivingCancel) {
                doNavigationCancel();
            } else if (v.getId() == R.id.announceArrival) {
                doAnnounceArrival();
            } else if (v.getId() == R.id.announceArrivalInfo) {
                // The info dialogs pass an empty listener, so dismissing them does nothing
                // further.
                DEWindowHelper.showDialogAlert(this, getString(R.string.msg_arriving_announce_arrival_info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else if (v.getId() == R.id.arrivingStartInfo) {
                DEWindowHelper.showDialogAlert(this, getString(R.string.msg_arriving_start_trip_info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            // The superclass saves view state first, and then the current selections are written
            // as JSON strings.
            super.onSaveInstanceState(outState);
            doPostSavedInstance(outState);
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceStart(final DEServiceCaller caller) {
        try {
            // Shows the progress bar unconditionally when any caller starts, including the loaders
            // that isExecutingService ignores.
            setBusy(true);
            // Stores the reporting instance in its matching field so later isExecutingService and
            // result reads use that object.
            if (caller instanceof DECarDataLoader) {
                carDataLoader = (DECarDataLoader) caller;
            } else if (caller instanceof DEGateDataLoader) {
                gateDataLoader = (DEGateDataLoader) caller;
            } else if (caller instanceof DEGeoLocationDefaultsLoader) {
                geoLocationDefaultsLoader = (DEGeoLocationDefaultsLoader) caller;
            } else if (caller instanceof DEGeoLocationDefaultsRecorder) {
                geoLocationDefaultsRecorder = (DEGeoLocationDefaultsRecorder) caller;
            } else if (caller instanceof DEGeoLocationStartTrip) {
                geoLocationStartTrip = (DEGeoLocationStartTrip) caller;
            } else if (caller instanceof DEGeoLocationCancelTrip) {
                geoLocationCancelTrip = (DEGeoLocationCancelTrip) caller;
            } else if (caller instanceof DEAnnounceArrival) {
                this.announceArrival = (DEAnnounceArrival) caller;
            } else if (caller instanceof DEStudentDataLoader) {
                studentDataLoader = (DEStudentDataLoader) caller;
            }
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            // Hides the progress bar and stores the caller as onServiceStart does. It then shows
            // the timeout dialog: its first button reruns the operation matching the caller type,
            // and its second closes the activity.
            setBusy(false);
            if (caller instanceof DECarDataLoader) {
                carDataLoader = (DECarDataLoader) caller;
            } else if (caller instanceof DEGateDataLoader) {
                gateDataLoader = (DEGateDataLoader) caller;
            } else if (caller instanceof DEGeoLocationDefaultsLoader) {
                geoLocationDefaultsLoader = (DEGeoLocationDefaultsLoader) caller;
            } else if (caller instanceof DEGeoLocationDefaultsRecorder) {
                geoLocationDefaultsRecorder = (DEGeoLocationDefaultsRecorder) caller;
            } else if (caller instanceof DEGeoLocationStartTrip) {
                geoLocationStartTrip = (DEGeoLocationStartTrip) caller;
            } else if (caller instanceof DEGeoLocationCancelTrip) {
                geoLocationCancelTrip = (DEGeoLocationCancelTrip) caller;
            } else if (caller instanceof DEAnnounceArrival) {
                this.announceArrival = (DEAnnounceArrival) caller;
            } else if (caller instanceof DEStudentDataLoader) {
                studentDataLoader = (DEStudentDataLoader) caller;
            }
            DEWindowHelper.showDialogTimeout(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Retrying goes through the same do... method that first started the
                        // operation, so the checks in doNavigationStart and doAnnounceArrival run
                        // again.
                        if (caller instanceof DECarDataLoader) {
                            doLoadCar();
                        } else if (caller instanceof DEGateDataLoader) {
                            doLoadGate();
                        } else if (caller instanceof DEGeoLocationDefaultsLoader) {
                            doLoadDefaults();
                        } else if (caller instanceof DEGeoLocationDefaultsRecorder) {
                            doRecordDefaults();
                        } else if (caller instanceof DEGeoLocationStartTrip) {
                            doNavigationStart();
                        } else if (caller instanceof DEGeoLocationCancelTrip) {
                            doNavigationCancel();
                        } else if (caller instanceof DEAnnounceArrival) {
                            doAnnounceArrival();
                        } else if (caller instanceof DEStudentDataLoader) {
                            doLoadStudent();
                        }
                    } catch (Exception ex) {
                        new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
                        DEWindowHelper.showDialogUnexpectedError(DEArrivingView.this, ex);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            // Every loader branch applies the first list entry on success and leaves the selection
            // unchanged when the list is empty. On failure it shows the mapped error message. Each
            // branch ends with setBusy() to resync the controls.
            if (caller instanceof DECarDataLoader) {
                this.carDataLoader = (DECarDataLoader) caller;
                if (!carDataLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this, carDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only the literal code ER56 stores an empty car as the default
                                // and redraws; other codes just close the alert.
                                if (DEArrivingView.this.carDataLoader.getServiceResponse().getServiceError().getCode().equals("ER56")) {
                                    DELogin.setDefaultCar(getApplicationContext(), new DECarData());
                                    doLoadModel();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    if (!carDataLoader.getCarDataList().getList().isEmpty()) {
                        currentCar = carDataLoader.getCarDataList().getList().get(0);
                    }
                    doLoadModel();
                }
                setBusy();
            } else if (caller instanceof DEGateDataLoader) {
                this.gateDataLoader = (DEGateDataLoader) caller;
                if (!gateDataLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this, gateDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only the literal code ER61 stores an empty gate as the default
                                // and redraws.
                                if (DEArrivingView.this.gateDataLoader.getServiceResponse().getServiceError().getCode().equals("ER61")) {
                                    DELogin.setDefaultGate(getApplicationContext(), new DEGateData());
                                    doLoadModel();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    if (!gateDataLoader.getGateDataList().getList().isEmpty()) {
                        currentGate = gateDataLoader.getGateDataList().getList().get(0);
                    }
                    doLoadModel();
                }
                setBusy();
            } else if (caller instanceof DEStudentDataLoader) {
                this.studentDataLoader = (DEStudentDataLoader) caller;
                if (!studentDataLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this, studentDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Compared against the literal code ER61, which stores an empty
                                // student as the default and redraws.
                                if (DEArrivingView.this.studentDataLoader.getServiceResponse().getServiceError().getCode().equals("ER61")) {
                                    DELogin.setDefaultStudent(getApplicationContext(), new DEStudentData());
                                    doLoadModel();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    if (!studentDataLoader.getStudentDataList().getList().isEmpty()) {
                        currentStudent = studentDataLoader.getStudentDataList().getList().get(0);
                    }
                    doLoadModel();
                }
                setBusy();
            } else if (caller instanceof DEGeoLocationDefaultsLoader) {
                this.geoLocationDefaultsLoader = (DEGeoLocationDefaultsLoader) caller;
                if (geoLocationDefaultsLoader.getServiceResponse().isResponseOk()) {
                    // The assignment inside the condition replaces currentGate with the server
                    // default before testing it. An id of 0 means no default, so the gate list is
                    // fetched; otherwise the gate is stored locally.
                    if ((currentGate = geoLocationDefaultsLoader.getGate()).getIdGate().equals(0)) {
                        doLoadGate();
                    } else {
                        DELogin.setDefaultGate(this, currentGate);
                    }
                    // Same pattern for the car: fetch the car list when the server default has id
                    // 0, otherwise persist it with DELogin.
                    if ((currentCar = geoLocationDefaultsLoader.getCar()).getIdCar().equals(0)) {
                        doLoadCar();
                    } else {
                        DELogin.setDefaultCar(this, currentCar);
                    }
                    doLoadModel();
                } else {
                    // If the defaults call fails, both lists are loaded so that their first
                    // entries can serve as the selection.
                    doLoadCar();
                    doLoadGate();
                }
                setBusy();
            } else if (caller instanceof DEGeoLocationDefaultsRecorder) {
                // The recorder's completion only stores the instance and does not call setBusy().
                geoLocationDefaultsRecorder = (DEGeoLocationDefaultsRecorder) caller;
            } else if (caller instanceof DEGeoLocationStartTrip) {
                this.geoLocationStartTrip = (DEGeoLocationStartTrip) caller;
                // A failed start shows the mapped error and resyncs the controls, leaving the
                // activity open for another attempt.
                if (!geoLocationStartTrip.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this, geoLocationStartTrip.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    setBusy();
                } else {
                    // The trip id is stored before tracking starts. If location.start() returns
                    // false, the activity stays open with the dialog its validation shows, and the
                    // busy state is resynced.
                    DELogin.setTripId(this, geoLocationStartTrip.getIdTrip());
                    DELocation location = new DELocation(this, this);
                    if (location.start()) {
                        // The caller reads arrivalMessage to tell which action finished:
                        // ARRIVAL_ACTIVATED here, ARRIVAL_DEACTIVATED for cancel and
                        // ANNOUNCE_ARRIVAL for announce.
                        Intent intent = new Intent();
                        intent.putExtra("arrivalMessage", "ARRIVAL_ACTIVATED");
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        setBusy();
                    }
                }
            } else if (caller instanceof DEGeoLocationCancelTrip) {
                this.geoLocationCancelTrip = (DEGeoLocationCancelTrip) caller;
                // The stored trip id is reset to 0 and location tracking is ended before the
                // activity returns its result.
                DELogin.setTripId(this, 0);
                new DELocation(DEArrivingView.this, this).end();
                Intent intent = new Intent();
                intent.putExtra("arrivalMessage", "ARRIVAL_DEACTIVATED");
                setResult(RESULT_OK, intent);
                finish();
            } else if (caller instanceof DEAnnounceArrival) {
                this.announceArrival = (DEAnnounceArrival) caller;
                // A failed announce keeps the activity open after the alert; success finishes it
                // with the ANNOUNCE_ARRIVAL message.
                if (!announceArrival.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this, announceArrival.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    setBusy();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("arrivalMessage", "ANNOUNCE_ARRIVAL");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // Any other caller type only resyncs the busy state.
                setBusy();
            }
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    /**
     * Runs from both onCreate and onResume and creates only callers that are still null, so
     * existing instances and their state are kept.
     */
    private void doInitFragments() throws Exception {
        if (carDataLoader == null) {
            carDataLoader = new DECarDataLoader(this);
        }
        if (gateDataLoader == null) {
            gateDataLoader = new DEGateDataLoader(this);
        }
        if (geoLocationDefaultsLoader == null) {
            geoLocationDefaultsLoader = new DEGeoLocationDefaultsLoader(this);
        }
        if (geoLocationDefaultsRecorder == null) {
            geoLocationDefaultsRecorder = new DEGeoLocationDefaultsRecorder(this);
        }
        if (geoLocationStartTrip == null) {
            geoLocationStartTrip = new DEGeoLocationStartTrip(this);
        }
        if (geoLocationCancelTrip == null) {
            geoLocationCancelTrip = new DEGeoLocationCancelTrip(this);
        }
        if (this.announceArrival == null) {
            this.announceArrival = new DEAnnounceArrival(this);
        }
        if (studentDataLoader == null) {
            studentDataLoader = new DEStudentDataLoader(this);
        }
    }

    private void doInitControls() throws Exception {
        // Every view registered here is handled by onClick through its id.
        findViewById(R.id.detailCar).setOnClickListener(this);
        findViewById(R.id.detailGate).setOnClickListener(this);
        findViewById(R.id.announceArrival).setOnClickListener(this);
        findViewById(R.id.announceArrivalInfo).setOnClickListener(this);
        findViewById(R.id.arrivingStart).setOnClickListener(this);
        findViewById(R.id.arrivingStartInfo).setOnClickListener(this);
        findViewById(R.id.arrivingCancel).setOnClickListener(this);
        findViewById(R.id.detailStudent).setOnClickListener(this);
        DETransparentNavigation.setTransparentNavigation(this);
        mainBar = findViewById(R.id.arriving_toolbar);
        mainBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cars_ActionBar));
        setSupportActionBar(mainBar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar is padded below the status bar and given that inset plus 56 dp of height.
        // For example, a 24 px inset at a density of 2 gives 24 + 112 = 136 px.
        ViewCompat.setOnApplyWindowInsetsListener(mainBar, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBarsInsets.top, 0, 0);

            // Ajusta a altura da Toolbar de acordo com a altura da ActionBar padrão
            int actionBarHeight = systemBarsInsets.top + (int) TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = actionBarHeight;
            v.setLayoutParams(layoutParams);
            return insets;
        });
    }

    /**
     * Keys "car", "gate", "student" and "students" must match doLoadSavedInstance.
     */
    private void doPostSavedInstance(Bundle savedInstanceState) throws Exception {
        savedInstanceState.putString("car", currentCar.save().toString());
        savedInstanceState.putString("gate", currentGate.save().toString());
        savedInstanceState.putString("student", currentStudent.save().toString());
        JSONArray jsonStudents = new JSONArray();
        for (DEStudentData student : selectedStudents) {
            jsonStudents.put(student.save());
        }
        savedInstanceState.putString("students", jsonStudents.toString());
    }

    /**
     * A null bundle means a fresh start: the car and gate come from DELogin, and the defaults
     * loader is started to refresh them from the server. Otherwise all four keys written by
     * doPostSavedInstance are restored. Both paths then redraw and resync the busy state.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        if (savedInstanceState == null) {
            currentCar = DELogin.getDefaultCar(this);
            currentGate = DELogin.getDefaultGate(this);
            doLoadDefaults();
        } else {
            // Values are loaded into the existing objects. A missing key would give a null string
            // and throw, which onCreate reports.
            currentCar.load(new JSONObject(savedInstanceState.getString("car")));
            currentGate.load(new JSONObject(savedInstanceState.getString("gate")));
            currentStudent.load(new JSONObject(savedInstanceState.getString("student")));
            JSONArray jsonStudents = new JSONArray(savedInstanceState.getString("students"));
            // Restored students are appended to the list, which is still empty because the
            // activity is new.
            for (int i = 0; i < jsonStudents.length(); i++) {
                DEStudentData student = new DEStudentData();
                student.load(jsonStudents.getJSONObject(i));
                selectedStudents.add(student);
            }
        }
        doLoadModel();
        setBusy();
    }

    /**
     * Fills the screen from the current selections and must run after any of them changes. With
     * car id 0, the details block is hidden and the colour placeholder is shown instead.
     */
    private void doLoadModel() throws Exception {
        findViewById(R.id.carDetails).setVisibility(!currentCar.getIdCar().equals(0) ? View.VISIBLE : View.GONE);
        findViewById(R.id.colorCar).setVisibility(currentCar.getIdCar().equals(0) ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.imageCar)).setImageResource(currentCar.getColorResourceId(this));
        ((TextView) findViewById(R.id.carDescription)).setText(currentCar.getDescription(this));
        ((TextView) findViewById(R.id.carPlate)).setText(currentCar.getPlate());
        ((TextView) findViewById(R.id.gateName)).setText(currentGate.getName());

        // With two or more students, their names are joined with ", ", so names A and B show as
        // "A, B". Otherwise currentStudent's name is shown.
        if (selectedStudents.size() > 1) {
            StringBuilder studentNames = new StringBuilder();

            for (int i = 0; i < selectedStudents.size(); i++) {
                if (i > 0) {
                    studentNames.append(", ");
                }
                studentNames.append(selectedStudents.get(i).getName());
            }
            ((TextView) findViewById(R.id.studentName)).setText(studentNames.toString());
        } else {
            ((TextView) findViewById(R.id.studentName)).setText(currentStudent.getName());
        }
    }

    /**
     * The car is checked before the gate, so only the first missing selection is reported, each in
     * its own alert.
     */
    private boolean isDataValid() throws Exception {
        if (currentCar.getIdCar().equals(0)) {
            DEWindowHelper.showDialogAlert(this, getString(R.string.msg_err_no_car_selected), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return false;
        } else if (currentGate.getIdGate().equals(0)) {
            DEWindowHelper.showDialogAlert(this, getString(R.string.msg_err_no_gate_selected), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return false;
        }
        return true;
    }

    /**
     * The order matters. Both location checks return early without marking the activity busy. A
     * failed permission or GPS check comes back through the request code and calls this method
     * again. Only then are the defaults saved locally and on the server, and the announce call
     * started.
     */
    private void doAnnounceArrival() throws Exception {
        if (!isDataValid()) {
            return;
        }
        if (!DELocationValidate.validate(this, this, DE_PERMISSION_REQUEST_CODE_ANNOUNCE)) {
            return;
        }
        setBusy(true);
        DELogin.setDefaultCar(this, currentCar);
        DELogin.setDefaultGate(this, currentGate);
        // This assigns the list object itself, so the announcer sees the same list this activity
        // keeps changing.
        announceArrival.selectedStudents = selectedStudents;
        doRecordDefaults();
        announceArrival.doExecute();
    }

    /**
     * Follows the same order as doAnnounceArrival, with its own request code, so a permission or
     * GPS result resumes the trip start.
     */
    private void doNavigationStart() throws Exception {
        if (!isDataValid()) {
            return;
        }
        if (!DELocationValidate.validate(this, this, DE_PERMISSION_REQUEST_CODE_START)) {
            return;
        }
        setBusy(true);
        DELogin.setDefaultCar(this, currentCar);
        DELogin.setDefaultGate(this, currentGate);
        // Only the first selected student's id is sent to trip start. With no students selected,
        // idStudent keeps whatever value it already had.
        if (!selectedStudents.isEmpty()) {
            geoLocationStartTrip.idStudent = selectedStudents.get(0).getIdStudent();
        }
        doRecordDefaults();
        geoLocationStartTrip.doExecute();
    }

    /**
     * Catches its own exceptions, unlike the other do... methods, whose callers report them.
     */
    private void doNavigationCancel() {
        try {
            setBusy(true);
            geoLocationCancelTrip.doExecute();
        } catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "doNavigationCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    /**
     * The progress bar follows isExecutingService, and invalidateOptionsMenu makes
     * onCreateOptionsMenu re-toggle the trip layouts.
     */
    private void setBusy() {
        setBusy(isExecutingService());
        invalidateOptionsMenu();
    }

    private void setBusy(boolean busy) {
        findViewById(R.id.progressbar).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the current car and gate as the new server-side defaults; doAnnounceArrival and
     * doNavigationStart call it before their own service.
     */
    private void doRecordDefaults() throws Exception {
        geoLocationDefaultsRecorder.setCar(currentCar);
        geoLocationDefaultsRecorder.setGate(currentGate);
        geoLocationDefaultsRecorder.doExecute();
    }

    private void doLoadDefaults() throws Exception {
        geoLocationDefaultsLoader.doExecute();
    }

    private void doLoadCar() throws Exception {
        carDataLoader.doExecute();
    }

    private void doLoadGate() throws Exception {
        gateDataLoader.doExecute();
    }

    /**
     * The loader is given the current selection before running; its first result becomes
     * currentStudent in onServiceFinish.
     */
    private void doLoadStudent() throws Exception {
        studentDataLoader.setSelectedStudents(selectedStudents);
        studentDataLoader.doExecute();
    }
}
